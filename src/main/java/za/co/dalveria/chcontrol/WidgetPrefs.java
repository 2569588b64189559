/*
 * Configuration screen for a new device widget. It rebuilds the hubs from stored profile data,
 * gives the selected hub its stored device list and cached state, and fetches device lists for
 * every other hub over HTTP while a progress dialog shows. A WidgetSettingsFragment lets the user
 * pick a device; its finishedSettings call registers that device for server pushes, returns the
 * widget id as RESULT_OK and starts WidgetService to draw the widgets. hcaCount counts outstanding
 * fetches, and receiveDevices counts them down and hides the dialog at zero.
 */
package za.co.dalveria.chcontrol;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;

public class WidgetPrefs extends AppCompatActivity implements WidgetListener {

    public static final String UPDATE_RECEIVER_ACTION = "CHControl.updateWidgetIntent";
    public static final String chcontrol_WIDGETS = "chcontrol_WIDGETS";
    private String TAG = CHControl.TAG + " - WidgetPrefs";

    public ProgressDialog progressDialog;

    int mAppWidgetId;
    AppPreferences appPrefs;
    ArrayList<Feeder> feeders;

    int hcaCount = 0;

    PendingIntent pendingIntent = null;
    Intent updateIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_setup);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        // The widget host passes the new widget's id; INVALID_APPWIDGET_ID is used when it is
        // missing.
        mAppWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        appPrefs = new AppPreferences(getApplicationContext());
        String profileStr = appPrefs.getProfileData();
        String feederStr = appPrefs.getFeederData();


        // With no stored profile or device data there is nothing to pick from, so the screen
        // closes without ever setting RESULT_OK.
        if(profileStr.equals("") || feederStr.equals("")){
            Log.d(TAG, "No feeders");
            finish();
        } else {
            feeders = CHControl.buildFeeders(profileStr);
            int selectedFeeder = appPrefs.getSelectedFeeder();

            // -1 means no hub was chosen, so the first hub (index 0) is used.
            selectedFeeder = selectedFeeder == -1 ? 0 : selectedFeeder;

            // Only the selected hub gets the stored device data and cache; the loop below requests
            // the rest.
            feeders.get(selectedFeeder).setDevices(feederStr);
            try {
                // If the cache fails to parse, the previous feeders list is kept as it was.
                feeders = CHControl.updateFeeder(appPrefs.getLastCache(), feeders, selectedFeeder);
            } catch (JSONException e) {
                Log.d(TAG, "No cache");
            }
            getSupportActionBar().setTitle(R.string.widget_title);


            // Each hub still lacking a device string gets one async request tagged "WIDGET" with
            // its id, so receiveDevices can match the reply; hcaCount rises once per request.
            for(Feeder f : feeders) {
                if(f.getDeviceString() == null) {
                    hcaCount++;
                    String url = getString(R.string.feeder_url)+"?f="+f.getId();
                    HttpClientAsync hca = new HttpClientAsync(this);
                    hca.setWidgetListner(this);
                    hca.execute("WIDGET", url, f.getId());
                }
            }

            // The fragment shares this list and its Feeder objects, which receiveDevices updates
            // in place.
            WidgetSettingsFragment wsf = new WidgetSettingsFragment(this, feeders, appPrefs, this, mAppWidgetId);
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, wsf)
                    .commit();

            // The dialog shows only when at least one fetch is pending.
            if(hcaCount != 0 && progressDialog == null){
                showProgress("Fetching data, please wait...", "Fetching list of devices for cloud hubs.");
            }
        }
    }

    @Override
    public void finishedSettings(DeviceWidget dw) {
        // Registers the chosen device and the stored registration id for the widget's hub; the
        // request's result is not awaited.
        String url = getString(R.string.server_gcm_register)+"?f="+dw.getFeeder()+"&regId="+appPrefs.getRegId()+"&d="+dw.getDeviceID();
        HttpClientAsync hca = new HttpClientAsync(this);
        hca.execute("GEN", url);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The result must be set before finish so the host receives the widget id.
        setResult(RESULT_OK, resultValue);
        // WidgetService draws the stored widgets, with their taps, as after a push.
        startService(new Intent(this, WidgetService.class).putIntegerArrayListExtra(WidgetProvider.WIDGET_IDS, appPrefs.getAllWidgetIDs()));
        finish();
    }

    @Override
    public void receiveDevices(String feederID, String deviceString) {
        // The guard keeps the count from going negative on an extra reply. Example: 2 fetches; the
        // first reply leaves 1 and the dialog stays, the second reaches 0 and hides it.
        if(hcaCount != 0) hcaCount--;
        for(Feeder f : feeders){
            // Hubs are matched by id; an unknown id changes nothing but still counts down.
            if(f.getId().equals(feederID)){
                f.setDevices(deviceString);
                break;
            }
        }

        if(hcaCount == 0) {
            hideProgress();
        }
    }

    public void showProgress(String title, String body){
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(body);
        // The user may dismiss the dialog early; hideProgress checks isShowing before dismissing.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void hideProgress(){
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Clearing the reference makes later hideProgress calls do nothing.
            progressDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}
