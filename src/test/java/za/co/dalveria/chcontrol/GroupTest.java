/*
 * Checks that ticking a device into a group in the group dialog shows as ticked when the dialog
 * opens again, and is saved in the app's default shared preferences as a string set keyed by the
 * device's id. Unticking it, by a click on the row, clears both. openGroup opens the dialog and
 * asserts that it is the Kitchen group with @a10091 first, and storedGroups reads what was written
 * to disk.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupTest extends AppBase {

    /** Long-presses the group's row and returns the first device row of the dialog it opens. */
    private View openGroup(CHControl a, int position) {
        a.groupList.getChildAt(position).performLongClick();
        waitUntil(() -> true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kitchen", shadowOf(d).getTitle().toString());
        View row = ((ListView) d.findViewById(R.id.group_device_list)).getChildAt(0);
        assertEquals("@a10091", ((TextView) row.findViewById(R.id.group_device_hexid)).getText().toString());
        return row;
    }

    /** The device's groups as a new start of the app would read them from storage. */
    private static Set<String> storedGroups(String device) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The default preferences file is named after the package and ends in "_preferences.xml".
        File prefs = new File(c.getDataDir(), "shared_prefs/" + c.getPackageName() + "_preferences.xml");
        // getSharedPreferences caches instances by name, so the file is copied under a name unique
        // to this call and read from that copy, which reflects only what reached the disk.
        String copy = "restart" + System.nanoTime();
        Files.copy(prefs.toPath(), new File(prefs.getParentFile(), copy + ".xml").toPath());
        return c.getSharedPreferences(copy, Context.MODE_PRIVATE).getStringSet(device, Collections.<String>emptySet());
    }

    @Test
    public void deviceTickedIntoAGroupStaysTickedUntilUnticked() throws Exception {
        CHControl a = startMain();
        waitUntil(() -> a.groupList.getChildCount() == 3);
        // Kitchen may be the second or third group row, so the test finds it first.
        int kitchen = a.groupList.getItemAtPosition(1).equals("Kitchen") ? 1 : 2;
        assertEquals("Kitchen", a.groupList.getItemAtPosition(kitchen));

        CheckBox box = (CheckBox) openGroup(a, kitchen).findViewById(R.id.group_device_checkbox);
        assertEquals("Lounge Lamp", box.getText().toString());
        assertFalse(box.isChecked());
        box.performClick();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        View row = openGroup(a, kitchen);
        assertTrue(((CheckBox) row.findViewById(R.id.group_device_checkbox)).isChecked());
        assertEquals(Collections.singleton("Kitchen"), storedGroups("@a10091"));
        // A click on the row, not on the box, is expected to untick the device.
        row.performClick();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertFalse(((CheckBox) openGroup(a, kitchen).findViewById(R.id.group_device_checkbox)).isChecked());
        assertEquals(Collections.<String>emptySet(), storedGroups("@a10091"));
    }
}
