/*
 * Handles a dimmer whose level is shown and set as a percentage in four views: the device row, the
 * schedule row, the long-press dialog and the widget popup. status turns a raw level byte into
 * that percentage. Each seek bar updates its label while it is dragged. On release, the bar sends
 * a request to the feeder_tx_url address with option=setlevel and the bar position, through a new
 * DeviceConnectAsync. The schedule row instead keeps the level in the last two hex digits of a
 * cron string: drawScheduleView reads them, and getSchdVal turns the bar position back into hex.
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

public class Ox81 extends Device {

    private String TAG = CHControl.TAG + " - Device: Ox81";

    /**
     * The popup layout is set in both constructors and in cast, so an instance from any of these
     * three gets the same widget layout.
     */
    public Ox81(){
        setPopupId(R.layout.fragment_widget_ox81);
    }

    public Ox81(Device d){
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
        setPopupId(R.layout.fragment_widget_ox81);
    }

    /**
     * Copies d's fields, including Dca and Dla, onto this instance and returns it.
     */
    public Ox81 cast(Device d){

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
     * Reads the two hex digits at index 4 to 5 of data. For example, "3F" is 63: 125 - 63 = 62,
     * and 0.8 * 62 = 49.6, which is truncated to "49". A byte of 0 gives 100. data shorter than
     * six characters throws. cmdHex, id and f1 are not read.
     */
    public String status(String data, int cmdHex, String id, String f1){
        // The level byte counts down from 125; scale it to a percentage
        Double level = 0.8 * (125 - Integer.parseInt(data.substring(4,6), 16));
        return Integer.toString(level.intValue());
    }

    public View drawView(View view, final Device currentDevice,final LayoutInflater inflater){
        // The feeder is captured when the row is drawn, and every release on this row reuses it.
        final Feeder f = dla.getFeeder();
        View v;
        View view1 = inflater.inflate(R.layout.device_ox81 , (ViewGroup) baseView(view, currentDevice));
        RelativeLayout rl = (RelativeLayout) view1.findViewById(R.id.img_back);
        changeIconColor(rl, view1.getContext().getResources().getColor(R.color.default_text_color));

        ImageView im = (ImageView) view1.findViewById(R.id.img_status);
        im.setImageResource(R.drawable.lightbulb);

        final TextView tv = (TextView) view1.findViewById(R.id.dim_val);

        tv.setText(currentDevice.getValue() + "%");
        SeekBar s = (SeekBar) view1.findViewById(R.id.rx_dim);

        // A null or non-numeric value counts as 0, so the icon keeps the default colour and the
        // bar starts at 0.
        final int val = getDeviceValue(currentDevice);
        if(val > 0){
            changeIconColor(rl, view1.getContext().getResources().getColor(R.color.bulb_on));
        }

        // Progress is set before the listener is attached, so drawing the row neither rewrites the
        // label through the listener nor sends a command.
        s.setProgress(val );
        v = view1;
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // progress holds the last value reported to this listener, for the label. Release
                // sends the bar's own position.
                progress = progresValue;
                tv.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG,"Seekbar progress = " + progress);

                // Each release replaces the shared dca field with a new task. For example,
                // releasing at 40 ends the URL with &option=setlevel&val=40.
                dca = new DeviceConnectAsync((Activity) v.getContext(),f );
                dca.setListener(CHControl.cbl);

                String url = v.getContext().getString(R.string.feeder_tx_url) + "?f=" + f.getId() +
                        "&id=" + currentDevice.getHex_id() +
                        "&option=setlevel&val=" + seekBar.getProgress();
                dca.execute(url, currentDevice.getHex_id());
                rowPress(v);
            }
        });
        return view1;
    }

    public View drawScheduleView(View view, final String cron, final LayoutInflater inflater, int pos){
        final CallBackListener cbl = getCallbackListener();
        // The schedule controls are inflated into the row that the base class draws for this cron
        // entry.
        View view1 = inflater.inflate(R.layout.schd_ox81 , (ViewGroup) super.drawScheduleView(view, cron, inflater, pos));

        // The last two characters of cron are the level in hex; for example, a tail of "32" gives
        // 50. A cron shorter than two characters, or one whose tail is not hex, throws.
        int val = Integer.parseInt(cron.substring(cron.length()-2,cron.length()),16);
        final TextView tv = (TextView) view1.findViewById(R.id.dim_val);

        tv.setText(val + "%");
        SeekBar s = (SeekBar) view1.findViewById(R.id.rx_dim);

        s.setProgress(val);
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;

                // The label is found by position, so the seek bar's parent must be a LinearLayout
                // whose first child is the TextView.
                LinearLayout ll = (LinearLayout) seekBar.getParent();
                TextView tv = (TextView) ll.getChildAt(0);
                tv.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar only notifies the listener. The level itself is read later
                // through getSchdVal.
                cbl.callbackDelete();
            }
        });
        return view1;
    }

    /**
     * Returns the bar position as lowercase hex; for example, 100 gives "64".
     */
    public String getSchdVal(RelativeLayout parent){
        SeekBar sb = (SeekBar) parent.findViewById(R.id.rx_dim);
        int p = sb.getProgress();
        return Integer.toHexString(p);
    }

    public void longPress(Activity a, Device d, View anchor){

        View v = LayoutInflater.from(a).inflate(R.layout.device_ox81_longpress, null);
        v.setTag(d.getHex_id());
        showDialog(v, a, d, anchor);

        TextView tv = (TextView) v.findViewById(R.id.device_type);
        SeekBar s = (SeekBar) v.findViewById(R.id.rx_dim);

        String status = a.getString(R.string.device_dim_set);
        int val = getDeviceValue(d);
        s.setProgress(val);
        status += val + "%";

        // This listener sends the same setlevel request as the row, but sends no rowPress.
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            // iniText holds the prefix, so each change rewrites the whole label instead of
            // appending to it.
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
                Log.d(TAG,"Seekbar progress = " + progress);
                // Here the feeder is looked up at release time, whereas drawView captures it when
                // the row is drawn.
                Feeder f = dla.getFeeder();
                dca = new DeviceConnectAsync(a,f );
                dca.setListener(CHControl.cbl);

                String url = a.getString(R.string.feeder_tx_url) + "?f=" + f.getId() +
                        "&id=" + d.getHex_id() +
                        "&option=setlevel&val=" + seekBar.getProgress();
                dca.execute(url, d.getHex_id());
            }
        });
        // setProgress ran before the listener was attached, so this first label shows the stored
        // value rather than one written by the listener.
        tv.setText(status);
    }

    /**
     * The widget value must be an integer string, or parseInt throws. The feeder and device ids
     * come from the widget rather than from dla. The request is sent with a null feeder and no
     * listener set.
     */
    public View drawPopup(final Activity a, final DeviceWidget dw, final View v){
        TextView tv = (TextView) v.findViewById(R.id.widget_status);
        tv.setText(a.getString(R.string.relay_state_empty) + dw.getValue() + "%");

        SeekBar sb = (SeekBar) v.findViewById(R.id.rx_dim);
        sb.setProgress(Integer.parseInt(dw.getValue()));

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                TextView tv_state = (TextView) v.findViewById(R.id.widget_status);
                tv_state.setText(a.getString(R.string.relay_state_empty) + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "Seekbar progress = " + progress);

                dca = new DeviceConnectAsync(a,null);
                String url = a.getString(R.string.feeder_tx_url) + "?f=" + dw.getFeeder() +
                        "&id=" + dw.getDeviceID() +
                        "&option=setlevel&val=" + seekBar.getProgress();
                dca.execute(url, dw.getDeviceID());

            }
        });
        return v;
    }



    /**
     * Returns 0 for a null or non-numeric value; only the non-numeric case is logged.
     */
    private int getDeviceValue(Device d){
        int val = 0;
        if (d.getValue() != null) {
            try {
                val = Integer.parseInt(d.getValue());
            } catch (NumberFormatException e) {
                Log.d(TAG, "Dimmer value NaN");
            }
        }
        return val;
    }
}
