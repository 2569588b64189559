/*
 * Check-change listener built with an activity, a connection task, a feeder and a device; its
 * callback currently takes no action when the switch is toggled.
 */
package za.co.dalveria.chcontrol;

import android.app.Activity;
import android.widget.CompoundButton;

public class SwitchChanged implements CompoundButton.OnCheckedChangeListener {

    Activity a;
    DeviceConnectAsync dca;
    Feeder feeder;
    Device device;

    public SwitchChanged(Activity a, DeviceConnectAsync dca, Feeder feeder, Device device){
        this.a = a;
        this.dca = dca;
        this.feeder = feeder;
        this.device = device;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }
}
