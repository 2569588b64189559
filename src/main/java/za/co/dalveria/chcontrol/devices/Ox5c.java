/*
 * Models a water sensor whose status comes from one hex digit of the data: "1" for wet, "0" for
 * dry and null otherwise, returned to the caller rather than stored. The row, dialog and
 * notification text read the device value, so they show whatever the caller stored; values other
 * than "1" and "0" are drawn as unknown. Two checkbox flags are saved to and restored from JSON.
 * shouldNotify checks them against the value, skipping any last packet whose F1 is "00".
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
import za.co.dalveria.chcontrol.CallBackListener;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.R;

public class Ox5c extends Device {

    int notify_layout = R.layout.device_0x5c_notify;
    String TAG = CHControl.TAG + " - 0x5c";

    public Ox5c() {

    }

    /**
     * Builds from the raw fields instead of copying another Device, and sets the water notify icon
     * as the other constructor and cast do.
     */
    public Ox5c(int id, String hex_id, String name, String type, String group, String icon_name, CallBackListener cbl, String rawJSON) {
        super(id, hex_id, name, type, group, icon_name, cbl, rawJSON);
        setNotifyIcon(R.drawable.water);
    }

    public Ox5c(Device d) {
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
        setNotifyIcon(R.drawable.water);
    }

    /**
     * Copies dca and dla, which neither constructor takes, then returns this.
     */
    public Ox5c cast(Device d) {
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
        this.setNotifyIcon(R.drawable.water);
        return this;
    }

    /**
     * Only character 5, the low hex digit of the byte at 4 to 5, is checked. So "04" and "64" both
     * read as wet, and "00" and "10" both read as dry. Unlike Ox4a, the result is returned without
     * calling setValue. Data shorter than six characters throws.
     */
    public String status(String data, int cmdHex, String id, String f1) {


        if (data.charAt(5) == '4') {
            //wet
            return "1";
        } else if (data.charAt(5) == '0') {
            //dry
            return "0";
        } else {
            //error
            return null;
        }
    }

    @Override
    public View drawView(View parent, Device currentDevice, LayoutInflater inflater) {


        View v = inflater.inflate(R.layout.device_ox34,(ViewGroup) baseView(parent, currentDevice));

        TextView tv = (TextView) v.findViewById(R.id.device_value);
        ((ImageView)v.findViewById(R.id.img_status)).setImageResource(R.drawable.water);

        RelativeLayout img_back = (RelativeLayout) v.findViewById(R.id.img_back);

        // Wet uses the geyser_idle colour and dry the default text colour; anything else,
        // including the null that status can return, shows "?" in def_state.
        if(("1").equals(currentDevice.getValue())) {
            this.changeIconColor(img_back, inflater.getContext().getResources().getColor(R.color.geyser_idle));
            tv.setText("Water Detected");
        } else if (("0").equals(currentDevice.getValue())) {
            this.changeIconColor(img_back, inflater.getContext().getResources().getColor(R.color.default_text_color));
            tv.setText("Dry");
        } else {
            this.changeIconColor(img_back, inflater.getContext().getResources().getColor(R.color.def_state));
            tv.setText("?");
        }

        return v;
    }

    /**
     * Same mapping as drawView, returned as a resource id for getNotifyColor.
     */
    protected int getIconColor(String val) {
        return "1".equals(val) ? R.color.geyser_idle : "0".equals(val) ? R.color.default_text_color : R.color.def_state;
    }

    @Override
    public void longPress(Activity a, Device d, View anchor) {
        View v = LayoutInflater.from(a).inflate(R.layout.device_ox19_longpress, null);
        v.setTag(d.getHex_id());
        showDialog(v, a, d, anchor);

        // The raw value goes into the text as is, so it reads 1, 0 or null rather than a label,
        // followed by the last check-in time from getFormattedTime.
        String status = "Water Sensor: "+d.getValue()+"\r\nLast check-in: "+getFormattedTime(d);
        TextView tv = (TextView) v.findViewById(R.id.device_type);
        tv.setText(status);
    }

    @Override
    public int getNotify_layout() {
        return notify_layout;
    }

    @Override
    public void initNotifyView(View view, JSONObject notify_json) {
        // A missing alert_state_on key skips the off checkbox too, since the exception leaves the
        // try block at once.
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

            // notify_reg is true when either box is ticked; on a JSON error an empty object is
            // returned.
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
        // String.valueOf lets a null value reach the default branch instead of throwing; that
        // branch returns the value itself, so a null value gives null.
        switch(String.valueOf(getValue())) {
            case "1":
                val = "Water detected";
                break;
            case "0":
                val = "Dry";
                break;
            default:
                val = getValue();
        }
        return val;
    }

    @Override
    public Boolean shouldNotify(JSONObject notify_json) {
        Boolean fire_notification;
        // A last packet with F1 "00" suppresses the notification before any flag is read.
        if ("00".equals(getLastPacket().getF1())) {
            fire_notification = false;
        } else {
           try {
                // "alert_state_on" pairs with wet ("1") and "alert_state_off" with dry ("0"). A
                // missing key or an unknown (null) reading gives no notification.
                fire_notification = (notify_json.getBoolean("alert_state_on") && "1".equals(getValue())) || (notify_json.getBoolean("alert_state_off") && "0".equals(getValue()));
            } catch (JSONException e) {
                fire_notification = false;
            }
        }
        return fire_notification;
    }

    @Override
    public int getNotifyColor() {
        // Colour follows the stored value via getIconColor, so a null value gives def_state.
        return getIconColor(getValue());
    }
}
