/*
 * Maps a door sensor's status byte to "1" for closed, "0" for open or "--" for unknown, and
 * renders that value as tile text, an icon and a colour. The same value drives the notification
 * hooks. Checkbox settings are read from and written to a JSON object, and shouldNotify() compares
 * them with the current value and the last packet. getIconColor() holds the colour mapping that
 * drawView() and getNotifyColor() share.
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

public class Ox46 extends Device {

    int notify_layout = R.layout.device_0x46_notify;

    String TAG = CHControl.TAG + " - 0x46 door sensor";

    public Ox46() {
        super();
    }

    public Ox46(int id, String hex_id, String name, String type, String group, String icon, CallBackListener clb, String rawJSON) {
        super(id, hex_id, name, type, group, icon, clb, rawJSON);
    }

    public Ox46(Device d) {
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
    }

    /**
     * Copies each listed field of d onto this instance and returns this. This includes the values
     * from getDca() and getDla(), which the Device(d) constructor does not pass on.
     */
    public Ox46 cast(Device d) {
        setId(d.getId());
        setHex_id(d.getHex_id());
        setName(d.getName());
        setType(d.getType());
        setGroup(d.getGroup());
        setIcon(d.getIcon());
        setCallbackListener(d.getCallbackListener());
        setDca(d.getDca());
        setDla(d.getDla());
        setRaw_json(d.getRaw_json());
        return this;
    }

    /**
     * Looks only at characters 4-5 of data, which must hold at least 6 characters: "64" means
     * closed, "00" means open, and anything else, such as "32", gives "--".
     */
    public String status(String data, int cmdHex, String id, String f1) {
        if (data.substring(4, 6).equals("64"))
            setValue("1");
        else if (data.substring(4, 6).equals("00"))
            setValue("0");
        else
            setValue("--");
        return getValue();
    }

    @Override
    public View drawView(View view, Device currentDevice, LayoutInflater inflater) {
        // Uses the device_ox34 layout and fills its value text, icon and icon background.
        View view1 = inflater
                .inflate(R.layout.device_ox34,
                        (ViewGroup) super.baseView(view, currentDevice));

        RelativeLayout rl = (RelativeLayout) view1.findViewById(R.id.img_back);
        TextView tv = (TextView) view1.findViewById(R.id.device_value);

        ImageView iv = (ImageView) view1.findViewById(R.id.img_status);

        String val = currentDevice.getValue();
        // The three colours here match getIconColor() for the same values, so the tile and the
        // notifications agree.
        if ("1".equals(val)) {
            tv.setText("Closed");
            iv.setImageResource(R.drawable.door_close);
            changeIconColor(rl, inflater.getContext().getResources().getColor(R.color.default_text_color));
        } else if ("0".equals(val)) {
            tv.setText("Open");
            iv.setImageResource(R.drawable.door_open);
            changeIconColor(rl, inflater.getContext().getResources().getColor(R.color.theme_color_dark));
        } else {
            tv.setText("UNKNOWN");
            iv.setImageResource(R.drawable.unknown);
            changeIconColor(rl, inflater.getContext().getResources().getColor(R.color.def_state));
        }
        return view1;
    }

    protected int getIconColor(String val) {
        if ("1".equals(val)) {
            return R.color.default_text_color;
        } else if ("0".equals(val)) {
            return R.color.theme_color_dark;
        } else
            return R.color.def_state;
    }

    @Override
    public void longPress(Activity a, Device d, View anchor) {

        View v = LayoutInflater.from(a)
                .inflate(R.layout.device_ox19_longpress, null);
        v.setTag(d.getHex_id());
        showDialog(v, a, d, anchor);

        // Reads d's value rather than this instance's, so the text follows the device that was
        // passed in.
        TextView tv = (TextView) v.findViewById(R.id.device_type);
        String s = "Door Sensor state: ";
        if ("1".equals(d.getValue())) {
            s += "Closed";
        } else if ("0".equals(d.getValue())) {
            s += "Open";
        } else {
            s += "UNKNOWN";
        }
        tv.setText(s);
    }

    @Override
    public int getNotify_layout() {
        return notify_layout;
    }

    @Override
    public void initNotifyView(View wrapperView, JSONObject notifyJSON) {
        try {
            CheckBox cbx = (CheckBox) wrapperView
                    .findViewById(R.id.alert_on_enabled);

            // A missing key throws before the later lines run. If only alert_state_off is absent,
            // the first checkbox is already set and the second keeps its layout default.
            cbx.setChecked(notifyJSON.getBoolean("alert_state_on"));
            cbx = (CheckBox) wrapperView.findViewById(R.id.alert_off_enabled);
            cbx.setChecked(notifyJSON.getBoolean("alert_state_off"));
        } catch (JSONException e) {
            Log.d(TAG, "JSON ERROR");
        }

    }

    @Override
    public JSONObject readNotifyView(View wrapperView) {
        JSONObject object;
        try {
            object = new JSONObject();
            CheckBox cbx_on = (CheckBox) wrapperView
                    .findViewById(R.id.alert_on_enabled);
            CheckBox cbx_off = (CheckBox) wrapperView
                    .findViewById(R.id.alert_off_enabled);

            object.put("alert_state_on", cbx_on.isChecked());
            object.put("alert_state_off", cbx_off.isChecked());
            // notify_reg is true when either alert is checked; on a JSON error an empty object is
            // returned instead.
            object.put(
                    "notify_reg",
                    object.getBoolean("alert_state_on")
                            || object.getBoolean("alert_state_off"));
        } catch (JSONException e) {
            Log.d(TAG, "JSON ERROR");
            object = new JSONObject();
        }

        return object;
    }

    @Override
    public String getNotifyValue(JSONObject notifyJSON) {
        String s;
        // A switch on a String throws NullPointerException when getValue() is null, so status() or
        // setValue() must have set a value first.
        switch (getValue()) {
            case "0":
                s = "Door opened";
                break;
            case "1":
                s = "Door closed";
                break;
            default:
                s = "State unknown";
                break;
        }

        return s;
    }

    @Override
    public Boolean shouldNotify(JSONObject notifyJSON) {
        Boolean b;
        // A last packet whose F1 field is "00" never notifies. Otherwise alert_state_on fires when
        // the door is open ("0") and alert_state_off fires when it is closed ("1"); a missing key
        // gives false.
        if ("00".equals(getLastPacket().getF1())) {
            b = false;
        } else {
            try {
                b = (notifyJSON.getBoolean("alert_state_on") && getValue()
                        .equals("0"))
                        || (notifyJSON.getBoolean("alert_state_off") && getValue()
                        .equals("1"));
            } catch (JSONException e) {
                b = false;
            }
        }
        return b;
    }

    @Override
    public int getNotifyIcon() {
        int i;
        switch (getValue()) {
            case "0":
                i = R.drawable.door_open;
                break;
            case "1":
                i = R.drawable.door_close;
                break;
            default:
                // Any value other than "0" or "1" falls back to the base class icon.
                i = super.getNotifyIcon();
                break;
        }
        return i;
    }

    @Override
    public int getNotifyColor() {
        // Uses the same mapping as the tile, so an unknown value gives def_state.
        return getIconColor(getValue());
    }
}
