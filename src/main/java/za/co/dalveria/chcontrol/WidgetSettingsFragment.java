/*
 * Lets the user bind one home-screen widget to a hub and then to one of that hub's devices,
 * storing each choice through AppPreferences under widgetID. The first list preference, filled
 * from feeders, picks the hub and refills the second list with that hub's devices. The second
 * records the chosen device. Clicking the third preference checks both choices, redraws the widget
 * and hands the record to the WidgetListener. The steps must run in that order, since each handler
 * reads what the one before it stored.
 */
package za.co.dalveria.chcontrol;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class WidgetSettingsFragment extends PreferenceFragment{

    private String TAG =  CHControl.TAG + " - WidgetSettingsFragment";
    final Context c;
    ArrayList<Feeder> feeders;
    final AppPreferences appPrefs;
    final WidgetListener wl;
    final int widgetID;
    final WidgetSettingsFragment wsf;
    /**
     * Index in feeders of the hub last chosen, written by the hub handler; being static, it is
     * shared by every instance of this fragment.
     */
    static int selectedFeeder;

    /**
     * Leaves every data field null and widgetID at -1, so onCreate builds nothing.
     */
    public WidgetSettingsFragment(){
        c = null;
        feeders = null;
        appPrefs = null;
        wl = null;
        widgetID = -1;
        wsf = this;
    }

    /**
     * Holds the hub list, preference store, listener and widget id that every handler in onCreate
     * reads; the hub list reference is kept as given.
     */
    public WidgetSettingsFragment(Context c, ArrayList<Feeder> feeders, AppPreferences appPrefs, WidgetListener wl, int widgetID){
        this.c = c;
        this.feeders = feeders;
        this.appPrefs = appPrefs;
        this.wl = wl;
        this.widgetID = widgetID;
        this.wsf = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One the system restores has no data; WidgetPrefs replaces it with a new one.
        if (feeders == null) return;

        // Parallel arrays: index i of each describes feeders.get(i), so names and ids stay paired
        // in the list.
        CharSequence feedersNames[] = new CharSequence[feeders.size()];
        CharSequence feedersIds[] = new CharSequence[feeders.size()];
        for (int i = 0; i < feeders.size(); i++) {
            Feeder f = feeders.get(i);
            feedersNames[i] = f.getName();
            feedersIds[i] = f.getId();
        }

        // Every getPreference call below goes by position in this resource: 0 and 1 must be list
        // preferences and 2 the one clicked to finish, or the casts and handlers attach to the
        // wrong items.
        addPreferencesFromResource(R.xml.pref_widget);

        final ListPreference feeder_lp = (ListPreference) getPreferenceScreen().getPreference(0);
        final ListPreference device_lp = (ListPreference) getPreferenceScreen().getPreference(1);

        feeder_lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The widget's entry is removed and added again with the new hub id before the
                // device list is rebuilt.
                appPrefs.removeWidget(widgetID);
                appPrefs.addWidget(widgetID, (String) newValue);

                // Linear search by id; the first hub whose id equals the chosen value fills the
                // device list.
                for (int i = 0; i < feeders.size(); i++) {

                    if (feeders.get(i).getId().equals(newValue)) {
                        try {
                            selectedFeeder = i;
                            Feeder feeder = feeders.get(i);

                            ArrayList<Device> devices = feeder.getDevices();
                            // Device names and hex ids go into parallel arrays in the hub's device
                            // order; the hex id is the value the device handler later receives.
                            CharSequence deviceNames[] = new CharSequence[feeder.getDevices().size()];
                            CharSequence deviceIds[] = new CharSequence[feeder.getDevices().size()];

                            for (int f = 0; f < devices.size(); f++) {
                                Device d = devices.get(f);
                                deviceNames[f] = d.getName();
                                deviceIds[f] = d.getHex_id();
                            }

                            ListPreference lp = (ListPreference) getPreferenceScreen().getPreference(1);
                            lp.setEntries(deviceNames);
                            lp.setEntryValues(deviceIds);

                            return true;
                        }catch (NullPointerException e){
                            Log.d(TAG, "No feeder data");
                        }
                    }
                }
                // Returning true even when no hub matched lets the list keep the new value.
                return true;
            }
        });

        // Entries are set after the handler is attached; setting them does not call it, only a
        // user choice does.
        feeder_lp.setEntryValues(feedersIds);
        feeder_lp.setEntries(feedersNames);

        device_lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(TAG, "Device: " + newValue);

                DeviceWidget dw = appPrefs.getWidgetDevice(widgetID);
                // Until a hub is picked there is no record, and the placeholder entry is refused.
                if (dw == null) return false;
                // The hub comes from the widget's stored record rather than from selectedFeeder,
                // and the device is then found in it by hex id; if no hub id matches, nothing is
                // stored but the change is still accepted.
                for (int i = 0; i < feeders.size(); i++){
                    if (feeders.get(i).getId().equals(dw.getFeeder())){

                        Device d1 = feeders.get(i).findDeviceByHexId((String) newValue);
                        // The device's popup layout, hex id, value and name are saved for this
                        // widget, and the same device with its type is passed to
                        // updateWidgetDevice.
                        appPrefs.addWidgetDevice(widgetID, d1.getPopupId(), (String)newValue, d1.getValue(), d1.getName());
                        appPrefs.updateWidgetDevice(d1.getPopupId(), (String)newValue, d1.getType(), d1.getValue(), null);
                        break;
                    }
                }

                return true;
            }
        });

        // Until a hub is chosen, the device list holds one placeholder with value "-1"; the hub
        // handler replaces both arrays.
        feedersNames = new CharSequence[1];
        feedersNames[0] = "Please select a Cloud Hub";
        feedersIds = new CharSequence[1];
        feedersIds[0] = "-1";
        device_lp.setEntryValues(feedersIds);
        device_lp.setEntries(feedersNames);

        Preference p = getPreferenceScreen().getPreference(2);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Checked in order: no record means no hub was chosen, and an empty device id
                // means no device was; either case shows a toast and refuses the click.
                DeviceWidget dw = appPrefs.getWidgetDevice(widgetID);

                if (dw == null){
                    Toast.makeText(getActivity(), "Please select a cloud hub", Toast.LENGTH_SHORT).show();
                    return false;
                } else if (dw.getDeviceID().equals("")) {
                    Toast.makeText(getActivity(), "Please select a device", Toast.LENGTH_SHORT).show();
                    return false;
                }

                // The widget is redrawn before the listener gets the record.
                updateViews(dw);
                wl.finishedSettings(dw);

                return true;
            }
        });
    }

    private void updateViews(DeviceWidget dw) {

        // A fresh RemoteViews from widget_ox91 is built on each call and pushed to this widgetID
        // alone.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
        RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget_ox91);

        // The on icon is set only for a whole number above zero; otherwise, as for a sensor's
        // reading, the layout's own icon stays.
        if (dw.getValue().matches("\\d+") && Integer.parseInt(dw.getValue()) > 0){
            // For example, "75" sets the on icon, while "0" and "21.5" leave the layout's icon.
            views.setImageViewResource(R.id.state_icon, R.drawable.lightbulbon);
        }

        views.setTextViewText(R.id.widget_device_name, dw.getName());
        appWidgetManager.updateAppWidget(widgetID, views);
    }
}
