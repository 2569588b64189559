/*
 * Drives the settings screen of a started CHControl through Robolectric and checks the effects on
 * the app's preferences and on the account records kept by the test server. Each test opens
 * Settings from the menu, taps rows by title and leaves with back, and that order matters: a hub
 * whitelist change is only marked as due when its dialog is confirmed, and it is sent when the
 * settings are left. The `prefs` and `server` the tests read, and `waitUntil`, `startMain`,
 * `texts`, `row` and `crashes`, come from AppBase. Further tests cover the notice toggles, empty
 * server replies, replaying the intro and the periodic device refresh.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppBase {

    /** Opens Settings from the toolbar menu; returns the settings list once it is drawn. */
    private ListView openSettings(CHControl a) {
        shadowOf(a).clickMenuItem(R.id.action_settings);
        // An always-true condition is the file's settle step: it lets pending main-thread work run
        // before the frame's visibility is checked.
        waitUntil(() -> true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_frame).getVisibility());
        // PreferenceFragment keeps its rows in a ListView with the platform id android.R.id.list,
        // which is why that id is looked up in the fragment's view.
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.settings_frame);
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    /** Taps the settings row of the preference with this title. */
    private void tap(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns a null title into "null", so a row without a title is skipped
            // rather than throwing; only the first row with a matching title is clicked.
            if (title.equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                // The row is clicked by position with no view, which is enough for the list to
                // call its preference's click handling.
                list.performItemClick(null, i, i);
                waitUntil(() -> true);
                return;
            }
        }
        // Reached only when no row matched, so a renamed setting fails the test here rather than
        // silently doing nothing.
        throw new AssertionError("no setting " + title);
    }

    /** The back key: Activity.onBackPressed pops the settings (Robolectric's stand-in for it only finishes). */
    private static void back(CHControl a) {
        // popBackStackImmediate pops the settings fragment before returning, so the leave-settings
        // work has started by the time back() returns.
        a.getFragmentManager().popBackStackImmediate();
        waitUntil(() -> true);
    }

    /** Waits until the requests queued so far have run. */
    private static void requestsDone() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so this countDown runs
        // only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // await returns false after 10 seconds without the countdown, which fails the test instead
        // of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        waitUntil(() -> true);
    }

    @Test
    public void hubWhitelistIsSyncedWhenLeavingSettings() throws Exception {
        CHControl a = startMain();
        ListView settings = openSettings(a);
        tap(settings, "Hubs to notify about");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the account's hubs by name, in the order the server's profile gives
        // them.
        assertEquals(Arrays.asList("Home", "Cottage"), texts(d.getListView()));
        // Toggles position 1, Cottage; the whitelist checked below reads "c3d4", the id behind
        // that entry.
        d.getListView().performItemClick(d.getListView().getChildAt(1), 1, 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        // Confirming only marks the sync as due; nothing has been sent yet.
        assertTrue(prefs.getCHBlacklistSyncNeeded());

        back(a);
        // Leaving the settings sends the sync, and the flag clears once the server has accepted
        // it.
        waitUntil(() -> !prefs.getCHBlacklistSyncNeeded());
        assertEquals(View.GONE, a.findViewById(R.id.settings_frame).getVisibility());
        assertEquals(Collections.singletonList("c3d4"), server.account("demo@example.com").whitelist);

        // A hub the server no longer has for the account: it answers #FAIL and the sync stays due.
        prefs.setCHBlacklistSyncNeeded(true);
        // "ffff" is not one of the account's hubs, so the server's /status_bl rejects the whole
        // list with #FAIL before replacing the stored whitelist.
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putStringSet(AppPreferences.KEY_PREFS_CH_STATUS_BLACKLIST, new HashSet<>(Arrays.asList("c3d4", "ffff"))).commit();
        openSettings(a);
        back(a);
        // A waitUntil on the flag could not tell "not yet sent" from "sent and refused", so this
        // waits for the queued requests and then checks the flag is still set.
        requestsDone();
        assertTrue(prefs.getCHBlacklistSyncNeeded());
        assertEquals(Collections.singletonList("c3d4"), server.account("demo@example.com").whitelist);
    }

    @Test
    public void hubNoticesAreRegisteredAndUnregistered() {
        CHControl a = startMain();
        ListView settings = openSettings(a);
        tap(settings, "Notify when a hub goes offline");
        // One tap turns on only the offline notice: the server sets noteOffline from the query's
        // offline=1 and the app records the registration in its preferences.
        waitUntil(() -> server.account("demo@example.com").noteOffline && prefs.getRegOnlineOffline());
        // The server sets noteOnline only when the query carries online=1, so it stays false here.
        assertFalse(server.account("demo@example.com").noteOnline);
        tap(settings, "Notify when a hub goes offline");
        // A second tap on the same row reverses both the server's record and the preference.
        waitUntil(() -> !server.account("demo@example.com").noteOffline && !prefs.getRegOnlineOffline());
    }

    @Test
    public void emptyRepliesToANoticeChangeAndAWhitelistSyncChangeNothing() throws Exception {
        CHControl a = startMain();
        // The server checks its empty-reply paths before anything else, so both requests get an
        // empty body.
        server.emptyReplies("/status");
        server.emptyReplies("/status_bl");
        tap(openSettings(a), "Notify when a hub goes offline");
        prefs.setCHBlacklistSyncNeeded(true);
        back(a);
        requestsDone();
        // An empty reply must neither crash the app nor count as success: the notice stays
        // unregistered and the whitelist sync stays due.
        assertEquals(Collections.emptyList(), crashes);
        assertFalse(prefs.getRegOnlineOffline());
        assertTrue(prefs.getCHBlacklistSyncNeeded());
    }

    @Test
    public void introDoesNotComeBackAfterASync() {
        // The sync is due before the app starts, so it is the startup itself that sends it.
        prefs.setCHBlacklistSyncNeeded(true);
        CHControl a = startMain();
        waitUntil(() -> !prefs.getCHBlacklistSyncNeeded());
        a.finish();

        CHControl again = Robolectric.buildActivity(CHControl.class).setup().get();
        // The second launch starts no other activity, so the intro is not shown again, and the
        // main screen stays open.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());

        // Replaying the intro from Settings leads back to the main screen.
        tap(openSettings(again), "Replay the intro");
        Intent intro = shadowOf(again).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // Replaying the intro finishes the main screen, so the intro's done step has to start a
        // new one.
        assertTrue(again.isFinishing());
        IntroActivity slides = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        slides.onDonePressed();
        Intent home = shadowOf(slides).getNextStartedActivity();
        assertEquals(CHControl.class.getName(), home.getComponent().getClassName());
        // The main screen reached from the intro starts nothing further.
        assertNull(shadowOf(Robolectric.buildActivity(CHControl.class, home).setup().get()).getNextStartedActivity());
    }

    @Test
    public void shownHubIsRefreshedEveryInterval() throws Exception {
        // The interval is kept as a string of milliseconds, here 30 seconds.
        prefs.saveDeviceRefreshInterval("30000");
        // With auto-schedule, Robolectric fires scheduled alarms when the main looper's clock
        // passes their time.
        ShadowAlarmManager.setAutoSchedule(true);
        CHControl a = startMain();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // The repeating alarm's interval is the saved refresh interval, 30000 ms.
        assertEquals(30000, shadowOf(am).peekNextScheduledAlarm().interval);
        int dimmer = 0;
        while (!((Device) a.deviceList.getAdapter().getItem(dimmer)).getName().equals("Lounge Dimmer")) dimmer++;
        final int at = dimmer;
        assertTrue(texts(row(a.deviceList, at)).contains("60%"));

        // commandPacket only builds the packet a setlevel of 40 would give; setPacket then stores
        // it as the hub's latest report.
        server.setPacket("a1b2", "@a10081", server.commandPacket("a1b2", "@a10081", "option=setlevel&val=40"));
        // Moving the clock on by one interval fires the alarm, whose refresh fetches the new
        // packet and redraws the row as 40%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        waitUntil(() -> texts(row(a.deviceList, at)).contains("40%"));
    }
}
