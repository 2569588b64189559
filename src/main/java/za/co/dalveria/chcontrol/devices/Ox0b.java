/*
 * Gives one device type a level that is shown and changed through a SeekBar in four places: the
 * device list row, a schedule row, a long-press dialog and a widget popup. Moving a bar updates
 * its percent text on each step. Releasing it in the row, dialog or popup builds a feeder_tx_url
 * request with option setlevel and the bar's progress, and runs it through a new
 * DeviceConnectAsync stored in the inherited dca field. The schedule row instead keeps the level
 * as hex, read back by getSchdVal, and releasing that bar calls the callback listener. Incoming
 * status data is turned into a level by status.
 */
package za.co.dalveria.chcontrol.devices;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import za.co.dalveria.chcontrol.CHControl;
import za.co.dalveria.chcontrol.CallBackListener;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.DeviceConnectAsync;
import za.co.dalveria.chcontrol.DeviceWidget;
import za.co.dalveria.chcontrol.Feeder;
import za.co.dalveria.chcontrol.R;

public class Ox0b extends Device {

    private String TAG =  CHControl.TAG + " - Device: Ox0b";

    /**
     * Every constructor and cast sets the same popup layout, fragment_widget_ox81.
     */
    public Ox0b(){
        setPopupId(R.layout.fragment_widget_ox81);
    }

    /**
     * Copies the fields the base constructor takes; unlike cast, it does not copy dca or dla,
     * which drawView and longPress later read.
     */
    public Ox0b(Device d) {
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
        setPopupId(R.layout.fragment_widget_ox81);
    }

    /**
     * Overwrites this object's fields from d, including dca and dla, and returns this for
     * chaining.
     */
    public Ox0b cast(Device d){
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
        this.setPopupId(R.layout.fragment_widget_ox81);

        return this;
    }

    /**
     * The level is hex characters 4-5 of data, times 0.4 and truncated toward zero. For
     * example, "FA" is 250, giving 100.0 and "100"; "80" is 128, giving 51.2 and "51". The other
     * arguments are ignored. Data shorter than six characters or one with non-hex digits throws.
     */
    public String status(String data, final int cmdHex, final String id, final String f1) {
        Double d = 0.4 * Integer.parseInt(data.substring(4, 6), 16);
        return Integer.toString(d.intValue());
    }

    @Override
    public View drawView(View view, final Device currentDevice, LayoutInflater inflater) {

        // The feeder is read from dla when the row is drawn and captured for the release handler.
        final Feeder f = this.dla.getFeeder();
        View v = inflater.inflate(R.layout.device_ox81, (ViewGroup) baseView(view, currentDevice));

        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.img_back);

        // The icon background starts in the default text color and switches to bulb_on only when
        // the parsed value is above zero.
        int c1 = v.getContext().getResources().getColor(R.color.default_text_color);

        changeIconColor(rl, c1);

        ((ImageView) v.findViewById(R.id.img_status)).setImageResource(R.drawable.lightbulb);

        final TextView tv = (TextView) v.findViewById(R.id.dim_val);
        // The label uses the raw value string while the bar uses getDeviceValue, so for a value of
        // "abc" the label shows "abc%" and the bar sits at 0.
        tv.setText(currentDevice.getValue() + "%");

        final SeekBar s = (SeekBar) v.findViewById(R.id.rx_dim);

        int val = getDeviceValue(currentDevice);
        if (val > 0){

            c1 = v.getContext().getResources().getColor(R.color.bulb_on);
            changeIconColor(rl, c1);
        }

        // Progress is set before the listener is attached, so this does not reach the handler
        // below.
        s.setProgress(val);

        final View v1 = v;
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last value for the log line; the request itself reads
            // seekBar.getProgress().
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                tv.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "Seekbar progress = " + progress);

                // The row's context must be an Activity for this cast; each release replaces dca
                // with a new task.
                dca = new DeviceConnectAsync((Activity) v1.getContext(), f);
                dca.setListener(CHControl.cbl);

                // With feeder id F1, device hex id 0A and progress 40, the query is
                // ?f=F1&id=0A&option=setlevel&val=40.
                String url = v1.getContext().getString(R.string.feeder_tx_url) + "?f=" + f.getId() +
                        "&id=" + currentDevice.getHex_id() +
                        "&option=" + "setlevel" + "&val=" + seekBar.getProgress();
                // The hex id goes alongside the URL as the task's second argument.
                dca.execute(new String[]{url, currentDevice.getHex_id()});

                rowPress(v1);
            }
        });

        return v;
    }

    @Override
    public View drawScheduleView(View v, String valSelected, LayoutInflater inflater, int schedIdx){

        final CallBackListener cbl = this.getCallbackListener();
        View scheduleView = inflater.inflate(R.layout.schd_ox81, (ViewGroup) super.drawScheduleView(v, valSelected, inflater, schedIdx));

        // The level is the last two hex characters of valSelected: "...28" gives 40 and "64" gives
        // 100; a string shorter than two characters throws.
        int val = Integer.parseInt(valSelected.substring(valSelected.length() - 2 , valSelected.length()), 16);
        final TextView tv = (TextView) scheduleView.findViewById(R.id.dim_val);
        tv.setText(val + "%");

        final SeekBar sb = (SeekBar) scheduleView.findViewById(R.id.rx_dim);
        sb.setProgress(val);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                // The label is found as child 0 of the bar's LinearLayout parent instead of
                // through tv, so the schedule layout must keep that structure.
                LinearLayout wp = (LinearLayout) seekBar.getParent();
                TextView tv = (TextView) wp.getChildAt(0);
                tv.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Releasing the bar only calls callbackDelete on the listener captured when the
                // row was drawn; no request is sent.
                cbl.callbackDelete();
            }
        });

        return scheduleView;
    }

    @Override
    public String getSchdVal(RelativeLayout row){
        SeekBar vb = (SeekBar) row.findViewById(R.id.rx_dim);
        int p = vb.getProgress();
        // Hex with no padding: 40 gives "28", 100 gives "64", and values below 16 give one digit,
        // for example 5 gives "5".
        return Integer.toHexString(p);
    }

    @Override
    public void longPress(final android.app.Activity a, final Device d, final View anchor) {

        LayoutInflater inflater = LayoutInflater.from(a);
        View v = inflater.inflate(R.layout.device_ox81_longpress, null);

        // The hex id is kept as the view's tag.
        v.setTag(d.getHex_id());

        showDialog(v, a, d, anchor);

        final TextView tv = (TextView) v.findViewById(R.id.device_type);

        final SeekBar s = (SeekBar) v.findViewById(R.id.rx_dim);

        String status = a.getString(R.string.device_dim_set);

        int val = getDeviceValue(d);

        s.setProgress(val);
        // The label starts as device_dim_set followed by the parsed value, so a value of 30
        // appends "30%".
        status += val + "%";

        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            // Read once when the listener is made, so each progress step only appends the number.
            String iniText = a.getString(R.string.device_dim_set);

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                tv.setText(iniText + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "Seekbar progress = " + progress);

                // Here the feeder is read from dla at release time, not when the dialog opened.
                Feeder f = dla.getFeeder();
                dca = new DeviceConnectAsync(a, f);
                dca.setListener(CHControl.cbl);

                String url = a.getString(R.string.feeder_tx_url) + "?f=" + f.getId() +
                        "&id=" + d.getHex_id() +
                        "&option=" + "setlevel" + "&val=" + seekBar.getProgress();
                dca.execute(new String[]{url, d.getHex_id()});
            }
        });

        tv.setText(status);
    }

    public View drawPopup(final Activity a, final DeviceWidget dw, View v) {
        final TextView tv = (TextView) v.findViewById(R.id.widget_status);
        // Label and bar come from the widget's stored value, not from a Device; parseInt here has
        // no guard, so a non-integer value throws.
        tv.setText(a.getString(R.string.relay_state_empty) + dw.getValue() + "%");

        SeekBar sb = (SeekBar) v.findViewById(R.id.rx_dim);
        sb.setProgress(Integer.parseInt(dw.getValue()));

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                tv.setText(a.getString(R.string.relay_state_empty) + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "Seekbar progress = " + progress);

                // No feeder is passed and no listener is set; the hub and device ids in the
                // request come from the DeviceWidget.
                dca = new DeviceConnectAsync(a, null);

                String url = a.getString(R.string.feeder_tx_url) + "?f=" + dw.getFeeder() +
                        "&id=" + dw.getDeviceID() +
                        "&option=" + "setlevel" + "&val=" + seekBar.getProgress();
                dca.execute(new String[]{url, dw.getDeviceID()});
            }
        });

        return v;
    }

    /**
     * Null or non-integer values give 0, and the latter is logged: "45" gives 45, "4.5" gives 0.
     */
    private int getDeviceValue(Device d){
        int val = 0;
        if (d.getValue() != null) {
            try{
                val = Integer.parseInt(d.getValue());
            }catch(NumberFormatException e){
                Log.d(TAG, "Dimmer value NaN");
            }
        }
        return val;
    }
}
