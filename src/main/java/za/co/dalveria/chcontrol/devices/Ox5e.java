/*
 * Models a sensor that reports only whether it is in range or out of range, and builds its row,
 * long-press dialog and notification settings. status stores "0" or "1" from the f1 code.
 * getNotifyValue and shouldNotify read that stored value; the row and dialog show only the
 * device's last report date and time. Notification settings pass through a JSON object with the
 * keys alert_state_on and alert_state_off: initNotifyView loads them into two checkboxes,
 * readNotifyView writes them back with a derived notify_reg flag, and shouldNotify tests them
 * against the current value.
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

public class Ox5e extends Device{
    int notify_layout = R.layout.device_0x5e_notify;
    String TAG = CHControl.TAG + " - 0x5e ping sensor";
    public Ox5e(){
    }

    /**
     * Unlike cast, this constructor does not carry over Dca and Dla from d.
     */
    public Ox5e(Device d){
       super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
       setNotifyIcon(R.drawable.waves);
   }

   /**
    * Fills this existing instance from d and returns it, so a generic Device can take on this
    * type's behaviour. The notify icon is always the waves drawable, whatever d holds.
    */
   public Ox5e cast(Device d){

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
       this.setNotifyIcon(R.drawable.waves);
       return this;
   }

    /**
     * Only f1 decides the state. "98" gives "0", which getNotifyValue reports as out of range. Any
     * other f1, including null, gives "1". data, cmdHex and id are not read.
     */
    public String status(String data, int cmdHex, String id, String f1){
        if("98".equals(f1)){
            setValue("0");
        } else{
            setValue("1");
        }
        return getValue();
    }

    public View drawView(View view, final Device currentDevice,final LayoutInflater inflater){
        View view1 = inflater.inflate(R.layout.device_ox0f , (ViewGroup) baseView(view, currentDevice));
        RelativeLayout rl = (RelativeLayout) view1.findViewById(R.id.img_back);
        // The icon background always uses the default text colour, because this type has no on
        // state to highlight.
        changeIconColor(rl, inflater.getContext().getResources().getColor(R.color.default_text_color));

        ImageView im = (ImageView) view1.findViewById(R.id.img_status);
        im.setImageResource(R.drawable.waves);

        TextView ddtv = (TextView) view1.findViewById(R.id.device_msg);
        ddtv.setText(view1.getContext().getString(R.string.Ox5e_display_desc));

        TextView dt = (TextView) view1.findViewById(R.id.device_date_value);
        dt.setText(getFormattedDate(currentDevice));
        TextView tt = (TextView) view1.findViewById(R.id.device_time_value);
        tt.setText(getFormattedTime(currentDevice));
        return view1;
    }
    public void longPress(final Activity a, final Device d, final View anchor){
        View v = LayoutInflater.from(a).inflate(R.layout.device_ox0f_longpress, null);
        v.setTag(d.getHex_id());
        // The dialog is opened before its text views are filled in.
        showDialog(v, a, d, anchor);
        TextView tv = (TextView) v.findViewById(R.id.device_type);
        tv.setText("Ping Sensor last check-in time:") ;
        TextView lv = (TextView) v.findViewById(R.id.device_last);
        lv.setText(getFormattedDate(d) + " @" + getFormattedTime(d));
    }

    @Override
    public int getNotify_layout() {
        return notify_layout;
    }

    @Override
    public void initNotifyView(View wrapperView, JSONObject notifyJSON) {
        try {
            CheckBox cbx = (CheckBox) wrapperView.findViewById(R.id.alert_on_enabled);
            cbx.setChecked(notifyJSON.getBoolean("alert_state_on"));

            CheckBox cbx1 = (CheckBox) wrapperView.findViewById(R.id.alert_off_enabled);
            cbx1.setChecked(notifyJSON.getBoolean("alert_state_off"));
        } catch (JSONException e){
            Log.d(TAG,"JSON ERROR");
        }
    }

    @Override
    public JSONObject readNotifyView(View wrapperView) {
        JSONObject notifyJSON;
        try {
            notifyJSON = new JSONObject();

            CheckBox cbx = (CheckBox) wrapperView.findViewById(R.id.alert_on_enabled);
            notifyJSON.put("alert_state_on", cbx.isChecked());

            CheckBox cbx1 = (CheckBox) wrapperView.findViewById(R.id.alert_off_enabled);
            notifyJSON.put("alert_state_off", cbx1.isChecked());

            notifyJSON.put("notify_reg", notifyJSON.getBoolean("alert_state_on") || notifyJSON.getBoolean("alert_state_off") );
        } catch (JSONException e){
            Log.d(TAG,"JSON ERROR");
            notifyJSON = new JSONObject();
        }

        return notifyJSON;
    }

    @Override
    public String getNotifyValue(JSONObject notifyJSON) {
        String time = getTime();
        if(time == null) {
            return "Unknown State";
        }
        switch (getValue()){
            case "0":
                return "Sensor out of range. Last check-in time:\r\n" + doFormatDate(time) + " @ " + doFormatTime(time) ;
            case "1":
                return "Sensor now in range. Last check-in time:\r\n" + doFormatDate(time) + " @ " + doFormatTime(time);
        }

        return "Unknown State";
    }

    /**
     * Example: value "0" with alert_state_off true gives true without reading alert_state_on. A
     * missing alert_state_off key, or a missing alert_state_on key when it has to be read, makes
     * getBoolean throw, which gives false.
     */
    public Boolean shouldNotify(JSONObject notifyJSON){
        try {
            return (notifyJSON.getBoolean("alert_state_off") && getValue().equals("0")) ||
                    (notifyJSON.getBoolean("alert_state_on")  && getValue().equals("1"));
        } catch(JSONException e){
            return false;
        }
    }
}
