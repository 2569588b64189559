package za.co.dalveria.chcontrol;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class Packet {

    private String id;
    private String time;
    private String status;
    private String hw;
    private String sw;
    private String rawPacket;
    private String f1; //device health
    private int pkt;
    private int rep;
    private double rssi;

    private String TAG = CHControl.TAG + " - Packet";
    private Object deviceObject = null;
    private Class<?> deviceClass = null;
    private String type;

    public Packet(String rawPacket)
    {
        setRawPacket(rawPacket);
    }

    public String getRawPacket() {
        return rawPacket;
    }

    public void setRawPacket(String temp) {
        this.rawPacket = temp;
        decodePacket(rawPacket);
    }

    /**
     * Decode raw packet into an array of status fields
     */
    private void decodePacket(String rawString) {
        HashMap<String, String> packetArray = packetArray(rawString);

        if (packetArray != null)
        {
            setId(packetArray.get("id"));
            setTime(packetArray.get("time"));
            setF1(packetArray.get("f1"));
            setStatus( statusDecode(packetArray.get("cmd"), packetArray.get("data"), packetArray.get("id"), packetArray.get("f1")) );

            setPkt( decodePkt(packetArray.get("f2")) );
            setRep( decodeRep(packetArray.get("f2")) );
            setRssi( decodeRssi(packetArray.get("rssi")) );
            setHw( decodeHw(packetArray.get("data")) );
            setSw( decodeSw(packetArray.get("data")) );
            Log.i(TAG, "Packet decoded");
        }

    }

    /* Return packet array (split) as a HashMap */
    private HashMap<String, String> packetArray(String rawString) {

        HashMap<String, String> packetArray = null;

        String[] splitArr = rawString.split("\\|");

        if (splitArr.length < 7)
            return packetArray;

        try {
            if (splitArr[1] == null || splitArr[1].length() != 6)
                return packetArray;
        } catch (IndexOutOfBoundsException e) {
            // no device id field
            return packetArray;
        }

        packetArray = new HashMap<>(7);
        // time
        packetArray.put("time", splitArr[0]);

        // device id
        packetArray.put("id", "@" + splitArr[1]);

        // F1 (flags)
        packetArray.put("f1", splitArr[2]);

        // F2 (flag)
        packetArray.put("f2", splitArr[3]);

        // cmd
        packetArray.put("cmd", splitArr[4]);

        // data
        packetArray.put("data", splitArr[5]);

        // rssi
        packetArray.put("rssi", splitArr[6]);

        return packetArray;
    }

    private String statusDecode(String command, String data, String id, String F1) {

        String result;
        int cmdVal = Integer.parseInt(command, 16);

        switch (cmdVal) {
            case 5: // STATUS TOG
                result = "TOG";
                break;
            case 16: // SYSTEM CONTROLLER Transiever_2
                data = "19" + data;
                result = commandStatus(data, cmdVal, id, F1);
                break;
            case 130: // NODE GEN
                result = commandStatus(data, cmdVal, id, F1);
                break;
            case 131: // WEE RESPONSE
                result = "WEE|OK";
                break;
            case 132: // REE RESPONSE
                result = "REE|" + data;
                break;
            case 135: // 0x87 STATUS INFO
                result = commandStatus(data, cmdVal, id, F1);
                break;
            default:
                result = data;
                break;
        }

        return result;
    }


    private String commandStatus(String data, int command, String id, String F1)
    {
        String result;

        if (data == null || data.equals("") || data.equals("0000"))
            return null;

        try {
            // device type
            type = "" + data.charAt(0) + data.charAt(1);
            Class<?> classObject = Class.forName("za.co.dalveria.chcontrol.devices.Ox" + type);
            Object classInstance = classObject.newInstance();

            // device status (parameters)
            Class[] paramTypes = new Class[]{
                    String.class, Integer.class, String.class, String.class
            };
            Object[] paramValues = new Object[]{
                    data, command, id, F1
            };

            // method from device
            Method[] methods = classObject.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals("status")) {
                    Log.i(TAG,"Reflection success");
                    method.setAccessible(true);
                    // get device status
                    result = (String) method.invoke(classInstance, paramValues);

                    // get Object's class and instance to get other rep
                    deviceObject = classInstance;
                    deviceClass = classObject;

                    return result;
                }
            }

        } catch (NullPointerException |ClassNotFoundException | IllegalAccessException | InvocationTargetException
                | InstantiationException | IllegalArgumentException e) {
            // Reflection error
            Log.d(TAG, "REFLECTION FAILED: " + e.getMessage());
        }

        // ERROR OCCURED
        result = "N/A";
        return result;
    }

    private int decodePkt(String temp) {
        int data = Integer.parseInt(temp, 16);
        return (data & 7);
    }

    private int decodeRep(String temp) {
        int data = Integer.parseInt(temp, 16);
        return ((data & 56) >> 3);
    }

    private double decodeRssi(String temp) {
        double result;

        if (temp.equals("0000"))
        {
            result = 0.0;
        }
        else {
            temp = temp.substring(0, 2);
            int data = Integer.parseInt(temp, 16);
            Double percentage = Double.valueOf(data);

            if (percentage >= 128.0) // unsigned to signed
            {
                percentage = ((percentage - 256.0) / 2.0) - 74.0;
            } else {
                percentage = (percentage / 2) - 74.0;
            }

            // reversed
            percentage = 120 - Math.abs(percentage);

            if (percentage > 100) // upper limit
                percentage = 100.0;

            result = percentage;
        }
        return result;
    }

    /**
     * Add . between first and second character
     *
     * @param temp
     * @return
     */
    private String decodeHw(String temp) {
        String hw = Integer.parseInt(temp.substring(0, 2), 16) + "";

        // Single digit? Add 0 to front
        if (hw.length() == 1)
            hw = "0" + hw;

        return hw.substring(0, 1) + "." + hw.substring(1, 2);
    }

    /**
     * Add . between first and second character
     *
     * @param temp
     * @return
     */
    private String decodeSw(String temp) {
        String sw = temp;

        if (temp.length() >= 4) {
            sw = Integer.parseInt(temp.substring(2, 4), 16) + "";

            // Single digit? Add 0 to front
            if (sw.length() == 1)
                sw = "0" + sw;

            sw = sw.substring(0, 1) + "." + sw.substring(1, 2);
        }

        return sw;
    }

    /**
     * Generic error for reflection
     */
    private void handleExceptions(Exception e) {
        Log.d(TAG, "REFECLTION ERROR");
        Log.d(TAG, "Message: " + e.getMessage());
    }

    /**
     * Error for reflection where the error occurs in a specific method
     * @param e exception object
     * @param methodName name of method that throws the exception
     */
    private void handleExceptions(Exception e, String methodName) {
        Log.d(TAG, "REFECLTION ERROR");
        if (e.getMessage() == null) {
            Log.d(TAG, "Error in invoked method. Name: " + methodName);
        }
        Log.d(TAG, "Message: " + e.getMessage());
    }

    /**
     * Getter for the device ID
     *
     * @return @ + The physical address
     */
    public String getId() {
        return id;
    }

    /**
     * Setter for the device ID
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Getter for time packet was sent
     *
     * @return
     */
    public String getTime() {
        return time;
    }

    /**
     * Setter for time packet was sent
     *
     * @param time
     */
    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Getter for the Status message
     *
     * @return
     */
    public String getStatus() {
        return status;
    }

    /**
     * Setter for the status message
     *
     * @param status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getHw() {
        return hw;
    }

    public void setHw(String hw) {
        this.hw = hw;
    }

    public String getSw() {
        return sw;
    }

    public void setSw(String sw) {
        this.sw = sw;
    }

    public int getPkt() {
        return pkt;
    }

    public void setPkt(int pkt) {
        this.pkt = pkt;
    }

    public int getRep() {
        return rep;
    }

    public void setRep(int rep) {
        this.rep = rep;
    }

    public double getRssi() {
        return rssi;
    }

    public void setRssi(double rssi) {
        this.rssi = rssi;
    }

    public String getF1() {
        return f1;
    }

    public void setF1(String f1) {
        this.f1 = f1;
    }

    public boolean hasGenericDevice() {

        if (deviceObject == null)
            return false;
        else
            return true;

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Access the device specific values/properties from the generic class
     * @param d The specific device object
     * @param <D> The specific device class
     * @return The specific device object
     */
    public <D extends Device> D getDevice(Device d)
    {
        d.setValue(status);
        Method[] methods =  deviceClass.getDeclaredMethods();

        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals("cast")) {
                try {
                    m.invoke(deviceObject, d);
                } catch (IllegalArgumentException e) {
                    // Problem
                    handleExceptions(e);
                } catch (IllegalAccessException e) {
                    // Problem
                    handleExceptions(e);
                } catch (InvocationTargetException e) {
                    // Problem
                    handleExceptions(e, m.getName());
                }

            }
        }

        return (D) deviceObject;
    }
}
