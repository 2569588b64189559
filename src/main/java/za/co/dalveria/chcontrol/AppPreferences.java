/*
 * Wraps the app's default SharedPreferences in typed getters and setters for login data, feeder
 * and profile JSON, cached packets, groups, widget records, refresh intervals and notification
 * flags. Setters share one editor and commit immediately; most getters fall back to a default,
 * while getDeviceGroupPair and getWidgetDevice return null when nothing is stored. Lists are
 * flattened for storage: groups as one comma-joined string, widgets as a string set of serialized
 * DeviceWidget records that are parsed, edited and written back as a new set. Cached data is one
 * JSON string whose "cache" array and "status" object are rewritten whole on each update.
 */
package za.co.dalveria.chcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

	private String TAG = CHControl.TAG + " - AppPreffs";

	//GENERAL
	public static final String KEY_PREFS_SELECTED_FEEDER = "selected_feeder";
	public static final String KEY_PREFS_CURRENT_PAGE = "selected_page";
	public static final String KEY_PREFS_FEEDER_DATA = "feeder_data";
	public static final String KEY_PREFS_PROFILE_DATA = "profile_data";
	public static final String KEY_PREFS_LAST_USER = "last_user";
	public static final String KEY_PREFS_LAST_PASS = "last_pass";
	public static final String KEY_PREFS_USER = "user";
	public static final String KEY_PREFS_PASS = "pass";
	public static final String KEY_PREFS_SID = "sID";
	public static final String KEY_PREFS_INTRO_WATCHED = "intro_watched";
	public static final String KEY_PREFS_NOTIFY_JSON = "notify_json";
	public static final String KEY_PREFS_GLOB_NOTIFY = "glob_notify";

	public static final String KEY_PREFS_VER = "app_ver";
	public static final String KEY_PREFS_REG_ID = "gcm_reg_id";
	public static final String KEY_PREFS_NOTE_ONLINE = "note_online";
	public static final String KEY_PREFS_NOTE_OFFLINE = "note_offline";

	//WIDGET
	public static final String KEY_PREFS_WIDGETS = "widgets";
	public static final String KEY_PREFS_WIDGETS_TESTING = "widgets_testing";
	public static final String KEY_PREFS_REFRESH_WIDGET = "refreshMillis_widget";
	public static final String KEY_VARS_UPDATE = "update_feeders";

	//DEVICE SETTINGS
	public static final String KEY_PREFS_CACHE_DATA = "cache_data";
	public static final String KEY_PREFS_GROUPS = "groups";
	public static final String KEY_PREFS_REFRESH = "refreshMillis";
	public static final String KEY_PREFS_CH_STATUS_BLACKLIST = "cl_whitelist";
	public static final String KEY_PREFS_CH_STATUS_BLACKLIST_SYNC = "ch_bl";
	public static final String KEY_PREFS_REG_ONLINE_OFFLINE = "reg_online_offline";
	Context c;

	/**
	 * Created once in the constructor and reused by every setter; each put is followed by a
	 * commit, so no edits stay pending between calls.
	 */
	private SharedPreferences _generalPrefs;
	private SharedPreferences.Editor _generalPrefsEditor;

	/**
	 * Separator for getGroups; it equals the ", " that ArrayList.toString puts between elements,
	 * which is the form saveGroups writes.
	 */
	private String regEx = ", ";
	
	public AppPreferences(Context context) {
		c = context;
		_generalPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		_generalPrefsEditor = _generalPrefs.edit();
		
	}

	public int getSelectedFeeder(){
		// -1 means no feeder index has been saved yet.
		return _generalPrefs.getInt(KEY_PREFS_SELECTED_FEEDER, -1);
	}

    public String getSID(){
        return _generalPrefs.getString(KEY_PREFS_SID, "");
    }

	public ArrayList<String> getGroups(){
		// With nothing stored the result is ["All"]; a stored "All, Kitchen" splits back into
		// ["All", "Kitchen"], so a group name containing ", " would come back as two entries.
		String s = _generalPrefs.getString(KEY_PREFS_GROUPS, "All");
        return new ArrayList<String>(Arrays.asList(s.split(regEx)));
	}

	public int getCurrentPage(){
		return _generalPrefs.getInt(KEY_PREFS_CURRENT_PAGE,0);
	}
	
	public String getFeederData(){
        return _generalPrefs.getString(KEY_PREFS_FEEDER_DATA,"");
	}

    public String getProfileData(){
        return _generalPrefs.getString(KEY_PREFS_PROFILE_DATA,"");
    }
	
	public String getLastCache(){
        return _generalPrefs.getString(KEY_PREFS_CACHE_DATA,"");
	}

	public void setRegOnlineOffline(Boolean setting){
		_generalPrefsEditor.putBoolean(KEY_PREFS_REG_ONLINE_OFFLINE,setting);
		_generalPrefsEditor.commit();
	}

	public Boolean getRegOnlineOffline(){
		return _generalPrefs.getBoolean(KEY_PREFS_REG_ONLINE_OFFLINE,false);
	}

	/**
	 * Replaces the cached raw packet whose Packet ID equals p's, or appends p when none matches,
	 * then rewrites the whole cache string. The stored JSON must already hold a "cache" array:
	 * with nothing saved, the empty default cannot be parsed, so the JSONException is logged and
	 * nothing is written.
	 */
	public void updateLastCache(Packet p){
		Boolean found = false;
		try {
			JSONObject jsonObj = new JSONObject(getLastCache());
			JSONArray cacheArr = jsonObj.getJSONArray("cache");
			for(int i = 0; i < cacheArr.length(); i++){
				// Each cached entry is parsed into a Packet only to compare IDs, and the first
				// match ends the scan.
				Packet cachedPacket = new Packet(cacheArr.getString(i));
				if(p.getId().equals(cachedPacket.getId())){
					cacheArr.put(i,p.getRawPacket());
					found = true;
					break;
				}
			}
			if(!found) {
				cacheArr.put(p.getRawPacket());
			}
			jsonObj.put("cache",cacheArr);
			saveLastCache(jsonObj.toString());
		} catch (JSONException e) {
			Log.d(TAG, "Saving last cache was not successful");
		}
	}

    /**
     * Overwrites the entry for id inside the cached "status" object; if the cache or that object
     * is missing, the exception is swallowed and nothing changes.
     */
    public void updateLastStatus(String id, String status){
        try {
            JSONObject jsonObj = new JSONObject(getLastCache());
            JSONObject statusArr = jsonObj.getJSONObject("status");
            statusArr.put(id,status);
            jsonObj.put("status",statusArr);
            saveLastCache(jsonObj.toString());
        } catch (JSONException e) {
        }
    }

    public String getUser(){
        return _generalPrefs.getString(KEY_PREFS_USER, "");
    }

    public String getPass(){
        return _generalPrefs.getString(KEY_PREFS_PASS, "");
    }

    public String getLastUser(){
        return _generalPrefs.getString(KEY_PREFS_LAST_USER, "");
    }

    public String getLastPass(){
        return _generalPrefs.getString(KEY_PREFS_LAST_PASS, "");
    }
	
	public String getRegId(){
        return _generalPrefs.getString(KEY_PREFS_REG_ID, "");
	}

	public int getVersion(){
		// -1 means no version has been stored.
		return _generalPrefs.getInt(KEY_PREFS_VER, -1);
	}

	public void setVersion(int v){
		_generalPrefsEditor.putInt(KEY_PREFS_VER,v);
		_generalPrefsEditor.commit();
	}

	public Boolean getNoteOnline(){
		return _generalPrefs.getBoolean(KEY_PREFS_NOTE_ONLINE, false);
	}

	public Boolean getNoteOffline(){
		return _generalPrefs.getBoolean(KEY_PREFS_NOTE_OFFLINE,false);
	}
	public void setRegId(String reg_id){
		_generalPrefsEditor.putString(KEY_PREFS_REG_ID,reg_id);
		_generalPrefsEditor.commit();
	}

    /**
     * Appends the serialized new widget to the stored records and writes them back as a new
     * HashSet, so a record whose string equals an existing one merges into it.
     */
    public void addWidget(int widgetID, String feeder){
        DeviceWidget dw = new DeviceWidget(widgetID,feeder);

        // The set returned by getStringSet is only read, never changed; it is copied into a list
        // before any edit.
        Set<String> s =_generalPrefs.getStringSet(KEY_PREFS_WIDGETS,null);
        ArrayList<String> arr;
        if(s!=null){
            arr = new ArrayList<String>(s);
        }
        else {
            arr = new ArrayList<String>(1);
        }
        arr.add(dw.toString());
        Set<String> s1 = new HashSet<String>(arr);
        _generalPrefsEditor.putStringSet(KEY_PREFS_WIDGETS, s1);
        _generalPrefsEditor.commit();
    }

    public ArrayList<Integer> getAllWidgetIDs(){
        // IDs come out in the set's iteration order, not the order the widgets were added; with no
        // widgets stored the list is empty.
        Set<String> s =_generalPrefs.getStringSet(KEY_PREFS_WIDGETS,null);
        ArrayList<String> arr = new ArrayList<String>(0);
        ArrayList<Integer> returnArr = new ArrayList<Integer>();
        if(s!=null){
			arr.addAll(s);
			for(int i = 0; i < arr.size(); i++){
				DeviceWidget dw = new DeviceWidget();
				dw.fromString(arr.get(i));
				returnArr.add(dw.getId());
			}
        }
        return returnArr;

    }

    /**
     * Parses each stored record with the DeviceWidget string constructor, removes one whose ID
     * equals widgetID and commits the remaining records as a new set.
     */
    public void removeWidget(int widgetID){
        Set<String> wString =_generalPrefs.getStringSet(KEY_PREFS_WIDGETS,null);
        if(wString!=null) {
            ArrayList<String> s = new ArrayList<String>(wString);
            for(int i = 0; i < s.size(); i++){
                DeviceWidget dw = new DeviceWidget(s.get(i));
                if(dw.getId()==widgetID){
                    s.remove(s.get(i));
                }
            }
            _generalPrefsEditor.putStringSet(KEY_PREFS_WIDGETS, new HashSet<String>(s));
            _generalPrefsEditor.commit();
        }
    }

	/**
	 * Binds the device to the first widget with a matching ID and saves at once; when no widget
	 * matches, or none are stored, nothing is written.
	 */
	public void addWidgetDevice(int widgetID, int popupID, String deviceID, String value, String name){
		Set<String> s =_generalPrefs.getStringSet(KEY_PREFS_WIDGETS,null);
		if(s!=null){
			ArrayList<String> arr = new ArrayList<String>(s);
			for(int i = 0; i < arr.size(); i++){
				DeviceWidget dw = new DeviceWidget();
				dw.fromString(arr.get(i));
				if(dw.getId()==widgetID){
					dw.setDeviceID(deviceID);
					dw.setPopupID(popupID);
					dw.setValue(value);
					dw.setName(name);
					arr.set(i, dw.toString());
					Set<String> s1 = new HashSet<String>(arr);
					_generalPrefsEditor.putStringSet(KEY_PREFS_WIDGETS, s1);
					_generalPrefsEditor.commit();
					break;
				}

			}

		}
	}

	/**
	 * Returns the first stored widget with that ID, or null when none has it.
	 */
	public DeviceWidget getWidgetDevice(int widgetID){
		Set<String> s =_generalPrefs.getStringSet(KEY_PREFS_WIDGETS,null);
		if(s!=null) {
			Iterator<String> i = s.iterator();
			while(i.hasNext()) {
				String widgetStr = i.next();
				DeviceWidget widget = new DeviceWidget();
				widget.fromString(widgetStr);
				if (widget.getId() == widgetID) {
					return widget;
				}
			}
		}
		return null;
	}

	/**
	 * Sets the update_feeders flag first, even when no widget matches, then updates each widget
	 * bound to deviceID with the new value, type and popup ID, keeping its old name when name is
	 * null. Returns the IDs it changed, so two widgets showing one device give both IDs; the set
	 * is written back whenever one exists.
	 */
	public ArrayList<Integer> updateWidgetDevice(int popupID, String deviceID, String type, String value, String name){
		setUpdateFeeders(true);
		ArrayList<Integer> widgetIds = new ArrayList<Integer>(0);
		Set<String> s =_generalPrefs.getStringSet(KEY_PREFS_WIDGETS,null);
		if(s!=null){
			ArrayList<String> arr = new ArrayList<String>(s);
			for(int i = 0; i < arr.size(); i++){
				DeviceWidget dw = new DeviceWidget();
				dw.fromString(arr.get(i));
				if(dw.getDeviceID().equals(deviceID)){
					dw.setValue(value);
					dw.setType(type);
					dw.setPopupID(popupID);
					if(name!=null){
						dw.setName(name);
					}
					arr.set(i, dw.toString());
					widgetIds.add(dw.getId());
				}
			}
			Set<String> s1 = new HashSet<String>(arr);
			_generalPrefsEditor.putStringSet(KEY_PREFS_WIDGETS, s1);
			_generalPrefsEditor.commit();
		}
		return widgetIds;
	}

	public void setUpdateFeeders(Boolean state){
		_generalPrefsEditor.putBoolean(KEY_VARS_UPDATE, state);
		_generalPrefsEditor.commit();
	}

	public Boolean getUpdateFeeders() {
		return _generalPrefs.getBoolean(KEY_VARS_UPDATE, false);
	}

	public void saveProfileData(String json){
		_generalPrefsEditor.putString(KEY_PREFS_PROFILE_DATA, json);
		_generalPrefsEditor.commit();
	}

    public void saveSID(String sID){
        _generalPrefsEditor.putString(KEY_PREFS_SID, sID);
        _generalPrefsEditor.commit();
    }
	
	public void saveFeederData(String json){
		_generalPrefsEditor.putString(KEY_PREFS_FEEDER_DATA, json);
		_generalPrefsEditor.commit();
	}
	
	public void saveSelectedServer(int index){
		_generalPrefsEditor.putInt(KEY_PREFS_SELECTED_FEEDER, index);
		_generalPrefsEditor.commit();
	}

    public void saveLastCache(String json){
        // A null argument leaves the stored cache as it was instead of clearing it.
        if(json!=null) {
            _generalPrefsEditor.putString(KEY_PREFS_CACHE_DATA, json);
            _generalPrefsEditor.commit();
        }
    }

    public void saveUsername(String user){
        _generalPrefsEditor.putString(KEY_PREFS_USER, user);
        _generalPrefsEditor.commit();
    }
    public void savePassword(String pass){
        _generalPrefsEditor.putString(KEY_PREFS_PASS, pass);
        _generalPrefsEditor.commit();
    }
    public void saveLastUsername(String user){
        _generalPrefsEditor.putString(KEY_PREFS_LAST_USER, user);
        _generalPrefsEditor.commit();
    }
    public void saveLastPassword(String pass){
        _generalPrefsEditor.putString(KEY_PREFS_LAST_PASS, pass);
        _generalPrefsEditor.commit();
    }

    /**
     * Stores ArrayList.toString without its brackets, so [All, Kitchen] becomes "All, Kitchen",
     * which getGroups splits on regEx; a null list is ignored.
     */
    public void saveGroups(ArrayList<String> groups){
		if(groups!=null) {
			String s = groups.toString();
			s = s.substring(1, s.length() - 1);
			_generalPrefsEditor.putString(KEY_PREFS_GROUPS, s);
			_generalPrefsEditor.commit();
		}
    }
	
	public void saveCurrentPage(int index){
		_generalPrefsEditor.putInt(KEY_PREFS_CURRENT_PAGE, index);
		_generalPrefsEditor.commit();
	}
	


	public ArrayList<String> getDeviceGroupPair(String id) {
		// Each device ID is itself a preference key holding that device's group names; null, not
		// an empty list, means there is no entry.
		Set<String> set = _generalPrefs.getStringSet(id,null);
		ArrayList<String> returnArr = null;
		if(set!=null){
			returnArr = new ArrayList<String>(set);
		}
		return returnArr;
	}

	/*
	 * PARAMS: Device GID, Current Group
	 * Removes given Device <-> Group pair. Returns remaining groups
	 */
	public ArrayList<String> removeDeviceGroupPair(String id, String group) {
		Set<String> set = _generalPrefs.getStringSet(id,null);
		if(set!=null){
			// Copied first because the set returned by getStringSet must not be modified in place.
			set = new HashSet<String>(set);
			if(set.contains(group)){
				set.remove(group);
			}
			// Written back even when group was not in the set, which leaves the contents
			// unchanged.
			_generalPrefsEditor.putStringSet(id, set);
			_generalPrefsEditor.commit();
		}
		
		// An ID with no stored entry yields an empty list.
		return set != null ? new ArrayList<String>(set) : new ArrayList<String>();
	}


	public void saveDeviceRefreshInterval(String milliSeconds){
		_generalPrefsEditor.putString(KEY_PREFS_REFRESH, milliSeconds);
		_generalPrefsEditor.commit();
	}



	public void saveWidgetRefreshInterval(String milliSeconds){
		// Parsed before storing, so a non-numeric string throws NumberFormatException and nothing
		// is saved; unlike the device interval, this value is stored as a long.
		_generalPrefsEditor.putLong(KEY_PREFS_REFRESH_WIDGET, Long.parseLong(milliSeconds));
		_generalPrefsEditor.commit();
	}

	public long getWidgetRefreshInterval(){
		// The default of 1800000 ms is 30 minutes.
		return _generalPrefs.getLong(KEY_PREFS_REFRESH_WIDGET, 1800000);
	}

    public long getDeviceRefreshInterval(){
		// Stored as a string and parsed on every read; the default 60000 ms is one minute, and a
		// stored non-numeric value makes parseLong throw.
		String l = _generalPrefs.getString(KEY_PREFS_REFRESH, "60000");
		return Long.parseLong(l);
	}

	public String lookupDeviceName(String deviceId){
		String result = deviceId;
		String feederStr = _generalPrefs.getString(KEY_PREFS_FEEDER_DATA, "");
		if(feederStr.equals(deviceId)){

		}
		return result;
	}

	public Boolean getCHBlacklistSyncNeeded(){
		return _generalPrefs.getBoolean(KEY_PREFS_CH_STATUS_BLACKLIST_SYNC, false);
	}

	public void setCHBlacklistSyncNeeded(Boolean state){
		_generalPrefsEditor.putBoolean(KEY_PREFS_CH_STATUS_BLACKLIST_SYNC, state);
		_generalPrefsEditor.commit();
	}

	public ArrayList<String> getCHBlackList(){
		Set<String> defArr = new HashSet<String>();
		defArr.add("");
		Set<String> arr = _generalPrefs.getStringSet(KEY_PREFS_CH_STATUS_BLACKLIST, defArr);
		return new ArrayList<String>(arr);
	}

	public Boolean getAppIntroStatus(){
		return _generalPrefs.getBoolean(KEY_PREFS_INTRO_WATCHED, false);
	}

	public void setAppIntroStatus(Boolean state){
		_generalPrefsEditor.putBoolean(KEY_PREFS_INTRO_WATCHED, state);
		_generalPrefsEditor.commit();
	}

	public String getNotifyJSON(){
		// The default "{}" is an empty JSON object, so callers can parse the value before any
		// notification settings exist.
		return _generalPrefs.getString(KEY_PREFS_NOTIFY_JSON, "{}");
	}

	public void setNotifyJSON(String notifyJSON){
		_generalPrefsEditor.putString(KEY_PREFS_NOTIFY_JSON, notifyJSON);
		_generalPrefsEditor.commit();
	}

	public Boolean getGlobNotify(){
		// Global notifications count as on until they are switched off.
		return _generalPrefs.getBoolean(KEY_PREFS_GLOB_NOTIFY, true);
	}

	public void setGlobNotify(Boolean state){
		_generalPrefsEditor.putBoolean(KEY_PREFS_GLOB_NOTIFY, state);
		_generalPrefsEditor.commit();
	}
}
