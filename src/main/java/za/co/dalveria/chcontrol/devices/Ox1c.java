/*
 * Drives a device whose level is set from two mutually exclusive toggles. status maps the sixth
 * status character onto a stored value, and drawView, longPress and drawPopup read that value to
 * choose icons and checked states. Each control change is sent as a setlevel request URL to the
 * feeder. Each request goes through a new DeviceConnectAsync, kept in the inherited dca field. In
 * schedule entries the level is two hex digits: drawScheduleView reads them and getSchdVal writes
 * them.
 */
package za.co.dalveria.chcontrol.devices;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import za.co.dalveria.chcontrol.CHControl;
import za.co.dalveria.chcontrol.CallBackListener;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.DeviceConnectAsync;
import za.co.dalveria.chcontrol.DeviceWidget;
import za.co.dalveria.chcontrol.Feeder;
import za.co.dalveria.chcontrol.R;

public class Ox1c extends Device
{
    private String TAG = CHControl.TAG + " - Device: Ox1c";
    /**
     * Both constructors and cast set the popup layout used for this device.
     */
    public Ox1c(){setPopupId(R.layout.fragment_widget_ox91);}
    public Ox1c(Device d)
    {
        super(d.getId(),d.getHex_id(),d.getName(),d.getType(),d.getGroup(),d.getIcon(),d.getCallbackListener(),d.getRaw_json());
        setPopupId(R.layout.fragment_widget_ox91);
    }

    /**
     * Copies all of d's fields, including dca and dla, into this instance and returns this.
     */
    public Ox1c cast(Device d)
    {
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
        setPopupId(R.layout.fragment_widget_ox91);
        return this;
    }

    /**
     * Only the character at index 5 is read, and it is swapped: '1' gives "2", '2' gives "1" and
     * '0' gives "0". Any other character gives null, which drawView draws with the same icon as
     * "2".
     */
    public String status(String data, int cmdHex, String id, String f) {
        char onoff = data.charAt(5);
        if (onoff == '1')
            return "2";
        else if (onoff == '2')
            return "1";
        else if (onoff == '0')
            return "0";
        return null;
    }

    @Override
    public View drawView(final View view,final Device currentDevice,LayoutInflater inflater){
        // The feeder is captured here for the URLs, while each DeviceConnectAsync gets the feeder
        // from dla at the time of the change.
        final Feeder f = dla.getFeeder();
        final View v = inflater.inflate(R.layout.device_ox1c, (ViewGroup) baseView(view,currentDevice));

        // Removes the click listener from the returned row, so only the two toggles act on the
        // device.
        v.setOnClickListener(null);

        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.img_back);

        ImageView iv = (ImageView) v.findViewById(R.id.img_status);

        // "0" shows the default colour with the curtains icon. "1" shows the down icon, and
        // anything else, including "2" and null, shows the up icon; both use the on colour.
        String val = currentDevice.getValue();
        if ("0".equals(val))
        {
            changeIconColor(rl,v.getContext().getResources().getColor(R.color.default_text_color));
            iv.setImageResource(R.drawable.curtains);
        }
        else if ("1".equals(val))
        {
            changeIconColor(rl,v.getContext().getResources().getColor(R.color.bulb_on));
            iv.setImageResource(R.drawable.down);
        }
        else
        {
            changeIconColor(rl,v.getContext().getResources().getColor(R.color.bulb_on));
            iv.setImageResource(R.drawable.up);
        }

        // rx_open starts checked for "2" and rx_close for "1"; "0" leaves both unchecked.
        ToggleButton s = (ToggleButton) v.findViewById(R.id.rx_open);

        if ("2".equals(currentDevice.getValue()))
            s.setChecked(true);
        else
            s.setChecked(false);

        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ToggleButton s = (ToggleButton) v.findViewById(R.id.rx_close);
                // Unchecked by the close toggle, which sends its own request.
                if (!b && s.isChecked())
                    return;
                // Checking this toggle unchecks the other one first. That toggle's listener then
                // returns early, so only this toggle's request is sent.
                if (s.isChecked())
                    s.setChecked(false);

                dca = new DeviceConnectAsync((Activity)v.getContext(), dla.getFeeder());
                dca.setListener(CHControl.cbl);
                final String val;
                String url;
                url = v.getContext().getString(R.string.feeder_tx_url) + "?f=" + f.getId() + "&id=" + currentDevice.getHex_id() + "&option=setlevel&val=";

                // For example, checking gives a URL ending in "&val=49", and unchecking with the
                // other toggle off gives "&val=0".
                val = b ? "49" : "0" ;

                url += val;
                dca.execute(new String[] {url,currentDevice.getHex_id()});
                rowPress(v);
            }
        });

        s = (ToggleButton) v.findViewById(R.id.rx_close);

        if ("1".equals(currentDevice.getValue()))
            s.setChecked(true);
        else
            s.setChecked(false);

        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ToggleButton s = (ToggleButton) v.findViewById(R.id.rx_open);
                // Unchecked by the open toggle, which sends its own request.
                if (!b && s.isChecked())
                    return;
                if (s.isChecked())
                    s.setChecked(false);
                dca = new DeviceConnectAsync((Activity)v.getContext(), dla.getFeeder());
                dca.setListener(CHControl.cbl);
                final String val;
                String url;
                url = v.getContext().getString(R.string.feeder_tx_url) + "?f=" + f.getId() + "&id=" + currentDevice.getHex_id() + "&option=setlevel&val=";

                // The close side sends 100 when checked and 0 when unchecked, so the two toggles
                // differ only in the level they set.
                val = b ? "100" : "0" ;

                url += val;
                dca.execute(new String[] {url,currentDevice.getHex_id()});
                rowPress(v);
            }
        });

        return v;
    }

    @Override
    public void longPress(final Activity a,final Device d,View source){
        final View v = LayoutInflater.from(a).inflate(R.layout.device_ox30_longpress,null);
        v.setTag(d.getHex_id());
        showDialog(v,a,d,source);

        final TextView tv = (TextView) v.findViewById(R.id.device_type);
        // The switch is on only for a stored "1". Each flip sends 100 or 0 straight away and
        // rewrites the state text.
        final Switch sw = (Switch) v.findViewById(R.id.rx_switch);
        String s = a.getString(R.string.relay_state_empty);

        if("1".equals(d.getValue()))
        {
            s += "ON";
            sw.setChecked(true);
        }
        else
        {
            s += "OFF";
            sw.setChecked(false);
        }

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                dca = new DeviceConnectAsync(a, dla.getFeeder());
                dca.setListener(CHControl.cbl);
                String s = buttonView.getResources().getString(R.string.relay_state_empty);
                String val = "0";

                if(isChecked)
                {
                    val = "100";
                    s += "On";
                }
                else        s += "Off";

                tv.setText(s);

                String url = a.getString(R.string.feeder_tx_url) + "?f=" + dla.getFeeder().getId() + "&id=" + d.getHex_id() + "&option=setlevel&val=" + val;

                dca.execute(new String[] {url,d.getHex_id()});
            }
        });

        tv.setText(s);
    }

    @Override
    public View drawScheduleView(final View view,String cron,LayoutInflater inflater,int pos){
        // The listener is read once here. Every later flip of the switch, in either direction,
        // calls its callbackDelete.
        final CallBackListener cbl = getCallbackListener();
        final View v = inflater.inflate(R.layout.schd_ox91, (ViewGroup) super.drawScheduleView(view,cron,inflater,pos));

        // The last two cron characters are a hex level, so "64" gives 100, which alone toggles the
        // switch on from its layout default (off).
        int val = Integer.parseInt(cron.substring(cron.length()-2,cron.length()),16);
        // The switch is on only for level 100; any other stored level, such as 0x31, shows as off.
        Switch s = (Switch) v.findViewById(R.id.rx_switch);

        if(val==100)    s.toggle();

        s.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        cbl.callbackDelete();
                    }
                });

        return v;
    }


    @Override
    public String getSchdVal(RelativeLayout parent){
        // Writes back the two hex digits drawScheduleView reads: "64" (100) when on and "00" when
        // off.
        Switch s = (Switch)parent.findViewById(R.id.rx_switch);
        return s.isChecked() ? "64" : "00";
    }

    public View drawPopup(final Activity a,final DeviceWidget dw,View v){
        final TextView tv = (TextView) v.findViewById(R.id.widget_status);
        final Switch s = (Switch) v.findViewById(R.id.rx_switch);
        String str = a.getString(R.string.relay_state_empty);

        if(dw.getValue().equals("1"))
        {
            str += "ON";
            s.setChecked(true);
        }
        else
        {
            str += "OFF";
            s.setChecked(false);
        }

        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Unlike the other senders, this one works from the widget alone. The task gets a
                // null feeder and no listener, and the URL takes its feeder and id from dw.
                dca = new DeviceConnectAsync(a, null);
                String s = buttonView.getResources().getString(R.string.relay_state_empty);
                String val = "0";

                if(isChecked)
                {
                    val = "100";
                    s += "On";
                }
                else        s += "Off";

                tv.setText(s);

                String url = a.getString(R.string.feeder_tx_url) + "?f=" + dw.getFeeder() + "&id=" + dw.getDeviceID() + "&option=setlevel&val=" + val;
                dca.execute(new String[] {url,dw.getDeviceID()});
            }
        });

        tv.setText(str);
        return v;
    }
}
