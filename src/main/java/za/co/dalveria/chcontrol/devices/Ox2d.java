/*
 * Drives an on/off device shown with a lightbulb icon and a Switch. status maps the fifth
 * character of a reply to "1" or "0", and drawView, longPress and drawPopup each show that state
 * on a switch. Toggling any of these switches sends a setlevel request with level 100 or 0 through
 * a new DeviceConnectAsync held in the shared dca field. drawScheduleView and getSchdVal work as a
 * pair: the first reads the last two hex digits of a cron entry into a schedule switch, and the
 * second writes that switch back as "64" or "00", which parse to 100 and 0.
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
import za.co.dalveria.chcontrol.DeviceWidget;
import za.co.dalveria.chcontrol.Feeder;
import za.co.dalveria.chcontrol.R;

public class Ox2d extends Device {

    public Ox2d() {
        setPopupId(R.layout.fragment_widget_ox91);
    }

    public Ox2d(Device d) {
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
        setPopupId(R.layout.fragment_widget_ox91);
    }

    /**
     * Copies the base fields from d and returns this, including dca and dla, which the copy
     * constructor's super call does not pass; drawView and longPress need dla for the feeder.
     */
    public Ox2d cast(Device d) {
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
        setPopupId(R.layout.fragment_widget_ox91);
        return this;
    }

    /**
     * Only charAt(4) is read, so data needs at least five characters; cmdHex, id and f1 are
     * ignored. Returning getValue() means a reply with, say, 'A' there reports the state already
     * held.
     */
    public String status(String data, int cmdHex, String id, String f1) {
        // '8' at position 4 means on, '0' means off; otherwise keep the current value
        return (data.charAt(4) == '8' ? "1" : (data.charAt(4) == '0' ? "0" : getValue()));
    }

    @Override
    public View drawView(final View view, final Device currentDevice, LayoutInflater inflater) {
        // Captured once, so every toggle on this row uses the feeder held when the row was drawn.
        final Feeder f = dla.getFeeder();
        ViewGroup parent = (ViewGroup) baseView(view, currentDevice);
        // inflate with a non-null root returns that root, so view1 is the row container that the
        // lookups below search.
        final View view1 = inflater.inflate(R.layout.device_ox91, parent);
        view1.setOnClickListener(null);

        RelativeLayout rl = (RelativeLayout) view1.findViewById(R.id.img_back);
        changeIconColor(rl, view1.getContext().getResources().getColor(R.color.default_text_color));

        ImageView icon = (ImageView) view1.findViewById(R.id.img_status);
        icon.setImageResource(R.drawable.lightbulb);


        Switch s = (Switch) view1.findViewById(R.id.rx_switch);
        // Only an exact "1" lights the icon and checks the switch; null or any other value leaves
        // the layout's default state.
        if (currentDevice.getValue() != null && currentDevice.getValue().equals("1")) {
            changeIconColor(rl, view1.getContext().getResources().getColor(R.color.bulb_on));
            s.setChecked(true);
        }

        // Registered after setChecked, so drawing the initial state sends nothing. After that,
        // every change sends a request, whether made by the user or by code.
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The view's context must be an Activity or this cast throws ClassCastException.
                dca = new DeviceConnectAsync((Activity) view1.getContext(), f);
                dca.setListener(CHControl.cbl);
                // The switch uses the same setlevel option as a dimmer, with 100 for on and 0 for
                // off.
                String val = "0";
                if (isChecked) {
                    val = "100";
                }

                String url = view1.getContext().getString(R.string.feeder_tx_url)
                        + "?f=" + f.getId()
                        + "&id=" + currentDevice.getHex_id()
                        + "&option=setlevel"
                        + "&val=" + val;
                dca.execute(new String[]{url, currentDevice.getHex_id()});
                rowPress(view1);

            }
        });

        return view1;

    }

    @Override
    public void longPress(final Activity a, final Device d, final View v) {
        // Inflated with no parent, tagged with the device's hex id, and shown through showDialog
        // before the switch is wired.
        View popup = LayoutInflater.from(a).inflate(R.layout.device_ox30_longpress, null);
        popup.setTag(d.getHex_id());
        showDialog(popup, a, d, v);

        final TextView tv = (TextView) popup.findViewById(R.id.device_type);

        Switch sw = (Switch) popup.findViewById(R.id.rx_switch);
        String s = a.getString(R.string.relay_state_empty);
        // The null-safe comparison makes a null value show as OFF.
        if ("1".equals(d.getValue())) {
            s += "ON";
            sw.setChecked(true);
        } else {
            s += "OFF";
            sw.setChecked(false);
        }

        // Attached after setChecked, so the initial state sends nothing; the label reads
        // "ON"/"OFF" when first shown and "On"/"Off" after a toggle.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The feeder is read from dla at toggle time, once for the task and again for the
                // URL.
                dca = new DeviceConnectAsync(a, dla.getFeeder());
                dca.setListener(CHControl.cbl);

                String val;
                String s = buttonView.getResources().getString(R.string.relay_state_empty);
                if (isChecked) {
                    val = "100";
                    s += "On";
                } else {
                    val = "0";
                    s += "Off";
                }
                tv.setText(s);

                String url = a.getString(R.string.feeder_tx_url)
                        + "?f=" + dla.getFeeder().getId()
                        + "&id=" + d.getHex_id()
                        + "&option=setlevel"
                        + "&val=" + val;
                dca.execute(new String[]{url, d.getHex_id()});

            }
        });

        tv.setText(s);


    }


    public View drawPopup(final Activity a, final DeviceWidget dw, View v) {
        final TextView tv = (TextView) v.findViewById(R.id.widget_status);
        Switch sw = (Switch) v.findViewById(R.id.rx_switch);
        String s = a.getString(R.string.relay_state_empty);
        // Unlike longPress, this calls equals on dw.getValue(), so the widget value must be
        // non-null.
        if (dw.getValue().equals("1")) {
            s += "ON";
            sw.setChecked(true);
        } else {
            s += "OFF";
            sw.setChecked(false);
        }

        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // No feeder object or listener is passed; the feeder id in the URL comes from the
                // widget.
                dca = new DeviceConnectAsync(a, null);

                String val;
                String s = buttonView.getResources().getString(R.string.relay_state_empty);
                if (isChecked) {
                    val = "100";
                    s += "On";
                } else {
                    val = "0";
                    s += "Off";
                }
                tv.setText(s);

                String url = a.getString(R.string.feeder_tx_url)
                        + "?f=" + dw.getFeeder()
                        + "&id=" + dw.getDeviceID()
                        + "&option=setlevel"
                        + "&val=" + val;
                dca.execute(new String[]{url, dw.getDeviceID()});

            }
        });

        tv.setText(s);
        return v;
    }

    @Override
    public View drawScheduleView(final View parent, final String cron, LayoutInflater inflater, int pos) {
        // Captured once, so the switch callback uses the listener held when the schedule row was
        // drawn.
        final CallBackListener cbl = getCallbackListener();
        // The switch layout is inflated into the base schedule row that super.drawScheduleView
        // returns.
        final View view1 = inflater.inflate(R.layout.schd_ox91, (ViewGroup) super.drawScheduleView(parent, cron, inflater, pos));

        // Last two hex digits of the cron entry hold the scheduled level
        int val = Integer.parseInt(cron.substring(cron.length() - 2, cron.length()), 16);

        Switch s = (Switch) view1.findViewById(R.id.rx_switch);

        // Example: a cron ending in "64" gives 100, so the switch is flipped from its inflated
        // state; one ending in "00" gives 0 and leaves it as inflated. A non-hex ending throws
        // NumberFormatException, and cron needs at least two characters.
        if (val > 0)
            s.toggle();


        // Attached after the toggle, so restoring the saved state does not fire it; any later
        // change calls callbackDelete.
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cbl.callbackDelete();
            }
        });

        return view1;

    }

    @Override
    public String getSchdVal(RelativeLayout parent) {
        Switch s = (Switch) parent.findViewById(R.id.rx_switch);
        // Inverse of the parse in drawScheduleView: "64" reads back as 100 (on) and "00" as 0
        // (off), so a saved entry redraws with the same switch state.
        return s.isChecked() ? "64" : "00";
    }

}
