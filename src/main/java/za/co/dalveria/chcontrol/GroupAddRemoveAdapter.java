/*
 * Shows each device as a checkbox row for one group and keeps the stored device-to-group
 * assignment in step with the box. getView checks a box when the device's stored groups contain
 * the group. A tap on the row or on the box goes through checkboxEvent, which adds or removes the
 * group for the device hex id kept in the box tag.
 */
package za.co.dalveria.chcontrol;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupAddRemoveAdapter extends ArrayAdapter<Device> {
    public final static String TAG = CHControl.TAG + " - GroupAddRemoveAdapter";

    Context context;
    ArrayList<Device> devices;
    String group;

    public GroupAddRemoveAdapter(Context context, String group, ArrayList<Device> devices) {
        super(context, R.layout.group_control_device_row, devices);
        this.context = context;
        this.group = group;
        this.devices = devices;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A fresh row is inflated on every call and convertView is not reused, so the listeners
        // and the checked state are always set on a new view.
        View rowView = inflater.inflate(R.layout.group_control_device_row, parent, false);

        // A tap on the row outside the box does not toggle it, so false is passed and
        // checkboxEvent toggles the box itself.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                checkboxEvent((CheckBox) arg0.findViewById(R.id.group_device_checkbox), false);
            }
        });

        CheckBox chbx = (CheckBox)rowView.findViewById(R.id.group_device_checkbox);
        chbx.setText(devices.get(position).getName());
        chbx.setTag(devices.get(position).getHex_id());
        // A CheckBox has already flipped its state when onClick runs, hence true.
        chbx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                checkboxEvent((CheckBox) arg0, true);
            }
        });

        ArrayList<String> assignedGroups = CHControl.appPrefs.getDeviceGroupPair(devices.get(position).getHex_id());
        if(assignedGroups != null && assignedGroups.contains(group)){
            Log.d(TAG, "group found!");
            chbx.setChecked(true);
        }

        TextView tv = (TextView)rowView.findViewById(R.id.group_device_hexid);
        tv.setText(devices.get(position).getHex_id());
        return rowView;
    }

    /**
     * When alreadyToggled is true, isChecked() is already the new state. When it is false, this
     * method toggles the box itself, and the branch is chosen from the state before the toggle.
     */
    public void checkboxEvent(CheckBox chbx, boolean alreadyToggled){
        Log.d(TAG, "onTouch fired");
        // Example: tapping the row of an unchecked box arrives here with isChecked false and
        // alreadyToggled false, so the box is checked and the group added. Tapping the unchecked
        // box itself arrives in the else branch with isChecked true and alreadyToggled true, with
        // the same result.
        if(!chbx.isChecked()){
            if(alreadyToggled){
                CHControl.appPrefs.removeDeviceGroupPair(chbx.getTag().toString(), group);
                Log.d(TAG, chbx.getTag().toString() + " unassigned from " + group);
            }else{
                chbx.setChecked(true);
                ArrayList<String> assignedGroups = CHControl.appPrefs.getDeviceGroupPair(chbx.getTag().toString());
                if(assignedGroups == null) assignedGroups = new ArrayList<>();
                assignedGroups.add(group);
                // The list is stored as a HashSet under the hex id, so adding a group that is
                // already present leaves a single copy; commit writes synchronously before the log
                // line runs.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(chbx.getTag().toString(), new HashSet<String>(assignedGroups)).commit();
                Log.d(TAG, chbx.getTag().toString() + " assigned to " + group);
            }
        }else{
            if(!alreadyToggled){
                chbx.setChecked(false);
                CHControl.appPrefs.removeDeviceGroupPair(chbx.getTag().toString(), group);
                Log.d(TAG, chbx.getTag().toString() + " unassigned from " + group);
            }else{
                ArrayList<String> assignedGroups = CHControl.appPrefs.getDeviceGroupPair(chbx.getTag().toString());
                if(assignedGroups == null) assignedGroups = new ArrayList<>();
                assignedGroups.add(group);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(chbx.getTag().toString(), new HashSet<String>(assignedGroups)).commit();
                Log.d(TAG, chbx.getTag().toString() + " assigned to " + group);
            }
        }
    }
}
