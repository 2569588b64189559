/*
 * Shows and edits the time schedules (cron strings) of one device, which is passed in as a JSON
 * array, and saves them through an HTTP request. onCreate builds a Device from that array, and
 * ini_page and drawSchedules bind its cron list to a ListView through ScheduleListAdapter. The
 * add, delete, edit and remove paths first snapshot the list with backupCron and then call
 * unsavedChanges, which shows a bottom toolbar offering discard and save. saveSchds reads the rows
 * back and posts them. The reply arrives in callbackString, which stores the returned feeder data,
 * and leaving by back or home hands that stored data to the caller.
 */
package za.co.dalveria.chcontrol;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.dalveria.chcontrol.fragments.TimePickerFragment;

public class SchdDevice extends AppCompatActivity implements CallBackListener {
    String TAG = CHControl.TAG + " - SchdDevice";
    int currentPage = 0;
    int selected_feeder;
    String selected_feeder_id;
    Bundle b = null;
    JSONArray deviceInfo;
    ProgressDialog progress = null;
    /**
     * True once a change has been made since the last save or discard; it stops unsavedChanges
     * from repeating its toolbar setup.
     */
    Boolean unsaved = false;
    ListView lv;
    AlertDialog ad = null;
    ScheduleListAdapter sla;
    CallBackListener cbl;
    Menu menu;
    /**
     * Fixed query parts appended to the save URL after the feeder id.
     */
    final String option = "&option=devices";
    final String func = "&func=edit";
    final String icon = "lightbulb";
    final String validID = "^\\@([a-f]|[0-9]|[A-F]){6}$";
    Device d;
    /**
     * Snapshot of the cron list taken before the first pending change; null means there is nothing
     * to discard. After a save starts it holds the values being sent.
     */
    ArrayList<String> oldCron = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cbl = this;
        b = this.getIntent().getExtras();
        try {
            // Indexes used from the device array: 0 feeder id, 2 name, 4 raw JSON and 5 last
            // packet here, plus 3 ID and 6 group in saveSchds.
            deviceInfo = new JSONArray(b.getString("curr_device"));
            this.selected_feeder_id = deviceInfo.getString(0);
            Packet p = new Packet(deviceInfo.getString(5));
            d = new Device();
            d.setLastPacket(p);
            // The value getDevice returns replaces d, so the listener and raw JSON are set on that
            // object. ini_page must run after this, because drawing reads d's crons.
            d = p.getDevice(d);
            d.setCallbackListener(this);
            d.setRaw_json(deviceInfo.getString(4));
            this.ini_page();
            this.setTitle("Schedules - " + deviceInfo.getString(2));
        } catch (JSONException e) {
            Log.d(TAG, "ERROR with JSON");
            // Any malformed field closes the screen instead of showing a partial list.
            this.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.schd,menu);

        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // While offline, every item, home included, is consumed with a toast, so the screen cannot
        // be left through the action bar.
        if(!CHControl.state.equals("offline")) {
            int id = item.getItemId();
            switch (id) {
                case R.id.add_schd:
                    addRow();
                    break;
                case android.R.id.home: {
                    AppPreferences appPrefs = new AppPreferences(SchdDevice.this);
                    Intent i = new Intent();
                    // Returns the feeder data last stored by callbackString, not what was passed
                    // in; onBackPressed sends the same result.
                    i.putExtra("devices_result", appPrefs.getFeederData());
                    i.putExtra("feeder_id_result", selected_feeder_id);
                    setResult(RESULT_OK, i);
                    finish();
                    break;
                } default:
                    ret = super.onOptionsItemSelected(item);
            }
        } else {
            Toast t = Toast.makeText(SchdDevice.this,"Your are currently offline,  please enable your wifi",Toast.LENGTH_LONG);
            t.show();
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        AppPreferences appPrefs = new AppPreferences(SchdDevice.this);
        Intent i = new Intent();
        i.putExtra("devices_result",appPrefs.getFeederData());
        i.putExtra("feeder_id_result",selected_feeder_id);
        setResult(RESULT_OK, i);
        finish();
    }

    private void addRow() {
        // The backup must come before the change so that discard can restore the list as it was.
        backupCron();
        unsavedChanges();
        // A zeroed cron string is given to putCron as the new row's default, then the list is
        // redrawn.
        d.putCron("00000000");
        drawSchedules();
    }

    private void discardChanges() {
        if(oldCron != null) {
            Toolbar tb = (Toolbar) findViewById(R.id.toolbar_bottom);
            tb.setVisibility(View.GONE);
            // Restores the snapshot and redraws. Clearing oldCron and unsaved lets the next change
            // take a fresh backup and show the toolbar again.
            d.setCron(oldCron);
            ini_page();
            oldCron = null;
            unsaved = false;
        }
    }

    public void unsavedChanges() {
        if(!unsaved) {
            final Toolbar tb = (Toolbar) findViewById(R.id.toolbar_bottom);
            tb.setVisibility(View.VISIBLE);
            // The toolbar keeps its title after the first setup, so the menu is inflated and its
            // listeners attached only once; item 0 discards and item 1 saves.
            if(tb.getTitle() == null) {
                tb.inflateMenu(R.menu.schd_unsaved);
                tb.setTitle(getString(R.string.unsaved));
                tb.setTitleTextColor(getResources().getColor(R.color.white));
                tb.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        discardChanges();
                        return true;
                    }
                });

                tb.getMenu().getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        saveSchds();
                        return true;
                    }
                });
            }
            unsaved = true;
        }
    }

    public void saveSchds() {
        showProgress("Saving Schedules", "Please wait, communicating with your cloud hub...");

        ListView lv = (ListView)findViewById(R.id.schd_layout);
        JSONArray newCrons = new JSONArray();
        // The snapshot is replaced by the values being sent, so the discardChanges call on success
        // leaves the list at the saved state and hides the toolbar.
        oldCron = new ArrayList<String>();
        // Each shown row is read back from its view. A row out of view is drawn again from d's
        // stored list, so its stored cron is sent.
        for(int i = 0 ; i < d.getCronCount() ; i++) {
            // With row 3 as the first visible one, i = 5 maps to child 2, while i = 1 gives index
            // -2, for which getChildAt returns null.
            View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
            String cron = row != null ? d.returnCron((RelativeLayout) row) : d.getCron(i);
            newCrons.put(cron);
            oldCron.add(cron);
        }

        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("ID", deviceInfo.get(3));
            jsObj.put("TYPE", d.getType());
            jsObj.put("NAME", deviceInfo.get(2));
            jsObj.put("GROUP", deviceInfo.get(6));
            jsObj.put("ICON", icon);
            jsObj.put("CRON", newCrons);

            // The whole object is URL-encoded into one data parameter; the reply comes back
            // through callbackString.
            String url = getString(R.string.device_save_url) + "?f=" + selected_feeder_id + option + func + "&data=" + URLEncoder.encode(jsObj.toString(), "UTF8");
            Log.d(TAG, "URL: " + url);
            HttpClientAsync hca = new HttpClientAsync(this);
            hca.setListener(this);
            hca.execute("GEN", url);
        } catch (JSONException e) {
            Log.d(TAG, "JSON ERROR");
            // Each failure closes the dialog here. It was shown before the try and is otherwise
            // closed only by callbackString.
            hideProgress();
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Encode fail");
            hideProgress();
        }
    }

    public void ini_page() {
        // The layout is set only on the first call; later calls find the toolbar and just redraw.
        if(findViewById(R.id.toolbar) == null) {
            setContentView(R.layout.activity_schd);
            Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(tb);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.drawSchedules();
    }

    public void drawSchedules() {
        lv = (ListView)findViewById(R.id.schd_layout);
        HttpClientAsync hca = new HttpClientAsync(this);
        hca.setListener(this);
        // A new adapter is built on every redraw over d's current list, so changes to d's crons
        // appear only after this runs.
        sla = new ScheduleListAdapter(this, d.getCrons(),hca,d);
        lv.setAdapter(sla);
    }

    public void showProgress(String title, String body) {
        progress = new ProgressDialog(this);
        progress.setTitle(title);
        progress.setMessage(body);
        // Not cancelable, so only hideProgress closes it.
        progress.setCancelable(false);
        progress.show();
    }

    public void hideProgress() {
        // Does nothing when no dialog exists, so every error path can call it.
        if(progress != null) {
            if(progress.isShowing()) {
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

    @Override
    public void callbackString(String result) {
        hideProgress();
        // A "0" reply, or none, means the save failed.
        if(result == null || result.equals("0")) {
            Toast.makeText(SchdDevice.this,"Error editing device...",Toast.LENGTH_SHORT).show();
        } else {
            // discardChanges here restores oldCron, which saveSchds set to the values just saved.
            discardChanges();
            Toast.makeText(SchdDevice.this,"Schdules saved!",Toast.LENGTH_SHORT).show();
            AppPreferences appPrefs = new AppPreferences(SchdDevice.this);
            // The reply is kept as feeder data and later returned to the caller on back or home.
            appPrefs.saveFeederData(result);
        }
    }

    /**
     * This callback and the other empty ones have no effect on this screen.
     */
    @Override
    public void callbackDeviceList(String result, String cmd) {

    }

    @Override
    public void callbackCache(String result) {

    }

    @Override
    public void callbackServer(Feeder feeder, int pos, boolean state) {

    }

    @Override
    public void updateProgressDialog() {

    }

    @Override
    public void callbackFeeder(Feeder feeder, boolean state) {

    }

    @Override
    public void callbackDelete() {
        // Only marks the change; the list is not redrawn here.
        backupCron();
        unsavedChanges();
    }

    @Override
    public void callbackEdit(Device d, final AlertDialog alertDialog, int pos) {
        backupCron();
        // Here d is the parameter, not the field: the copy of row pos goes to the passed device,
        // while backupCron and drawSchedules use the field.
        d.putCron(d.getCron(pos));
        drawSchedules();
        unsavedChanges();
    }

    @Override
    public void callback(int i) {
        backupCron();
        // Row i is removed after the backup, so discard brings it back.
        d.removeCron(i);
        drawSchedules();
        unsavedChanges();
    }

    @Override
    public void callbackGCM() {

    }

    public void backupCron() {
        // Only the first change after a save or discard is snapshotted, so discard returns to that
        // point, not to the previous edit. The clone is shallow, which suffices for a list of
        // strings.
        if (oldCron == null) {
            oldCron = (ArrayList)d.getCrons().clone();
        }
    }

    public AlertDialog.Builder buildDeleteComfirmPopup() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.delete_prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set the delete prompt layout on the dialog builder
        alertDialogBuilder.setView(promptsView);

        // Only a Cancel button, which dismisses, is set; the builder is returned without being
        // shown.
        alertDialogBuilder
                .setCancelable(true)
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        return alertDialogBuilder;
    }

    public Device getDevice() {
        return d;
    }

    public void putCron(int pos, String cron) {
        // Replaces an existing entry in place, with no backup and without marking changes unsaved;
        // pos must already be a valid index.
        d.crons.set(pos,cron);
    }

    @Override
    public void callbackDevice(Device d, int mode, int pos, View v, String extras) {
        switch (mode) {
            case 0:
                // time field clicked: open the time picker for this schedule row
                DialogFragment newFragment = new TimePickerFragment();
                Bundle args = new Bundle();
                // The row's current time text and its position go to the picker as arguments.
                args.putString("time",((TextView)v).getText().toString());
                args.putInt("pos",pos);
                // The field is replaced by the device from the caller before the picker opens.
                this.d = d;
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(),"timePicker");
                break;
            case 1:
                // Mode 1 only logs; other modes are ignored.
                Log.d(TAG, "HERE");
                break;
        }
    }

    @Override
    public void callbackStatus(int status) {

    }
}
