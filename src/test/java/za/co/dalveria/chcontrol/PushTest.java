/*
 * Feeds push messages straight into GcmBroadcastReceiver and checks where they land: the rows and
 * drawer of an open CHControl, the cache in prefs, and notifications read back from the shadow
 * NotificationManager by id. Alerts are set up through prefs.setNotifyJSON. The closed-app case is
 * reached by nulling CHControl's static fields. One test follows the push registration id from
 * login through an app update to the server.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppBase {
    /**
     * Alert settings keyed by the temperature device's hex id: only the above-limit alert is on,
     * with its limit at 30.0.
     */
    static final String ALERT_ABOVE_30 = "{\"@a10019\":{\"alert_state_on\":false,\"alert_state_above\":true,"
            + "\"alert_state_above_val\":30.0,\"alert_state_below\":false,\"notify_reg\":true}}";

    /** The push service hands the receiver a message with these extras. */
    static void push(String... extras) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs, so the count must be even.
        for (int j = 0; j < extras.length; j += 2) i.putExtra(extras[j], extras[j + 1]);
        new GcmBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), i);
    }

    static Notification notification(int id) {
        Context app = RuntimeEnvironment.getApplication();
        // Gives null when no notification with that id was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The texts of the shown row that names the device. */
    static List<String> rowOf(CHControl a, String name) {
        for (int i = 0; i < a.deviceList.getAdapter().getCount(); i++) {
            if (texts(row(a.deviceList, i)).contains(name)) return texts(row(a.deviceList, i));
        }
        return null;
    }

    @Test
    public void loginRegistersForPushAndAnUpdateRegistersAgain() throws Exception {
        prefs.setAppIntroStatus(true);
        QsmLogin login = Robolectric.buildActivity(QsmLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("demo123");
        login.findViewById(R.id.login_button).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The main activity starts from the intent the login screen launched.
        Robolectric.buildActivity(CHControl.class, shadowOf(login).getNextStartedActivity()).setup();
        // Both the server account and prefs must hold the id before the two are compared.
        waitUntil(() -> server.account("demo@example.com").regId != null && !prefs.getRegId().equals(""));
        String first = prefs.getRegId();
        assertEquals(first, server.account("demo@example.com").regId);

        // Same version and an id stored: no new registration (it would run before PROFILE).
        CHControl again = Robolectric.buildActivity(CHControl.class).setup().get();
        waitUntil(() -> again.request.equals("FEEDERS"));
        assertEquals(first, prefs.getRegId());

        // A widget registered under the first id follows the id the updated app gets.
        new HttpClientAsync(login).execute("GEN", login.getString(R.string.server_gcm_register) + "?f=a1b2&regId=" + first + "&d=@a10091").get();
        // Resetting the stored version makes the next start register again, as the wait below
        // shows.
        prefs.setVersion(0);
        Robolectric.buildActivity(CHControl.class).setup();
        waitUntil(() -> !prefs.getRegId().equals(first));
        assertEquals(prefs.getRegId(), server.account("demo@example.com").regId);
        // The widget's single registration now carries the new id and still names its hub and
        // device.
        assertEquals("[a1b2|" + prefs.getRegId() + "|@a10091]", server.gcmRegistrations().toString());
    }

    @Test
    public void devicePushesShowOnTheOpenScreen() {
        CHControl a = startMain();
        prefs.setNotifyJSON(ALERT_ABOVE_30);
        push("mode", "1", "packet", "#a1b2:1735729999|a10019|90|09|10|1f00|3c00");
        // Payload 0x1f00 >> 7 = 62 half degrees, so 31.0°, above the 30.0 limit; the row and the
        // notification, whose id is the device's hex id, update without any wait.
        assertTrue(rowOf(a, "Lounge Temperature").contains("31.0°"));
        assertEquals("Home - Lounge Temperature", notification(0xa10019).extras.getString(Notification.EXTRA_TITLE));

        push("mode", "1", "packet", "#a1b2:1735729999|a10081|90|09|87|812119|5000");
        assertTrue(rowOf(a, "Lounge Dimmer").contains("80%"));
        assertTrue(prefs.getLastCache().contains("1735729999|a10081"));

        // The first field reads TX instead of a time; the row keeps 80% though the payload
        // differs.
        push("mode", "1", "packet", "#a1b2:TX|a10081|90|09|87|812164|5000");
        assertTrue(rowOf(a, "Lounge Dimmer").contains("80%"));
    }

    @Test
    public void anAlertNotifiesWithTheAppClosedUnlessNotificationsAreOff() {
        startMain();
        // Nulling these static fields puts the receiver in the closed-app case this test is about.
        CHControl.cbl = null;
        CHControl.feeders = null;
        prefs.setNotifyJSON(ALERT_ABOVE_30);

        prefs.setGlobNotify(false);
        push("mode", "1", "packet", "#a1b2:1735729990|a10019|90|09|10|1f00|3c00");
        // With notifications off nothing is posted, yet the packet still reaches the cache.
        assertNull(notification(0xa10019));
        assertTrue(prefs.getLastCache().contains("1735729990|a10019"));

        prefs.setGlobNotify(true);
        push("mode", "1", "packet", "#a1b2:1735729999|a10019|90|09|10|1f00|3c00");
        Notification n = notification(0xa10019);
        assertEquals("Home - Lounge Temperature", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Temperature above max: 30.0°C\nCurrent temperature: 31.0°", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aHubPushShowsInTheDrawerAndNotifies() {
        CHControl a = startMain();
        // Mode 2 reports a hub: its id and a status, 1 for online and 0 for offline.
        push("mode", "2", "id", "c3d4", "status", "1");
        TextView cottage = (TextView) a.drawer.getExpandableListAdapter().getChildView(0, 1, false, null, a.drawer).findViewById(R.id.feeder_name);
        assertEquals("Cottage", cottage.getText().toString());
        assertEquals(R.drawable.ic_check_circle_grey600_36dp, shadowOf(cottage.getCompoundDrawables()[0]).getCreatedFromResId());
        assertTrue(prefs.getLastCache().contains("\"c3d4\":\"1\""));
        // The hub's notification uses the hub id as its id and the hub name as its title.
        assertEquals("Cottage", notification(0xc3d4).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cloud hub ONLINE", notification(0xc3d4).extras.getString(Notification.EXTRA_TEXT));

        push("mode", "2", "id", "c3d4", "status", "0");
        // The same id is reused, so the offline message replaces the online one.
        assertEquals("Cloud hub OFFLINE", notification(0xc3d4).extras.getString(Notification.EXTRA_TEXT));
    }
}
