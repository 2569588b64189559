package za.co.dalveria.chcontrol;

import android.text.TextUtils;

import java.util.Arrays;

/**
 * Widget settings stored as one underscore-joined string; toString and fromString must keep the
 * same field order.
 */
public class DeviceWidget {
    private int id = -1;
    private int popupID = R.layout.fragment_widget_popup;
    private String feeder = "";
    private String deviceID = "";
    private String value = "";
    private String name = "";
    private String type = "";

    public DeviceWidget(){

    }

    public DeviceWidget(int id, String feeder){
        this.id = id;
        this.feeder = feeder;
    }

    public DeviceWidget(String widgetStr){
        fromString(widgetStr);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFeeder() {
        return feeder;
    }

    public void setFeeder(String feeder) {
        this.feeder = feeder;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public int getPopupID() {
        return popupID;
    }

    public void setPopupID(int popupID) {
        this.popupID = popupID;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        // A null or empty value reads as "0".
        return this.value != null && !this.value.equals("") ? this.value : "0";
    }

    public void setValue(String value) {
        this.value = value == null || value.equals("") ? "0" : value;
    }

    public void setName(String name) {
        if(name!=null) this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString(){
        // Order: id, popupID, feeder, deviceID, type, name, value. For example, id 3, feeder "f1",
        // device "d2", type "t", name "Lamp" and value "0" give "3_<popupID>_f1_d2_t_Lamp_0". A
        // "_" inside the name stays in it when the string is parsed; one in another field
        // shifts the later fields.
        return String.valueOf(this.id)+"_"+String.valueOf(this.popupID)+"_"+this.feeder+"_"+this.deviceID+"_"+this.type+"_"+this.name+"_"+this.value;
    }

    public void fromString(String widgetStr){
        // The first three fields are required, and the first two must be integers or parseInt
        // throws. The value is the last field and the name all from the sixth up to it.
        String[] splitStr = widgetStr.split("_", -1);
        this.id = Integer.parseInt(splitStr[0]);
        this.popupID = Integer.parseInt(splitStr[1]);
        this.feeder = splitStr[2];
        try {
            this.deviceID = splitStr[3];
            this.type = splitStr[4];
            this.name = TextUtils.join("_", Arrays.copyOfRange(splitStr, 5, splitStr.length - 1));
            this.setValue(splitStr[splitStr.length - 1]);
        } catch(ArrayIndexOutOfBoundsException e){}
    }
}
