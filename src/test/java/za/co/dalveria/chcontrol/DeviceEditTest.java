/*
 * Exercises the add-device and edit-device screens from the main CHControl screen end to end. Each
 * test opens a screen from the main screen's menu or from a long-pressed device row, takes the
 * intent started for a result, builds that activity with Robolectric, fills its fields and saves
 * or deletes. The `started` field carries the launching intent from openAdd or openEdit to
 * finishInto, so finishInto must follow one of them. Outcomes are checked in the main screen's
 * lists, in the server's device text for hub a1b2, and in a main screen started afresh.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static za.co.dalveria.chcontrol.DeviceControlTest.longPress;
import static za.co.dalveria.chcontrol.DeviceControlTest.rowOf;
import static za.co.dalveria.chcontrol.DeviceControlTest.settle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding, editing and deleting a device from the main screen. */
public class DeviceEditTest extends AppBase {

    /**
     * The intent of the screen opened last, set by openAdd and openEdit. finishInto replies to the
     * main screen with this same intent, so it must belong to the screen being finished.
     */
    private Intent started;

    private AddDevice openAdd(CHControl a) {
        shadowOf(a).clickMenuItem(R.id.add_device);
        // Robolectric records the launch instead of starting it, so the screen is built from the
        // recorded intent on the next line.
        started = shadowOf(a).getNextStartedActivityForResult().intent;
        // setup() runs the screen through create, start and resume, so its fields exist before
        // type() fills them.
        return Robolectric.buildActivity(AddDevice.class, started).setup().get();
    }

    private EditDevice openEdit(CHControl a, String id) {
        // The view longPress returns for the device's row holds the edit button that launches
        // EditDevice.
        longPress(a, id).findViewById(R.id.edit_device_button).performClick();
        started = shadowOf(a).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditDevice.class, started).setup().get();
    }

    /**
     * Sets the text directly, with no focus or key events.
     */
    private static void type(Activity s, int field, String text) {
        ((EditText) s.findViewById(field)).setText(text);
    }

    /** Waits for the screen to finish and hands its result to the main screen. */
    private void finishInto(CHControl a, Activity s) {
        // Saving waits on the server's reply, so the screen finishes later than the click that
        // started it.
        waitUntil(s::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // Robolectric does not pass results between activities, so the screen's result is handed
        // to the main screen by hand, keyed by the intent that started it.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        // Lets the main screen's reload after the result run before the test reads its lists.
        settle();
    }

    /** The main screen after the app was closed and started again. */
    private CHControl restart() {
        // With the static login flag cleared, startMain behaves like a new start of the app rather
        // than reusing the logged-in state.
        CHControl.login_state = false;
        CHControl a = startMain();
        settle();
        return a;
    }

    /**
     * One line per device row, with the row's texts, then one line per group name. Every entry
     * ends in '\n', so with device rows first, a group "Outside" appears as "\nOutside\n" and can
     * be matched as a whole line.
     */
    private static String shown(CHControl a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.deviceList.getAdapter().getCount(); i++) sb.append(texts(row(a.deviceList, i))).append('\n');
        for (int i = 0; i < a.groupList.getAdapter().getCount(); i++) sb.append(a.groupList.getAdapter().getItem(i)).append('\n');
        return sb.toString();
    }

    /**
     * Clicks every group entry equal to the name; a name that is not listed clicks nothing.
     */
    private static void showGroup(CHControl a, String group) {
        for (int i = 0; i < a.groupList.getAdapter().getCount(); i++) {
            if (group.equals(a.groupList.getAdapter().getItem(i))) a.groupList.performItemClick(null, i, i);
        }
    }

    @Test
    public void addDeviceInANewGroup() {
        CHControl a = startMain();
        AddDevice add = openAdd(a);
        // The add screen gets the current hub as "hub id|hub name".
        assertEquals("a1b2|Home", started.getStringExtra("curr_device"));
        type(add, R.id.edit_deviceID, "@0123ab");
        type(add, R.id.edit_deviceName, "Porch");
        // A group name not yet in the list, which the main screen is then expected to show.
        type(add, R.id.newGroup, "Outside");
        shadowOf(add).clickMenuItem(R.id.save_device);
        finishInto(a, add);
        assertTrue(texts(rowOf(a, "@0123ab")).contains("Porch"));
        assertTrue(shown(a).contains("\nOutside\n"));
        assertTrue(server.devices("a1b2").contains("\"@0123ab\":{\"NAME\":\"Porch\""));
        assertTrue(texts(rowOf(restart(), "@0123ab")).contains("Porch"));
    }

    @Test
    public void editNameAndGroup() {
        CHControl a = startMain();
        EditDevice edit = openEdit(a, "@a10081");
        // The edit screen gets a JSON array of hub id, hub name, device name, group and device id.
        assertEquals("[\"a1b2\",\"Home\",\"Lounge Dimmer\",\"Lounge\",\"@a10081\"]", started.getStringExtra("curr_device"));
        assertEquals("Lounge Dimmer", ((EditText) edit.findViewById(R.id.edit_deviceName)).getText().toString());
        type(edit, R.id.edit_deviceName, "Reading Lamp");
        ((Spinner) edit.findViewById(R.id.groupSelect)).setSelection(1);
        shadowOf(edit).clickMenuItem(R.id.save_device);
        finishInto(a, edit);
        // The device's level, 60%, is still shown after the rename.
        assertTrue(texts(rowOf(a, "@a10081")).containsAll(Arrays.asList("Reading Lamp", "60%")));
        assertFalse(shown(a).contains("Lounge Dimmer"));
        // The device left the group shown before, so it is looked for under Kitchen.
        showGroup(a, "Kitchen");
        assertTrue(shown(a).contains("Reading Lamp"));
        assertTrue(server.devices("a1b2").contains("\"@a10081\":{\"NAME\":\"Reading Lamp\",\"TYPE\":\"81\",\"GROUP\":\"Kitchen\""));
        assertTrue(texts(rowOf(restart(), "@a10081")).containsAll(Arrays.asList("Reading Lamp", "60%")));
    }

    @Test
    public void deleteAfterConfirmation() {
        CHControl a = startMain();
        EditDevice edit = openEdit(a, "@a10027");
        // Deleting first asks for confirmation; the positive button confirms it.
        shadowOf(edit).clickMenuItem(R.id.del_device);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishInto(a, edit);
        assertFalse(shown(a).contains("Mood Light"));
        assertFalse(server.devices("a1b2").contains("@a10027"));
        assertFalse(shown(restart()).contains("Mood Light"));
    }

    @Test
    public void anEmptyReplyKeepsTheScreensOpenWithAnError() {
        CHControl a = startMain();
        // Only /device_save gets empty replies, and the add, edit and delete below each wait for
        // an error toast.
        server.emptyReplies("/device_save");
        AddDevice add = openAdd(a);
        type(add, R.id.edit_deviceID, "@0123ab");
        type(add, R.id.edit_deviceName, "Porch");
        shadowOf(add).clickMenuItem(R.id.save_device);
        // The toast follows the reply, so the test waits for it instead of asserting at once.
        waitUntil(() -> "Error adding device to cloud hub".equals(ShadowToast.getTextOfLatestToast()));

        EditDevice edit = openEdit(a, "@a10081");
        shadowOf(edit).clickMenuItem(R.id.save_device);
        waitUntil(() -> "Error editing device...".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(edit).clickMenuItem(R.id.del_device);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Error communicating with the cloud hub".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing() || edit.isFinishing());
    }

    @Test
    public void screensRefuseABadIdOrAnEmptyName() {
        CHControl a = startMain();
        String before = server.devices("a1b2");
        AddDevice add = openAdd(a);
        // Differs from the accepted "@0123ab" only in its last two characters.
        type(add, R.id.edit_deviceID, "@0123zz");
        type(add, R.id.edit_deviceName, "Porch");
        shadowOf(add).clickMenuItem(R.id.save_device);
        // These checks show their toast at once, so the test asserts without waiting.
        assertEquals("You must enter a valid ID. Eg: @012345", ShadowToast.getTextOfLatestToast());
        type(add, R.id.edit_deviceID, "@0123ab");
        type(add, R.id.edit_deviceName, "");
        shadowOf(add).clickMenuItem(R.id.save_device);
        assertEquals("You must enter a name for this device", ShadowToast.getTextOfLatestToast());

        EditDevice edit = openEdit(a, "@a10081");
        // The same id without its leading '@'.
        type(edit, R.id.edit_deviceID, "a10081");
        shadowOf(edit).clickMenuItem(R.id.save_device);
        assertEquals("You must enter a valid ID. Eg: @012345", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.edit_deviceID, "@a10081");
        type(edit, R.id.edit_deviceName, "");
        shadowOf(edit).clickMenuItem(R.id.save_device);
        assertEquals("You must enter a name for this device", ShadowToast.getTextOfLatestToast());
        // Lets any pending work run before checking that nothing reached the server.
        settle();
        assertFalse(add.isFinishing() || edit.isFinishing());
        assertEquals(before, server.devices("a1b2"));
    }
}
