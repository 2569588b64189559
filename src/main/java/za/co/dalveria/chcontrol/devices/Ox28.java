/*
 * Drives a level-controlled device shown with a lightbulb icon. status turns two hex digits of a
 * device reply into a level string, and drawView, longPress and drawPopup each show a level on a
 * SeekBar with a percentage label. In all three, dragging only relabels the view. Releasing the
 * thumb builds a setlevel request URL from a feeder id, the device id and the slider progress,
 * then runs it through a new DeviceConnectAsync stored in the shared dca field. The row and
 * long-press sliders take the feeder from dla, while the widget slider takes both feeder and
 * device ids from its DeviceWidget.
 */
package za.co.dalveria.chcontrol.devices;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import za.co.dalveria.chcontrol.CHControl;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.DeviceConnectAsync;
import za.co.dalveria.chcontrol.DeviceWidget;
import za.co.dalveria.chcontrol.Feeder;
import za.co.dalveria.chcontrol.R;

public class Ox28 extends Device {

    public Ox28() {
        setPopupId(R.layout.fragment_widget_ox81);
    }

    public Ox28(Device d) {
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
        setPopupId(R.layout.fragment_widget_ox81);
    }

    /**
     * Copies the base fields from d into this instance and returns this, so a plain Device can be
     * re-typed in place. It also carries over dca and dla, which the copy constructor's super call
     * does not pass; drawView and longPress read the feeder from dla.
     */
    public Ox28 cast(Device d) {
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
        setPopupId(R.layout.fragment_widget_ox81);
        return this;
    }

    /**
     * Only data is read; cmdHex, id and f1 are ignored. Example: digits "00" give 0.8335 × 120 =
     * 100.02, returned as "100"; "78" (120) gives "0"; "7A" (122) gives −1.667, returned as "-1".
     * data needs at least six characters with hex digits at 4–5, or parsing throws.
     */
    public String status(String data, int cmdHex, String id, String f1) {
        // Scale the raw hex byte at positions 4-5 to a level value
        Double d = 0.8335 * (120 - Integer.parseInt(data.substring(4, 6), 16));
        // intValue truncates toward zero.
        return Integer.toString(d.intValue());
    }

    @Override
    public View drawView(final View view, final Device currentDevice, LayoutInflater inflater) {
        // Read once here and captured by the slider listener, so every release on this row uses
        // the feeder held when the row was drawn.
        final Feeder f = dla.getFeeder();
        ViewGroup parent = (ViewGroup) baseView(view, currentDevice);
        // With a non-null root, inflate attaches the layout to parent and returns parent. So view1
        // is the row container, and the lookups below search its children.
        final View view1 = inflater.inflate(R.layout.device_ox81, parent);

        RelativeLayout rl = (RelativeLayout) view1.findViewById(R.id.img_back);
        // The icon background starts in the default colour and switches to the on colour below
        // only when the level is above 0.
        changeIconColor(rl, view1.getContext().getResources().getColor(R.color.default_text_color));

        ImageView icon = (ImageView) view1.findViewById(R.id.img_status);
        icon.setImageResource(R.drawable.lightbulb);

        final TextView tv = (TextView) view1.findViewById(R.id.dim_val);
        tv.setText(currentDevice.getValue() + "%");
        SeekBar s = (SeekBar) view1.findViewById(R.id.rx_dim);

        // A null or non-numeric value reads as 0, so such a device shows an empty slider and an
        // unlit icon.
        int val = getDeviceValue(currentDevice);

        if (val > 0)
            changeIconColor(rl, view1.getContext().getResources().getColor(R.color.bulb_on));

        s.setProgress(val);

        // Attached after setProgress, so setting the initial position neither relabels the row nor
        // sends a command.
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for code-driven and user changes alike, so the label follows every thumb
                // step while no request is sent until release.
                tv.setText(progress + "%");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A new task is made on each release; the view's context must be an Activity or
                // this cast throws ClassCastException.
                dca = new DeviceConnectAsync((Activity) view1.getContext(), f);
                dca.setListener(CHControl.cbl);

                String url = view1.getContext().getString(R.string.feeder_tx_url)
                        + "?f=" + f.getId()
                        + "&id=" + currentDevice.getHex_id()
                        + "&option=setlevel"
                        + "&val=" + seekBar.getProgress();
                dca.execute(new String[]{url, currentDevice.getHex_id()});
                rowPress(view1);

            }
        });


        return view1;

    }

    @Override
    public void longPress(final Activity a, final Device d, final View v) {

        // Inflated with no parent, tagged with the device's hex id, and handed to showDialog
        // before its controls are wired.
        View popup = LayoutInflater.from(a).inflate(R.layout.device_ox81_longpress, null);
        popup.setTag(d.getHex_id());
        showDialog(popup, a, d, v);

        final TextView tv = (TextView) popup.findViewById(R.id.device_type);

        SeekBar s = (SeekBar) popup.findViewById(R.id.rx_dim);

        String status = a.getString(R.string.device_dim_set);
        int val = getDeviceValue(d);

        // Set before the listener exists, so the initial position neither rewrites the label nor
        // sends a request; the label is filled from status at the end instead.
        s.setProgress(val);
        status += val + "%";

        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            String iniText;

            {
                // The instance initializer reads the prefix once when the listener is built, so
                // each progress update only appends the number.
                iniText = a.getString(R.string.device_dim_set);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv.setText(iniText + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unlike drawView, the feeder is looked up at release time, so it reflects
                // whatever dla holds then.
                Feeder f = dla.getFeeder();
                dca = new DeviceConnectAsync(a, f);
                dca.setListener(CHControl.cbl);

                String url = a.getString(R.string.feeder_tx_url)
                        + "?f=" + f.getId()
                        + "&id=" + d.getHex_id()
                        + "&option=setlevel"
                        + "&val=" + seekBar.getProgress();
                dca.execute(new String[]{url, d.getHex_id()});
            }
        });

        tv.setText(status);


    }

    /**
     * Unlike the other two views, this parses dw.getValue() directly, so a non-numeric widget
     * value throws NumberFormatException instead of falling back to 0.
     */
    public View drawPopup(final Activity a, final DeviceWidget dw, View v) {
        final TextView tv = (TextView) v.findViewById(R.id.widget_status);

        tv.setText(a.getString(R.string.relay_state_empty) + dw.getValue() + "%");

        SeekBar sb = (SeekBar) v.findViewById(R.id.rx_dim);
        sb.setProgress(Integer.parseInt(dw.getValue()));

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv.setText(a.getString(R.string.relay_state_empty) + progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // No feeder object or listener is given here; the feeder id in the URL comes from
                // the widget itself.
                dca = new DeviceConnectAsync(a, null);

                String url = a.getString(R.string.feeder_tx_url)
                        + "?f=" + dw.getFeeder()
                        + "&id=" + dw.getDeviceID()
                        + "&option=setlevel"
                        + "&val=" + seekBar.getProgress();
                dca.execute(new String[]{url, dw.getDeviceID()});

            }
        });

        return v;
    }

    /**
     * Example: "57" gives 57, while null or "abc" gives 0. The exception is swallowed so a bad
     * stored value still draws.
     */
    private int getDeviceValue(Device d) {
        if (d.getValue() != null) {
            try {
                return Integer.parseInt(d.getValue());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

}
