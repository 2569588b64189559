package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

    /** Long-presses the temperature sensor's row and taps Alerts, once the push id is stored. */
    private DeviceNotify open(CHControl main) {
        waitUntil(() -> !prefs.getRegId().isEmpty());
        for (int i = 0; i < main.deviceList.getAdapter().getCount(); i++) {
            View r = row(main.deviceList, i);
            if (texts(r).contains("Lounge Temperature")) r.performLongClick();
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
