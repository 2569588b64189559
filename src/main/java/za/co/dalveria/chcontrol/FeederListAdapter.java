/*
 * Feeds a two-level navigation drawer list whose headers come from the sidebar_groups string
 * array. The first header's children are the feeders, each showing its name, a status icon and a
 * highlight when it is the feeder stored as selected in AppPreferences; tapping one calls the
 * listener's callback with its position. The second header's children are plain labels from the
 * device_settings array, and any later header has no children. Header taps toggle expansion
 * themselves, tracked in group_states.
 */
package za.co.dalveria.chcontrol;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class FeederListAdapter extends BaseExpandableListAdapter {


    int resource;
    Context context;
    ArrayList<Feeder> feeders;
    AppPreferences appPrefs;
    ArrayList<String> groups;
    /**
     * One entry per header: 0 collapsed, 1 expanded; header clicks flip it and expand or collapse
     * the list to match.
     */
    int[] group_states;
    ArrayList<String> deviceSettings;
    CallBackListener cbl;
    String TAG = CHControl.TAG;

    public FeederListAdapter(Context context, ArrayList<Feeder> feeders, CallBackListener cbl) {
        this.context = context;
        appPrefs = new AppPreferences(context);
        this.feeders = feeders;
        this.cbl = cbl;
        // Header order fixes child content: position 0 lists feeders and position 1 the device
        // settings.
        groups = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.sidebar_groups)));
        group_states = new int[groups.size()];
        deviceSettings = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.device_settings)));
        // Java already zeroes new int arrays; this makes every header start as collapsed.
        for (int i=0;i<groups.size();i++)
            group_states[i] = 0;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        // Headers past position 1 fall through with a count of zero.
        switch(groupPosition) {
            case 0:
                count = feeders.size();
                break;

            case 1:
                count = deviceSettings.size();
                break;
        }
        return count;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object o = null;
        switch(groupPosition) {
            default:
                o = groups.get(groupPosition);
                break;
        }
        return o;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object o = null;
        // Only feeders are returned as child objects; setting rows yield null.
        switch(groupPosition) {
            case 0:
                o = feeders.get(childPosition);
                break;
        }
        return o;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Always inflates a fresh view instead of reusing convertView; the layout's root must be a
        // TextView for the cast below.
        convertView = inflater.inflate(R.layout.drawer_group_list_item, parent, false);
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ExpandableListView parent  = (ExpandableListView) v.getParent();
                // The header view's parent is taken to be the ExpandableListView itself; e.g. a
                // first tap on header 1 expands it and sets state 1, and the next tap collapses it
                // and sets 0.
                switch(group_states[groupPosition]) {
                    case 0:
                        parent.expandGroup(groupPosition);
                        group_states[groupPosition] = 1;
                        break;
                    case 1:
                        parent.collapseGroup(groupPosition);
                        group_states[groupPosition] = 0;
                        break;
                    default:
                        break;
                }

            }
        });
        Log.d(TAG,"Group View "+groupPosition);

        ((TextView) convertView).setText(groups.get(groupPosition));
        // The header's name is stored as its tag.
        convertView.setTag(groups.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Rows are recycled between the feeder and settings groups, so each branch below resets
        // what the other one set.
        if(convertView == null) {
            Log.d(TAG, "convert was null");
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.feeder_child_list_item, parent, false);
        }
        convertView.setFocusable(true);
        final TextView tv = (TextView)convertView.findViewById(R.id.feeder_name);

        Log.d(TAG,"group pressed");

        switch(groupPosition) {
            case 0:
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cbl.callback(childPosition);
                    }
                });
                // The feeder whose position matches the saved selection gets the accent
                // background; all others are set to white.
                int fpos = appPrefs.getSelectedFeeder();
                if (fpos == childPosition)
                    tv.setBackgroundColor(context.getResources().getColor(R.color.theme_color_accent_very_light));
                else
                    tv.setBackgroundColor(context.getResources().getColor(R.color.white));

                tv.setText(feeders.get(childPosition).getName());
                // Status 0 shows the info icon and 1 the check icon; any other status leaves the
                // icon unchanged.
                switch(feeders.get(childPosition).getStatus()) {
                    case 0:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_info_grey600_36dp,0,0,0);
                        break;
                    case 1:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_grey600_36dp,0,0,0);
                        break;
                }
                break;

            case 1:
                // A recycled feeder row keeps its listener, highlight and icon unless cleared.
                convertView.setOnClickListener(null);
                tv.setBackgroundColor(context.getResources().getColor(R.color.white));
                tv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                Log.d(TAG,"Device setting: "+deviceSettings.get(childPosition));
                tv.setText(deviceSettings.get(childPosition));
                break;
        }

        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child clicks go through the row listeners set in getChildView.
        return false;
    }
}
