/*
 * Models a two-state sensor whose status byte, characters 4 to 5 of the data, is "64" for armed
 * ("1") or "00" for tripped ("0"), stored as the device value. drawView, longPress and
 * getNotifyValue turn that stored value into labels, with any other value shown as unknown.
 * getIconColor gives the same colours drawView uses, so notifications match the row. The notify
 * methods round-trip two checkbox flags through JSON, and shouldNotify combines those flags with
 * the stored value and the last packet to decide whether to alert.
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

public class Ox4a extends Device {

    /**
     * Resource id returned by getNotify_layout; initNotifyView and readNotifyView expect it to
     * contain the alert_on_enabled and alert_off_enabled checkboxes.
     */
    int notify_layout = R.layout.device_0x4a_notify;
    String TAG = CHControl.TAG + " - 0x4a trip sensor";

    public Ox4a() {

    }

    public Ox4a(Device d) {
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
        setNotifyIcon(R.drawable.trip);
    }

    /**
     * Like the copy constructor but also copies dca and dla; both set the trip notify icon, so
     * instances made either way carry it.
     */
    public Ox4a cast(Device d) {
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
        this.setNotifyIcon(R.drawable.trip);
        return this;
    }

    /**
     * Reads characters 4 to 5: "64" stores "1", "00" stores "0", and any other pair stores "--".
     * The value is both stored on this object and returned. Data shorter than six characters
     * throws.
     */
    public String status(String data, int cmdHex, String id, String f1) {
        if (data.substring(4, 6).equals("64")) {
            this.setValue("1");
        } else if (data.substring(4, 6).equals("00")) {
            this.setValue("0");
        } else {
            this.setValue("--");
        }

        return getValue();
    }

    @Override
    public View drawView(View view, Device currentDevice, LayoutInflater inflater) {

        View v = inflater.inflate(R.layout.device_ox34,(ViewGroup) baseView(view, currentDevice));

        RelativeLayout img_back = (RelativeLayout) v.findViewById(R.id.img_back);

        TextView device_value = (TextView) v.findViewById(R.id.device_value);

        ((ImageView)v.findViewById(R.id.img_status)).setImageResource(R.drawable.trip);

        if(("0").equals(currentDevice.getValue())) {
            device_value.setText("Tripped");
            this.changeIconColor(img_back, inflater.getContext().getResources().getColor(R.color.theme_color_dark));
        }
        else if(("1").equals(currentDevice.getValue())) {
            device_value.setText("Armed");
            this.changeIconColor(img_back, inflater.getContext().getResources().getColor(R.color.default_text_color));
        } else {
            device_value.setText("UNKNOWN");
            ((ImageView)v.findViewById(R.id.img_status)).setImageResource(R.drawable.unknown);
            this.changeIconColor(img_back, inflater.getContext().getResources().getColor(R.color.def_state));
        }

        return v;

    }

    /**
     * Returns a colour resource id, not a colour: "0" gives dark theme, "1" default text, and
     * anything else, null included, def_state, the same choice drawView makes.
     */
    protected int getIconColor(String val) {
        return "0".equals(val) ? R.color.theme_color_dark : "1".equals(val) ? R.color.default_text_color : R.color.def_state;
    }

    @Override
    public void longPress(Activity a, Device d, View anchor) {
        View v = LayoutInflater.from(a).inflate(R.layout.device_ox19_longpress, null);
        v.setTag(d.getHex_id());
        showDialog(v, a, d, anchor);

        TextView tv = (TextView) v.findViewById(R.id.device_type);

        String status = "Trip Sensor state: ";

        if("0".equals(d.getValue())) {
            status += "Tripped";
        } else if ("1".equals(d.getValue())) {
            status += "Armed";
        } else {
            status += "Unknown state";
        }
        tv.setText(status);
    }

    @Override
    public int getNotify_layout() {
        return notify_layout;
    }

    @Override
    public void initNotifyView(View view, JSONObject notify_json) {
        // Both keys are read with getBoolean, so if alert_state_on is missing the exception skips
        // the second checkbox too and both stay as inflated.
        try {
            CheckBox alert_on_enabled = (CheckBox) view.findViewById(R.id.alert_on_enabled);
            alert_on_enabled.setChecked(notify_json.getBoolean("alert_state_on"));

            CheckBox alert_off_enabled = (CheckBox) view.findViewById(R.id.alert_off_enabled);
            alert_off_enabled.setChecked(notify_json.getBoolean("alert_state_off"));

        } catch (JSONException e) {
            Log.d(TAG,"JSON ERROR");
        }
    }

    @Override
    public JSONObject readNotifyView(View view) {
        JSONObject notify_json;
        try {
            notify_json = new JSONObject();

            CheckBox alert_on_enabled = (CheckBox) view.findViewById(R.id.alert_on_enabled);
            notify_json.put("alert_state_on", alert_on_enabled.isChecked());

            CheckBox alert_off_enabled = (CheckBox) view.findViewById(R.id.alert_off_enabled);
            notify_json.put("alert_state_off", alert_off_enabled.isChecked());

            // notify_reg is true when either alert is wanted; on checked and off unchecked stores
            // true, both unchecked stores false. On a JSON error an empty object is returned
            // instead of a partial one.
            notify_json.put("notify_reg", notify_json.getBoolean("alert_state_on") || notify_json.getBoolean("alert_state_off") );

        } catch (JSONException e) {
            Log.d(TAG,"JSON ERROR");
            notify_json = new JSONObject();
        }
        return notify_json;
    }

    @Override
    public String getNotifyValue(JSONObject notify_json) {
        String val;
        switch(getValue()) {
            case "1":
                val = "Sensor armed";
                break;
            case "0":
                val = "Sensor tripped";
                break;
            default:
                val = "State unknown";

        }
        return val;
    }

    @Override
    public Boolean shouldNotify(JSONObject notify_json) {
        Boolean fire_notification;
        // A last packet whose F1 is "00" never notifies, whatever the flags. Otherwise
        // alert_state_off pairs with armed ("1") and alert_state_on with tripped ("0"): with only
        // alert_state_on set, "0" fires and "1" does not. A missing key gives false.
        if ("00".equals(getLastPacket().getF1())) {
            fire_notification = false;
        } else {
        try {
            fire_notification =  (notify_json.getBoolean("alert_state_off") && getValue().equals("1")) || (notify_json.getBoolean("alert_state_on") && getValue().equals("0"));
        } catch (JSONException e) {
            fire_notification = false;
        }
        }
        return fire_notification;
    }

    /**
     * Uses this object's stored value, so the colour reflects the last status call.
     */
    @Override
    public int getNotifyColor() {
        return getIconColor(getValue());
    }
}
