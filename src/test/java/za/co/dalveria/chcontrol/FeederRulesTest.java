/*
 * Unit tests of two static CHControl methods, run without any screen. buildFeeders turns a profile
 * JSON into a list of Feeder hubs, and updateFeeder takes a cache JSON of raw packets and hub
 * states and applies it to a list of hubs. hubs() builds new Feeders for each test from PROFILE,
 * gives the first the DEVICES JSON, and cache() wraps packets and states in the shape updateFeeder
 * reads. CHControl.cbl is static, so the one test that sets it clears it again.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import za.co.dalveria.chcontrol.devices.Ox19;
import za.co.dalveria.chcontrol.devices.Ox81;
import za.co.dalveria.chcontrol.devices.Ox91;

/**
 * The rules the main screen rests on: CHControl.buildFeeders turns a profile into hubs, and
 * CHControl.updateFeeder applies a cache to one hub's devices and sets every hub's state.
 */
@RunWith(RobolectricTestRunner.class)
public class FeederRulesTest {

    /**
     * The three feeders are listed in the order the first test expects them back, with index ids 0
     * to 2.
     */
    private static final String PROFILE = "{\"settings\":{\"name\":\"Demo\",\"email\":\"d@example.com\"},"
            + "\"feeders\":{\"a1b2\":\"Home\",\"c3d4\":\"Cottage\",\"e5f6\":\"Office\"},\"security\":{}}";
    /**
     * Four devices for hub a1b2, with types 91, 81, 19 and 00, in the order the tests index them.
     */
    private static final String DEVICES = "{\"@a10091\":{\"NAME\":\"Lamp\",\"TYPE\":\"91\",\"GROUP\":\"Lounge\",\"ICON\":\"lightbulb\"},"
            + "\"@a10081\":{\"NAME\":\"Dimmer\",\"TYPE\":\"81\",\"GROUP\":\"Lounge\",\"ICON\":\"lightbulb\"},"
            + "\"@a10019\":{\"NAME\":\"Temperature\",\"TYPE\":\"19\",\"GROUP\":\"Kitchen\",\"ICON\":\"temperature\"},"
            + "\"@a100ff\":{\"NAME\":\"Unknown\",\"TYPE\":\"00\",\"GROUP\":\"Kitchen\",\"ICON\":\"lightbulb\"}}";
    private static final String LAMP_ON = "1735725600|a10091|90|09|87|913380|3c00";
    private static final String DIMMER_60 = "1735725610|a10081|90|09|87|812132|5000";
    private static final String TEMP_22 = "1735725630|a10019|90|09|10|1680|3c00";

    // ---- buildFeeders ----

    @Test
    public void buildFeedersMakesOneHubPerProfileEntryInOrder() {
        // buildFeeders hands each hub the static CHControl.cbl, so a listener of its own is set
        // first to be checked with assertSame.
        CallBackListener screen = new NoCallbacks();
        CHControl.cbl = screen;
        ArrayList<Feeder> f = CHControl.buildFeeders(PROFILE);
        assertEquals(3, f.size());
        String[][] want = {{"a1b2", "Home"}, {"c3d4", "Cottage"}, {"e5f6", "Office"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(i, f.get(i).getIndex_id());
            assertEquals(want[i][0], f.get(i).getId());
            assertEquals(want[i][1], f.get(i).getName());
            assertSame(screen, f.get(i).getCbl());
            // No devices until FEEDERS answers, and no state until the cache does.
            assertNull(f.get(i).getDevices());
            assertEquals(0, f.get(i).getStatus());
        }
        // Cleared so the next test does not see this listener.
        CHControl.cbl = null;
    }

    @Test
    public void buildFeedersGivesNoHubsForAnEmptyOrUnreadableProfile() {
        // An empty string, a bare number, text that is not JSON and an empty feeders object each
        // give an empty list instead of an exception.
        assertEquals(0, CHControl.buildFeeders("").size());
        assertEquals(0, CHControl.buildFeeders("0").size());
        assertEquals(0, CHControl.buildFeeders("not json").size());
        assertEquals(0, CHControl.buildFeeders("{\"settings\":{\"name\":\"n\",\"email\":\"e\"},\"feeders\":{},\"security\":{}}").size());
        // A profile without its settings is not read further.
        assertEquals(0, CHControl.buildFeeders("{\"feeders\":{\"a1b2\":\"Home\"},\"security\":{}}").size());
    }

    // ---- updateFeeder ----

    @Test
    public void updateFeederTurnsEachCachedDeviceIntoItsTypeWithItsValue() throws JSONException {
        ArrayList<Feeder> f = hubs();
        // The last argument, 0, picks the hub whose devices take the packets.
        ArrayList<Feeder> out = CHControl.updateFeeder(cache("\"" + LAMP_ON + "\",\"" + DIMMER_60 + "\",\"" + TEMP_22 + "\"", ""), f, 0);
        // The list passed in is changed in place and returned.
        assertSame(f, out);
        ArrayList<Device> d = f.get(0).getDevices();
        // The packets turn devices into typed ones without adding or removing any; the order of
        // DEVICES is kept.
        assertEquals(4, d.size());
        assertTrue(d.get(0) instanceof Ox91);
        assertTrue(d.get(1) instanceof Ox81);
        assertTrue(d.get(2) instanceof Ox19);
        assertEquals(LAMP_ON, d.get(0).getLastPacket().getRawPacket());
        assertEquals(DIMMER_60, d.get(1).getLastPacket().getRawPacket());
        assertEquals("60", d.get(1).getValue());
        assertEquals("22.5°", d.get(2).getValue());
        // What the device JSON says is kept on the typed device.
        assertEquals("Dimmer", d.get(1).getName());
        assertEquals("Lounge", d.get(1).getGroup());
        assertEquals("@a10081", d.get(1).getHex_id());
        // The dimmer is the second entry of DEVICES, and its id is 1.
        assertEquals(1, d.get(1).getId());
        // A device the cache says nothing of stays as it was.
        assertEquals(Device.class, d.get(3).getClass());
        assertNull(d.get(3).getLastPacket());
    }

    @Test
    public void updateFeederIgnoresPacketsOfOtherDevicesAndUndecodablePackets() throws JSONException {
        ArrayList<Feeder> f = hubs();
        // Three packets the test expects to change nothing: one names a device hub a1b2 does not
        // have, and the other two name devices it has but give no typed device.
        String stranger = "1735725600|c30091|90|09|87|912100|3c00";
        String noClass = "1735725600|a100ff|90|09|87|ee2100|3c00";
        String empty = "1735725600|a10091|90|09|87|0000|3c00";
        CHControl.updateFeeder(cache("\"" + stranger + "\",\"" + noClass + "\",\"" + empty + "\"", ""), f, 0);
        for (Device d : f.get(0).getDevices()) {
            // The device name is the failure message, so a failure says which device changed.
            assertEquals(d.getName(), Device.class, d.getClass());
            assertNull(d.getName(), d.getLastPacket());
        }
    }

    @Test
    public void updateFeederChangesOnlyTheGivenHubsDevices() throws JSONException {
        ArrayList<Feeder> f = hubs();
        // The second hub gets the same devices, so any change to it would show.
        f.get(1).setDevices(DEVICES);
        CHControl.updateFeeder(cache("\"" + LAMP_ON + "\"", ""), f, 0);
        assertTrue(f.get(0).getDevices().get(0) instanceof Ox91);
        assertEquals(Device.class, f.get(1).getDevices().get(0).getClass());
    }

    @Test
    public void updateFeederSetsTheStateOfEveryHubTheCacheNames() throws JSONException {
        ArrayList<Feeder> f = hubs();
        f.get(2).setStatus(1);
        // States may be strings; "zzzz" names no hub and is passed over. The hub index 1 does not
        // limit which hubs get a state.
        CHControl.updateFeeder(cache("", "\"a1b2\":\"1\",\"c3d4\":\"0\",\"zzzz\":\"1\""), f, 1);
        assertEquals(1, f.get(0).getStatus());
        assertEquals(0, f.get(1).getStatus());
        // A hub the cache does not name keeps its state.
        assertEquals(1, f.get(2).getStatus());

        // Numeric states work as well: 0 and 1 here swap the two hubs' states.
        CHControl.updateFeeder(cache("", "\"a1b2\":0,\"c3d4\":1"), f, 0);
        assertEquals(0, f.get(0).getStatus());
        assertEquals(1, f.get(1).getStatus());
    }

    @Test
    public void updateFeederWithoutStatesChangesNone() throws JSONException {
        ArrayList<Feeder> f = hubs();
        f.get(0).setStatus(1);
        // A cache without a status object leaves the existing states as they were.
        CHControl.updateFeeder("{\"cache\":[]}", f, 0);
        assertEquals(1, f.get(0).getStatus());
    }

    @Test
    public void updateFeederRefusesWhatIsNotACache() {
        // Empty text, a number, JSON without a cache, and a cache that is not an array each throw
        // JSONException to the caller.
        for (String bad : new String[] {"", "0", "{}", "{\"cache\":\"x\"}"}) {
            try {
                CHControl.updateFeeder(bad, hubs(), 0);
                fail("accepted " + bad);
            } catch (JSONException expected) {
                // the screen keeps what it shows
            }
        }
    }

    // ---- helpers ----

    /** Three hubs from PROFILE, the first with DEVICES set. */
    private static ArrayList<Feeder> hubs() {
        ArrayList<Feeder> f = CHControl.buildFeeders(PROFILE);
        f.get(0).setDevices(DEVICES);
        return f;
    }

    /**
     * For example, cache("", "") gives {"cache":[],"status":{}}.
     */
    private static String cache(String packets, String status) {
        return "{\"cache\":[" + packets + "],\"status\":{" + status + "}}";
    }

    /**
     * An empty listener, so that buildFeeders gets an object of its own whose identity can be
     * checked.
     */
    private static class NoCallbacks implements CallBackListener {
        public void callbackDevice(Device d, int mode, int pos, View v, String extras) {}
        public void callbackDeviceList(String result, String tag) {}
        public void callback(int childPosition) {}
        public void callbackStatus(int status) {}
        public void callbackGCM() {}
        public void callbackEdit(Device target, AlertDialog ad, int mode) {}
        public void callbackFeeder(Feeder result, boolean cache) {}
        public void callbackString(String result) {}
        public void callbackCache(String result) {}
        public void updateProgressDialog() {}
        public void callbackServer(Feeder feeder, int action, boolean reload) {}
        public void callbackDelete() {}
    }
}
