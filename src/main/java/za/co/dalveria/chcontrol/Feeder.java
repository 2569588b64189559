/*
 * Holds one hub feeder: its id, name, list index, status, security value and the raw devices JSON
 * string from which a Device list and a list of group names are built. setDevices stores a new
 * JSON string and rebuilds both lists; until then the device list and groups stay null.
 * build_devices expects a JSON object whose keys are device hex ids and whose values hold NAME,
 * TYPE, GROUP and ICON. The filtering, lookup and replace methods all work on the parsed list.
 */
package za.co.dalveria.chcontrol;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feeder {
    private int security;
    boolean usb_ready = false;
    private String TAG = "CHControl - Feeder";
    /**
     * Raw JSON object of devices keyed by hex id; null until setDevices is called.
     */
    private String devices = null;
    private String name = "", id = "";
    /**
     * Both lists are null until a non-null devices string has been parsed.
     */
    private ArrayList<Device> device_list = null;
    private ArrayList<String> groups = null;
    private int index_id;
    private int status;
    private CallBackListener cbl;

    public Feeder(){

    }
    public Feeder(int index_id,String id, String name){
        this.index_id = index_id;
        this.id = id;
        this.name = name;
    }
    public Feeder(int index_id,String id, String name, CallBackListener cbl) {
        this.index_id = index_id;
        this.id = id;
        this.name = name;
        // devices still has its null initial value here, so build_devices logs and returns null,
        // leaving device_list null until setDevices.
        device_list = build_devices(devices);
        this.cbl = cbl;
    }
    public Feeder(int index_id, String id, CallBackListener cbl) {
        this.index_id = index_id;
        this.id = id;
        status = 0;
        device_list = build_devices(devices);
        this.cbl = cbl;
    }

    public void rebuildDeviceList() {
        device_list = build_devices(devices);
    }

    private ArrayList<Device> build_devices(String devices) {
        ArrayList<Device> list = null;
        if (devices != null) {
            list = new ArrayList<Device>();
            groups = new ArrayList<String>();
            try {
                JSONObject deviceJSONObj = new JSONObject(devices);
                JSONArray json_arr = deviceJSONObj.names();
                // names() is null for a hub without devices, such as one just registered.
                for (int i = 0; json_arr != null && i < json_arr.length(); i++) {
                    JSONObject job = (JSONObject) (deviceJSONObj.get((String) json_arr.get(i)));
                    // Each Device also receives its own entry re-read as a string from the parent
                    // object.
                    list.add(new Device(i, (String) json_arr.get(i), job.getString("NAME"), job.getString("TYPE"), job.getString("GROUP"), job.getString("ICON"), cbl, deviceJSONObj.getString((String) json_arr.get(i))));
                    String group = job.getString("GROUP");
                    // Group names are kept once each, in the order first seen.
                    if (!groups.contains(group))
                        groups.add(group);
                }
            } catch (JSONException e) {
                // On a missing key or bad JSON the devices already added stay in the returned list
                // and the rest are dropped.
                Log.e(TAG, e.getMessage());
            }
        } else
            Log.e(TAG, "No devices string found");
        return list;
    }

    public ArrayList<Device> filterDevicesByGroup(String group){
        ArrayList<Device> filterList;
        // "All" returns device_list itself, not a copy, so changes to the result change this
        // feeder's list.
        if(!group.equals("All")) {
            filterList = new ArrayList<Device>();
            for (int i = 0; i < device_list.size(); i++)
                if (device_list.get(i).getGroup().equals(group))
                    filterList.add(device_list.get(i));
        } else
            filterList = device_list;
        return filterList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public String getDeviceString() {
        return devices;
    }

    public ArrayList<Device> getDevices() {
        return device_list;
    }

    public void buildDeviceList() {
       this.device_list = build_devices(devices);
    }

    public int getIndex_id() {
        return index_id;
    }

    public void setIndex_id(int index_id) {
        this.index_id = index_id;
    }

    /**
     * Parsing right away keeps device_list and groups in step with the stored string.
     */
    public void setDevices(String devices) {
        this.devices = devices;
        rebuildDeviceList();
    }

    public void setDeviceList(ArrayList<Device> device_list) {
        this.device_list = device_list;
    }

    public ArrayList<String> getGroups() {
        return groups;
    }

    public CallBackListener getCbl() {
        return cbl;
    }

    public void setCbl(CallBackListener cbl) {
        this.cbl = cbl;
    }

    public void replaceDevice(Device d) {
        if(device_list!=null){
            for(int i=0;i<device_list.size();i++){
                // No break, so every entry with the same hex id is replaced.
                if(d.getHex_id().equals(device_list.get(i).getHex_id())){
                    device_list.set(i, d);
                }
            }
        }
    }

    public Device findDeviceByHexId(String hex_id) {
        Device device = null;
        // Parses lazily when the list was never built but a devices string exists; with neither,
        // null is returned.
        if(device_list==null) {
            if(devices!=null)
                device_list = build_devices(devices);
            else
                return device;
        }

        for(int i=0;i<device_list.size();i++) {
            if(device_list.get(i).getHex_id().equals(hex_id)) {
                device = device_list.get(i);
                break;
            }
        }

        return device;

    }
}
