/*
 * Handles each incoming cloud message and turns it into stored state, widget refreshes, live
 * activity updates and notifications. For mode 1, a device packet is parsed into a Device and
 * cached. It is then pushed to the widgets through WidgetService, applied to the feeders held in
 * the static CHControl fields, and checked against the stored notify rules. For mode 2, a hub
 * online/offline status is stored, forwarded to the activity callback and announced. Both paths
 * end in doNotification, which posts under a fixed ID per device or hub, so a later message with
 * the same ID replaces the earlier notification.
 */
package za.co.dalveria.chcontrol;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    String TAG = CHControl.TAG + " - GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "OMG! MESSAGE RECEIVED");
        AppPreferences appPrefs = new AppPreferences(context);
        Device d2;
        Packet p;

        // These are read once up front: mode 1 uses them to rebuild a feeder when
        // CHControl.feeders is null, and mode 2 needs profileStr to find the hub.
        String profileStr = appPrefs.getProfileData();
        String cacheStr = appPrefs.getLastCache();
        String feederStr = appPrefs.getFeederData();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        Bundle extras = intent.getExtras();

        String messageType = gcm.getMessageType(intent);

        // Send-error and deleted notices from the messaging service are only logged; real work
        // happens only for a plain message that carries a "mode" key.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.d(TAG, "Google says: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.d(TAG, "Google says this was deleted: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Received: " + extras.toString());

                if(extras.containsKey("mode")){
                    // The mode arrives as a string extra; a value other than 1 or 2 matches no
                    // case, so the message is dropped after logging.
                    int mode = Integer.parseInt(extras.getString("mode"));
                    String data;
                    String feeder_id;

                    switch(mode){
                        case 1:
                            data = extras.getString("packet");
                            // Packets containing "TX" are skipped: the break leaves the switch, so
                            // nothing is cached, refreshed or notified.
                            if(data.contains("TX")) {
                                Log.d(TAG, "TX packet");
                                break;
                            }
                            String packet = data.substring(6);
                            Log.d(TAG, "data: " + packet);
                            p = new Packet(packet);
                            //create dummy/null device
                            d2 = new Device();

                            // getDevice fills the blank device from the packet; a
                            // NullPointerException here means the packet could not become a
                            // device, and the whole message is dropped before anything is cached.
                            try{
                                d2 = p.getDevice(d2);
                            }catch (NullPointerException e){
                                //attempted to convert null packet to device
                                Log.d(TAG, e.getMessage());
                                break;
                            }
                            //update cached last packet
                            appPrefs.updateLastCache(p);
                            // Characters 1 to 4 of the raw string (end index 5 is exclusive) name
                            // the sending feeder, and both lookups below match this against
                            // Feeder.getId().
                            feeder_id = data.substring(1, 5);

                            //update just the changed device on each widget
                            appPrefs.updateWidgetDevice(d2.getPopupId(), p.getId(), p.getType(), p.getStatus(), null);
                            // The service is started by sending a PendingIntent at once with every
                            // widget ID; FLAG_CANCEL_CURRENT replaces any earlier one with request
                            // code 0, and with no widgets nothing is sent.
                            ArrayList<Integer> widgetIDs = appPrefs.getAllWidgetIDs();
                            if(widgetIDs.size() > 0){
                                Intent i1 = new Intent(context, WidgetService.class);
                                i1.putIntegerArrayListExtra(WidgetProvider.WIDGET_IDS, widgetIDs);
                                PendingIntent pi = PendingIntent.getService(context, 0, i1, PendingIntent.FLAG_CANCEL_CURRENT);
                                try {
                                    pi.send(context, 0, i1);
                                } catch (PendingIntent.CanceledException e) {
                                    Log.d(TAG, "Failed to updated widgets: " + e.getMessage());
                                }
                            }

                            // Placeholder so that f.getName() still works in the notification
                            // title when no feeder matches feeder_id.
                            Feeder f = new Feeder();

                            //if CH Control is running update feeder and device in real time
                            //and make the callback to update main activity
                            try{
                                // The callback fires after the loop whether or not a feeder
                                // matched, so the activity refreshes whenever both static fields
                                // are set.
                                if(CHControl.feeders != null && CHControl.cbl != null){
                                    int l = CHControl.feeders.size();
                                    int i = 0;
                                    while(i < l){
                                        if(CHControl.feeders.get(i).getId().equals(feeder_id)){
                                            f = CHControl.feeders.get(i);
                                            d2 = f.findDeviceByHexId(p.getId());
                                            d2.setLastPacket(p);
                                            break;
                                        }
                                        i++;
                                    }

                                    CHControl.cbl.callbackGCM();
                                }
                            }catch(NullPointerException e){
                                Log.d(TAG, "Something was null: " + e.getMessage());
                            }

                            //check if notification must be made
                            try{
                                //check if current packet is set for notification
                                JSONObject notifyObj = new JSONObject(appPrefs.getNotifyJSON());
                                // Only packets whose id has a block in the stored notify JSON can
                                // raise a notification; malformed stored JSON throws
                                // JSONException, which is only logged.
                                if(notifyObj.has(p.getId())){
                                    //a global override if the user wants no notifications
                                    if(appPrefs.getGlobNotify()) {
                                        ArrayList<Feeder> feeders = CHControl.feeders;
                                        // When the activity is not running, the feeders are
                                        // rebuilt from the stored profile. Only then is the
                                        // matching one refilled from the stored feeder data and
                                        // cache, so its device reflects this packet.
                                        if(feeders == null) feeders = CHControl.buildFeeders(profileStr);
                                        // Because the condition re-tests CHControl.feeders, the
                                        // body never runs when the live list exists, and f and d2
                                        // keep the values found in the live lookup above.
                                        for(int i = 0; CHControl.feeders == null && i < feeders.size(); i++){
                                            if(feeders.get(i).getId().equals(feeder_id)){
                                                feeders.get(i).setDevices(feederStr);
                                                feeders = CHControl.updateFeeder(cacheStr, feeders, i);
                                                f = feeders.get(i);
                                                d2 = f.findDeviceByHexId(p.getId());
                                                d2.setLastPacket(p);
                                                break;
                                            }
                                        }
                                        //get the notify block for the current packet
                                        JSONObject nJSON = notifyObj.getJSONObject(p.getId());
                                        //check if the notification must be fired and try to avoid null device
                                        if(d2 != null && nJSON != null && d2.shouldNotify(nJSON)){
                                            // The notification ID is the packet id without its
                                            // first character, read as hex: an id "A1F" gives 0x1F
                                            // = 31, so repeated packets from one id overwrite a
                                            // single notification.
                                            doNotification(
                                                    context,
                                                    f.getName() + " - " + d2.getName(),
                                                    d2.getNotifyValue(nJSON),
                                                    d2.getNotifyIcon(),
                                                    Integer.parseInt(p.getId().substring(1), 16),
                                                    d2.getIsBigNotification(),
                                                    d2.getNotifyColor()
                                            );
                                        }
                                    }
                                }
                            }catch(JSONException e){
                                Log.d(TAG, "JSON ERROR (notify)");
                            }catch (NullPointerException e){
                                //Device is null!
                                Log.d(TAG, e.getMessage());
                            }

                            break;
                        case 2:
                            Log.d(TAG, "ONLINE NOTE STATE: " + appPrefs.getNoteOnline().toString());
                            Log.d(TAG, "OFFLINE NOTE STATE: " + appPrefs.getNoteOffline().toString());

                            int status = Integer.parseInt(extras.getString("status"));
                            Boolean active = false;

                            // active is true only when both the live feeder list and the callback
                            // can be updated.
                            if(CHControl.feeders != null){
                                if(CHControl.cbl != null){
                                    active = true;
                                }
                            }

                            // With no stored profile there is no feeder to match, so nothing is
                            // stored, forwarded or notified.
                            if(!profileStr.equals("")){
                                ArrayList<Feeder> feeders = CHControl.buildFeeders(profileStr);
                                int l = feeders.size();
                                // The loop does not stop at the first match, so every feeder
                                // carrying the incoming id is updated and notified.
                                for(int i = 0; i < l; i++){
                                    if(feeders.get(i).getId().equals(extras.getString("id"))){
                                        feeders.get(i).setStatus(status);
                                        appPrefs.updateLastStatus(extras.getString("id"), extras.getString("status"));
                                        if(active){
                                            // The live list is indexed with the same i as the list
                                            // rebuilt from the profile, so this relies on both
                                            // lists holding the feeders in the same order.
                                            CHControl.feeders.get(i).setStatus(status);
                                            CHControl.cbl.callbackStatus(status);
                                        }

                                        String statusMSG = "Cloud hub ";

                                        // A status other than 0 or 1 leaves the text as "Cloud hub
                                        // " with nothing appended.
                                        switch(status){
                                            case 0:
                                                statusMSG += "OFFLINE";
                                                break;
                                            case 1:
                                                statusMSG += "ONLINE";
                                                break;
                                        }
                                        if(appPrefs.getGlobNotify()){
                                            // The ID is the whole feeder id read as hex, e.g.
                                            // "00FF" gives 255.
                                            doNotification(
                                                    context,
                                                    feeders.get(i).getName(),
                                                    statusMSG,
                                                    R.drawable.f_qs_icon,
                                                    Integer.parseInt(feeders.get(i).getId(), 16),
                                                    false,
                                                    R.color.default_text_color);
                                        }
                                    }
                                }
                            }

                            break;
                    }
                }
            }
        }
    }

    /**
     * Posts a notification under nID that opens CHControl when tapped and clears itself on tap.
     * smallIcon and notifyColor are resource IDs: the colour is resolved through
     * getResources().getColor, so notifyColor must name a color resource, not hold an ARGB value.
     */
    public void doNotification(Context context, String title, String content, int smallIcon, int nID, boolean isBigNotification, int notifyColor){
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(context, CHControl.class);
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your application to the Home screen.
        TaskStackBuilder stack = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stack.addParentStack(CHControl.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stack.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent;
        // the intent carries no extras, so updating it changes nothing between them.
        PendingIntent pi = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        // The vibrate pattern waits 100 ms and then vibrates for 1000 ms.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setVibrate(new long[] {100, 1000})
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setColor(context.getResources().getColor(notifyColor));

        // Big notifications treat "#" as a line break: content "Temp 21#Hum 40" gives two inbox
        // lines and the collapsed text "Temp 21 | Hum 40".
        if(isBigNotification){
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            String[] contentArr = TextUtils.split(content, "#");

            for(String s : contentArr){
                inboxStyle.addLine(s);
            }

            mBuilder.setStyle(inboxStyle).setContentText(TextUtils.join(" | ", contentArr));
        }
        // Posting with an ID that is already shown replaces that notification rather than adding a
        // second one.
        mNotifyMgr.notify(nID, mBuilder.build());
    }
}
