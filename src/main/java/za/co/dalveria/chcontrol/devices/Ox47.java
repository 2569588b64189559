/*
 * Drives a device as a single on/off switch that sends a level of 0 or 100, shown in the device
 * row, the long-press dialog and schedule rows. status reduces a hex data string to "1" or "0",
 * and the row and dialog set their switches from the stored value before attaching listeners. Each
 * toggle puts a new DeviceConnectAsync in the inherited dca field. It then requests the feeder
 * transmit URL with the feeder id, device hex id, option=setlevel and the level. Schedule rows
 * read their level from the schedule string and return it through getSchdVal.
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

import za.co.dalveria.chcontrol.CHControl;
import za.co.dalveria.chcontrol.CallBackListener;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.DeviceConnectAsync;
import za.co.dalveria.chcontrol.Feeder;
import za.co.dalveria.chcontrol.R;

public class Ox47 extends Device {

    public Ox47() {

    }

    /**
     * dca and dla are not passed to the Device constructor here, unlike in cast.
     */
    public Ox47(Device d) {
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
    }

    /**
     * Copies the same eight values as the copy constructor plus dca and dla onto this existing
     * instance, and returns this.
     */
    public Ox47 cast(Device d) {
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
        return this;
    }

    /**
     * Characters 4 and 5 form one hex byte, and "1" is returned only when bit 0x80 is set. "C8"
     * (200) gives "1", while "64" (100) gives "0". Data shorter than six characters, or with
     * non-hex digits there, throws. The other parameters are not used.
     */
    public String status(String data, int cmdHex, String id, String f1) {
        String j = "" + data.charAt(4) + data.charAt(5);
        int s = Integer.parseInt(j, 16);
        return (s & 0x80) > 0 ? "1" : "0";
    }

    @Override
    public View drawView(View view, Device currentDevice, LayoutInflater inflater) {

        // Fetched once and captured by the switch listener, so later toggles use the feeder found
        // when the row was drawn.
        Feeder f = dla.getFeeder();

        View v = inflater.inflate(R.layout.device_ox91,(ViewGroup) baseView(view, currentDevice));
        // Clears any click listener on the row view, so a tap on the row itself runs no handler.
        v.setOnClickListener(null);

        RelativeLayout img_back = (RelativeLayout) v.findViewById(R.id.img_back);

        this.changeIconColor(img_back, v.getContext().getResources().getColor(R.color.default_text_color));

        ((ImageView)v.findViewById(R.id.img_status)).setImageResource(R.drawable.lightbulb);

        Switch sw = (Switch) v.findViewById(R.id.rx_switch);


        if("1".equals(currentDevice.getValue())) {
            this.changeIconColor(img_back, v.getContext().getResources().getColor(R.color.bulb_on));
            sw.setChecked(true);
        }

        // Attached after setChecked, so setting the initial state above sends nothing; only a
        // later change reaches the device.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                dca = new DeviceConnectAsync((Activity) v.getContext(), f);
                dca.setListener(CHControl.cbl);

                // Checked sends val=100 and unchecked val=0; for feeder id 3 and hex id 0A, a
                // check appends ?f=3&id=0A&option=setlevel&val=100.
                String state = "0";
                if(b) { state = "100"; }

                String feederTXUrl = v.getContext().getString(R.string.feeder_tx_url);
                feederTXUrl += "?f=" + f.getId() + "&id=" + currentDevice.getHex_id() + "&option=setlevel&val=" + state;

                dca.execute(feederTXUrl, currentDevice.getHex_id());
                rowPress(v);

            }
        });

        return v;

    }

    @Override
    public void longPress(final Activity a, final Device d, View anchor) {
        final View v = LayoutInflater.from(a).inflate(R.layout.device_ox91_longpress, null);
        v.setTag(d.getHex_id());
        showDialog(v, a, d, anchor);

        TextView tv = (TextView) v.findViewById(R.id.device_type);
        final Switch sw = (Switch) v.findViewById(R.id.rx_switch);

        String relay_text = a.getString(R.string.relay_state_empty);
        if("1".equals(d.getValue())) {
            relay_text += "ON";
            sw.setChecked(true);
        } else {
            relay_text += "OFF";
            sw.setChecked(false);
        }

        // Set up after setChecked, as in drawView, so opening the dialog sends nothing; each
        // toggle relabels the dialog On or Off and sends the level through dla's feeder.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                dca = new DeviceConnectAsync(a, dla.getFeeder());
                dca.setListener(CHControl.cbl);

                String relay_text = compoundButton.getResources().getString(R.string.relay_state_empty);
                String state = "0";
                if(b) {
                    state = "100";
                    relay_text += "On";
                } else {
                    relay_text += "Off";
                }

                tv.setText(relay_text);

                String feederTXUrl = a.getString(R.string.feeder_tx_url);
                feederTXUrl += "?f=" + dla.getFeeder().getId() + "&id=" + d.getHex_id() + "&option=setlevel&val=" + state;

                dca.execute(feederTXUrl, d.getHex_id());

            }
        });

        tv.setText(relay_text);
    }

    /**
     * A nonzero level toggles the switch from its inflated state: a schedule ending in "64" parses
     * to 100 and toggles, while "00" parses to 0 and does not.
     */
    public View drawScheduleView(View view, String schd, LayoutInflater inflater, int data_position) {

        CallBackListener cbl = getCallbackListener();
        View v = inflater.inflate(R.layout.schd_ox91,(ViewGroup) super.drawScheduleView(view, schd, inflater, data_position));

        // last two hex digits of the schedule hold the level
        int val = Integer.parseInt(schd.substring(schd.length() - 2, schd.length()), 16);

        Switch sw = (Switch) v.findViewById(R.id.rx_switch);

        if(val > 0) {
            sw.toggle();
        }

        // Attached after the toggle so the initial state does not fire; any later change calls
        // callbackDelete on the listener taken above.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                cbl.callbackDelete();
            }
        });

        return v;
    }
    /**
     * Returns two hex digits: "64", which is 100 decimal like the level the row switch sends, or
     * "00".
     */
    @Override
    public String getSchdVal(RelativeLayout parent) {
        Switch sw = (Switch) parent.findViewById(R.id.rx_switch);
        return (sw.isChecked() ? "64" : "00");
    }
}
