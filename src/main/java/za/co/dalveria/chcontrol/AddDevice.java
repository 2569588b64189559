/*
 * Screen for adding one device to a feeder. It reads the feeder entry and the known group names
 * from the launching intent and fills a group spinner. On the save menu item it checks the ID and
 * name, packs the device into JSON and sends it in a URL through HttpClientAsync. A non-cancelable
 * progress dialog stays up until callbackString, which either shows an error toast and keeps the
 * form open, or returns the reply and feeder ID to the caller with RESULT_OK and finishes. While
 * CHControl.state is "offline", every menu action is refused with a toast.
 */
package za.co.dalveria.chcontrol;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDevice extends AppCompatActivity implements CallBackListener{

    String TAG = CHControl.TAG + " - AddDevice";

    ArrayList<String> groups;
    /**
     * Taken from the first '|' field of the curr_device extra; it is sent as the f parameter and
     * handed back with the result.
     */
    String selected_feeder_id;

    /**
     * Holds the dialog created by showProgress, or null when none exists, so hideProgress can be
     * called at any point.
     */
    ProgressDialog progress = null;

    /**
     * Fixed query fragments appended after the feeder parameter; each already carries its leading
     * '&'.
     */
    final String option = "&option=devices";
    final String func = "&func=add";
    final String icon = "lightbulb";
    final String validID = "^\\@([a-f]|[0-9]|[A-F]){6}$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = this.getIntent().getExtras();
        this.setContentView(R.layout.activity_new_device);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // curr_device must hold at least two '|'-separated fields or the indexing below throws;
        // "5|Kitchen" gives feeder ID "5" and the title "Add Device - Kitchen".
        String feederInfo[] =  b.getString("curr_device").split("\\|");

        final EditText et = (EditText) findViewById(R.id.edit_deviceID);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Runs only when focus leaves the field: non-empty text of up to six characters
                // without a leading '@' gets one, so "012345" becomes "@012345"; a seven-character
                // entry is left as typed and then fails validID on save.
                if(b==false){
                    EditText et = (EditText) view;
                    String txt = et.getText().toString();
                    if((txt.length() != 0) && txt.length() < 7){
                        if(txt.charAt(0) != '@'){
                            et.setText("@"+txt);
                        }
                    }
                }
            }
        });
        selected_feeder_id = feederInfo[0];
        getSupportActionBar().setTitle("Add Device - " + feederInfo[1]);

        // Copied into this activity's own list for the adapter; a missing groups extra makes the
        // ArrayList constructor throw.
        groups = new ArrayList<String>(b.getStringArrayList("groups"));

        final ArrayAdapter<String> arrAdp = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,groups);

        arrAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner s = (Spinner) findViewById(R.id.groupSelect);
        s.setAdapter(arrAdp);
    }

    /**
     * Checks run in order ID, name, then group, and the first failure shows a toast, moves focus
     * to that field and stops, so only a fully valid form reaches the network call.
     */
    public void saveDevice(){

        Log.d(TAG,"Save!");
        EditText et = (EditText) findViewById(R.id.edit_deviceID);
        String id = et.getText().toString();
        if(id.matches(validID)==false){
            Toast.makeText(AddDevice.this, "You must enter a valid ID. Eg: @012345", Toast.LENGTH_SHORT).show();
            et.requestFocus();
        }else{

            et = (EditText) findViewById(R.id.edit_deviceName);
            String name = et.getText().toString();

            if(name.length()==0){
                Toast.makeText(AddDevice.this, "You must enter a name for this device", Toast.LENGTH_SHORT).show();
                et.requestFocus();
            }else {




                // A typed new group name wins over the spinner; the spinner is read only when this
                // field is empty.
                et = (EditText) findViewById(R.id.newGroup);
                String group = et.getText().toString();
                if(group.length() == 0){ //No new group entered
                    final Spinner s = (Spinner) findViewById(R.id.groupSelect);
                    group = s.getSelectedItem().toString();
                }

                JSONObject jsObj = new JSONObject();
                try {
                    jsObj.put("ID",id);
                    // TYPE and ICON are the same for every device added from this screen.
                    jsObj.put("TYPE","00");
                    jsObj.put("NAME",name);
                    jsObj.put("GROUP",group);
                    jsObj.put("ICON",icon);

                    // The JSON is URL-encoded so its quotes and braces travel as one data value,
                    // giving a URL of the form base?f=5&option=devices&func=add&data=%7B...%7D.
                    String url = getString(R.string.device_save_url) + "?f=" + selected_feeder_id + option + func + "&data=" + URLEncoder.encode(jsObj.toString(), "UTF8");
                    Log.d(TAG,"URL: " + url);

                    // The non-cancelable dialog goes up before execute, so the form cannot be used
                    // again until callbackString dismisses it.
                    showProgress();
                    HttpClientAsync hca = new HttpClientAsync(AddDevice.this);
                    hca.setListener(AddDevice.this);
                    hca.execute(new String[]{"GEN", url});

                } catch (JSONException e) {
                    Log.d(TAG,"JSON ERROR");
                    // Every call that can throw here runs before showProgress, and hideProgress
                    // does nothing when no dialog exists.
                    hideProgress();
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAG,"Encode fail");
                    hideProgress();
                }

            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean performed = true;
        // When offline, every item, Up included, is swallowed with a toast and still reported as
        // handled.
        if(CHControl.state.equals("offline") != true) {

            switch (item.getItemId()) {
                case android.R.id.home:
                    // RESULT_CANCELED tells the caller that nothing was added.
                    this.setResult(RESULT_CANCELED);
                    NavUtils.navigateUpFromSameTask(this);
                    break;
                case R.id.save_device:
                    saveDevice();
                    break;
                case R.id.del_device:
                    // Closes the form without setting a result, discarding what was typed.
                    finish();
                    break;

                default:
                    performed = super.onOptionsItemSelected(item);
            }
        }
        else {
            Toast t = Toast.makeText(AddDevice.this,
                    "Your are currently offline,  please enable a data connection...",
                    Toast.LENGTH_LONG);
            t.show();
        }
        return performed;

    }

    /**
     * Creates a fresh non-cancelable dialog on each call and keeps it in progress so hideProgress
     * can close it.
     */
    public void showProgress(){
        progress = new ProgressDialog(this);
        progress.setTitle("Adding device");
        progress.setMessage("Please wait, communicating with Cloud Hub...");
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Does nothing when no dialog exists, and clears the field after dismissing so a second call
     * is a no-op.
     */
    public void hideProgress(){
        if(progress != null){
            if(progress.isShowing()){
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
    protected void onPause() {
        super.onPause();
    }

    /**
     * Among the listener methods, only callbackString acts on this screen; the others have empty
     * bodies.
     */
    @Override
    public void updateProgressDialog() {

    }

    @Override
    public void callbackFeeder(Feeder result, boolean end) {

    }

    @Override
    public void callbackDevice(Device d, int mode, int pos, View v, String extras) {

    }

    @Override
    public void callbackDeviceList(String result, String cmd) {

    }

    @Override
    public void callbackEdit(Device target, AlertDialog ad, int mode) {

    }

    @Override
    public void callbackServer(Feeder feeder, int pos, boolean end) {

    }

    @Override
    public void callbackStatus(int status) {

    }

    @Override
    public void callbackDelete() {

    }

    @Override
    public void callbackGCM() {

    }

    @Override
    public void callback(int childPosition) {

    }

    @Override
    public void callbackString(String result) {
        hideProgress();
        // A null reply or the string "0" counts as failure; the form stays open with its input so
        // the user can save again.
        if(result == null || result.equals("0")){
            Toast.makeText(AddDevice.this, "Error adding device to cloud hub",
                    Toast.LENGTH_SHORT).show();
        }else{
            // The reply goes back unparsed, together with the feeder ID, so the caller can tell
            // which feeder it concerns.
            Intent i = new Intent();
            i.putExtra("devices_result",result);
            i.putExtra("feeder_id_result",selected_feeder_id);
            this.setResult(RESULT_OK,i);
            finish();
        }
    }

    @Override
    public void callbackCache(String result) {

    }
}
