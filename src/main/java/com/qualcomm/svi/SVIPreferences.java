/*
 * Shows the SVI settings screen with an enable checkbox and a version summary, and starts a daemon
 * connector on its own thread when created. onResume registers for preference changes and passes
 * the stored enable state to the connector; onPause unregisters. A change to the enable key sends
 * a start or stop command on the shared serial executor, then applies the result on the UI thread.
 * onDestroy queues the connector's stop on that same executor.
 */
package com.qualcomm.svi;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class SVIPreferences extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private CheckBoxPreference mSVIEnable;
    private SharedPreferences mSharedPrefs;
    private SVIDaemonConnector mConnector;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.preferences);

        mSVIEnable = (CheckBoxPreference)findPreference("svi_enable");

        // The summary shows this system property's value; if setting it throws a RuntimeException,
        // setStringSummary shows the default info string instead.
        String version = SystemProperties.get("hw.svi.version");
        setStringSummary("svi_version", version);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With readAgain false, the XML defaults are written only if defaults have not been set
        // before, so stored user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        mConnector = new SVIDaemonConnector();
        if (mConnector != null) {
            // This thread runs the connector's reconnect loop, which retries every 5 s until
            // stop() is called from onDestroy.
            Thread t = new Thread(mConnector, "DaemonConnector");
            if (t != null)
                t.start();
        }
    }

    private void setStringSummary(String preference, String value) {
        try {
            findPreference(preference).setSummary(value);
        } catch (RuntimeException e) {
            findPreference(preference).setSummary(
                    getResources().getString(R.string.svi_info_default));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceScreen prefScreen = getPreferenceScreen();
        if (prefScreen != null) {
            SharedPreferences sharedPrefs = prefScreen.getSharedPreferences();
            if (sharedPrefs != null) {
                /* Process the changes to preferences, when screen
                 * is active.
                 */
                sharedPrefs.registerOnSharedPreferenceChangeListener(this);
                // The connector's on flag is set from the stored value. startSVI and stopSVI then
                // skip a command that matches it, and a reconnect re-sends "svi:on" when it is
                // true.
                if (mSVIEnable != null) {
                    // A missing key reads as false, so SVI counts as off until it is stored as on.
                    boolean status = sharedPrefs.getBoolean("svi_enable",
                                                            false);
                    mSVIEnable.setChecked(status);

                    /* Update daemonConnector with latest SVI status */
                    mConnector.setSVIStateOnResume(status);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        PreferenceScreen prefScreen = getPreferenceScreen();
        if (prefScreen != null) {
            SharedPreferences sharedPrefs = prefScreen.getSharedPreferences();
            if (sharedPrefs != null) {
                // While paused, changes are not handled here; onResume re-reads the stored value
                // and re-registers.
                sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Queued behind the commands still waiting for the daemon, so they are sent first.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                // Setting the stop flag and closing the input stream ends the connector's blocking
                // read, so its run loop exits after this connection.
                mConnector.stop();
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
            String key) {
        if ((mConnector == null) || (mSharedPrefs == null) || (mSVIEnable == null)) {
            Log.e("SVI", "Null objects!");
            return;
        }

        // Changes to any other key are ignored.
        if (key.equals("svi_enable")) {
            // The connector waits up to about 5 s for the daemon's reply, so the command runs off
            // the main thread, and the box stays disabled until its result is applied back on it.
            final boolean checked = mSVIEnable.isChecked();
            mSVIEnable.setEnabled(false);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    final boolean result;
                    if (checked == true) {
                        Log.d("SVI", "SVI Enabled");
                        // If the connector already counts SVI as on, this returns true at once.
                        // Otherwise it writes "svi:on" and succeeds only if a reply starting with
                        // "Success" arrives.
                        result = mConnector.startSVI();
                    } else {
                        Log.d("SVI", "SVI Disabled");
                        result = mConnector.stopSVI();
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            mSVIEnable.setEnabled(true);
                            // On failure the checkbox and the stored value stay as the user left
                            // them. A repeated start is skipped by the early return in startSVI.
                            if (result) {
                                mSVIEnable.setChecked(checked);
                                mSharedPrefs.edit().putBoolean("svi_enable",
                                                               checked).commit();
                            }
                        }
                    });
                }
            });
        }
    }
}
