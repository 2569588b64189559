package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import za.co.dalveria.chcontrol.devices.Ox37;

/** Controlling a device from its row or its long-press dialog. */
public class DeviceControlTest extends AppBase {

    /** The row the list shows for the device, drawn afresh. */
    static View rowOf(CHControl a, String id) {
        ListView l = a.deviceList;
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (((Device) l.getAdapter().getItem(i)).getHex_id().equals(id)) return row(l, i);
        }
        throw new AssertionError("no row for " + id);
    }

    static AlertDialog longPress(CHControl a, String id) {
        rowOf(a, id).performLongClick();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Waits until every request has run and its reply has reached the screen. */
    static void settle() {
        // Requests run one after another, so a marker queued behind them is done once they are.
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            waitUntil(marker::isDone);
        }
    }

    @Test
    public void switchRowTurnsTheLampOffAndOnAndARestartShowsIt() {
        CHControl a = startMain();
        Switch s = rowOf(a, "@a10091").findViewById(R.id.rx_switch);
        assertTrue(s.isChecked());
        s.performClick();
        settle();
        assertEquals("f=a1b2&id=@a10091&option=setlevel&val=0", server.commands().get(0));
        assertFalse(((Switch) rowOf(a, "@a10091").findViewById(R.id.rx_switch)).isChecked());
        assertTrue(prefs.getLastCache().contains(server.packet("a1b2", "@a10091")));

        CHControl.login_state = false;
        CHControl b = startMain();
        settle();
        s = rowOf(b, "@a10091").findViewById(R.id.rx_switch);
        assertFalse(s.isChecked());
        s.performClick();
        settle();
        assertEquals("f=a1b2&id=@a10091&option=setlevel&val=100", server.commands().get(1));
        assertTrue(((Switch) rowOf(b, "@a10091").findViewById(R.id.rx_switch)).isChecked());
    }

    @Test
    public void dimmerRowSetsTheLevelAndACancelledRequestIsHarmless() {
        CHControl a = startMain();
        View row = rowOf(a, "@a10081");
        assertTrue(texts(row).contains("60%"));
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        SeekBar bar = row.findViewById(R.id.rx_dim);
        float x = bar.getPaddingLeft() + 0.4f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
        settle();
        assertEquals("f=a1b2&id=@a10081&option=setlevel&val=40", server.commands().get(0));
        assertTrue(texts(rowOf(a, "@a10081")).contains("40%"));

        DeviceConnectAsync dca = new DeviceConnectAsync(a, CHControl.feeders.get(0));
        dca.setListener(CHControl.cbl);
        dca.execute(a.getString(R.string.feeder_tx_url) + "?f=a1b2&id=@a10081&option=status", "@a10081");
        dca.cancel(true);
        settle();
        assertEquals(AsyncTask.Status.FINISHED, dca.getStatus());
        assertTrue(texts(rowOf(a, "@a10081")).contains("40%"));
    }

    /** A slider touched and let go where it stands sends the level it shows, not 0. */
    @Test
    public void dimmerRowsTouchedWhereTheyStandKeepTheirLevel() {
        CHControl a = startMain();
        touch(rowOf(a, "@a10081"), 0.6f);
        settle();
        MainScreenTest.clickHub(a, "Cottage");
        waitUntil(() -> "c3d4".equals(MainScreenTest.shownHub(a)) && MainScreenTest.allHavePackets(a));
        touch(rowOf(a, "@c30028"), 0.5f);
        settle();
        assertEquals(Arrays.asList("f=a1b2&id=@a10081&option=setlevel&val=60", "f=c3d4&id=@c30028&option=setlevel&val=50"),
                server.commands());
    }

    /** A finger's tap on the row's slider, at that fraction of its length. */
    private static void touch(View row, float at) {
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        SeekBar bar = row.findViewById(R.id.rx_dim);
        float x = bar.getPaddingLeft() + at * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** Tapping one blind toggle while the other is checked sends that toggle's level alone. */
    @Test
    public void blindToggleTakesOverFromTheOtherWithOneRequest() {
        CHControl a = startMain();
        View row = rowOf(a, "@a1001c");
        ToggleButton open = row.findViewById(R.id.rx_open), close = row.findViewById(R.id.rx_close);
        assertTrue(open.isChecked());
        close.performClick();
        assertTrue(close.isChecked());
        assertFalse(open.isChecked());
        settle();
        assertEquals(Collections.singletonList("f=a1b2&id=@a1001c&option=setlevel&val=100"), server.commands());
    }

    @Test
    public void anEmptyReplyToACommandLeavesTheRowAsItWas() {
        CHControl a = startMain();
        server.emptyReplies("/feeder_tx");
        ((Switch) rowOf(a, "@a10091").findViewById(R.id.rx_switch)).performClick();
        settle();
        assertEquals(Collections.emptyList(), crashes);
        assertTrue(((Switch) rowOf(a, "@a10091").findViewById(R.id.rx_switch)).isChecked());
    }

    @Test
    public void offTimerCancelsWhenEmptyAndSendsThirtyMinutes() {
        CHControl a = startMain();
        longPress(a, "@a10091").findViewById(R.id.offtime_button).performClick();
        AlertDialog timer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(a.getWindow().getDecorView()).contains("No time given for off timer, cancelled"));

        longPress(a, "@a10091").findViewById(R.id.offtime_button).performClick();
        timer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) timer.findViewById(R.id.custom_off)).setText(".");
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(a.getWindow().getDecorView()).contains("Error, cannot set a negative off timer, cancelled"));

        longPress(a, "@a10091").findViewById(R.id.offtime_button).performClick();
        timer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView minutes = timer.findViewById(R.id.value_listview);
        minutes.performItemClick(null, 4, 4);
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(a.getWindow().getDecorView()).contains("Off timer has been set!"));
        settle();
        assertEquals("f=a1b2&id=@a10091&option=offtimer&offT=0708", server.commands().get(0));
        assertEquals(1, server.commands().size());
    }

    @Test
    public void geyserBoostAndStopRedrawTheRowFromTheReply() {
        CHControl a = startMain();
        AlertDialog d = longPress(a, "@a10037");
        d.findViewById(R.id.boost_geyser).performClick();
        settle();
        assertTrue(server.commands().get(0).endsWith("option=boost&temp=60"));
        assertTrue(texts(rowOf(a, "@a10037")).contains("Boosting"));
        d.findViewById(R.id.stop_geyser).performClick();
        settle();
        assertFalse(texts(rowOf(a, "@a10037")).contains("Boosting"));
    }

    private static String status(String data) {
        return new Packet("1735725600|a10001|90|09|87|" + data + "|3c00").getStatus();
    }

    @Test
    public void packetsDecodeEachControlledType() {
        for (String type : new String[] {"91", "2d", "30", "47"}) {
            assertEquals(type, "1", status(type + "2180"));
            assertEquals(type, "0", status(type + "2100"));
        }
        // the level bytes the hub reports for 40%
        assertEquals("40", status("81214b"));
        assertEquals("40", status("0b2164"));
        assertEquals("40", status("282148"));
        assertEquals("60", status("812132"));
        // blind: 1 is open, 2 is closed, 0 stopped
        assertEquals("2", status("1c2101"));
        assertEquals("1", status("1c2102"));
        assertEquals("0", status("1c2100"));
        assertEquals("00ff00", status("272100ff0003"));

        Packet p = new Packet("1735725600|a10037|90|09|87|3721b7bc|5000");
        assertEquals("37", p.getType());
        HashMap<String, String> g = ((Ox37) p.getDevice(new Device())).getStatus();
        assertEquals("1", g.get("Boost"));
        assertEquals("55°", g.get("Temp"));
        assertEquals("60°", g.get("Setpoint"));
        // a second byte below 13 means boosting, and heating while the water is below the setpoint
        g = ((Ox37) new Packet("1735725600|a10037|90|09|87|37053746|5000").getDevice(new Device())).getStatus();
        assertEquals("1", g.get("Boost"));
        assertEquals("1", g.get("Heating"));
        // a probe error while boosting
        g = ((Ox37) new Packet("1735725600|a10037|90|09|87|3705ff46|5000").getDevice(new Device())).getStatus();
        assertEquals("PROBE ERR°", g.get("Temp"));
        assertEquals("1", g.get("Boost"));
    }
}
