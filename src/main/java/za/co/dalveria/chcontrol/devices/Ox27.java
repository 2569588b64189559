/*
 * Shows and sets the colour of a lamp-like device. status_color cuts red, green, blue and a flash
 * byte out of the status and keeps them, with the parsed opaque colour, in this instance's fields.
 * drawView paints that colour as a circle, and longPress opens a colour picker seeded with it.
 * Pressing the dialog's button sends a setcolor request with the picked colour in hex, a fixed
 * brightness of 100 and the stored flash byte in binary.
 */
package za.co.dalveria.chcontrol.devices;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.ValueBar;

import za.co.dalveria.chcontrol.CHControl;
import za.co.dalveria.chcontrol.CallBackListener;
import za.co.dalveria.chcontrol.Device;
import za.co.dalveria.chcontrol.DeviceConnectAsync;
import za.co.dalveria.chcontrol.Feeder;
import za.co.dalveria.chcontrol.R;

public class Ox27 extends Device
{
    String TAG = CHControl.TAG + " - SwitchArt";
    /**
     * Two-digit hex parts of the last status; r, g and b are also overwritten by a picked colour,
     * while flash is set only by status_color.
     */
    String r,g,b,flash;
    /**
     * Colour with full alpha built from r, g and b. It is 0 until a status is decoded or a colour
     * is picked.
     */
    int color;
    public Ox27(){}
    public Ox27(int id, String hex_id, String name, String type, String group, String icon, CallBackListener clb, String raw_json){super(id,hex_id,name,type,group,icon,clb,raw_json);}
    public Ox27(Device d){super(d.getId(),d.getHex_id(),d.getName(),d.getType(),d.getGroup(),d.getIcon(),d.getCallbackListener(),d.getRaw_json());}

    public Ox27 cast(Device d)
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

        return this;
    }

    public String status(String data, int cmdHex,String id, String f) {
        return status_color(data);
    }

    /**
     * Characters 4-5, 6-7, 8-9 and 10-11 hold red, green, blue and flash. For example, if those
     * characters are "FF800003", color becomes 0xFFFF8000, flash becomes "03" and "FF8000" is
     * returned.
     */
    public String status_color(String data){
        r = data.substring(4,6);
        g = data.substring(6,8);
        b = data.substring(8,10);
        flash = data.substring(10,12);

        color =  Color.parseColor("#FF"+r+g+b);
        return r+g+b;
    }

    @Override
    public View drawView(View view, Device currentDevice, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.device_ox27,(ViewGroup) baseView(view,currentDevice));

        // An oval filled with the stored colour and a 2 px outline becomes the background of the
        // value text.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.OVAL);
        gd.setColor(color);
        gd.setStroke(2, inflater.getContext().getResources().getColor(R.color.default_text_color));
        TextView tv = (TextView) v.findViewById(R.id.device_value);
        tv.setBackgroundDrawable(gd);

        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.img_back);
        changeIconColor(rl,inflater.getContext().getResources().getColor(R.color.default_text_color));

        ImageView iv = (ImageView) v.findViewById(R.id.img_status);
        iv.setImageResource(R.drawable.lightbulb);

        return v;
    }

    @Override
    public void longPress(final Activity a,final Device d,View source)
    {
        final View v = LayoutInflater.from(a).inflate(R.layout.device_ox27_longpress,null);
        v.setTag(d.getHex_id());
        showDialog(v,a,d,source);

        final ColorPicker picker = (ColorPicker) v.findViewById(R.id.picker);
        ValueBar valueBar = (ValueBar) v.findViewById(R.id.valuebar);

        picker.addValueBar(valueBar);
        picker.setOldCenterColor(color);
        picker.setColor(color);

        Button but = (Button) v.findViewById(R.id.schd_device_button);
        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                color = picker.getColor();
                // For an opaque colour, toHexString gives eight digits with alpha first, so
                // substring(2) drops the alpha: 0xFFFF8000 gives "ffff8000" and sends col=ff8000.
                String colStr = Integer.toHexString(picker.getColor());

                r = colStr.substring(2,4);
                g = colStr.substring(4,6);
                b = colStr.substring(6);

                //Send data
                Feeder f = dla.getFeeder();

                dca = new DeviceConnectAsync(a,f);
                dca.setListener(CHControl.cbl);

                String url ;
                // The flash byte from the last decoded status is sent in binary, so "03" becomes
                // flash=11.
                url = a.getString(R.string.feeder_tx_url) + "?f=" + f.getId() + "&id=" + d.getHex_id() + "&option=setcolor&col=" + colStr.substring(2) + "&bright=100&flash=" + Integer.toBinaryString(Integer.parseInt(flash,16));
                dca.execute(new String[] {url,d.getHex_id()});
            }
        });
    }
}
