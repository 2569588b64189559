/*
 * Broadcast receiver that, for each broadcast it gets, asks the CHControl activity to refresh one
 * feeder from the list it was built with. An index of -1 means no feeder is chosen, and broadcasts
 * are then ignored. The list and index are fixed at construction, so following a new selection
 * needs a new receiver.
 */
package za.co.dalveria.chcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class UpdateReceiver extends BroadcastReceiver {

    CHControl currentActivity;
    String TAG = CHControl.TAG + " - UpdateReceiver";
    ArrayList<Feeder> feeders;
    int selected_server = -1;

    public UpdateReceiver(CHControl activity, ArrayList<Feeder> feeders, int selected_server){
        currentActivity = activity;
        this.feeders = feeders;
        this.selected_server = selected_server;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(selected_server != -1) {
            Log.d(TAG, "Received");
            currentActivity.refreshCurrentFeeder(feeders, selected_server);
        }
    }
}
