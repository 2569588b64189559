/*
 * Models a temperature sensor. status_temp turns a hex status into degrees in half-degree steps,
 * stores the result in temp and returns it as text ending in "°". drawView and getNotifyColor pick
 * their colour from that stored temp. The notify methods share one JSON object of alert flags and
 * thresholds: initNotifyView loads it into the views, readNotifyView builds it from the views, and
 * shouldNotify and getNotifyValue test the current value against it.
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

public class Ox19 extends Device
{
    int notify_layout = R.layout.device_0x19_notify;
    /**
     * Bounds applied when the threshold fields lose focus: max caps the above field and min floors
     * the below field.
     */
    int max = 100;
    int min = -100;
    String TAG = CHControl.TAG + " - 0x19";
    /**
     * Last decoded temperature in degrees, written by status_temp and read by getIconColor. It
     * stays 0 until a status has been decoded on this instance.
     */
    double temp=0;

    public Ox19(){}
    public Ox19(int id, String hex_id, String name, String type, String group, String icon, CallBackListener clb, String raw_json){
        super(id,hex_id,name,type,group,icon,clb,raw_json);
        setNotifyIcon(R.drawable.temperature);
    }

    public Ox19(Device d){
        super(d.getId(),d.getHex_id(),d.getName(),d.getType(),d.getGroup(),d.getIcon(),d.getCallbackListener(),d.getRaw_json());
        setNotifyIcon(R.drawable.temperature);
    }

    /**
     * Copies d's fields into this instance and returns this, so no new object is made. This
     * includes the objects from getDca and getDla, which the constructors do not copy.
     */
    public Ox19 cast(Device d){
        super.setId(d.getId());
        super.setHex_id(d.getHex_id());
        super.setName(d.getName());
        super.setType(d.getType());
        super.setGroup(d.getGroup());
        super.setIcon(d.getIcon());
        super.setCallbackListener(d.getCallbackListener());
        super.setDca(d.getDca());
        super.setDla(d.getDla());
        super.setRaw_json(d.getRaw_json());
        setNotifyIcon(R.drawable.temperature);

        return this;
    }

    /**
     * Every status is decoded as a temperature; cmdHex, id and f are not used.
     */
    public String status(String data, int cmdHex,String id, String f) {
        return status_temp(data);
    }

    // 9-bit two's complement value in half-degree steps
    public String status_temp(String data){
        // The characters from index 2 on are read as hex, and the low 7 bits are dropped. For
        // example "2D00" is 11520, which shifts to 90; bit 0x100 is clear, so temp is 45.0 and
        // "45.0°" is returned. "C800" shifts to 400; bit 0x100 is set, so temp is (400 - 512) *
        // 0.5 = -56.0.
        int i = Integer.parseInt(data.substring(2),16)>>7;
        if((i&0x100)>0)
            temp = (i - 512)*0.5;
        else temp = i*0.5;
        return temp + "°";
    }

    @Override
    public View drawView(final View view,Device currentDevice,LayoutInflater inflater){
        // The text comes from currentDevice, but the colour comes from this object's temp.
        final View v = inflater.inflate(R.layout.device_ox34, (ViewGroup) baseView(view,currentDevice));
        final TextView tv = (TextView) v.findViewById(R.id.device_value);
        tv.setText(currentDevice.getValue());

        ImageView iv = (ImageView) v.findViewById(R.id.img_status);
        iv.setImageResource(R.drawable.temperature);

        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.img_back);
        changeIconColor(rl,inflater.getContext().getResources().getColor(getIconColor()));

        return v;
    }

    // Allows for different colours depending on temperature
    protected int getIconColor(){
        // 20 or below is cool, above 20 and below 30 is medium, and 30 and up is hot. For example
        // 20.0 is cool, 29.5 is medium and 30.0 is hot.
        return temp <= 20 ? R.color.temp_cool : temp < 30 ? R.color.temp_med : R.color.temp_hot;
    }

    @Override
    public void longPress(Activity a, Device d,View source){
        final View v = LayoutInflater.from(a).inflate(R.layout.device_ox19_longpress,null);
        v.setTag(d.getHex_id());
        showDialog(v,a,d,source);
        String status = "Temperature: " + d.getValue() + "\r\nLast check-in: "+getFormattedTime(d);

        TextView tv = (TextView) v.findViewById(R.id.device_type);
        tv.setText(status);
    }


    @Override
    public int getNotify_layout() {
        return notify_layout;
    }

    /**
     * The listeners are wired before the saved state is loaded. A missing flag key makes
     * getBoolean throw, which is logged and skips the rest of the loading.
     */
    @Override
    public void initNotifyView(View wrapperView, JSONObject notifyJSON) {
        try{
            CheckBox cbx = (CheckBox) wrapperView.findViewById(R.id.alert_all_enabled);
            CheckBox cbx_above = (CheckBox) wrapperView.findViewById(R.id.alert_above_enabled);
            final EditText aboveVal = (EditText) wrapperView.findViewById(R.id.alert_above_val);
            // When an enabled field loses focus, an empty value (or only a sign or a point) becomes
            // 0 and a value above max (100) is capped at max. This field has no lower bound.
            aboveVal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    EditText et = (EditText)view;
                    if(!b&&et.isEnabled()) {
                        if (et.getText().toString().matches("[-+.]*")&&et.isEnabled())
                        {
                            et.setText("0");
                            Toast.makeText(view.getContext(),"No value set, defaulting to 0",Toast.LENGTH_SHORT).show();
                        }
                        else if (Double.parseDouble(et.getText().toString()) > max){
                            et.setText(Double.toString(max));
                            Toast.makeText(view.getContext(),"Cannot set higher than " + max,Toast.LENGTH_SHORT).show();
                        }
                        
                    }
                }
            });
            cbx_above.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    aboveVal.setEnabled(b);
                }
            });
            final CheckBox cbx_below = (CheckBox) wrapperView.findViewById(R.id.alert_below_enabled);
            final EditText belowVal = (EditText) wrapperView.findViewById(R.id.alert_below_val);
            // Same rules as the above field, but with a floor instead of a cap. A value below min
            // is raised to "-100.0", and there is no upper bound.
            belowVal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    EditText et = (EditText)view;
                    if(!b&&et.isEnabled()) {
                        if (et.getText().toString().matches("[-+.]*")&&et.isEnabled()) {
                            et.setText("0");
                            Toast.makeText(view.getContext(),"No value set, defaulting to 0",Toast.LENGTH_SHORT).show();
                        }

                        else if (Double.parseDouble(et.getText().toString()) < min){
                            et.setText(Double.toString(min));
                            Toast.makeText(view.getContext(),"Cannot set lower than " + min,Toast.LENGTH_SHORT).show();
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

            cbx.setChecked(notifyJSON.getBoolean("alert_state_on"));
            cbx_above.setChecked(notifyJSON.getBoolean("alert_state_above"));
            cbx_below.setChecked(notifyJSON.getBoolean("alert_state_below"));

            // Set explicitly because setChecked fires the listener only when the state changes, so
            // a box already in the loaded state would otherwise leave its field unchanged.
            aboveVal.setEnabled(notifyJSON.getBoolean("alert_state_above"));
            belowVal.setEnabled(notifyJSON.getBoolean("alert_state_below"));

            // Thresholds are optional and show as doubles, so a saved 30 appears as "30.0".
            if(notifyJSON.has("alert_state_above_val"))
                aboveVal.setText(String.valueOf(notifyJSON.getDouble("alert_state_above_val")));

            if(notifyJSON.has("alert_state_below_val"))
                belowVal.setText(String.valueOf(notifyJSON.getDouble("alert_state_below_val")));
        }
        catch (JSONException e){
            Log.d(TAG,"JSON ERROR");
        }

    }

    /**
     * A threshold is parsed whether or not its box is ticked, but it is stored only when ticked.
     * notify_reg is true if any flag is set. For example, ticking above with "35" and nothing else
     * gives alert_state_above true, alert_state_above_val 35.0, both other flags false and
     * notify_reg true. A JSONException returns an empty object.
     */
    @Override
    public JSONObject readNotifyView(View wrapperView) {
        try{
            JSONObject j = new JSONObject();
            CheckBox cbx = (CheckBox) wrapperView.findViewById(R.id.alert_all_enabled);
            j.put("alert_state_on",cbx.isChecked());

            CheckBox cbx_above = (CheckBox) wrapperView.findViewById(R.id.alert_above_enabled);

            j.put("alert_state_above",cbx_above.isChecked());
            EditText et = (EditText) wrapperView.findViewById(R.id.alert_above_val);
            // An empty field, or one holding only a sign or a point, reads as 0.0.
            Double val = 0.0;
            if(!et.getText().toString().matches("[-+.]*"))
                val= Double.parseDouble(et.getText().toString());

            if(cbx_above.isChecked())
                j.put("alert_state_above_val",val);

            CheckBox cbx_below = (CheckBox) wrapperView.findViewById(R.id.alert_below_enabled);

            j.put("alert_state_below",cbx_below.isChecked());
            EditText et1 = (EditText) wrapperView.findViewById(R.id.alert_below_val);
            val = 0.0;
            if(!et1.getText().toString().matches("[-+.]*"))
                val= Double.parseDouble(et1.getText().toString());

            if(cbx_below.isChecked())
                j.put("alert_state_below_val",val);

            j.put("notify_reg",j.getBoolean("alert_state_on")||j.getBoolean("alert_state_above")||j.getBoolean("alert_state_below"));
            return j;
        }
        catch (JSONException e)
        {
            Log.d(TAG,"JSON ERROR");
        }
        return new JSONObject();
    }

    @Override
    public String getNotifyValue(JSONObject notifyJSON) {
        try{
            // The last character, the "°" added by status_temp, is dropped before parsing. For
            // "35.0°" with a stored above threshold of 30.0, the message is "Temperature above
            // max: 30.0°C" followed by the current temperature.
            Double val = Double.parseDouble(getValue().substring(0,getValue().length()-1));
            // Thresholds are read without checking their flags, and the above check runs first. A
            // missing key reads as NaN, which no value passes.
            if(val > notifyJSON.optDouble("alert_state_above_val"))
                return "Temperature above max: " + notifyJSON.getDouble("alert_state_above_val") + "°C\nCurrent temperature: " + getValue();
            if(val < notifyJSON.optDouble("alert_state_below_val"))
                return "Temperature below min: " + notifyJSON.getDouble("alert_state_below_val") + "°C\nCurrent temperature: " + getValue();
        }
        catch (JSONException e)
        {
            return "Current temperature: " + getValue();
        }

        return "Current temperature: " + getValue();
    }

    @Override
    public Boolean shouldNotify(JSONObject notifyJSON) {
        // This parse sits outside the try, so only the JSON lookups fall back to false.
        Double val = Double.parseDouble(getValue().substring(0,getValue().length()-1));
        try{
            // alert_state_on alone returns true whatever the value. A threshold is read only when
            // its flag is true, which matches readNotifyView storing a threshold only for a ticked
            // box. A missing key that is reached gives false.
            if(notifyJSON.getBoolean("alert_state_on")
                    ||(notifyJSON.getBoolean("alert_state_above")&&(val>notifyJSON.getDouble("alert_state_above_val")))
                    ||(notifyJSON.getBoolean("alert_state_below")&&(val<notifyJSON.getDouble("alert_state_below_val"))))
                return true;
        }
        catch (JSONException e)
        {
            return false;
        }

        return false;
    }

    @Override
    public int getNotifyColor() {
        // Follows the icon colour, so it also depends on the last decoded temp.
        return getIconColor();
    }
}
