package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlertTest extends AppBase {

    @Test
    public void alertOnTemperatureIsStoredAndRegistered() throws Exception {
        DeviceNotify n = open(startMain());
        assertEquals("Home - Lounge Temperature", n.getTitle().toString());
        n.findViewById(R.id.alert_above_enabled).performClick();
        ((EditText) n.findViewById(R.id.alert_above_val)).setText("28");
        save(n);
        JSONObject stored = new JSONObject(prefs.getNotifyJSON()).getJSONObject("@a10019");
        assertTrue(stored.getBoolean("alert_state_above"));
        assertEquals(28, stored.getDouble("alert_state_above_val"), 0);
        assertEquals(Collections.singletonList("a1b2|" + prefs.getRegId() + "|@a10019"), server.gcmRegistrations());
    }

    @Test
    public void alertTurnedOffIsStoredAndUnregistered() throws Exception {
        prefs.setNotifyJSON("{\"@a10019\":{\"alert_state_on\":false,\"alert_state_above\":true,"
                + "\"alert_state_above_val\":28,\"alert_state_below\":false,\"notify_reg\":true}}");
        DeviceNotify n = open(startMain());
        CheckBox above = n.findViewById(R.id.alert_above_enabled);
        assertTrue(above.isChecked());
        assertEquals("28.0", ((EditText) n.findViewById(R.id.alert_above_val)).getText().toString());
        above.performClick();
        save(n);
        assertFalse(new JSONObject(prefs.getNotifyJSON()).getJSONObject("@a10019").getBoolean("alert_state_above"));
        assertEquals(Collections.emptyList(), server.gcmRegistrations());
    }

    @Test
    public void deleteAsksAndClosesWithoutStoring() {
        DeviceNotify n = open(startMain());
        n.findViewById(R.id.alert_all_enabled).performClick();
        shadowOf(n).clickMenuItem(R.id.del_device);
        waitUntil(() -> true);
        assertFalse(n.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(n::isFinishing);
        assertEquals("{}", prefs.getNotifyJSON());
    }

    /** Kitchen Climate: ticking every humidity reading alone notifies; a temperature over its limit says so. */
    @Test
    public void climateAlertsOnEveryHumidityReadingOrATemperatureOverItsLimit() throws Exception {
        CHControl main = startMain();
        DeviceNotify n = open(main, "Kitchen Climate");
        n.findViewById(R.id.alert_all_2_enabled).performClick();
        save(n);
        assertEquals(Collections.singletonList("a1b2|" + prefs.getRegId() + "|@a10034"), server.gcmRegistrations());
        PushTest.push("mode", "1", "packet", "#a1b2:" + server.packet("a1b2", "@a10034"));
        assertEquals("Current humidity: 56.5% | Current temperature: 19.0°C", climateNotification());

        n = open(main, "Kitchen Climate");
        n.findViewById(R.id.alert_all_2_enabled).performClick();
        n.findViewById(R.id.alert_above_enabled).performClick();
        ((EditText) n.findViewById(R.id.alert_above_val)).setText("18");
        save(n);
        PushTest.push("mode", "1", "packet", "#a1b2:" + server.packet("a1b2", "@a10034"));
        assertEquals("Temperature above max: 18.0°C | Current humidity: 56.5% | Current temperature: 19.0°C", climateNotification());
    }

    /** A threshold holding only a sign or a point counts as no value, on leaving the field and on saving. */
    @Test
    public void aThresholdOfOnlyASignOrAPointCountsAsNoValue() throws Exception {
        CHControl main = startMain();
        DeviceNotify n = open(main, "Lounge Temperature");
        leaveHoldingOnlyASignOrAPoint(n, R.id.alert_above_enabled, R.id.alert_above_val, R.id.alert_below_enabled, R.id.alert_below_val);
        assertEquals(0, new JSONObject(prefs.getNotifyJSON()).getJSONObject("@a10019").getDouble("alert_state_below_val"), 0);

        n = open(main, "Kitchen Climate");
        leaveHoldingOnlyASignOrAPoint(n, R.id.alert_above_2_enabled, R.id.alert_above_2_val, R.id.alert_below_2_enabled, R.id.alert_below_2_val);
        assertEquals(0, new JSONObject(prefs.getNotifyJSON()).getJSONObject("@a10034").getDouble("alert_state_below_val_2"), 0);
    }

    /** Types "-" into the first field and leaves it, which then shows 0, and saves with "." in the second. */
    private static void leaveHoldingOnlyASignOrAPoint(DeviceNotify n, int box1, int field1, int box2, int field2) {
        n.findViewById(box1).performClick();
        n.findViewById(box2).performClick();
        EditText first = n.findViewById(field1), second = n.findViewById(field2);
        first.requestFocus();
        first.setText("-");
        second.requestFocus();
        assertEquals("0", first.getText().toString());
        second.setText(".");
        save(n);
    }

    private static String climateNotification() {
        return PushTest.notification(0xa10034).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void anEmptyReplyToARegistrationKeepsTheScreenOpen() {
        DeviceNotify n = open(startMain());
        server.emptyReplies("/gcm_register");
        n.findViewById(R.id.alert_above_enabled).performClick();
        ((EditText) n.findViewById(R.id.alert_above_val)).setText("28");
        shadowOf(n).clickMenuItem(R.id.save_device);
        waitUntil(() -> "Error editing device...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(n.isFinishing());
    }

    private DeviceNotify open(CHControl main) {
        return open(main, "Lounge Temperature");
    }

    /** Long-presses the device's row and taps Alerts, once the push id is stored. */
    private DeviceNotify open(CHControl main, String name) {
        waitUntil(() -> !prefs.getRegId().isEmpty());
        for (int i = 0; i < main.deviceList.getAdapter().getCount(); i++) {
            View r = row(main.deviceList, i);
            if (texts(r).contains(name)) r.performLongClick();
        }
        waitUntil(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.device_notify_button).performClick();
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DeviceNotify.class, i).setup().get();
    }

    private static void save(DeviceNotify n) {
        shadowOf(n).clickMenuItem(R.id.save_device);
        waitUntil(n::isFinishing);
    }
}
