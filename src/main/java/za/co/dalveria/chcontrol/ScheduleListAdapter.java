package za.co.dalveria.chcontrol;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists a device's schedule strings. Each row is drawn by the device's own schedule view.
 */
public class ScheduleListAdapter extends ArrayAdapter<String> {
    public final String TAG = CHControl.TAG + " - ScheduleListAdapter";
    private Activity activity;
    private Device d;

    public ScheduleListAdapter(SchdDevice activity, ArrayList<String> crons, HttpClientAsync hca, Device d) {
        super(activity, d.getSchd_layout(), crons);
        this.activity = activity;
        this.d = d;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return d.getScheduleView(this, convertView, parent, d.getSchd_layout(), position);
    }

    public Activity getActivity() {
        return activity;
    }
}
