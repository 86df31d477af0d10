package com.qualcomm.svi;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Owns one connection to the daemon's reserved local socket "pps". run() reconnects until stop(),
 * while other threads write commands and this thread reads replies.
 */
public class SVIDaemonConnector implements Runnable {
    private InputStream in = null;
    private OutputStream mOutStream;
    private boolean mSVIOn = false;
    private boolean mConnected = false;
    private volatile boolean mStopped = false;
    private volatile String mDaemonResponse = null;

    public void run() {
        try {
            while (!mStopped) {
                listenToSocket();
                // After each disconnect, waits 5 s before reconnecting. listenToSocket handles
                // only IOException, so any other exception ends this loop and no further
                // reconnects happen.
                SystemClock.sleep(5000);
            }
        } catch (Exception e) {
            Log.e("SVI", "Error in NativeDaemonConnector");
            e.printStackTrace();
        }
    }

    private void listenToSocket() {
        LocalSocket daemonSock = new LocalSocket();
        LocalSocketAddress address = new LocalSocketAddress("pps",
                LocalSocketAddress.Namespace.RESERVED);

        try {
            byte[] buf = new byte[64];

            daemonSock.connect(address);
            Log.d("SVI", "Connected to the daemon socket");

            // The streams and mConnected are set under the lock, so writers never see a half-set
            // connection.
            synchronized (this) {
                in = daemonSock.getInputStream();
                mOutStream = daemonSock.getOutputStream();
                if ((in == null) || (mOutStream == null) || mStopped)
                    return;
                else
                    mConnected = true;
            }

            if (isSVIOn()) {
                /* Re-send the start command to the daemon if SVI was on
                 */
                final String cmd = "svi:on";
                boolean ret = writeSVICmd(cmd);
                if (ret == false) {
                    Log.e("SVI", "Failed to re-start SVI");
                }
                synchronized (this) {
                    mConnected = true;
                }
            }

            while (isConnected()) {
                // Blocks until the daemon sends data. With a 64-byte buffer a longer reply arrives
                // over several reads, and each read replaces the previous one.
                int len = in.read(buf, 0, buf.length);

                // End of stream (-1) or 0 ends the session; the finally block closes it and run()
                // reconnects.
                if (len <= 0)
                    break;
                mDaemonResponse = new String(buf, 0, len);
                Log.d("SVI", "PostProc Daemon sent: " + mDaemonResponse);
            }

        } catch (IOException e) {
            Log.e("SVI", "Failed to connect to daemon socket");
            e.printStackTrace();
        }
        finally {
            try {
                Log.e("SVI", "Closing the socket!");
                synchronized (this) {
                    // Cleared under the lock before the streams close, so isConnected() is false
                    // by then.
                    mConnected = false;
                    if (in != null)
                        in.close();
                    if (mOutStream != null)
                        mOutStream.close();
                    daemonSock.close();
                }
            } catch (IOException e) {
                Log.e("SVI", "Failed to release socket");
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the same lock as the close in listenToSocket, so a write and a close never interleave.
     */
    public synchronized boolean writeSVICmd(String cmd) {
        /* Send cmd, as UTF-8 string, to daemon
         */
        // A reply that came after an earlier timeout, or to the re-send after a reconnect, is
        // dropped so that it is not taken for this command's.
        mDaemonResponse = null;
        try {
            byte[] buf = cmd.getBytes();
            mOutStream.write(buf);
            mOutStream.flush();
        } catch(IOException e) {
            Log.e("SVI", "Failed to write SVI cmd: " + cmd);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns true without sending anything when SVI is already on. mSVIOn changes only when the
     * daemon's reply starts with "Success".
     */
    public synchronized boolean startSVI() {
        /* Send command to daemon to start SVI.
         *
         * Return true on success; false on failure
         */
        if (this.mSVIOn)
            /* SVI activated */
            return true;

        if (mOutStream == null) {
            Log.e("SVI", "Socket not connected...");
            return false;
        }

        final String cmd = "svi:on";

        boolean ret = writeSVICmd(cmd);
        if (ret == false) {
            Log.e("SVI", "Failed to start SVI.");
        }

        // This wait runs with the lock held, so for up to about 5 s no other command and no socket
        // close can proceed.
        boolean isOpSuccess = checkDaemonResponse("Success");
        if (isOpSuccess) {
            mSVIOn = true;
        }
        return isOpSuccess;
    }

    public synchronized boolean stopSVI() {
        /* Send command to daemon to stop SVI.
         *
         * Return true on success; false on failure
         */
        if (!this.mSVIOn)
            /* SVI not yet activated */
            return true;

        if (mOutStream == null) {
            Log.e("SVI", "Socket not connected...");
            return false;
        }

        final String cmd = "svi:off";

        boolean ret = writeSVICmd(cmd);
        if (ret == false) {
            Log.e("SVI", "Failed to stop SVI.");
        }

        boolean isOpSuccess = checkDaemonResponse("Success");
        if (isOpSuccess) {
            mSVIOn = false;
        }

        return isOpSuccess;
    }

    /**
     * Polls every 5 ms for the reply stored by the reader thread, at most 999 sleeps (about 5 s).
     * On timeout it returns false and leaves mDaemonResponse untouched.
     */
    private boolean checkDaemonResponse(String expectedReply) {
        boolean result = false;

        int tryCount = 0;
        while ((mDaemonResponse == null) && (++tryCount < 1000))
            SystemClock.sleep(5);
        if (tryCount == 1000) {
            Log.e("SVI", "Max tries exceeded waiting for Daemon response!");
            return false;
        }

        if (mDaemonResponse != null) {
            Log.d("SVI", "Matching expected outcome " + expectedReply + " with "
                          + "response from daemon " + mDaemonResponse);
            result = mDaemonResponse.startsWith(expectedReply);
        }

        // Cleared so the next command waits for a fresh reply instead of matching this one.
        mDaemonResponse = null;
        return result;
    }

    /**
     * Ends run() after the current connection: closing the stream ends the read that waits on it.
     */
    public synchronized void stop() {
        mStopped = true;
        try {
            if (in != null)
                in.close();
        } catch (IOException e) {
            Log.e("SVI", "Failed to release socket");
            e.printStackTrace();
        }
    }

    /**
     * Only records the state and sends nothing. startSVI and stopSVI use it to decide whether to
     * skip their command.
     */
    public synchronized void setSVIStateOnResume(boolean sviStatus) {
        mSVIOn = sviStatus;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized boolean isSVIOn() {
        return mSVIOn;
    }
}
