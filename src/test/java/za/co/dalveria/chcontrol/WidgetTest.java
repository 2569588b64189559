/*
 * Sets up home-screen widgets the way a launcher would, using Robolectric's widget manager, and
 * follows them through WidgetPrefs set-up, WidgetService drawing, WidgetPopup taps, push updates,
 * launcher update broadcasts and deletion. The set-up helpers tap the three set-up items in order
 * (hub, device, confirm), and the tests then compare the drawn views with the test server's push
 * registrations and commands. WidgetService starts are only queued by the app, so runWidgetService
 * must be called before a widget's view or its click target can be checked.
 */
package za.co.dalveria.chcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class WidgetTest extends AppBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager launcher() {
        // The shadow of the app's AppWidgetManager, which creates widgets and keeps the views they
        // were given.
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** The launcher adds a widget and opens its set-up. */
    static WidgetPrefs openSetUp() {
        // createWidget makes the provider and a new widget id with the given layout, as a launcher
        // adding a widget would.
        int id = launcher().createWidget(WidgetProvider.class, R.layout.widget_ox91);
        // The set-up activity gets the widget id in EXTRA_APPWIDGET_ID, as a launcher passes it.
        return Robolectric.buildActivity(WidgetPrefs.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    /** Taps set-up item i (hub, device, confirm) and, for a list, its entry. */
    static void pick(WidgetPrefs w, int i, int entry) {
        ListView items = ((PreferenceFragment) w.getFragmentManager().findFragmentById(R.id.content_frame)).getView().findViewById(android.R.id.list);
        items.performItemClick(null, i, 0);
        // Idling the main looper lets the tapped item show its list dialog before an entry is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // A negative entry means the item opens no list, as for the confirm item.
        if (entry >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A widget for the first hub's first device, the Lounge Lamp (on), after using the app once. */
    WidgetPrefs addLampWidget() {
        return addWidget(0);
    }

    /** A widget for the first hub's device at the given place, after using the app once. */
    WidgetPrefs addWidget(int device) {
        // Without a prior app session the set-up finishes at once, so the main screen is started
        // first.
        startMain();
        WidgetPrefs w = openSetUp();
        // The picks wait until hcaCount reaches 0.
        waitUntil(() -> w.hcaCount == 0);
        pick(w, 0, 0);
        pick(w, 1, device);
        pick(w, 2, -1);
        // Confirming registers the widget's device for pushes on the server; one registration
        // means the set-up has completed.
        waitUntil(() -> server.gcmRegistrations().size() == 1);
        return w;
    }

    /** The system runs every WidgetService start that was asked for. */
    static void runWidgetService() {
        // Drains every queued service start, so starts made while a service runs are also handled
        // in the same call.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            Robolectric.buildService(WidgetService.class, i).create().startCommand(0, 1);
        }
    }

    static int icon(View widget) {
        // The resource id the widget's state icon was created from, for comparing with R.drawable
        // values.
        return shadowOf(((ImageView) widget.findViewById(R.id.state_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingUpAWidgetRegistersAndDrawsIt() {
        WidgetPrefs empty = openSetUp();
        // Before any app session the set-up cannot offer hubs, so it finishes and reports
        // RESULT_CANCELED to the launcher.
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        startMain();
        // Turned while it loads, the set-up screen is made again.
        int id = launcher().createWidget(WidgetProvider.class, R.layout.widget_ox91);
        WidgetPrefs w = Robolectric.buildActivity(WidgetPrefs.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().recreate().get();
        waitUntil(() -> w.hcaCount == 0);
        // A device is picked while no hub is chosen, so confirming refuses with a toast.
        pick(w, 1, 0);
        pick(w, 2, -1);
        assertEquals("Please select a cloud hub", ShadowToast.getTextOfLatestToast());
        pick(w, 0, 1);
        pick(w, 1, -1);
        // The second hub's device list starts with Porch Light; dismissing it leaves no device
        // chosen.
        assertEquals("Porch Light", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        pick(w, 2, -1);
        assertEquals("Please select a device", ShadowToast.getTextOfLatestToast());
        pick(w, 0, 0);
        pick(w, 1, 0);
        pick(w, 2, -1);
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        // The result hands the launcher back the same widget id it started the set-up with.
        assertEquals(w.mAppWidgetId, shadowOf(w).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        waitUntil(() -> server.gcmRegistrations().size() == 1);
        // The server records each registration as hubId|regId|deviceId; the lamp is @a10091 on hub
        // a1b2.
        assertEquals("[a1b2|" + prefs.getRegId() + "|@a10091]", server.gcmRegistrations().toString());
        View widget = launcher().getViewFor(w.mAppWidgetId);
        assertEquals("Lounge Lamp", ((TextView) widget.findViewById(R.id.widget_device_name)).getText().toString());
        assertEquals(R.drawable.lightbulbon, icon(widget));
    }

    @Test
    public void thePopupSwitchesTheDeviceAndItsPushRedrawsTheWidget() throws Exception {
        int id = addLampWidget().mAppWidgetId;
        // The service draws the widget and sets its click target, which performClick needs.
        runWidgetService();
        // Turned, the popup is made again and still shows the device.
        launcher().getViewFor(id).findViewById(R.id.widget_ox91).performClick();
        // The click starts the popup; recreate() makes it again, as turning the device would.
        WidgetPopup popup = Robolectric.buildActivity(WidgetPopup.class, shadowOf(app()).getNextStartedActivity()).setup().recreate().get();
        assertEquals("Lounge Lamp", ((TextView) popup.findViewById(R.id.widget_title)).getText().toString());
        Switch power = popup.findViewById(R.id.rx_switch);
        assertTrue(power.isChecked());

        power.setChecked(false);
        waitUntil(() -> server.commands().size() == 1);
        // Switching off sends setlevel with val=0; the server records the query without its ts
        // parameter.
        assertEquals("f=a1b2&id=@a10091&option=setlevel&val=0", server.commands().get(0));

        // The server's stored packet is the one its feeder_tx reply produced, so the push carries
        // the lamp's new off state.
        PushTest.push("mode", "1", "packet", "#a1b2:" + server.packet("a1b2", "@a10091"));
        runWidgetService();
        // After the push, the redrawn widget shows the off bulb.
        assertEquals(R.drawable.bulb_off, icon(launcher().getViewFor(id)));
    }

    /** Taps a widget on the home screen and opens the popup it asks for. */
    static WidgetPopup tap(int id) {
        launcher().getViewFor(id).findViewById(R.id.widget_ox91).performClick();
        // The popup is built from the intent the widget's click started.
        return Robolectric.buildActivity(WidgetPopup.class, shadowOf(app()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void eachWidgetIsTappableOnceSetUpAndLauncherUpdatesDrawEveryIdNamed() throws Exception {
        int lamp = addLampWidget().mAppWidgetId;
        runWidgetService();
        assertEquals("Lounge Lamp", ((TextView) tap(lamp).findViewById(R.id.widget_title)).getText().toString());

        WidgetPrefs w = openSetUp();
        // The earlier widget's queued service starts are run first, so the next runWidgetService
        // only draws what the new set-up asked for.
        runWidgetService();
        waitUntil(() -> w.hcaCount == 0);
        pick(w, 0, 0);
        // Device entry 1 of the first hub is Lounge Dimmer.
        pick(w, 1, 1);
        pick(w, 2, -1);
        runWidgetService();
        // Setting up a second widget must not change the first one's tap target.
        assertEquals("Lounge Lamp", ((TextView) tap(lamp).findViewById(R.id.widget_title)).getText().toString());
        assertEquals("Lounge Dimmer", ((TextView) tap(w.mAppWidgetId).findViewById(R.id.widget_title)).getText().toString());

        PushTest.push("mode", "1", "packet", "#a1b2:" + server.packet("a1b2", "@a10091"));
        runWidgetService();
        int[] both = {lamp, w.mAppWidgetId};
        // A launcher update names both ids at once.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), WidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, both));
        shadowOf(Looper.getMainLooper()).idle();
        // The provider passes the named ids on to the service it starts, as a list under
        // WIDGET_IDS in the order they were given.
        assertEquals("[" + lamp + ", " + w.mAppWidgetId + "]", shadowOf(app()).getNextStartedService().getIntegerArrayListExtra(WidgetProvider.WIDGET_IDS).toString());
    }

    @Test
    public void aWidgetForASensorIsSetUpAndDrawn() {
        // Entry 3 of the first hub is the Lounge Temperature sensor; its widget is drawn with the
        // off bulb.
        WidgetPrefs w = addWidget(3);
        runWidgetService();
        assertEquals(R.drawable.bulb_off, icon(launcher().getViewFor(w.mAppWidgetId)));
        assertEquals("Lounge Temperature", ((TextView) tap(w.mAppWidgetId).findViewById(R.id.widget_title)).getText().toString());
    }

    @Test
    public void aNameWithAnUnderscoreIsStoredWhole() {
        prefs.addWidget(7, "a1b2");
        prefs.addWidgetDevice(7, R.layout.fragment_widget_ox91, "@a10091", "100", "Lamp_Left");
        // The name is read back as Lamp_Left and the value as 100, so the underscore does not
        // split the stored entry.
        assertEquals("Lamp_Left 100", prefs.getWidgetDevice(7).getName() + " " + prefs.getWidgetDevice(7).getValue());
    }

    @Test
    public void removingAWidgetUnregistersIt() {
        int id = addLampWidget().mAppWidgetId;
        // The delete broadcast goes straight to the provider, as the launcher sends it when the
        // widget is removed.
        new WidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The server's /gcm_unregister drops the matching hubId|regId|deviceId entry, leaving no
        // registrations.
        waitUntil(() -> server.gcmRegistrations().isEmpty());
        assertNull(prefs.getWidgetDevice(id));
    }
}
