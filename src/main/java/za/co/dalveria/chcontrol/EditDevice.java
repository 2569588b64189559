/*
 * Shows an edit form for one hub device and sends the edited or deleted device to the cloud hub
 * over HTTP. onCreate reads the launching intent's extras, and ini_page fills the form from the
 * "curr_device" JSON array and the "groups" list. Saving or confirming a delete builds a JSON
 * payload, URL-encodes it into a query on device_save_url, shows a blocking progress dialog and
 * starts an HttpClientAsync with this activity as listener. A reply other than null or "0" ends
 * the activity with RESULT_OK and the new device list plus feeder id as extras; a failed reply
 * leaves the form open.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDevice extends AppCompatActivity implements CallBackListener {

    Context c = null;
    String TAG = CHControl.TAG + " - EditDevice";
    int currentPage = 0;
    /**
     * Extras from the launching intent; ini_page reads "curr_device" and "groups" from it, so it
     * must be set before ini_page runs.
     */
    Bundle b = null;
    ProgressDialog progress = null;
    Device d;
    /**
     * Parsed from "curr_device": index 0 is the feeder id, 2 the device name, 3 its group and 4
     * its device ID; indexes 1 and 2 also form the title.
     */
    JSONArray deviceInfo;
    ArrayList<String> groups;
    ArrayList<String> sections;
    final String option = "&option=devices";
    final String func = "&func=edit";
    /**
     * Sent unchanged as ICON on every save; the form has no icon field.
     */
    final String icon = "lightbulb"; //DEFAULT
    final String validID = "^\\@([a-f]|[0-9]|[A-F]){6}$";
    final String key = "undefined";
    /**
     * Feeder id from deviceInfo[0]; it goes into every request as f= and back to the caller as
     * "feeder_id_result".
     */
    String selected_feeder_id;

    int selected_feeder;
    Boolean keyboard = false;
    CallBackListener cbl;
    AlertDialog ad = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c = this;
        cbl = this;
        // Must come before ini_page, which reads the extras; ini_page also sets deviceInfo, which
        // the next lines need.
        b = getIntent().getExtras();
        ini_page();
        try {
            // If "curr_device" is missing or lacks an index the activity finishes instead of
            // showing a half-filled form.
            selected_feeder_id = deviceInfo.getString(0);
            this.setTitle("Edit Device - " + deviceInfo.getString(1) + " - " + deviceInfo.getString(2));
        } catch (JSONException e) {
            Log.d(TAG,"ERROR with JSON");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = true;
        // While offline no menu item acts, including Up; the toast is shown and true is returned.
        if(!CHControl.state.equals("offline")) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    setResult(RESULT_CANCELED);
                    // RESULT_CANCELED tells the caller nothing changed, so it keeps its current
                    // device list.
                    NavUtils.navigateUpFromSameTask(this);
                    break;
                case R.id.del_device:
                    // cbl is this activity, so this opens the delete confirmation.
                    cbl.callbackDelete();
                    break;
                case R.id.save_device:
                    saveDevice();
                    break;

                default:
                    r = super.onOptionsItemSelected(item);
                    break;
            }
        } else {

            Toast t = Toast.makeText(this, "Your are currently offline,  please enable your wifi", Toast.LENGTH_LONG);
            t.show();
        }

        return r;
    }

    public void saveDevice() {
        Log.d(TAG, "Save!");
        EditText et = (EditText) findViewById(R.id.edit_deviceID);
        // The ID field is usually prefixed with '@' by the focus listener set in ini_page, but a
        // field that still has focus keeps what was typed, so the regex is checked again here.
        String id = et.getText().toString();

        if(!id.matches(validID)) {
            Toast.makeText(this, "You must enter a valid ID. Eg: @012345", Toast.LENGTH_SHORT).show();
            et.requestFocus();
        } else {
            EditText et1 = (EditText) findViewById(R.id.edit_deviceName);
            String name = et1.getText().toString();
            if(name.length() == 0) {
                Toast.makeText(this, "You must enter a name for this device", Toast.LENGTH_SHORT).show();
                et1.requestFocus();
            } else {

                // Text typed into the new-group field wins; only when it is empty is the spinner's
                // selected group used.
                EditText et2 = (EditText) findViewById(R.id.newGroup);
                String group = et2.getText().toString();
                if(group.length() == 0) {
                    Spinner s = (Spinner) findViewById(R.id.groupSelect);
                    group = s.getSelectedItem().toString();
                }
                JSONObject jsObj = new JSONObject();
                try {
                    jsObj.put("ID", id);
                    jsObj.put("TYPE", "00");
                    jsObj.put("NAME", name);
                    jsObj.put("GROUP", group);
                    jsObj.put("ICON", icon);
                    jsObj.put("KEY", key);
                    // OLDID carries the ID the device had when the screen opened, so an edited ID
                    // is sent together with the one it replaces.
                    jsObj.put("OLDID",deviceInfo.get(4));

                    // E.g. feeder "12" gives
                    // <device_save_url>?f=12&option=devices&func=edit&data=<encoded JSON>;
                    // encoding keeps the JSON's quotes and braces from breaking the query.
                    String url =  getString(R.string.device_save_url) + "?f=" + selected_feeder_id + option + func + "&data=" + URLEncoder.encode(jsObj.toString(), "UTF8");
                    Log.d(TAG, "URL: " + url);

                    // Not cancelable, so the user cannot act again until a callback hides it.
                    showProgress("Editing device", "Please wait, communicating with Cloud Hub...");

                    HttpClientAsync hca = new HttpClientAsync(this);
                    hca.setListener(this);
                    // "GEN" is the command passed with the URL; the reply comes back through this
                    // activity's CallBackListener methods, which hide the dialog.
                    hca.execute("GEN", url);
                } catch (JSONException e) {
                    Log.d(TAG, "JSON ERROR");
                    // The progress dialog may not have been shown yet; hideProgress does nothing
                    // when progress is null.
                    hideProgress();
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAG, "Encode fail");
                    hideProgress();
                }
            }
        }
    }

    public void ini_page() {
        setContentView(R.layout.activity_edit_device);
        final Toolbar tb = (Toolbar) this.findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // Everything below depends on this parse; a failure skips filling the form and
            // finishes the activity.
            deviceInfo = new JSONArray(b.getString("curr_device"));

            groups = new ArrayList<String>(b.getStringArrayList("groups"));
            // i is declared outside the loop so that after it ends it holds the index of the
            // device's current group for the spinner.
            int i=0;
             for(; i < groups.size(); i++) {
                 try {
                     if (groups.get(i).equals(deviceInfo.getString(3))) {
                         break;
                     }
                 } catch(JSONException e) {
                     Log.d(TAG,"ERROR with JSON");
                     finish();
                 }
            }
            ArrayAdapter<String> arrAdp = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item, groups);
            arrAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner s = (Spinner) findViewById(R.id.groupSelect);
            s.setAdapter(arrAdp);
            // Pre-selects the device's group, so saving without touching the spinner keeps it.
            s.setSelection(i);
            EditText et = (EditText) findViewById(R.id.edit_deviceName);
            try {
                et.setText(deviceInfo.getString(2));
                et = (EditText) findViewById(R.id.edit_deviceID);
                et.setText(deviceInfo.getString(4));
            } catch(JSONException e) {
                Log.d(TAG,"ERROR with JSON");
                finish();
            }

            EditText et1 = (EditText) findViewById(R.id.edit_deviceID);
            // On losing focus an ID shorter than seven characters without a leading '@' gets one,
            // e.g. "0a1b2c" becomes "@0a1b2c", which then matches validID.
            et1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(!b) {
                        EditText et = (EditText) view;
                        String txt = et.getText().toString();
                        if (txt.length() != 0) {
                            if(txt.length() < 7) {
                                if(txt.charAt(0) != '@')
                                    et.setText("@" + txt);
                            }
                        }
                    }
                }
            });

        } catch (JSONException e) {
            Log.d(TAG,"ERROR with JSON");
            finish();
        }
    }


    /**
     * Replaces the progress field with a new dialog; hideProgress dismisses only the one stored
     * last.
     */
    public void showProgress(String title, String body) {
        progress = new ProgressDialog(this);
        progress.setTitle(title);
        progress.setMessage(body);
        progress.setCancelable(false);
        progress.show();
    }

    /**
     * Clears the field so a second call, from a catch block or a later callback, does nothing.
     */
    public void hideProgress() {
        if (progress != null) {
            if (progress.isShowing()) {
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
     * Empty: this screen takes no action on these listener events.
     */
    @Override
    public void callbackDevice(Device d, int mode, int pos, View v, String extras) {

    }

    @Override
    public void callbackFeeder(Feeder result, boolean end) {

    }

    @Override
    public void callbackServer(Feeder feeder, int pos, boolean end) {

    }

    @Override
    public void callbackString(String result) {
        hideProgress();

        // "0" or no reply is the failure, and the screen stays open so the user can retry. Any
        // other reply goes back to the caller as the updated device list.
        if (result == null || result.equals("0")) {
            Toast.makeText(this, "Error editing device...", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent();
            i.putExtra("devices_result", result);
            i.putExtra("feeder_id_result", selected_feeder_id);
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
    public void callbackDelete() {
        final AlertDialog.Builder comfirmBuilder = buildDeleteComfirmPopup();
        // Kept because this inside the click listener refers to the listener, while the HTTP task
        // needs the activity as context and listener.
        final EditDevice activity = this;
        comfirmBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.dismiss();
                // Dismisses the ad dialog too when it is set and showing.
                if (ad != null)
                    if (ad.isShowing())
                        ad.dismiss();

                if (selected_feeder_id == null) {
                    Log.d(TAG, "Opps, no feeder selected when trying to delete.. problem..");
                } else {
                    // Local value shadows the "&func=edit" field, so the delete URL asks for
                    // func=del with the same option and feeder.
                    String func = "&func=del";
                    try {
                        Log.d(TAG, "Delete: " + deviceInfo.get(4));

                        JSONObject jsObj = new JSONObject();
                        // Only the device's original ID is sent, taken from deviceInfo[4] rather
                        // than the edited field.
                        jsObj.put("ID", deviceInfo.get(4));
                        String url = getString(R.string.device_save_url) + "?f=" + selected_feeder_id + option + func + "&data=" + URLEncoder.encode(jsObj.toString(), "UTF8");
                        Log.d(TAG, "URL: " + url);

                        showProgress("Deleting device", "Please wait, communicating with Cloud Hub...");

                        HttpClientAsync hca = new HttpClientAsync(activity);
                        hca.setListener(activity);
                        // "DEL" marks the request; the reply ends or keeps the screen by the same
                        // "0" rule as a save.
                        hca.execute( "DEL", url);

                    } catch (JSONException e) {
                        Log.d(TAG, "Delete error: JSON");
                    } catch (UnsupportedEncodingException e) {
                        Log.d(TAG, "Delete error: Bad url encoding");
                    }
                }

            }
        });
        AlertDialog confirmDialog = comfirmBuilder.create();
        confirmDialog.show();
    }

    @Override
    public void callbackDeviceList(String result, String cmd) {
        hideProgress();

        // Same reply contract as callbackString: "0" or none keeps the screen open, and anything
        // else is returned as the new device list.
        if (result == null || result.equals("0")) {
            Toast.makeText(this, "Error communicating with the cloud hub", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent();
            i.putExtra("devices_result", result);
            i.putExtra("feeder_id_result", selected_feeder_id);
            setResult(RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void callbackEdit(Device target, AlertDialog ad, int mode) {

    }

    @Override
    public void callback(int childPosition) {

    }

    @Override
    public void callbackStatus(int status) {

    }

    @Override
    public void callbackGCM() {

    }

    /**
     * Builder with the delete prompt layout and a Cancel button; callbackDelete adds the Confirm
     * button before creating it.
     */
    public android.app.AlertDialog.Builder buildDeleteComfirmPopup() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.delete_prompt, null);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                this);

        alertDialogBuilder.setView(promptsView);

        alertDialogBuilder
                .setCancelable(true)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; no request is made.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        return alertDialogBuilder;
    }

}
