/*
 * Home-screen widget provider. On each update it passes the widget ids to WidgetService through a
 * PendingIntent, and the service draws them. On delete it sends an unregister request for each
 * configured widget's device and removes the stored widget.
 */
package za.co.dalveria.chcontrol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class WidgetProvider extends AppWidgetProvider {

    AppPreferences appPrefs;
    public static final int UPDATE_RECEIVER_WIDGET = 0x308;
    public static String FEEDER_NAME = "feeder_name";
    public static String DEVICE_NAME = "device_name";
    public static String DEVICE_STATE = "device_state";
    public static final String UPDATE_RECEIVER_ACTION = "CHControl.updateWidgetIntent";
    public static final String chcontrol_WIDGETS = "chcontrol_WIDGETS";
    public static final String WIDGET_IDS = "za.co.dalveria.chcontrol.widget_ids";
    /**
     * Static, so it holds the pending intent from the most recent onUpdate.
     */
    public static PendingIntent service = null;
    Boolean updateReceiverActive = false;
    Intent updateIntent = null;

    private String TAG = CHControl.TAG + " - WidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d(TAG, "Widget onUpdate");
        appPrefs = new AppPreferences(context);



        Calendar TIME = Calendar.getInstance();
        TIME.set(Calendar.MINUTE, 0);
        TIME.set(Calendar.SECOND, 0);
        TIME.set(Calendar.MILLISECOND, 0);



        // The int[] ids are copied into an ArrayList<Integer> because the intent carries them
        // through putIntegerArrayListExtra.
        ArrayList<Integer> widgetArr = new ArrayList<>(appWidgetIds.length);

        for (int f = 0; f < appWidgetIds.length; f++){
            widgetArr.add(appWidgetIds[f]);
        }

        Intent i = new Intent(context, WidgetService.class);
        i.putIntegerArrayListExtra(WIDGET_IDS, widgetArr);

        // Made anew for each update: a fill-in's extras never replace the kept intent's own, and a
        // push cancels request 0.
        service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
        try {
            // Sending with i as fill-in starts the service at once; if the intent was cancelled in
            // between, the failure is only logged.
            service.send(context, 0, i);
        } catch (PendingIntent.CanceledException e) {
            Log.d(TAG, "Failed to updated widgets: " + e.getMessage());
        }

    }
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.d(TAG, "Widget onDelete");
        // An empty id array means no work.
        if (appWidgetIds.length > 0) {
            // appPrefs is only set in onUpdate, so it may still be null here and is built from the
            // given context.
            if(appPrefs == null) appPrefs = new AppPreferences(context);

            for(int i : appWidgetIds){
                DeviceWidget dw = appPrefs.getWidgetDevice(i);
                // Ids with no stored DeviceWidget are skipped, so neither a request nor a removal
                // happens for them.
                if(dw != null) {
                    // Same query shape as the register call in WidgetPrefs.finishedSettings, sent
                    // to the unregister endpoint.
                    String url = context.getString(R.string.server_gcm_unregister)+"?f="+dw.getFeeder()+"&regId="+appPrefs.getRegId()+"&d="+dw.getDeviceID();
                    HttpClientAsync hca = new HttpClientAsync(context);
                    hca.execute("GEN", url);
                    appPrefs.removeWidget(i);
                }
            }
        }

        super.onDeleted(context, appWidgetIds);
    }
}
