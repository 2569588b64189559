/*
 * Drives SchdDevice, the schedule editor opened by long-pressing a device's row on the main screen
 * and choosing Schedule. Rows live in a ListView; each holds a time, seven day buttons, a switch
 * or status box and a level, and edits bring up a bottom toolbar with save and discard. A save
 * sends every row to the server as an eight-hex-digit string: four time digits, a day byte and a
 * value byte. crons() reads these strings back from the server. Results are handed back to the
 * main activity so a reopened editor shows what was saved.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScheduleTest extends AppBase {

    @Test
    public void addedRowIsSavedAndShownOnReopening() throws Exception {
        CHControl main = startMain();
        SchdDevice s = open(main, "Lounge Lamp");
        shadowOf(s).clickMenuItem(R.id.add_schd);
        // The seeded lamp has two rows, so the added one is index 2.
        rowOf(s, 2).findViewById(R.id.text_time).performClick();
        waitUntil(() -> true);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The added row starts with no days chosen, so these two taps leave only the first and
        // last.
        tap(day(rowOf(s, 2), 0));
        tap(day(rowOf(s, 2), 6));
        rowOf(s, 2).findViewById(R.id.rx_switch).performClick();
        save(s);
        // 06458264 traces as 06:45, day byte 0x82 = 0x80 for the first button plus 0x02 for the
        // last, and value 0x64 from the switch turned on.
        assertEquals("[\"0730fe64\",\"2200fe00\",\"06458264\"]", crons("@a10091"));
        assertEquals(View.GONE, bar(s).getVisibility());

        s.onBackPressed();
        // Passing the editor's result to the main activity lets the reopened editor be built from
        // the saved schedule.
        shadowOf(main).receiveResult(s.getIntent(), Activity.RESULT_OK, shadowOf(s).getResultIntent());
        View row = rowOf(open(main, "Lounge Lamp"), 2);
        assertEquals("06:45", ((TextView) row.findViewById(R.id.text_time)).getText().toString());
        assertEquals("[true, false, false, false, false, false, true]", days(row));
        assertTrue(((Checkable) row.findViewById(R.id.rx_switch)).isChecked());
    }

    /** The blind's switch stores full level (64) when on and 0 when off, and shows again as saved. */
    @Test
    public void blindSwitchStoresOnAsFullLevelAndOffAsZero() throws Exception {
        CHControl main = startMain();
        SchdDevice s = open(main, "Kitchen Blind");
        shadowOf(s).clickMenuItem(R.id.add_schd);
        // The blind starts with no rows, so these are rows 0 and 1, both at 00:00 with no days.
        shadowOf(s).clickMenuItem(R.id.add_schd);
        rowOf(s, 0).findViewById(R.id.rx_switch).performClick();
        save(s);
        // Only row 0's switch was turned on: 0x64 on it, 00 on the other.
        assertEquals("[\"00000064\",\"00000000\"]", crons("@a1001c"));

        s.onBackPressed();
        shadowOf(main).receiveResult(s.getIntent(), Activity.RESULT_OK, shadowOf(s).getResultIntent());
        s = open(main, "Kitchen Blind");
        assertTrue(((Checkable) rowOf(s, 0).findViewById(R.id.rx_switch)).isChecked());
        assertFalse(((Checkable) rowOf(s, 1).findViewById(R.id.rx_switch)).isChecked());
    }

    @Test
    public void discardBringsBackTheRowsAsTheyWere() {
        SchdDevice s = open(startMain(), "Lounge Lamp");
        tap(day(rowOf(s, 0), 0));
        assertEquals("[false, true, true, true, true, true, true]", days(rowOf(s, 0)));
        assertEquals(View.VISIBLE, bar(s).getVisibility());
        // Cloning row 0 adds a copy at the end, [07:30, 22:00, 07:30], and deleting row 1 leaves
        // [07:30, 07:30].
        fromRowDialog(rowOf(s, 0), R.id.schd_clone_button);
        fromRowDialog(rowOf(s, 1), R.id.delete_schd_button);
        assertEquals("[07:30, 07:30]", times(s));

        // Discard brings back the times, the days and the row count, and hides the toolbar as a
        // save does.
        bar(s).getMenu().performIdentifierAction(R.id.schd_discard, 0);
        assertEquals("[07:30, 22:00]", times(s));
        assertEquals("[true, true, true, true, true, true, true]", days(rowOf(s, 0)));
        assertEquals(View.GONE, bar(s).getVisibility());
    }

    @Test
    public void aCancelledTouchLeavesTheDayAsItWas() {
        SchdDevice s = open(startMain(), "Lounge Lamp");
        View day = day(rowOf(s, 0), 0);
        long t = SystemClock.uptimeMillis();
        day.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        // White is the look of a chosen day, as the seed row has every day on; after the cancel it
        // stays white and the day unchanged.
        assertEquals(Color.WHITE, ((TextView) day).getCurrentTextColor());
        tap(day);
        assertEquals("[false, true, true, true, true, true, true]", days(rowOf(s, 0)));
        // The full tap turns day 0 off and its color changes with it.
        assertNotEquals(Color.WHITE, ((TextView) day).getCurrentTextColor());
    }

    @Test
    public void saveSendsTheRowsOutOfView() throws Exception {
        SchdDevice s = open(startMain(), "Lounge Lamp");
        // Four rows on top of the two seeded make six, more than the list draws at once.
        for (int i = 0; i < 4; i++) shadowOf(s).clickMenuItem(R.id.add_schd);
        assertTrue(((ListView) s.findViewById(R.id.schd_layout)).getChildCount() < 6);
        save(s);
        // All six reach the server, so the save reads rows that were never drawn.
        assertEquals(6, new JSONArray(crons("@a10091")).length());
    }

    @Test
    public void anEmptyReplyToASaveSaysItFailedAndKeepsTheChanges() {
        SchdDevice s = open(startMain(), "Lounge Lamp");
        server.emptyReplies("/device_save");
        tap(day(rowOf(s, 0), 0));
        bar(s).getMenu().performIdentifierAction(R.id.schd_save, 0);
        waitUntil(() -> "Error editing device...".equals(ShadowToast.getTextOfLatestToast()));
        // The toolbar stays and day 0 stays off, so the changes can still be saved.
        assertEquals(View.VISIBLE, bar(s).getVisibility());
        assertEquals("[false, true, true, true, true, true, true]", days(rowOf(s, 0)));
    }

    /** Day byte: 0x80 (first button) to 0x02 (last), 0x01 set when the row is off; then the value byte. */
    @Test
    public void scheduleStringCarriesTimeDaysStatusAndLevel() {
        // The editor takes one positional array: hub id, hub name, device name, device hex id,
        // settings with CRON, the last raw packet, and group.
        JSONArray info = new JSONArray().put("a1b2").put("Home").put("Lounge Dimmer").put("@a10081")
                .put("{\"CRON\":[\"0730FE05\",\"22008100\",\"12340264\"]}")
                .put("1735725610|a10081|90|09|87|812132|5000").put("Lounge");
        SchdDevice s = Robolectric.buildActivity(SchdDevice.class, new Intent().putExtra("curr_device", info.toString())).setup().get();
        // 0730FE05 is 07:30, day byte 0xFE for all seven buttons with the off bit clear, value 5%;
        // 22008100 has 0x81, the first button plus the off bit, so its status box is clear;
        // 12340264 has 0x02, the last button, and 0x64 = 100%.
        String[] shown = {"[true, true, true, true, true, true, true] true 5%",
                "[true, false, false, false, false, false, false] false 0%",
                "[false, false, false, false, false, false, true] true 100%"};
        String[] back = {"0730fe05", "22008100", "12340264"};
        for (int i = 0; i < 3; i++) {
            View row = rowOf(s, i);
            assertEquals(shown[i], days(row) + " " + ((Checkable) row.findViewById(R.id.chbx_status)).isChecked()
                    + " " + ((TextView) row.findViewById(R.id.dim_val)).getText());
            assertEquals(back[i], s.getDevice().returnCron((RelativeLayout) row));
        }
        rowOf(s, 0).findViewById(R.id.chbx_status).performClick();
        rowOf(s, 1).findViewById(R.id.chbx_status).performClick();
        // Clicking the status boxes flips the off bit: 0xFE becomes 0xFF and 0x81 becomes 0x80;
        // the strings come back in lower case.
        assertEquals("0730ff05", s.getDevice().returnCron((RelativeLayout) rowOf(s, 0)));
        assertEquals("22008000", s.getDevice().returnCron((RelativeLayout) rowOf(s, 1)));
    }

    /** Long-presses the device's row on the main screen and taps Schedule. */
    private static SchdDevice open(CHControl main, String name) {
        // Every row whose texts include the name is long-pressed, not just the first.
        for (int i = 0; i < main.deviceList.getAdapter().getCount(); i++) {
            View r = row(main.deviceList, i);
            if (texts(r).contains(name)) r.performLongClick();
        }
        waitUntil(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.schd_device_button).performClick();
        // The editor is built from the intent the main activity started for a result, the same one
        // receiveResult later answers.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SchdDevice.class, i).setup().get();
    }

    private static View rowOf(SchdDevice s, int i) {
        waitUntil(() -> true);
        // Only drawn rows are children, so rows scrolled out of view are not reachable here.
        return ((ListView) s.findViewById(R.id.schd_layout)).getChildAt(i);
    }

    private static Toolbar bar(SchdDevice s) {
        waitUntil(() -> true);
        return s.findViewById(R.id.toolbar_bottom);
    }

    private static void save(SchdDevice s) {
        bar(s).getMenu().performIdentifierAction(R.id.schd_save, 0);
        // Waits for the success toast; the failed-save test waits for its own toast instead.
        waitUntil(() -> "Schdules saved!".equals(ShadowToast.getTextOfLatestToast()));
    }

    private String crons(String device) throws Exception {
        // The server's settings for hub a1b2 are keyed by device hex id.
        return new JSONObject(server.devices("a1b2")).getJSONObject(device).getJSONArray("CRON").toString();
    }

    private static void fromRowDialog(View row, int button) {
        row.performLongClick();
        waitUntil(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
    }

    private static View day(View row, int i) {
        return ((ViewGroup) row.findViewById(R.id.day_selectors)).getChildAt(i);
    }

    private static String days(View row) {
        List<Boolean> on = new ArrayList<>();
        for (int i = 0; i < 7; i++) on.add(((Checkable) day(row, i)).isChecked());
        return on.toString();
    }

    private static String times(SchdDevice s) {
        // Counts the ListView's drawn children, which can be fewer than the schedule's rows.
        ListView lv = (ListView) rowOf(s, 0).getParent();
        List<String> t = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) t.add(((TextView) rowOf(s, i).findViewById(R.id.text_time)).getText().toString());
        return t.toString();
    }

    /** A finger's tap: the day buttons act on touch. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        waitUntil(() -> true);
    }
}
