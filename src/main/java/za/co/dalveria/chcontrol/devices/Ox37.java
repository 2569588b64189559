/*
 * Decodes a geyser controller's hex status packet into a string map of temperature, setpoint and
 * mode flags, draws the device tile from that map, and builds a long-press dialog for boosting or
 * stopping heating. status() must run before drawView() or longPress(), because both read the
 * map's Temp, Setpoint, Heating and Boost entries and expect the trailing degree sign that
 * status() appends. The dialog has two pages in a horizontal scroll view, kept in step with two
 * page-selector buttons by a gesture detector, a touch listener and click listeners. Boost and
 * stop clicks restyle the dialog at once and then send a request through the feeder's transmit
 * URL.
 */
package za.co.dalveria.chcontrol.devices;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import za.co.dalveria.chcontrol.CHControl;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.DeviceConnectAsync;
import za.co.dalveria.chcontrol.Feeder;
import za.co.dalveria.chcontrol.R;
import za.co.dalveria.chcontrol.SimpleCallBackListener;
import za.co.dalveria.chcontrol.SimpleGestureDetector;

public class Ox37 extends Device {

    String TAG = CHControl.TAG + " - 0x37 geyser controller";
    /**
     * Holds the latest decoded packet, keyed Boost, Temp, Heating and Setpoint, plus Min_H and
     * Min_L when a 12-character packet arrives. Each status() call overwrites only the keys it
     * sets, so Min_H and Min_L keep their values from the last 12-character packet.
     */
    private HashMap<String, String> status = null;
    /**
     * Created again by each longPress(); the scroll view's touch listener reads this field on
     * every event.
     */
    private GestureDetector mGestureDetector = null;

    /**
     * Numeric water temperature from the last status() call, or 0 when the probe reports an error;
     * drawView() uses it to choose the icon colour.
     */
    int temp = 0;
    ArrayList<String> crons = new ArrayList<String>();
    ArrayList<Integer> cron_ani = new ArrayList<Integer>();

    public Ox37() {
        initStatus();
    }

    /**
     * Passes the base fields to the parent constructor; unlike cast(), it does not copy the values
     * returned by getDca() and getDla().
     */
    public Ox37(Device d) {
        super(d.getId(), d.getHex_id(), d.getName(), d.getType(), d.getGroup(), d.getIcon(), d.getCallbackListener(), d.getRaw_json());
        initStatus();
    }

    /**
     * Copies each listed field of d onto this instance, including dca and dla, and returns this
     * for chaining; the status map is left unchanged.
     */
    public Ox37 cast(Device d){
        setId(d.getId());
        setHex_id(d.getHex_id());
        setName(d.getName());
        setType(d.getType());
        setGroup(d.getGroup());
        setIcon(d.getIcon());
        setCallbackListener(d.getCallbackListener());
        setDca(d.getDca());
        setDla(d.getDla());
        setRaw_json(d.getRaw_json());
        return this;
    }

    private void initStatus() {
        this.status = new HashMap<String, String>(6);
    }

    /**
     * Reads hex byte pairs from data, which must hold at least 8 characters: characters 4-5 give
     * temperature and boost, 6-7 give setpoint and heating, and a length of exactly 12 adds Min_H
     * and Min_L. The returned string is the constant "statusArray"; callers read the results
     * through getStatus().
     */
    public String status(String data, int cmdHex, String id, String f1) {
        if (this.status == null)
            this.initStatus();

        int l;
        // Bit 7 of this byte is the boost flag and bits 0-6 are the temperature; for example "C1"
        // is 193, which gives Boost 1 and Temp 65.
        String val = "" + data.charAt(4) + data.charAt(5);
        l = Integer.parseInt(val, 16);

        // The value 255 marks a probe error, so Temp becomes text rather than a number, and every
        // later parse of Temp has to cope with that.
        if (l == 255) {
            status.put("Boost", "0");
            status.put("Temp", "PROBE ERR");
        } else {
            if ((l & 0x80) > 0)
                status.put("Boost", "1");
            else
                status.put("Boost", "0");
            status.put("Temp", "" + (l & 0x7F));
        }

        // The next byte has the same layout: "B7" is 183, which gives Heating 1 and Setpoint 55.
        val = "" + data.charAt(6) + data.charAt(7);
        l = Integer.parseInt(val, 16);
        if ((l & 0x80) > 0)
            status.put("Heating", "1");
        else
            status.put("Heating", "0");
        status.put("Setpoint", "" + (l & 0x7F));

        // Only a length of exactly 12 adds the two extra bytes, and they are stored as decimal
        // strings, so "0A" becomes "10".
        if (data.length() == 12) {
            val = "" + data.charAt(8) + data.charAt(9);
            status.put(
                    "Min_H",
                    String.valueOf(Integer.parseInt(val, 16)));
            val = "" + data.charAt(10) + data.charAt(11);
            status.put(
                    "Min_L",
                    String.valueOf(Integer.parseInt(val, 16)));
        }

        // For command 0x87 with a second byte below 13, boost is forced on. Heating then depends
        // on whether the setpoint is above the current temperature, and is 0 on a probe error.
        // Both are compared as plain numbers, before the degree signs are added below.
        if ((cmdHex == 0x87)
                && (Integer
                .parseInt(("" + data.charAt(2) + data.charAt(3)),
                16) < 13))
            if (!status.get("Temp").equals("PROBE ERR") && Integer.parseInt(status.get("Setpoint"), 10) > Integer
                    .parseInt(status.get("Temp"), 10)) {
                status.put("Boost", "1");
                status.put("Heating", "1");
            } else {
                status.put("Boost", "1");
                status.put("Heating", "0");
            }
        // "PROBE ERR" fails to parse, so temp falls back to 0, and drawView() treats 0 as no
        // colour change.
        try {
            temp = Integer.parseInt(status.get("Temp"));
        } catch (NumberFormatException e) {
            temp = 0;
        }
        // The degree signs are appended last, after all numeric comparisons; longPress() strips
        // this final character before it parses either value.
        status.put("Setpoint", status.get("Setpoint") + "°");
        status.put("Temp", status.get("Temp") + "°");

        return "statusArray";
    }

    public HashMap<String, String> getStatus() {
        return status;
    }

    @Override
    public View drawView(View view, Device currentDevice,
                         LayoutInflater inflater) {

        // Inflates the geyser layout into the shared base view from Device.baseView() and fills it
        // from the status map.
        View view1 = inflater.inflate(R.layout.device_ox37,
                (ViewGroup) super.baseView(view, currentDevice));
        TextView tv = (TextView) view1.findViewById(R.id.device_value);
        tv.setText(status.get("Temp"));

        // Heating without boost shows the heating panel, and boost shows the boosting panel
        // whatever the heating flag is; otherwise the panel is hidden. Both visible cases show the
        // setpoint with its degree sign.
        RelativeLayout rl = (RelativeLayout) view1
                .findViewById(R.id.geyser_state);

        // Check if auto/boost mode
        if (status.get("Heating").equals("1") && status.get("Boost").equals("0")) {
            rl.setBackgroundResource(R.drawable.geyser_heating);
            rl.setVisibility(View.VISIBLE);
            tv = (TextView) rl.findViewById(R.id.geyser_mode);
            tv.setText(R.string.geyser_heating);
            tv = (TextView) rl.findViewById(R.id.geyser_setpoint);
            tv.setText(status.get("Setpoint"));
        } else if (status.get("Boost").equals("1")) {
            rl.setBackgroundResource(R.drawable.geyser_boosting);
            rl.setVisibility(View.VISIBLE);
            tv = (TextView) rl.findViewById(R.id.geyser_mode);
            tv.setText(R.string.geyser_boosting);
            tv = (TextView) rl.findViewById(R.id.geyser_setpoint);
            tv.setText(status.get("Setpoint"));
        } else
            rl.setVisibility(View.INVISIBLE);

        rl = (RelativeLayout) view1.findViewById(R.id.img_back);

        // Set geyser icon and state
        ImageView iv = (ImageView) view1.findViewById(R.id.img_status);
        iv.setImageResource(R.drawable.geyser);

        // A temp of 0, which includes a probe error, leaves the background colour unchanged.
        // Otherwise 30 and below is cool, 31 to 40 is medium and above 40 is hot, so 35 picks
        // temp_med.
        if (temp != 0) {
            // Set color based on the water temperature
            if (temp <= 30)
                changeIconColor(rl, inflater.getContext().getResources().getColor(R.color.temp_cool));
            else if (temp <= 40)
                changeIconColor(rl, inflater.getContext().getResources().getColor(R.color.temp_med));
            else
                changeIconColor(rl, inflater.getContext().getResources().getColor(R.color.temp_hot));
        }
        return view1;
    }

    @Override
    public void longPress(final Activity a, final Device d, View anchor) {
        // The dialog is shown before its controls are wired; all the listeners below attach to the
        // inflated view v.
        View v = LayoutInflater.from(a).inflate(
                R.layout.device_ox37_longpress, null);
        v.setTag(d.getHex_id());
        showDialog(v, a, d, anchor);

        TextView tv;
        RelativeLayout rl;
        Button b;
        final NumberPicker np;

        final HorizontalScrollView hsv = (HorizontalScrollView) v
                .findViewById(R.id.geyser_control);

        final LinearLayout page_selectors = (LinearLayout) v
                .findViewById(R.id.page_selectors);

        final Resources res = a.getResources();

        // The gesture detector calls this with a page index so the selector buttons follow fling
        // navigation.
        SimpleCallBackListener cbl = new SimpleCallBackListener() {

            @Override
            public void callback(int i) {
                selectPage(page_selectors, i, a);
            }
        };

        mGestureDetector = new GestureDetector(new SimpleGestureDetector(hsv,
                2, cbl));

        // Attach onClick event to pageSelectors
        enablePageSelectorClick(hsv, page_selectors, a);

        // attach a touch listener which redirects motion events to our
        // gestureDetector
        hsv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                HorizontalScrollView hv = (HorizontalScrollView) v;
                // When the detector consumes a gesture, handling ends here. Otherwise the page is
                // chosen from the scroll position, and returning false lets the scroll view scroll
                // as usual.
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                } else {
                    // No scroll range, or a scroll position at the left edge, means page 0.
                    if ((hv.getMaxScrollAmount() == 0)
                            || (hv.getScrollX() == 0)) {
                        selectPage(page_selectors, 0, a);
                    } else if (hv.getMaxScrollAmount() / 2 + 100 > hv
                            .getScrollX()) {
                        // Positions left of half the range plus 100 pixels count as page 0. With a
                        // range of 400, a scrollX of 250 is below 300, so it selects page 0 and
                        // snaps back to 0 on release.
                        selectPage(page_selectors, 0, a);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            hv.smoothScrollTo(0, hv.getScrollY());
                            return true;
                        }
                    } else if (hv.getMaxScrollAmount() / 2 - 100 < hv
                            .getScrollX()) {
                        // Any scrollX that reaches this branch is at least half the range plus
                        // 100, which passes this test; with a range of 400, a scrollX of 320
                        // selects page 1.
                        selectPage(page_selectors, 1, a);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Twice the range lies past the right end; smoothScrollTo clamps its
                            // target to the scroll range, so the view settles at its right edge.
                            hv.smoothScrollTo(hv.getMaxScrollAmount() * 2,
                                    hv.getScrollY());
                            return true;
                        }
                    }
                }
                // Returning false on other actions lets the scroll view go on with its own drag
                // handling.
                return false;
            }
        });

        tv = (TextView) v.findViewById(R.id.device_state);
        tv.setText(tv.getText() + " : " + status.get("Temp"));

        rl = (RelativeLayout) v.findViewById(R.id.geyser_state);

        // Tapping the state panel jumps to the second page, just as the right page selector does.
        rl.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                hsv.smoothScrollTo(hsv.getMaxScrollAmount() * 2, 0);
                selectPage(page_selectors, 1, a);
            }
        });

        np = (NumberPicker) v.findViewById(R.id.boost_picker);
        // Boost targets are limited to 10 through 65.
        np.setMaxValue(65);
        np.setMinValue(10);

        b = (Button) v.findViewById(R.id.boost_geyser);
        setupButtonOnTouch(b, R.drawable.geyser_boosting, R.color.white);
        // Restyles the boost button as active and the stop button as neutral with 250 ms
        // cross-fades, and shows the picker's value on the state panel. It then sends the boost
        // request.
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Button b = (Button) v;
                Drawable[] dArr = {v.getBackground(), res.getDrawable(R.drawable.geyser_boosting)};
                TransitionDrawable back_ani = new TransitionDrawable(dArr);

                b.setBackgroundDrawable(back_ani);
                b.setTextColor(res.getColor(R.color.white));
                back_ani.setCrossFadeEnabled(true);
                back_ani.startTransition(250);

                b.setText(R.string.geyser_boosting);
                RelativeLayout parent = (RelativeLayout) v.getParent();
                Button b2 = (Button) parent
                        .findViewById(R.id.stop_geyser);
                dArr = new Drawable[]{b2.getBackground(), res.getDrawable(R.drawable.button_background)};
                b2.setText(R.string.geyser_stop);
                b2.setTextColor(res.getColor(R.color.default_text_color));

                TransitionDrawable back_ani1 = new TransitionDrawable(dArr);
                back_ani1.setCrossFadeEnabled(true);
                b2.setBackgroundDrawable(back_ani1);
                back_ani1.startTransition(250);

                // The touch listener keeps the background and colour it was given, so it is
                // registered again to make the stop button's release fade return to its new
                // neutral look.
                setupButtonOnTouch(b2, R.drawable.button_background, R.color.default_text_color);

                parent.getRootView().findViewById(R.id.geyser_state)
                        .setBackgroundResource(R.drawable.geyser_boosting);

                TextView tv = (TextView) parent.getRootView().findViewById(
                        R.id.geyser_setpoint);
                NumberPicker np = (NumberPicker) parent
                        .findViewById(R.id.boost_picker);
                tv.setText(np.getValue() + "°");

                tv = (TextView) parent.getRootView().findViewById(
                        R.id.geyser_mode);
                tv.setText(R.string.geyser_boosting);
                // Each click builds a new DeviceConnectAsync from the feeder held by dla, and that
                // object reports to the shared CHControl.cbl listener.
                Feeder f = dla.getFeeder();
                dca = new DeviceConnectAsync(a, f);
                dca.setListener(CHControl.cbl);
                // The query carries the feeder id, the device hex id, option=boost and the
                // picker's current value, for example temp=45.
                String url = a.getString(R.string.feeder_tx_url) + "?f="
                        + f.getId() + "&id=" + d.getHex_id()
                        + "&option=boost&temp=" + np.getValue();
                dca.execute(url, d.getHex_id());

            }
        });

        b = (Button) v.findViewById(R.id.stop_geyser);
        setupButtonOnTouch(b, R.drawable.button_background, R.color.default_text_color);
        // Mirrors the boost handler: it marks stop as active, returns the boost button to its
        // boosting style and label, and sends option=stop with no temperature.
        b.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Button b = (Button) v;
                Drawable[] dArr = {v.getBackground(), res.getDrawable(R.drawable.geyser_stop)};
                TransitionDrawable back_ani = new TransitionDrawable(dArr);


                b.setBackgroundDrawable(back_ani);
                back_ani.setCrossFadeEnabled(true);
                back_ani.startTransition(250);

                b.setTextColor(res.getColor(R.color.white));
                b.setText(R.string.geyser_stopped);
                // Registered again so that releasing this button fades back to the stopped
                // background rather than the neutral one set earlier.
                setupButtonOnTouch(b, R.drawable.geyser_stop, R.color.white);

                RelativeLayout parent = (RelativeLayout) v.getParent();
                Button b2 = (Button) parent
                        .findViewById(R.id.boost_geyser);
                dArr = new Drawable[]{b2.getBackground(), res.getDrawable(R.drawable.geyser_boosting)};

                TransitionDrawable back_ani1 = new TransitionDrawable(dArr);
                back_ani1.setCrossFadeEnabled(true);
                b2.setBackgroundDrawable(back_ani1);
                back_ani1.startTransition(250);

                setupButtonOnTouch(b2, R.drawable.geyser_boosting, R.color.white);
                b2.setText(R.string.geyser_boost);

                parent.getRootView().findViewById(R.id.geyser_state)
                        .setBackgroundResource(R.drawable.geyser_stop);

                TextView tv = (TextView) parent.getRootView().findViewById(
                        R.id.geyser_setpoint);
                // Resets the setpoint display to the statusIni string plus a degree sign.
                tv.setText(res.getString(R.string.statusIni) + "°");

                tv = (TextView) parent.getRootView().findViewById(
                        R.id.geyser_mode);
                tv.setText(R.string.geyser_off);

                Feeder f = dla.getFeeder();
                dca = new DeviceConnectAsync(a, f);
                dca.setListener(CHControl.cbl);
                String url = a.getString(R.string.feeder_tx_url) + "?f="
                        + f.getId() + "&id=" + d.getHex_id() + "&option=stop";
                dca.execute(url, d.getHex_id());

            }
        });

        // rl still refers to the dialog's geyser_state panel found above.
        tv = (TextView) rl.findViewById(R.id.geyser_setpoint);
        tv.setText(status.get("Setpoint"));

        try {
            // Strips the trailing degree sign added by status(). A probe error leaves "PROBE ERR",
            // which throws, and the catch sets the picker to 45.
            int val = Integer.parseInt(status.get("Temp").substring(0,
                    status.get("Temp").length() - 1));
            // Uses the same mode order as drawView(): heating without boost first, then any boost.
            // In both cases the picker starts at the reported setpoint.
            if (status.get("Heating").equals("1") && status.get("Boost").equals("0")) {
                rl.setBackgroundResource(R.drawable.geyser_heating);
                tv = (TextView) rl.findViewById(R.id.geyser_mode);
                tv.setText(R.string.geyser_heating);
                val = Integer.parseInt(status.get("Setpoint").substring(0,
                        status.get("Setpoint").length() - 1));
                np.setValue(val);

                b = (Button) v.findViewById(R.id.boost_geyser);
                b.setText(R.string.geyser_heating_desc);
                setupButtonOnTouch(b, R.drawable.geyser_heating, R.color.white);
                b.setBackgroundResource(R.drawable.geyser_heating);
            } else if (status.get("Boost").equals("1")) {
                rl.setBackgroundResource(R.drawable.geyser_boosting);
                tv = (TextView) rl.findViewById(R.id.geyser_mode);
                tv.setText(R.string.geyser_boosting);
                val = Integer.parseInt(status.get("Setpoint").substring(0,
                        status.get("Setpoint").length() - 1));
                np.setValue(val);

                b = (Button) v.findViewById(R.id.boost_geyser);
                b.setText(R.string.geyser_boosting_desc);
                b.setBackgroundResource(R.drawable.geyser_boosting);
            } else {
                // In idle mode the picker starts at the current water temperature. A temperature
                // of 0 instead shows the stopped panel and starts the picker at 10, its minimum.
                if (val == 0) {
                    tv = (TextView) rl.findViewById(R.id.geyser_mode);
                    rl.setBackgroundResource(R.drawable.geyser_stop);
                    tv.setText(R.string.geyser_stop);
                    val = 10;
                }
                np.setValue(val);

                b = (Button) v.findViewById(R.id.boost_geyser);
                setupButtonOnTouch(b, R.drawable.geyser_idle, R.color.white);
            }

        } catch (NumberFormatException e) {
            np.setValue(45);
        }

        // Changing the target re-arms the boost button. Unless it already shows the boost label,
        // it fades to the boosting background and takes that label, so the new value can be sent.
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            public void onValueChange(NumberPicker picker, int oldVal,
                                      int newVal) {
                Button b = (Button) ((RelativeLayout) picker.getParent())
                        .findViewById(R.id.boost_geyser);

                if (!b.getText().equals(res.getString(R.string.geyser_boost))) {
                    Drawable[] dArr = {b.getBackground(), res.getDrawable(R.drawable.geyser_boosting)};
                    TransitionDrawable td = new TransitionDrawable(dArr);

                    b.setBackgroundDrawable(td);
                    b.setText(R.string.geyser_boost);
                    td.startTransition(250);
                }
            }
        });
    }

    /**
     * Highlights child pos and resets child 1 - pos, so pos must be 0 or 1 and both children must
     * exist. For example, pos 1 highlights the right button and resets the left one.
     */
    public final void selectPage(LinearLayout ps, int pos, Activity a) {
        Button b = (Button) ps.getChildAt(pos);
        b.setBackgroundResource(R.drawable.page_selected);
        b.setTextColor(a.getResources().getColor(R.color.white));

        b = (Button) ps.getChildAt(1 - pos);
        b.setBackgroundResource(R.drawable.page_selector);
        b.setTextColor(a.getResources().getColor(R.color.default_text_color));
    }

    /**
     * Gives press feedback. Up or cancel fades back to the given background and text
     * colour; any other event fades to the pressed background.
     */
    private void setupButtonOnTouch(final Button b, final int currentBackgroundDrawable, final int currentColor) {
        b.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Button b = (Button) v;
                Drawable[] dArr = new Drawable[2];
                if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    dArr[0] = b.getBackground();
                    dArr[1] = v.getResources().getDrawable(currentBackgroundDrawable);
                    b.setTextColor(v.getResources().getColor(currentColor));
                    TransitionDrawable td = new TransitionDrawable(dArr);
                    b.setBackgroundDrawable(td);
                    td.startTransition(250);
                } else {
                    dArr[0] = v.getBackground();
                    dArr[1] = v.getResources().getDrawable(R.drawable.button_background_click);
                    TransitionDrawable td = new TransitionDrawable(dArr);
                    b.setBackgroundDrawable(td);
                    b.setTextColor(v.getResources().getColor(currentColor));
                    td.startTransition(100);
                }
                // Returning false leaves the event unconsumed, so the button's click listener
                // still runs.
                return false;
            }
        });
    }

    /**
     * Wires each selector button by its index: 0 scrolls to the left edge and 1 to the right edge.
     * Every click then updates the highlight through selectPage().
     */
    private void enablePageSelectorClick(final HorizontalScrollView hv, final LinearLayout pageSelectors, final Activity a) {
        for (int i = 0; i < pageSelectors.getChildCount(); i++) {
            Button b = (Button) pageSelectors.getChildAt(i);
            // A copy made in each iteration, so every listener keeps its own index rather than the
            // loop counter.
            final int loc = i;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (loc) {
                        case 0: {
                            hv.smoothScrollTo(
                                    0, hv.getScrollY());
                            break;
                        }
                        case 1: {
                            hv.smoothScrollTo(
                                    hv.getMaxScrollAmount() * 2, hv.getScrollY());
                            break;
                        }
                    }
                    selectPage(pageSelectors, loc, a);


                }
            });
        }
    }
}
