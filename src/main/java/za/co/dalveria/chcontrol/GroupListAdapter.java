/*
 * Lists group names, one text row each, and hides the "All" group from view while keeping it in
 * the data. The list can be swapped later through setGroupList.
 */
package za.co.dalveria.chcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class GroupListAdapter extends ArrayAdapter<String> {

    private final Context context;
    private ArrayList<String> groups;

    public GroupListAdapter(Context context, ArrayList<String> groups) {
        super(context, R.layout.group_row, groups);
        this.context = context;
        this.groups = groups;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowInt = R.layout.group_row;
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
        alphaAnimation.setDuration(2000);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated for every position, so a row hidden for "All" is never recycled
        // into a visible one.
        View rowView = inflater.inflate(rowInt, parent, false);

        TextView tv = (TextView)rowView.findViewById(R.id.text_group_name);
        tv.setText(groups.get(position));

        // the default group is hidden from the list
        if(groups.get(position).equals("All")){
            // Besides setting GONE, the height is cut to 1 pixel; getLayoutParams is non-null here
            // because the row was inflated against the parent.
            rowView.setVisibility(View.GONE);
            rowView.getLayoutParams().height = 1;
        }

        return rowView;
    }

    // Count and items come from the current list, which setGroupList may replace.
    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public String getItem(int position) {
        return groups.get(position);
    }

    /**
     * Replaces the list and redraws the rows from it.
     */
    public void setGroupList(ArrayList<String> groups){
        // The superclass still holds the list given to the constructor, so only getCount, getItem
        // and getView here see the new list.
        this.groups = groups;
        notifyDataSetChanged();
    }
}
