/*
 * Edits the alert settings of one device and registers it for push notifications or unregisters
 * it. The intent extra curr_device is a JSON array read by position: feeder id, device type,
 * title, layout resource id and device id. Saved settings for all devices live in one JSON object
 * in AppPreferences, keyed by device id. ini_page passes this device's entry to initNotifyView on
 * the class devices.Ox plus the type, found by reflection, to fill the notify_wrapper view.
 * saveDevice reads the values back through readNotifyView, stores them, and sends a register or
 * unregister request with this activity as listener; callbackString closes the screen on a
 * non-zero reply.
 */
package za.co.dalveria.chcontrol;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    Activity which allows the editing of a device's alert settings
 */
public class DeviceNotify extends AppCompatActivity implements CallBackListener{
    String TAG = CHControl.TAG + " - DeviceNotify";
    Context c;
    JSONArray deviceInfo;
    String selected_feeder_id;
    int layout;
    Bundle b = null;
    ProgressDialog progress = null;
    String type;
    Boolean keyboard = false;
    CallBackListener cbl;
    AlertDialog ad = null;
    Device d;
    /**
     * Read once in onCreate and not refreshed after setNotifyJSON, so saveDevice always starts
     * from the settings as they were when the activity was created.
     */
    String notifyJSON;
    private Object deviceObject = null;
    private Class<?> deviceClass = null;
    AppPreferences appPrefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c = this;
        cbl = this;

        b = getIntent().getExtras();
        appPrefs = new AppPreferences(this);
        notifyJSON = appPrefs.getNotifyJSON();

        ini_page();

    }

    public void ini_page(){
        try {
            // Indexes 0 to 4 of curr_device must all be present, and index 3 must hold an integer
            // string because it is the layout passed to setContentView.
            this.deviceInfo = new JSONArray(b.getString("curr_device"));
            selected_feeder_id = deviceInfo.getString(0);
            type = deviceInfo.getString(1);
            layout = Integer.parseInt(deviceInfo.getString(3));
            setContentView(layout);

            Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(tb);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            setTitle(deviceInfo.getString(2));

            // Invalid saved JSON, or a missing entry in the array, throws JSONException and closes
            // the activity.
            JSONObject notifyObj = new JSONObject(notifyJSON);

            try {
                JSONObject deviceNotifyObj;
                // The device id at index 4 is the key into the saved settings; a device with no
                // entry starts from an empty object.
                if(notifyObj.has(deviceInfo.getString(4))){ //some from saved data
                    deviceNotifyObj = notifyObj.getJSONObject(deviceInfo.getString(4));
                }
                else{ //all new device edit
                    deviceNotifyObj = new JSONObject();
                }

                // A type of "7" loads za.co.dalveria.chcontrol.devices.Ox7, and a type with no
                // matching class throws ClassNotFoundException.
                Class<?> c = Class.forName("za.co.dalveria.chcontrol.devices.Ox" + type);

                // newInstance needs an accessible no-argument constructor.
                Object t = c.newInstance();
                Class[] cs = new Class[]{View.class, JSONObject.class};
                Object[] args = new Object[]{findViewById(R.id.notify_wrapper), deviceNotifyObj};
                // getDeclaredMethods lists only the methods declared on that class, not inherited
                // ones, and the match is by name only, so each declared initNotifyView is invoked
                // with these two arguments.
                Method[] methods = c.getDeclaredMethods();
                for (Method method : methods) {
                    if (method.getName().equals("initNotifyView")) {
                        Log.i(TAG, "Reflection success");
                        method.setAccessible(true); // if you want to be able to access
                        // private methods
                        method.invoke(t, args);

                        deviceObject = t;
                        deviceClass = c;
                    }
                }
            } catch (NullPointerException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | InstantiationException | IllegalArgumentException e) {
                Log.e(TAG, "REFLECTION FAILED: " + e.getMessage());
            }


        } catch (JSONException e) {
            Log.d(TAG, "ERROR with JSON");
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // While offline, every item, home included, only shows the toast and counts as handled.
        if(!CHControl.state.equals("offline")) {
            switch (item.getItemId()) {
                case R.id.save_device:
                    saveDevice();
                    break;
                case R.id.del_device:
                    // cbl is this activity, so this opens the confirm dialog built in
                    // callbackDelete.
                    cbl.callbackDelete();
                    break;
                case android.R.id.home:
                    // Marks the edit as abandoned before navigating up to the parent activity.
                    setResult(RESULT_CANCELED);
                    NavUtils.navigateUpFromSameTask(this);
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        else {
            Toast t = Toast.makeText(this, "Your are currently offline, "+
                    " please you have a data connection..", Toast.LENGTH_LONG);
            t.show();
        }

        return handled;
    }

    public void saveDevice(){
        try {

            // The dialog cannot be cancelled, so it stays until hideProgress runs, either in
            // callbackString or on a reflection failure.
            showProgress("Updating device alerts", "Please wait, communicating with Cloud Hub...");

            JSONObject notifyObj = new JSONObject(notifyJSON);

            try {
                Class<?> c = Class.forName("za.co.dalveria.chcontrol.devices.Ox" + type);
                // A fresh instance is enough here because readNotifyView takes its values from the
                // view passed in.
                Object t = c.newInstance();
                Class<?>[] types = new Class[1];
                types[0] = View.class;
                Object[] args = new Object[]{findViewById(R.id.notify_wrapper)};
                Method[] methods = c.getDeclaredMethods();
                for(Method method : methods) {

                    if(method.getName().equals("readNotifyView")) {
                        Log.i(TAG,"Reflection success");
                        method.setAccessible(true); // if you want to be able to access private methods
                        JSONObject returnJSON = (JSONObject) method.invoke(t, args);

                        deviceObject = t;
                        deviceClass = c;

                        // Replaces any earlier entry stored under this device id.
                        notifyObj.put(deviceInfo.getString(4), returnJSON);

                        // Settings are saved locally before the server request is made, so they
                        // persist whatever the reply is.
                        appPrefs.setNotifyJSON(notifyObj.toString());

                        // A result without notify_reg throws JSONException, which closes the
                        // activity.
                        if(returnJSON.getBoolean("notify_reg")) {
                            //hit GCM server to register for push notifications
                            String url = getString(R.string.server_gcm_register)+ "?f=" + selected_feeder_id +
                                    "&regId=" + appPrefs.getRegId()+ "&d=" + deviceInfo.getString(4);

                            HttpClientAsync hca = new HttpClientAsync(this);
                            hca.setListener(this);
                            hca.execute("GEN", url);
                        }
                        else {
                            //hit GCM server to remove from push notifications
                            String url = getString(R.string.server_gcm_unregister)+ "?f=" + selected_feeder_id +
                                    "&regId=" + appPrefs.getRegId()+ "&d=" + deviceInfo.getString(4);

                            HttpClientAsync hca = new HttpClientAsync(this);
                            hca.setListener(this);
                            hca.execute("GEN", url);
                        }

                        // Returns after the first readNotifyView it finds, so only that one is
                        // used.
                        return;
                    }
                }

                // Reached when the class declares no readNotifyView; nothing is stored and no
                // request is sent.
                return;
            } catch (NullPointerException | ClassNotFoundException | IllegalAccessException | InvocationTargetException | InstantiationException | IllegalArgumentException e) {
                Log.e(TAG, "REFLECTION FAILED: " + e.getMessage());
                hideProgress();
                Toast.makeText(this, "Error editing device...", Toast.LENGTH_SHORT).show();
            }


        } catch (JSONException e) {
            Log.d(TAG, "ERROR with JSON");
            this.finish();
        }

    }

    public void showProgress(String title, String body){
        // Each call makes a new dialog, and only the latest one is kept in progress.
        progress = new ProgressDialog(this);
        progress.setTitle(title);
        progress.setMessage(body);
        progress.setCancelable(false);
        progress.show();
    }

    public void hideProgress(){
        // The null check lets hideProgress be called more than once; clearing progress after
        // dismissing it makes later calls do nothing.
        if (progress != null){
            if (progress.isShowing()){
                progress.dismiss();
            }
            progress = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Left empty, like the other callbacks below except callbackString and callbackDelete.
     */
    @Override
    public void callbackFeeder(Feeder result, boolean end) {

    }

    @Override
    public void callbackServer(Feeder feeder, int pos, boolean end) {

    }

    @Override
    public void callbackString(String result){
        hideProgress();

        // "0" or no reply means failure and keeps the activity open. Any other reply goes back to
        // the caller as devices_result with RESULT_OK.
        if(result == null || result.equals("0")){
            Toast.makeText(this, "Error editing device...", Toast.LENGTH_SHORT).show();
        } else {
            Log.d(TAG, "reg_result: "+result);
            Intent i = new Intent();
            i.putExtra("devices_result", result);
            setResult(RESULT_OK, i);

            finish();
        }
    }

    @Override
    public void callbackCache(String result) {

    }

    @Override
    public void updateProgressDialog() {

    }

    @Override
    public void callbackDelete(){
        // Confirming only finishes the activity without setting a result, so the caller gets
        // RESULT_CANCELED and nothing is deleted here.
        AlertDialog.Builder comfirmBuilder = this.buildDeleteComfirmPopup();
        comfirmBuilder.setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        DeviceNotify.this.finish();
                    }
                });

        AlertDialog confirmDialog = comfirmBuilder.create();
        confirmDialog.show();
    }

    /**
     * Returns the builder rather than a dialog so that callbackDelete can add the Confirm button;
     * Cancel and the back key only dismiss it.
     */
    public AlertDialog.Builder buildDeleteComfirmPopup() {
        View promptsView;
        LayoutInflater li = LayoutInflater.from(this);
        promptsView = li.inflate(R.layout.discard_prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(true)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        return alertDialogBuilder;
    }

    @Override
    public void callbackDeviceList(String result, String cmd) {}

    @Override
    public void callbackDevice(Device d, int mode, int pos, View v, String extras) {

    }

    @Override
    public void callbackStatus(int status) {

    }

    @Override
    public void callbackEdit(Device target, AlertDialog ad, int mode) {

    }

    @Override
    public void callback(int childPosition) {

    }

    @Override
    public void callbackGCM() {

    }
}
