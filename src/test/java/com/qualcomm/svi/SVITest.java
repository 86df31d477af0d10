package com.qualcomm.svi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import device.Ppd;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SVITest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Path sockets;
    private Ppd ppd;

    @Before
    public void setUp() {
        // Each test's connector threads and daemon meet in a folder of its own.
        sockets = folder.getRoot().toPath();
        // A JVM property, not an Android one: the socket shadow reads it on a thread's first
        // connect, so it must be set before open() starts a connector.
        System.setProperty("dev.socket.dir", sockets.toString());
    }

    @After
    public void tearDown() throws Exception {
        // ppd stays null where no daemon was started, and a daemon the test already closed is
        // closed again here, which does nothing more.
        if (ppd != null)
            ppd.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times 50 ms, about 15 s, then checks once more so that the assertion
        // reports the final state.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static SVIDaemonConnector connector(SVIPreferences screen) throws Exception {
        // Reaches the screen's private connector; renaming mConnector makes getDeclaredField throw
        // and fails every test that uses it.
        Field field = SVIPreferences.class.getDeclaredField("mConnector");
        field.setAccessible(true);
        return (SVIDaemonConnector) field.get(screen);
    }

    private static CheckBoxPreference checkbox(SVIPreferences screen) {
        return (CheckBoxPreference) screen.findPreference("svi_enable");
    }

    /** Opens the settings screen as the launcher does. */
    private static SVIPreferences open() {
        return Robolectric.buildActivity(SVIPreferences.class).setup().get();
    }

    /** Waits for the commands that the screen sent to the daemon, then runs what they posted back. */
    private static void settle() throws Exception {
        // An empty task queued behind the screen's commands on AsyncTask's one-at-a-time serial
        // executor, so get returns only after all of them have run.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen once its connector has reached the daemon. */
    private SVIPreferences openConnected() throws Exception {
        ppd = new Ppd(sockets);
        SVIPreferences screen = open();
        await(connector(screen)::isConnected);
        return screen;
    }

    /** Taps the checkbox, the first row of the screen's list. */
    private static void tapSwitch(SVIPreferences screen) {
        // Clicking row 0 toggles the checkbox as a tap would, so this breaks if another preference
        // is placed above it.
        screen.getListView().performItemClick(null, 0, 0);
    }

    @Test
    public void screenShowsStoredSwitchAndVersion() {
        // Both are set before open() so the screen finds them while it is built.
        SystemProperties.set("hw.svi.version", "2.5");
        prefs.edit().putBoolean("svi_enable", true).commit();

        SVIPreferences screen = open();

        assertTrue(checkbox(screen).isChecked());
        assertEquals("2.5", screen.findPreference("svi_version").getSummary());
    }

    @Test
    public void switchTurnsDaemonOnAndOff() throws Exception {
        SVIPreferences screen = openConnected();

        // The switch starts off, so the first tap turns it on and the second off, in the daemon
        // and the stored preference alike.
        tapSwitch(screen);
        settle();
        assertTrue(ppd.isSVIOn());
        assertTrue(prefs.getBoolean("svi_enable", false));

        tapSwitch(screen);
        settle();
        assertFalse(ppd.isSVIOn());
        assertFalse(prefs.getBoolean("svi_enable", true));
    }

    @Test
    public void switchWithoutDaemonTurnsNothingOn() throws Exception {
        SVIPreferences screen = open();

        tapSwitch(screen);
        settle();

        // With no daemon listening, the tap is still kept on the checkbox while the connector
        // reports SVI off.
        assertTrue(checkbox(screen).isChecked());
        assertFalse(connector(screen).isSVIOn());
    }

    @Test
    public void switchDoesNotHoldUpScreenWhileDroppedDaemonCannotAnswer() throws Exception {
        SVIPreferences screen = openConnected();
        SVIDaemonConnector connector = connector(screen);
        ppd.close();
        await(() -> !connector.isConnected());

        // No settle here: the tap alone must return within 1_000_000_000 ns, one second, even
        // though the daemon is gone.
        long start = System.nanoTime();
        tapSwitch(screen);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }

    @Test
    public void closingScreenDropsItsConnection() throws Exception {
        ppd = new Ppd(sockets);
        ActivityController<SVIPreferences> screen =
                Robolectric.buildActivity(SVIPreferences.class).setup();
        // The count falls back to 0 only once destroy closes the screen's socket and the daemon's
        // read sees the end.
        await(() -> ppd.connections() == 1);

        screen.destroy();
        await(() -> ppd.connections() == 0);
    }

    @Test
    public void connectorTurnsRestartedDaemonBackOn() throws Exception {
        SVIPreferences screen = openConnected();
        tapSwitch(screen);
        settle();
        assertTrue(ppd.isSVIOn());

        // The new daemon starts with SVI off, so the connector must reconnect and resend the
        // switch unprompted, connecting once, not twice.
        ppd.close();
        ppd = new Ppd(sockets);

        await(ppd::isSVIOn);
        assertEquals(1, ppd.connections());
    }

    /** Delivers BOOT_COMPLETED and starts the service from the intent that the receiver sent. */
    private SVIService boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Null if the receiver started no service, which then fails on getAction.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.qualcomm.svi.intent.action.BOOT_COMPLETED", started.getAction());
        return Robolectric.buildService(SVIService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void bootTurnsStoredSwitchOn() throws Exception {
        ppd = new Ppd(sockets);
        // With the feature on and init reporting ppd running, the service writes ctl.start,
        // reaches the daemon and sends the stored switch.
        SystemProperties.set("ro.qualcomm.svi", "1");
        SystemProperties.set("init.svc.ppd", "running");
        prefs.edit().putBoolean("svi_enable", true).commit();

        SVIService service = boot();

        assertEquals("ppd", SystemProperties.get("ctl.start"));
        assertTrue(ppd.isSVIOn());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootStopsWithoutConnectingUnlessSviAndPpdAreUp() throws Exception {
        ppd = new Ppd(sockets);
        assertTrue(shadowOf(boot()).isStoppedBySelf());

        // With SVI on but init never reporting ppd running, it gives up after about 10 s.
        SystemProperties.set("ro.qualcomm.svi", "1");
        assertTrue(shadowOf(boot()).isStoppedBySelf());
        assertEquals(0, ppd.connections());
    }

    @Test
    public void receiverStartsNothingForOtherIntents() {
        // Only ACTION_BOOT_COMPLETED starts the service; the locked-boot action and an intent
        // without an action start nothing.
        new SVIReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        new SVIReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
