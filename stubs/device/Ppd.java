/*
 * Stand-in for the device's post-processing daemon ppd: listens on the reserved local socket "pps"
 * in a folder (see ShadowLocalSocket), serves each connection on its own thread, keeps the SVI
 * on/off state, and answers "svi:on" and "svi:off" with "Success" and anything else with a failure.
 */
package device;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Ppd implements AutoCloseable {
    private final Path socket;
    private final ServerSocketChannel server;
    private final List<SocketChannel> clients = new CopyOnWriteArrayList<>();
    private volatile boolean sviOn;

    public Ppd(Path folder) throws IOException {
        socket = Files.createDirectories(folder).resolve("pps");
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        new Thread(this::accept, "ppd").start();
    }

    private void accept() {
        try {
            while (true) {
                SocketChannel client = server.accept();
                clients.add(client);
                new Thread(() -> serve(client), "ppd client").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(SocketChannel client) {
        ByteBuffer buf = ByteBuffer.allocate(64);
        try (client) {
            while (client.read(buf.clear()) > 0) {
                String cmd = new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8);
                String reply = "Success";
                if (cmd.equals("svi:on"))
                    sviOn = true;
                else if (cmd.equals("svi:off"))
                    sviOn = false;
                else
                    reply = "Failure: unknown command " + cmd;
                client.write(ByteBuffer.wrap(reply.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // dropped
        } finally {
            clients.remove(client);
        }
    }

    public boolean isSVIOn() {
        return sviOn;
    }

    /** Connections open now. */
    public int connections() {
        return clients.size();
    }

    /** Stops listening and drops every connection. */
    @Override
    public void close() throws IOException {
        server.close();
        for (SocketChannel client : clients)
            client.close();
        Files.deleteIfExists(socket);
    }
}
