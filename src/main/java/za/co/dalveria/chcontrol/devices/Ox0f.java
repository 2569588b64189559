/*
 * Gives one sensor device type its display and notification settings. The list row and the
 * long-press dialog show the date and time the sensor last reported, using the base class's
 * formatting helpers, and status returns the stored value unchanged. Notification settings are one
 * checkbox, loaded from and saved to the key alert_state_on, which shouldNotify reads to decide
 * whether to alert.
 */
package za.co.dalveria.chcontrol.devices;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.dalveria.chcontrol.CHControl;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.R;

public class Ox0f extends Device{

    /**
     * The layout the notification settings screen inflates, returned by getNotify_layout;
     * initNotifyView and readNotifyView expect it to contain alert_all_enabled.
     */
    int notify_layout = R.layout.device_0x0f_notify;
    String TAG = CHControl.TAG + " - 0x0f PIR sensor";

    /**
     * Unlike the copying constructor and cast, this leaves the notify icon unset.
     */
    public Ox0f(){

    }

    public Ox0f(Device d){
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
        setNotifyIcon(R.drawable.movement);
    }

    /**
     * Overwrites this object's fields from d, including dca and dla, sets the movement notify icon
     * and returns this.
     */
    public Ox0f cast(Device d){
        this.setId(d.getId());
        this.setHex_id(d.getHex_id());
        this.setName(d.getName());
        this.setType(d.getType());
        this.setGroup(d.getGroup());
        this.setIcon(d.getIcon());
        this.setCallbackListener(d.getCallbackListener());
        this.setDca(d.getDca());
        this.setDla(d.getDla());
        this.setRaw_json(d.getRaw_json());
        this.setNotifyIcon(R.drawable.movement);

        return this;
    }

    /**
     * The incoming data and other arguments are ignored; the current stored value is returned.
     */
    public String status(String data, final int cmdHex, final String id, final String f1) {
        return getValue();
    }

    @Override
    public View drawView(View v, Device currentDevice, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.device_ox0f, (ViewGroup) baseView(v, currentDevice));
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.img_back);

        // The icon background always uses the default color; this type has no on state.
        int c = inflater.getContext().getResources().getColor(R.color.default_text_color);
        changeIconColor(rl, c);

        ((ImageView) view.findViewById(R.id.img_status)).setImageResource(R.drawable.movement);
        TextView tv = (TextView) view.findViewById(R.id.device_date_value);
        tv.setText(getFormattedDate(currentDevice));

        TextView tv1 = (TextView) view.findViewById(R.id.device_time_value);
        tv1.setText(getFormattedTime(currentDevice));

        return view;
    }

    @Override
    public void longPress(android.app.Activity a, Device d, View anchor) {

        LayoutInflater inflater = LayoutInflater.from(a);
        View v = inflater.inflate(R.layout.device_ox0f_longpress, null);

        v.setTag(d.getHex_id());

        showDialog(v, a, d, anchor);

        TextView tv = (TextView) v.findViewById(R.id.device_type);
        tv.setText("PIR Sensor last triggered:");

        TextView tv1 = (TextView) v.findViewById(R.id.device_last);
        tv1.setText(getFormattedDate(d) + " @" + getFormattedTime(d));
    }

    @Override
    public int getNotify_layout() {
        return notify_layout;
    }

    @Override
    public void initNotifyView(View v, JSONObject notifyJSON){
        //initialise the JSON values on the load of the notification view
        try {
            CheckBox cbx = (CheckBox) v.findViewById(R.id.alert_all_enabled);
            // A missing key throws JSONException, which is only logged, so the checkbox keeps its
            // layout default.
            cbx.setChecked(notifyJSON.getBoolean("alert_state_on"));
        }
        catch (JSONException e){
            Log.d(TAG, "JSON ERROR");
        }
    }

    @Override
    public JSONObject readNotifyView(View v){
        JSONObject json;
        try{
            json = new JSONObject();
            json.put("alert_state_on", ((CheckBox) v.findViewById(R.id.alert_all_enabled)).isChecked());
            // notify_reg mirrors alert_state_on, so both are true or both are false.
            json.put("notify_reg", json.getBoolean("alert_state_on"));
        }
        catch (JSONException e){
            Log.d(TAG, "JSON ERROR");
            // On error an empty object is returned, which shouldNotify treats as false.
            json = new JSONObject();
        }
        return json;
    }

    @Override
    public String getNotifyValue(JSONObject json){
        // The json argument is ignored; the text comes from this device's time as formatted date,
        // " @ ", formatted time, or "Unknown State" when no time is set.
        String v = getTime();
        String res = "Unknown State";
        if (v != null){
            res = doFormatDate(v) + " @ " + doFormatTime(v);
        }
        return res;
    }

    @Override
    public Boolean shouldNotify(JSONObject json){
        //read the alert state flag from the JSON, defaulting to false
        Boolean doAlert = false;

        try {
            // org.json also accepts the strings "true" and "false" here; any other value throws
            // and leaves false.
            doAlert = json.getBoolean("alert_state_on");
        }
        catch(JSONException e){}

        return doAlert;
    }
}
