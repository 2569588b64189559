/*
 * Decodes a hex status string from a humidity and temperature sensor and shows the two readings in
 * a list row and a long-press dialog. It also edits and evaluates four threshold alerts. status
 * and status_temp store the readings in hum and temp, which getValue, getIconColor, longPress,
 * getNotifyValue and shouldNotify then read. The colour lookup and the threshold comparisons unbox
 * these fields, so status has to run before them. initNotifyView fills the alert settings view
 * from JSON, and readNotifyView writes it back under the same keys that shouldNotify and
 * getNotifyValue check against the current readings.
 */
package za.co.dalveria.chcontrol.devices;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.dalveria.chcontrol.CHControl;
import za.co.dalveria.chcontrol.CallBackListener;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.R;

public class Ox34 extends Device {

    /**
     * Relative humidity in percent, rounded to one decimal. It stays null until status_temp runs.
     */
    Double hum;
    /**
     * Temperature in degrees, rounded to one decimal. It stays null until status_temp runs, and
     * getIconColor unboxes it.
     */
    Double temp;

    int notify_layout=R.layout.device_0x34_notify;
    /**
     * Upper limit that the focus listeners apply to both "above" fields, temperature and humidity
     * alike.
     */
    int max = 100;
    /**
     * Lower limit for the below-temperature field.
     */
    int min = -100;
    /**
     * Lower limit for the below-humidity field, since humidity cannot go under zero percent.
     */
    int hum_min = 0;
    /**
     * Log tag for the JSON error messages in the notify methods.
     */
    String TAG = CHControl.TAG + " - 0x34";

    /**
     * Leaves every Device field at its default. cast can fill them afterwards.
     */
    public Ox34(){};
    public Ox34(int id, String hex_id, String name, String type, String group, String icon, CallBackListener clb, String raw_json) {
        super(id, hex_id, name, type, group, icon, clb, raw_json);
        this.setIsBigNotification(true);
        this.setNotifyIcon(R.drawable.temperature);
    }

    /**
     * Copies identity from an existing Device. Unlike cast, it does not copy getDca or getDla.
     */
    public Ox34(Device d){
        super(d.getId(),d.getHex_id(),d.getName(),d.getType(),d.getGroup(),d.getIcon(),d.getCallbackListener(), d.getRaw_json());
        this.setIsBigNotification(true);
        this.setNotifyIcon(R.drawable.temperature);
    }
    /**
     * Overwrites this instance with the fields of d, including Dca and Dla, then reapplies the
     * big-notification settings. It returns this so the call can be chained.
     */
    public Ox34 cast(Device d){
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
        this.setIsBigNotification(true);
        this.setNotifyIcon(R.drawable.temperature);
        return this;
    }

    /**
     * Ignores cmdHex, id and f1, because only data is needed to decode the readings.
     */
    public String status(String data, int cmdHex, String id, String f1) {
        return this.status_temp(data);
    }

    /**
     * data needs at least 12 characters. Characters 4 to 8 and 8 to 12 are 16-bit hex words for
     * raw humidity and raw temperature. Shorter input throws StringIndexOutOfBoundsException and
     * non-hex input throws NumberFormatException. Example: raw humidity 0x8000 is 32768, and
     * 32768/65536 is 0.5, so -6 + 62.5 gives 56.5.
     */
    public String status_temp(String data){
        hum = -6d + 125d * (Integer.parseInt(data.substring(4, 8), 16) / Math.pow(2, 16));
        // Keeps one decimal by scaling, rounding and scaling back. For example, 56.54 becomes
        // 565.4, rounds to 565, and ends as 56.5.
        hum = Math.round(hum * 10d) / 10d;

        // Example: raw 0x6000 is 24576, and 24576/65536 is 0.375. Then 175.72 × 0.375 is 65.895,
        // and adding -46.85 gives 19.045, which rounds to 19.0.
        temp = -46.85d + 175.72 * (Integer.parseInt(data.substring(8, 12), 16) / Math.pow(2, 16));
        temp = Math.round(temp * 10d) / 10d;

        // For the examples above this returns "56.5% 19.0°".
        return this.getHumTemp();
    }
    @Override
    public String getValue() {
        return this.getHumTemp();
    }

    private String getHumTemp(){
         // String concatenation turns a null reading into the text "null" rather than throwing.
         return hum + "% " + temp + "°";
    }

    @Override
    public View drawView(View convertView, Device d, LayoutInflater mInflater) {
        // Passing a root makes inflate attach the row layout to the base view and return that
        // root. The lookups below therefore search the combined view.
        convertView = mInflater.inflate(R.layout.device_ox34,(ViewGroup)baseView(convertView, d));
        TextView status = ((TextView)convertView.findViewById(R.id.device_value));

        // The text comes from the passed device d, while the icon colour below comes from this
        // object's temp.
        status.setText(d.getValue());

        ImageView img = ((ImageView)convertView.findViewById(R.id.img_status));
        img.setImageResource(R.drawable.temperature);

        RelativeLayout rl = ((RelativeLayout)convertView.findViewById(R.id.img_back));
        // getIconColor returns a colour resource id, which is turned into an actual colour here.
        this.changeIconColor(rl,mInflater.getContext().getResources().getColor(getIconColor()));
        return convertView;
    }

    /**
     * Readings of 20.0 or lower are cool, readings above 20.0 and under 30.0 are medium, and 30.0
     * or higher is hot. For example, 19.0 is cool and 30.0 is hot.
     */
    protected int getIconColor(){
        return (temp<=20 ? R.color.temp_cool : (temp<30 ? R.color.temp_med : R.color.temp_hot));
    }

    @Override
    public void longPress(Activity a, Device d, View anchor) {
        // Inflated with no parent, and tagged with the hex id so the dialog can tell which device
        // it belongs to.
        View v = LayoutInflater.from(a).inflate(R.layout.device_ox19_longpress, null);
        v.setTag(d.getHex_id());
        this.showDialog(v, a, d, anchor);

        // Lines are separated with \r\n, and the last line adds the check-in time from
        // getFormattedTime.
        String status = "Temperature: "+temp+"°\r\n"+
                        "Humidity: "+hum+"%\r\n"+
                        "Last check-in: " + this.getFormattedTime(d);
        TextView fd = ((TextView) v.findViewById(R.id.device_type));
        fd.setText(status);

    }


    @Override
    public int getNotify_layout() {
        return notify_layout;
    }

    @Override
    public void initNotifyView(View convertView,JSONObject notifyJSON) {

        // Declared final so the anonymous listeners below can capture them.
        final EditText aboveVal, belowVal, aboveVal2, belowVal2;

        try {

            //ALL TEMP
            CheckBox cbx = ((CheckBox) convertView.findViewById(R.id.alert_all_enabled));

            CheckBox cbx_2 = ((CheckBox) convertView.findViewById(R.id.alert_all_2_enabled));

            //ABOVE TEMP
            CheckBox cbx_above = ((CheckBox) convertView.findViewById(R.id.alert_above_enabled));
            aboveVal = ((EditText) convertView.findViewById(R.id.alert_above_val));
            // When the field loses focus while enabled, empty text (or only a sign or a point)
            // becomes "0" and values above max are clamped to max.
            aboveVal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    EditText et = (EditText)view;
                    // Runs only when focus is lost and the field is enabled. A disabled field
                    // keeps whatever text it has.
                    if(!b && et.isEnabled()) {
                        if (et.getText().toString().matches("[-+.]*") && et.isEnabled()) {
                            et.setText("0");
                            Toast.makeText(view.getContext(), "No value set, defaulting to 0",
                                    Toast.LENGTH_SHORT).show();
                        } else if (Double.parseDouble(et.getText().toString()) > max) {
                            // Double.toString turns the limit into text such as "100.0".
                            et.setText(Double.toString(max));
                            Toast.makeText(view.getContext(), "Cannot set higher than " + max,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Checking the box enables its field and unchecking it disables it. A disabled field
            // also skips the focus check above.
            cbx_above.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    aboveVal.setEnabled(b);
                }
            });

            //BELOW TEMP
            final CheckBox cbx_below = ((CheckBox) convertView.findViewById(R.id.alert_below_enabled));
            belowVal = ((EditText) convertView.findViewById(R.id.alert_below_val));
            // Same flow as the above-temperature field, but it clamps upward to min. For example,
            // -150 becomes "-100.0".
            belowVal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    EditText et = (EditText)view;
                    if(!b && et.isEnabled()) {
                        if (et.getText().toString().matches("[-+.]*") && et.isEnabled()) {
                            et.setText("0");
                            Toast.makeText(view.getContext(), "No value set, defaulting to 0",
                                    Toast.LENGTH_SHORT).show();
                        } else if (Double.parseDouble(et.getText().toString()) < min) {
                            et.setText(Double.toString(min));
                            Toast.makeText(view.getContext(), "Cannot set lower than " + min,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            cbx_below.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    belowVal.setEnabled(b);
                }
            });

            //ABOVE HUM
            final CheckBox cbx_above_2 = ((CheckBox) convertView.findViewById(R.id.alert_above_2_enabled));
            aboveVal2 = ((EditText) convertView.findViewById(R.id.alert_above_2_val));
            // The humidity ceiling reuses the same max of 100 as temperature.
            aboveVal2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    EditText et = (EditText)view;
                    if(!b && et.isEnabled()) {
                        if (et.getText().toString().matches("[-+.]*") && et.isEnabled()) {
                            et.setText("0");
                            Toast.makeText(view.getContext(), "No value set, defaulting to 0",
                                    Toast.LENGTH_SHORT).show();
                        } else if (Double.parseDouble(et.getText().toString()) > max) {
                            et.setText(Double.toString(max));
                            Toast.makeText(view.getContext(), "Cannot set higher than " + max,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            cbx_above_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    aboveVal2.setEnabled(b);
                }
            });

            //BELOW HUM
            final CheckBox cbx_below_2 = ((CheckBox) convertView.findViewById(R.id.alert_below_2_enabled));
            belowVal2 = ((EditText) convertView.findViewById(R.id.alert_below_2_val));
            // Clamps humidity thresholds below hum_min, so -5 becomes "0.0".
            belowVal2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    EditText et = (EditText)view;
                    if(!b && et.isEnabled()) {
                        if (et.getText().toString().matches("[-+.]*") && et.isEnabled()) {
                            et.setText("0");
                            Toast.makeText(view.getContext(), "No value set, defaulting to 0",
                                    Toast.LENGTH_SHORT).show();
                        } else if (Double.parseDouble(et.getText().toString()) < hum_min) {
                            et.setText(Double.toString(hum_min));
                            Toast.makeText(view.getContext(), "Cannot set lower than " + hum_min,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            cbx_below_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    belowVal2.setEnabled(b);
                }
            });

            // These state keys are required: a missing one throws JSONException, which skips the
            // rest of the method. The listeners are already attached, but setChecked fires them
            // only when the state changes.
            cbx.setChecked(notifyJSON.getBoolean("alert_state_on"));
            cbx_above.setChecked(notifyJSON.getBoolean("alert_state_above"));
            cbx_below.setChecked(notifyJSON.getBoolean("alert_state_below"));
            cbx_2.setChecked(notifyJSON.getBoolean("alert_state_on_2"));
            cbx_above_2.setChecked(notifyJSON.getBoolean("alert_state_above_2"));
            cbx_below_2.setChecked(notifyJSON.getBoolean("alert_state_below_2"));

            // The fields are enabled explicitly because a box that was already in its saved state
            // does not fire its listener.
            aboveVal.setEnabled(notifyJSON.getBoolean("alert_state_above"));
            belowVal.setEnabled(notifyJSON.getBoolean("alert_state_below"));
            aboveVal2.setEnabled(notifyJSON.getBoolean("alert_state_above_2"));
            belowVal2.setEnabled(notifyJSON.getBoolean("alert_state_below_2"));

            // Threshold values are optional. A missing key leaves the field's current text, and a
            // present one is shown in Double form, so 25 appears as "25.0".
            if(notifyJSON.has("alert_state_above_val"))
                aboveVal.setText(String.valueOf(notifyJSON.getDouble("alert_state_above_val")));
            if(notifyJSON.has("alert_state_below_val"))
                belowVal.setText(String.valueOf(notifyJSON.getDouble("alert_state_below_val")));
            if(notifyJSON.has("alert_state_above_val_2"))
                aboveVal2.setText(String.valueOf(notifyJSON.getDouble("alert_state_above_val_2")));
            if(notifyJSON.has("alert_state_below_val_2"))
                belowVal2.setText(String.valueOf(notifyJSON.getDouble("alert_state_below_val_2")));

        }catch(JSONException e){
            Log.d(TAG, "JSON ERROR");
        }

    }

    @Override
    public JSONObject readNotifyView(View convertView) {
        try {
            // Writes the same keys that initNotifyView reads, so a saved object can be loaded back
            // into the view.
            JSONObject notifyJSON = new JSONObject();

            // The two "all" boxes stand alone; they have no threshold value.
            notifyJSON.put("alert_state_on", ((CheckBox) convertView.findViewById(R.id.alert_all_enabled)).isChecked());
            notifyJSON.put("alert_state_on_2", ((CheckBox) convertView.findViewById(R.id.alert_all_2_enabled)).isChecked());

            CheckBox cbx = (CheckBox)convertView.findViewById(R.id.alert_above_enabled);
            notifyJSON.put("alert_state_above", cbx.isChecked());
            EditText et = (EditText)convertView.findViewById(R.id.alert_above_val);
            // Empty text, or only a sign or a point, counts as 0. The value is stored only if its
            // checkbox is checked.
            Double val = 0d;
            if(!et.getText().toString().matches("[-+.]*"))
                val = Double.parseDouble(et.getText().toString());
            if(cbx.isChecked())
                notifyJSON.put("alert_state_above_val", val);

            CheckBox cbx1 = (CheckBox)convertView.findViewById(R.id.alert_below_enabled);
            notifyJSON.put("alert_state_below", cbx1.isChecked());
            EditText et1 = (EditText)convertView.findViewById(R.id.alert_below_val);
            // val is reset for each pair so that one field's number never carries over to the
            // next.
            val = 0d;
            if(!et1.getText().toString().matches("[-+.]*"))
                val = Double.parseDouble(et1.getText().toString());
            if(cbx1.isChecked())
                notifyJSON.put("alert_state_below_val", val);

            CheckBox cbx2 = (CheckBox)convertView.findViewById(R.id.alert_above_2_enabled);
            notifyJSON.put("alert_state_above_2", cbx2.isChecked());
            EditText et2 = (EditText)convertView.findViewById(R.id.alert_above_2_val);
            val = 0d;
            if(!et2.getText().toString().matches("[-+.]*"))
                val = Double.parseDouble(et2.getText().toString());
            if(cbx2.isChecked())
                notifyJSON.put("alert_state_above_val_2", val);

            CheckBox cbx3 = (CheckBox)convertView.findViewById(R.id.alert_below_2_enabled);
            notifyJSON.put("alert_state_below_2", cbx3.isChecked());
            EditText et3 = (EditText)convertView.findViewById(R.id.alert_below_2_val);
            val = 0d;
            if(!et3.getText().toString().matches("[-+.]*"))
                val = Double.parseDouble(et3.getText().toString());
            if(cbx3.isChecked())
                notifyJSON.put("alert_state_below_val_2", val);

            // notify_reg is true when any of the listed alerts is on.
            notifyJSON.put("notify_reg",
                    (
                            notifyJSON.getBoolean("alert_state_on") || notifyJSON.getBoolean("alert_state_above") ||
                                    notifyJSON.getBoolean("alert_state_below") || notifyJSON.getBoolean("alert_state_above_2") ||
                                    notifyJSON.getBoolean("alert_state_below_2") || notifyJSON.getBoolean("alert_state_on_2")
                    ));

            return notifyJSON;
        }catch(JSONException e){
            Log.d(TAG,"JSON ERROR");
        }
        // Reached only after a JSONException. The empty object has no notify_reg key.
        return new JSONObject();
    }
    @Override
    public String getNotifyValue(JSONObject notifyJSON){
        try {
            String rStr = "";
            // For each quantity, "below" is checked only when "above" did not fire. Entries are
            // separated by '#'. A threshold that was never saved reads as NaN, which no reading
            // passes.
            if(temp>notifyJSON.optDouble("alert_state_above_val"))
                rStr+="Temperature above max: "+notifyJSON.getDouble("alert_state_above_val")+"°C#";
            else if(temp<notifyJSON.optDouble("alert_state_below_val"))
                rStr+="Temperature below min: "+notifyJSON.getDouble("alert_state_below_val")+"°C#";

            // Humidity thresholds are compared in percent against hum.
            if(hum>notifyJSON.optDouble("alert_state_above_val_2"))
                rStr+="Humidity above max: "+notifyJSON.getDouble("alert_state_above_val_2") +"%#";
            else if(hum<notifyJSON.optDouble("alert_state_below_val_2"))
                rStr+="Humidity below min: "+notifyJSON.getDouble("alert_state_below_val_2")+"%#";
            // The current readings are appended last whatever fired. Example: with temp 31.2, hum
            // 56.5 and a saved above value of 30, the result is "Temperature above max:
            // 30.0°C#Current humidity: 56.5%#Current temperature: 31.2°C".
            rStr+="Current humidity: "+hum + "%" + "#";
            rStr+="Current temperature: "+temp + "°C";
            return rStr;
        }catch(JSONException e){
            // Reached only on a JSON error; this plain summary is returned instead.
            return "Current temperature / humidity: "+getValue();
        }
    }
    @Override
    public Boolean shouldNotify(JSONObject notifyJSON){
        try {
            // alert_state_on or alert_state_on_2 alone always notifies, as every reading carries
            // both. Because && short-circuits, a threshold value is read only when its own flag is
            // true. Any missing key makes this return false.
            if (
                    notifyJSON.getBoolean("alert_state_on") || notifyJSON.getBoolean("alert_state_on_2") ||
                    (notifyJSON.getBoolean("alert_state_above") && temp > notifyJSON.getDouble("alert_state_above_val")) ||
                    (notifyJSON.getBoolean("alert_state_below") && temp < notifyJSON.getDouble("alert_state_below_val")) ||
                    (notifyJSON.getBoolean("alert_state_above_2") && hum > notifyJSON.getDouble("alert_state_above_val_2")) ||
                    (notifyJSON.getBoolean("alert_state_below_2") && hum < notifyJSON.getDouble("alert_state_below_val_2"))
                )
                return true;
            else
                return false;
        }catch(JSONException e){
            return false;
        }
    }
}
