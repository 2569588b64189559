/*
 * Feeds a list view with the devices of one group taken from the Feeder. Each row is built by its
 * Device, which receives this adapter. Through it the row can reach the activity, the Feeder and
 * the DeviceConnectAsync via the getters, and can play the background transitions defined here.
 */
package za.co.dalveria.chcontrol;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/*
    Array adapter class for populating devices list
 */
public class DeviceListAdapter extends ArrayAdapter<Device> {
    public final String TAG = CHControl.TAG+" - DeviceListAdapter";
    private Activity activity;
    private final ArrayList<Device> devices;
    private Feeder feeder;
    DeviceConnectAsync dca;
    ActionMode mActionMode;

    public DeviceListAdapter(Activity activity, Feeder feeder, DeviceConnectAsync dca, String group) {
        super(activity, R.layout.device_row, feeder.filterDevicesByGroup(group));
        this.devices = feeder.filterDevicesByGroup(group);
        this.dca = dca;
        this.activity = activity;
        this.feeder = feeder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowInt;

        // A position equal to the list size selects the add-device row layout, and every other
        // position uses the normal device row.
        if(position!=devices.size())
            rowInt = R.layout.device_row;
        else
            rowInt = R.layout.add_device_row;

        return this.devices.get(position).getView(this, convertView, parent, rowInt, position);
    }

    public void row_ani_cycle(View v){
        // Each animation helper casts the row background, so that background must be a
        // TransitionDrawable or the cast throws ClassCastException; all transitions last 300 ms.
        TransitionDrawable transition = (TransitionDrawable) v.getBackground();
        transition.startTransition(300);
        transition.reverseTransition(300);
    }

    public void row_ani_on(View v){
        TransitionDrawable transition = (TransitionDrawable) v.getBackground();
        transition.startTransition(300);
    }

    public void row_ani_off(View v){
        TransitionDrawable transition = (TransitionDrawable) v.getBackground();
        transition.reverseTransition(300);
    }

    public Activity getActivity() {
        return activity;
    }

    public DeviceConnectAsync getDca() {
        return dca;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public Feeder getFeeder() {
        return feeder;
    }

}
