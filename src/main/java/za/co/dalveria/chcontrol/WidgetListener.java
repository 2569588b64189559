/*
 * Callbacks for the widget setup flow: one when a device widget is configured, one when a hub's
 * device list arrives.
 */
package za.co.dalveria.chcontrol;

public interface WidgetListener {
    public void finishedSettings(DeviceWidget dw);
    public void receiveDevices(String feederID, String deviceString);
}
