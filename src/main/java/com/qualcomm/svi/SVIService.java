/*
 * Runs once per start command. It asks init to start the ppd daemon and continues only if the
 * ro.qualcomm.svi property parses to 1. It then waits for the daemon to run and for a socket
 * connection, and on the boot action turns SVI back on if the stored preference is set. Each wait
 * polls up to 200 times at 50 ms, about 10 s. Every path returns after stopSelf().
 */
package com.qualcomm.svi;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;

public class SVIService extends Service {
    private SVIDaemonConnector mConnector;
    private SharedPreferences mSharedPrefs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int svi_enabled = 0;

        /* Start Post processing daemon
         */
        SystemProperties.set("ctl.start", "ppd");

        int tryCount = 0;
        // An empty property leaves svi_enabled at 0; a non-numeric value makes parseInt throw
        // NumberFormatException.
        String prop_svi = SystemProperties.get("ro.qualcomm.svi");
        if (!prop_svi.isEmpty())
            svi_enabled = Integer.parseInt(prop_svi);

        if (svi_enabled != 1) {
            stopSelf();
            return Service.START_STICKY_COMPATIBILITY;
        }

        /* Wait till SVI Daemon initializes
         */
        while (!"running".equals(SystemProperties.get("init.svc.ppd"))) {
            // For example, if the daemon is running at the first check, tryCount stays 0. If it
            // never runs, the loop breaks on the 200th check after 199 sleeps, and the test below
            // reports the timeout.
            if (++tryCount >= 200)
                    break;
            SystemClock.sleep(50);
        }

        if (tryCount >= 200) {
            Log.e("SVI", "Failed to establish connection with daemon!");
            stopSelf();
            return Service.START_STICKY_COMPATIBILITY;
        }
        Log.d("SVI", "PostProc daemon status: running");

        mConnector = new SVIDaemonConnector();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // This check comes after the daemon has already been started, so a null intent still
        // leaves the daemon running.
        if ((intent == null) || (mSharedPrefs == null) || (mConnector == null)) {
            Log.e("SVI", "Null object!");
            stopSelf();
            return Service.START_STICKY_COMPATIBILITY;
        }

        if (mConnector != null) {
            Thread t = new Thread(mConnector, "DaemonConnector");
            if (t != null)
                t.start();

            tryCount = 0;

            // isConnected turns true only after the connector thread has opened both socket
            // streams.
            while (!mConnector.isConnected()) {
                if (++tryCount >= 200)
                    break;
                SystemClock.sleep(50);
            }

            if (tryCount >= 200) {
                Log.e("SVI", "Failed to establish connection with daemon!");
                stopSelf();
                return Service.START_STICKY_COMPATIBILITY;
            }

            String action = intent.getAction();
            if (action != null) {
                // Only this action restores the stored state; any other action just connects and
                // stops.
                if (action.equals("com.qualcomm.svi.intent.action.BOOT_COMPLETED")) {
                    Log.d("SVI", "Bootup: SVI state is:" + mSharedPrefs.getBoolean(
                            "svi_enable", false));
                    if (mSharedPrefs.getBoolean("svi_enable", false)) {
                        Log.d("SVI", "Starting SVI at bootup");
                        // On this thread, startSVI waits up to about 5 s for the daemon's
                        // "Success" reply; its result is not checked.
                        mConnector.startSVI();
                    }
                }
            }
        }

        /* Once above operations are performed upon bootup,
         * there is no need for service to remain running
         */
        stopSelf();

        return Service.START_STICKY_COMPATIBILITY;
    }
}
