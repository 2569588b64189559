/*
 * Supplies a list view with one row per Feeder. Each row shows the feeder's id and name, a USB
 * icon that is green when usb_ready is set and red otherwise, and a status icon that is green only
 * when getStatus() returns 1. Count, items and rows all read the adapter's own feeders field
 * rather than the list handed to ArrayAdapter, so setServerList can swap the whole list and
 * redraw.
 */
package za.co.dalveria.chcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ServerListAdapter extends ArrayAdapter<Feeder> {

    private final Context context;
    private ArrayList<Feeder> feeders;

    public ServerListAdapter(Context context,
                             ArrayList<Feeder> feeders) {
        super(context, R.layout.server_row, feeders);
        this.context = context;
        // Count, items and rows come from this field, which setServerList may replace.
        this.feeders = feeders;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowInt = R.layout.server_row;

        int duration = 2000;
        Animation a = new AlphaAnimation(0.2f, 1.0f);
        a.setDuration(duration);

        // A fresh row is inflated on every call and convertView is ignored, so no row view is
        // reused.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(rowInt, parent, false);
        TextView tv = (TextView) rowView.findViewById(R.id.text_ip);
        tv.setText(feeders.get(position).getId());
        ImageView iv = (ImageView) rowView.findViewById(R.id.img_usb);

        if (feeders.get(position).usb_ready) {
            iv.setImageResource(R.drawable.usbicongreen);
        } else {
            iv.setImageResource(R.drawable.usbiconred);
        }

        ImageView ivState = (ImageView) rowView.findViewById(R.id.img_server_state);
        // Any status other than 1, including 0 or negative values, shows the red icon.
        if (feeders.get(position).getStatus() == 1) {
            ivState.setImageResource(R.drawable.status_green);
        } else {
            ivState.setImageResource(R.drawable.status_red);
        }

        TextView tvName = (TextView) rowView.findViewById(R.id.text_server_name);
        tvName.setText(feeders.get(position).getName());

        return rowView;
    }

    @Override
    public int getCount() {
        // Because this reads the field, the count follows the list last given to setServerList,
        // not the one passed to super.
        return feeders.size();
    }

    @Override
    public Feeder getItem(int position) {
        return feeders.get(position);
    }

    public void setServerList(ArrayList<Feeder> feeders){
        // getCount, getItem and getView all read this field, so the new list shows on the redraw
        // that notifyDataSetChanged requests.
        this.feeders = feeders;
        notifyDataSetChanged();
    }
}
