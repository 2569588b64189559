/*
 * Checks the main activity CHControl as a signed-in user meets it, against the fake server and the
 * preferences inherited from AppBase. Tests start the activity and wait on conditions until the
 * asynchronous loading is done. They then read the drawer's expandable adapter, the device list's
 * DeviceListAdapter and the rows as drawn. Static state on CHControl (feeders, state) is read
 * directly, and the hub choice is checked both on screen and in prefs.getSelectedFeeder. The
 * non-private helpers at the end (allHavePackets, shownHub, clickHub) turn screen state into wait
 * conditions and taps.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import za.co.dalveria.chcontrol.devices.Ox0b;
import za.co.dalveria.chcontrol.devices.Ox19;
import za.co.dalveria.chcontrol.devices.Ox1c;
import za.co.dalveria.chcontrol.devices.Ox27;
import za.co.dalveria.chcontrol.devices.Ox34;
import za.co.dalveria.chcontrol.devices.Ox37;
import za.co.dalveria.chcontrol.devices.Ox46;
import za.co.dalveria.chcontrol.devices.Ox5e;
import za.co.dalveria.chcontrol.devices.Ox81;
import za.co.dalveria.chcontrol.devices.Ox91;

/**
 * As a signed-in user sees it: the drawer's hubs with their states, the selected hub's
 * devices with the values of their cached packets, choosing another hub, and going offline.
 */
public class MainScreenTest extends AppBase {

    @Test
    public void drawerListsTheAccountsHubsWithTheirStates() {
        CHControl a = startMain();
        // Feeders are indexed in drawer order, Home at 0 and Cottage at 1; the wait holds the test
        // until both statuses have arrived, since the icons checked below come from them.
        waitUntil(() -> CHControl.feeders.get(1).getStatus() == 0 && CHControl.feeders.get(0).getStatus() == 1);

        // Group 0 holds the hubs as its children.
        ExpandableListAdapter drawer = a.drawer.getExpandableListAdapter();
        assertEquals("Cloud Hubs", drawer.getGroup(0));
        assertEquals(2, drawer.getChildrenCount(0));
        TextView home = hubRow(a, 0), cottage = hubRow(a, 1);
        assertEquals("Home", home.getText().toString());
        assertEquals("Cottage", cottage.getText().toString());
        // The seed has Home online and Cottage offline: the check icon and the info icon.
        assertEquals(R.drawable.ic_check_circle_grey600_36dp, iconOf(home));
        assertEquals(R.drawable.ic_info_grey600_36dp, iconOf(cottage));
        // No hub has been chosen in this test, so the title is that of hub 0.
        assertEquals("Home", a.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void listShowsTheFirstHubsDevicesWithTheirCachedValues() throws Exception {
        // The hub reports new packets before the app starts: the rows must show these, not the seed's.
        server.setPacket("a1b2", "@a10081", server.rawPacket("a1b2", "@a10081", null, "812119"));   // level 80%
        server.setPacket("a1b2", "@a1000b", server.rawPacket("a1b2", "@a1000b", null, "0b217d"));   // 0x7d * 0.4 = 50%
        server.setPacket("a1b2", "@a10019", server.rawPacket("a1b2", "@a10019", null, "1900"));     // 0x1900 >> 7 = 50 half degrees
        CHControl a = startMain();
        // allHavePackets fails while the list is empty, so this waits both for the list and for
        // every device's packet.
        waitUntil(() -> allHavePackets(a));

        DeviceListAdapter list = (DeviceListAdapter) a.deviceList.getAdapter();
        assertEquals("a1b2", list.getFeeder().getId());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(list.getItem(i).getName());
        assertEquals(Arrays.asList("Lounge Lamp", "Lounge Dimmer", "Mood Light", "Lounge Temperature",
                "Kitchen Lights", "Kitchen Blind", "Geyser", "Kitchen Climate"), names);

        // Each device became its type's class.
        Class<?>[] types = {Ox91.class, Ox81.class, Ox27.class, Ox19.class, Ox0b.class, Ox1c.class, Ox37.class, Ox34.class};
        // The name goes in the message so that a failure says which row had the wrong class.
        for (int i = 0; i < types.length; i++) assertEquals(names.get(i), types[i], list.getItem(i).getClass());

        // The rows show what the cached packets give.
        assertRow(a, "Lounge Dimmer", "80%");
        assertRow(a, "Kitchen Lights", "50%");
        assertRow(a, "Geyser", "55°", "Heating", "60°");
        assertRow(a, "Lounge Temperature", "25.0°");
        // Each row's value is its packet's decoding, the packet being the server's last one.
        for (int i = 0; i < list.getCount(); i++) {
            Device d = list.getItem(i);
            String packet = server.packet("a1b2", d.getHex_id());
            assertEquals(d.getName(), packet, d.getLastPacket().getRawPacket());
            assertEquals(d.getName(), new Packet(packet).getStatus(), d.getValue());
        }
        // Only the "All" group is chosen: every device of the hub is listed.
        assertEquals("All", a.group);
    }

    @Test
    public void aCachedPacketWithoutAllItsFieldsIsPassedOver() throws Exception {
        // The dimmer's packet lacks its rssi field.
        server.setPacket("a1b2", "@a10081", "1735725600|a10081|90|09|87|812132");
        // No wait follows the start, and allHavePackets could not serve here because the dimmer's
        // packet stays null.
        CHControl a = startMain();
        assertNull(((DeviceListAdapter) a.deviceList.getAdapter()).getItem(1).getLastPacket());
        // Kitchen Lights still shows its seed value, so only the device with the short packet lost
        // its value.
        assertRow(a, "Kitchen Lights", "80%");

        // The other devices can still be controlled.
        row(a.deviceList, 0).findViewById(R.id.rx_switch).performClick();
        // Row 0 is the Lounge Lamp; the wait ends once its switch reads unchecked after the click,
        // so commands still go through.
        waitUntil(() -> !((Switch) row(a.deviceList, 0).findViewById(R.id.rx_switch)).isChecked());
    }

    @Test
    public void choosingTheSecondHubShowsItsDevices() {
        CHControl a = startMain();
        clickHub(a, "Cottage");
        // The wait requires the new hub's id in the adapter and a packet for each of its devices
        // before anything is read.
        waitUntil(() -> "c3d4".equals(shownHub(a)) && allHavePackets(a));

        DeviceListAdapter list = (DeviceListAdapter) a.deviceList.getAdapter();
        // Cottage has four devices; the checks below cover the first three.
        assertEquals(4, list.getCount());
        assertEquals("Porch Light", list.getItem(0).getName());
        assertEquals("Front Door", list.getItem(1).getName());
        assertEquals("Car Ping", list.getItem(2).getName());
        assertTrue(list.getItem(0) instanceof Ox91);
        assertTrue(list.getItem(1) instanceof Ox46);
        assertTrue(list.getItem(2) instanceof Ox5e);
        for (int i = 0; i < 3; i++) assertTrue(texts(row(a.deviceList, i)).contains(list.getItem(i).getName()));
        assertEquals("Cottage", a.getSupportActionBar().getTitle().toString());
        // The choice is stored as the hub's drawer index, 1 for Cottage.
        assertEquals(1, prefs.getSelectedFeeder());
        // The chosen hub is highlighted in the drawer.
        int light = a.getResources().getColor(R.color.theme_color_accent_very_light), white = a.getResources().getColor(R.color.white);
        assertEquals(light, ((ColorDrawable) hubRow(a, 1).getBackground()).getColor());
        assertEquals(white, ((ColorDrawable) hubRow(a, 0).getBackground()).getColor());

        // The choice is remembered: the next start shows the same hub.
        CHControl again = Robolectric.buildActivity(CHControl.class).setup().get();
        waitUntil(() -> "c3d4".equals(shownHub(again)) && allHavePackets(again));
        assertEquals("Cottage", again.getSupportActionBar().getTitle().toString());

        // And back to the first hub.
        clickHub(again, "Home");
        // Eight is the size of Home's device list, so the wait does not pass on a list that still
        // holds fewer rows.
        waitUntil(() -> "a1b2".equals(shownHub(again)) && allHavePackets(again) && again.deviceList.getAdapter().getCount() == 8);
        assertEquals(0, prefs.getSelectedFeeder());
    }

    @Test
    public void withoutANetworkTheScreensSayOffline() {
        // signedIn rather than startMain, since this test needs the ActivityController to pause
        // and resume the activity.
        signedIn();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        ActivityController<CHControl> c = Robolectric.buildActivity(CHControl.class).setup();
        CHControl a = c.get();
        waitUntil(() -> allHavePackets(a) && a.deviceList.getAdapter().getCount() > 0);
        assertEquals("online", CHControl.state);

        shadowOf(cm).setActiveNetworkInfo(null);
        // Pausing and resuming lets the activity run its resume path with the network gone.
        c.pause().resume();
        assertEquals("offline", CHControl.state);

        // A screen reached from the main one refuses to send and says why.
        Intent add = new Intent(a, AddDevice.class).putExtra("curr_device", "a1b2|Home")
                .putStringArrayListExtra("groups", new ArrayList<>(Arrays.asList("Lounge", "Kitchen")));
        AddDevice screen = Robolectric.buildActivity(AddDevice.class, add).setup().get();
        // Clearing the toasts makes the latest toast the one this save produced.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.save_device);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("offline"));
        // No activity was started, so the save went no further than the offline message.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The network is back.
        shadowOf(cm).setActiveNetworkInfo(online);
        c.pause().resume();
        assertEquals("online", CHControl.state);
    }

    // ---- helpers ----

    static boolean allHavePackets(CHControl a) {
        // An absent or empty adapter counts as not loaded, so waits do not pass before the first
        // list arrives.
        if (a.deviceList.getAdapter() == null || a.deviceList.getAdapter().getCount() == 0) return false;
        DeviceListAdapter l = (DeviceListAdapter) a.deviceList.getAdapter();
        // One device without a packet is enough to keep a wait going.
        for (int i = 0; i < l.getCount(); i++) if (l.getItem(i).getLastPacket() == null) return false;
        return true;
    }

    static String shownHub(CHControl a) {
        // Null until an adapter exists; callers compare through a string's equals, so they need no
        // null check.
        return a.deviceList.getAdapter() == null ? null : ((DeviceListAdapter) a.deviceList.getAdapter()).getFeeder().getId();
    }

    /**
     * Finds the first device with the name, takes the texts of its drawn row, and requires each
     * expected string among them; extra texts are ignored and an unknown name fails.
     */
    private static void assertRow(CHControl a, String name, String... shown) {
        DeviceListAdapter l = (DeviceListAdapter) a.deviceList.getAdapter();
        for (int i = 0; i < l.getCount(); i++) {
            if (l.getItem(i).getName().equals(name)) {
                List<String> t = texts(row(a.deviceList, i));
                for (String s : shown) assertTrue(name + " shows " + t, t.contains(s));
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The drawer's row for hub i, as the drawer draws it. */
    private static TextView hubRow(CHControl a, int i) {
        // Passing no convertView makes the adapter build a new row, so the view reflects the
        // current feeder states.
        View v = a.drawer.getExpandableListAdapter().getChildView(0, i, false, null, a.drawer);
        return (TextView) v.findViewById(R.id.feeder_name);
    }

    /** Taps the hub's row in the drawer, as shown on the screen. */
    static void clickHub(CHControl a, String name) {
        waitUntil(() -> true);
        // Only the drawer's children as drawn are walked, and children without a hub name view are
        // skipped; the failure message lists every text shown.
        for (int i = 0; i < a.drawer.getChildCount(); i++) {
            View row = a.drawer.getChildAt(i);
            TextView tv = row.findViewById(R.id.feeder_name);
            if (tv != null && tv.getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("the drawer shows no hub " + name + ": " + texts(a.drawer));
    }

    private static int iconOf(TextView tv) {
        // Index 0 of the compound drawables is the left one; its creating resource id is returned
        // so it can be compared with R.drawable values.
        Drawable d = tv.getCompoundDrawables()[0];
        assertNotNull(tv.getText() + " has an icon", d);
        return shadowOf(d).getCreatedFromResId();
    }
}
