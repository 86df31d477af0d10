/*
 * Stand-in for the device's local sockets, which Robolectric lacks: a LocalSocket in the reserved
 * namespace, which Android keeps under /dev/socket, connects to the Unix domain socket of that name
 * in the folder that the system property dev.socket.dir names (target/dev/socket by default).
 * A thread keeps the folder that the property named at its first connect, so a connector thread
 * left from an earlier test never reaches a later test's daemon.
 */
package device;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final ThreadLocal<Path> FOLDER = ThreadLocal.withInitial(
            () -> Paths.get(System.getProperty("dev.socket.dir", "target/dev/socket")));

    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        // The namespace is ignored and every name resolves in the folder, while Android treats a
        // FILESYSTEM name as a path and an ABSTRACT one as an abstract name; a second connect here
        // opens a new channel where Android throws an IOException.
        channel.connect(UnixDomainSocketAddress.of(FOLDER.get().resolve(endpoint.getName())));
    }

    // Reads and writes go straight to the channel: Channels' streams share one lock, so a blocked
    // read would hold up a write from another thread.
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                ShadowLocalSocket.this.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining())
                    channel.write(buf);
            }

            @Override
            public void close() throws IOException {
                ShadowLocalSocket.this.close();
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null)
            channel.close();
    }
}
