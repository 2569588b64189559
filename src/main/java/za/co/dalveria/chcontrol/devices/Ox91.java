/*
 * Handles an on/off light in the same four views as the dimmer: the device row, the long-press
 * dialog, the schedule row and the widget popup. Every switch change sends a setlevel request,
 * with val=100 for on and val=0 for off. status maps the fifth character of a frame to "1" or "0".
 * When a frame has "33" at characters 2 to 3, status also sets delinkAll, which longPress uses to
 * show the delink button. Schedule entries hold a two-digit hex level, which drawScheduleView
 * reads and getSchdVal writes.
 */
package za.co.dalveria.chcontrol.devices;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import za.co.dalveria.chcontrol.CHControl;
import za.co.dalveria.chcontrol.CallBackListener;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.DeviceConnectAsync;
import za.co.dalveria.chcontrol.DeviceWidget;
import za.co.dalveria.chcontrol.Feeder;
import za.co.dalveria.chcontrol.R;

public class Ox91 extends Device {

    private String TAG = CHControl.TAG + " - Device: Ox91";
    /**
     * Set by status and never cleared in this class, so one matching frame keeps the delink button
     * visible for the life of this object.
     */
    Boolean delinkAll = Boolean.FALSE;

    public Ox91(){
        setPopupId(R.layout.fragment_widget_ox91);
    }

    public Ox91(Device d){
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
        setPopupId(R.layout.fragment_widget_ox91);
    }

    public Ox91 cast(Device d){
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
        this.setPopupId(R.layout.fragment_widget_ox91);

        return this;
    }

    /**
     * Example: for data "xx3380", delinkAll is set and "1" is returned. A fifth character other
     * than '8' or '0' returns null. data needs at least five characters.
     */
    public String status(String data, int cmdHex, String id, String f1){
        String ret = null;

        if("33".equals(data.substring(2,4))){
            delinkAll = Boolean.TRUE;
        }

        if(data.charAt(4) == '8'){
            ret = "1";
        } else if(data.charAt(4) == '0'){
            ret = "0";
        }
        return ret;
    }

    public View drawView(View view, final Device currentDevice,final LayoutInflater inflater){
        final Feeder f = dla.getFeeder();
        View view1 = inflater.inflate(R.layout.device_ox91 , (ViewGroup) baseView(view, currentDevice));

        // Clears the row's click listener, so tapping the row itself does nothing and commands
        // come only from the switch.
        view1.setOnClickListener(null);

        RelativeLayout rl = (RelativeLayout) view1.findViewById(R.id.img_back);

        ImageView im = (ImageView) view1.findViewById(R.id.img_status);
        im.setImageResource(R.drawable.lightbulb);

        changeIconColor(rl, dla.getActivity().getResources().getColor(R.color.default_text_color));
        Switch s = (Switch) view1.findViewById(R.id.rx_switch);

        // The switch is checked before its listener is attached, so restoring the on state does
        // not send a command.
        if ("1".equals(currentDevice.getValue())){
            changeIconColor(rl, dla.getActivity().getResources().getColor(R.color.bulb_on));
            s.setChecked(true);
        }
        final View v = view1;
        s.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dca = new DeviceConnectAsync((Activity) v.getContext(),f );
                dca.setListener(CHControl.cbl);

                // Off sends 0 and on sends 100, the same full level that getSchdVal writes as hex
                // "64".
                String val = "0";
                if(isChecked){
                    val = "100";
                }

                String url = v.getContext().getString(R.string.feeder_tx_url) + "?f=" + f.getId() +
                        "&id=" + currentDevice.getHex_id() +
                        "&option=setlevel&val=" + val;

                dca.execute(url, currentDevice.getHex_id());
                rowPress(v);
            }
        });


        return view1;
    }
    public void longPress(final Activity a, final Device d, final View anchor){
        View v = LayoutInflater.from(a).inflate(R.layout.device_ox91_longpress, null);
        v.setTag(d.getHex_id());
        showDialog(v, a, d, anchor);
        final TextView tv = (TextView) v.findViewById(R.id.device_type);

        final Switch sw = (Switch) v.findViewById(R.id.rx_switch);
        String s = a.getString(R.string.relay_state_empty);

        if ("1".equals(d.getValue())){
            s += "ON";
            sw.setChecked(true);
        } else {
            s += "OFF";
            sw.setChecked(false);
        }

        Button b = (Button) v.findViewById(R.id.delink);
        // Shown only after a status frame has set delinkAll.
        if(delinkAll){
            b.setVisibility(View.VISIBLE);
        }

        sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The feeder comes from dla each time the switch changes, both for the task and
                // for the f parameter.
                dca = new DeviceConnectAsync(a,dla.getFeeder());
                dca.setListener(CHControl.cbl);
                String s = buttonView.getResources().getString(R.string.relay_state_empty);
                String val = "0";
                if(isChecked){
                    val = "100";
                    s += "On";
                } else {
                    s += "Off";
                }
                tv.setText(s);

                String url = a.getString(R.string.feeder_tx_url) + "?f=" + dla.getFeeder().getId() +
                        "&id=" + d.getHex_id() +
                        "&option=setlevel&val=" + val;
                dca.execute(url, d.getHex_id());
            }
        });
        tv.setText(s);
    }

    public View drawScheduleView(View view, final String cron, final LayoutInflater inflater, int pos){
        final CallBackListener cbl = getCallbackListener();
        View view1 = inflater.inflate(R.layout.schd_ox91 , (ViewGroup) super.drawScheduleView(view, cron, inflater, pos));

        // Any non-zero level counts as on; for example, a tail of "32" (50) also shows the switch
        // on.
        int val = Integer.parseInt(cron.substring(cron.length()-2,cron.length()),16);

        Switch s = (Switch) view1.findViewById(R.id.rx_switch);
        if(val > 0) {
            // toggle runs before the listener is attached, so it does not call callbackDelete.
            s.toggle();
        }
        s.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cbl.callbackDelete();
            }
        });
        return view1;
    }

    public String getSchdVal(RelativeLayout parent){
        Switch s = (Switch) parent.findViewById(R.id.rx_switch);
        // 0x64 is full level (100)
        return s.isChecked() ? "64" : "00";
    }

    /**
     * dw.getValue() must not be null, because equals is called on it. The feeder and device ids
     * come from the widget, and the request is sent with a null feeder and no listener set.
     */
    public View drawPopup(final Activity a, final DeviceWidget dw, final View v){
        final TextView tv = (TextView) v.findViewById(R.id.widget_status);
        final Switch sw = (Switch) v.findViewById(R.id.rx_switch);
        String s = a.getString(R.string.relay_state_empty);

        if (dw.getValue().equals("1")){
            s += "ON";
            sw.setChecked(true);
        } else {
            s += "OFF";
            sw.setChecked(false);
        }

        sw.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dca = new DeviceConnectAsync(a,null);
                String s = buttonView.getResources().getString(R.string.relay_state_empty);
                String val = "0";
                if(isChecked){
                    val = "100";
                    s += "On";
                } else {
                    s += "Off";
                }
                tv.setText(s);

                String url = a.getString(R.string.feeder_tx_url) + "?f=" + dw.getFeeder() +
                        "&id=" + dw.getDeviceID() +
                        "&option=setlevel&val=" + val;
                dca.execute(url, dw.getDeviceID());
            }
        });
        tv.setText(s);
        return v;
    }


}
