/*
 * Holds a user's name and email plus the feeders and security sections kept as JSON text. One
 * constructor parses these from a document with top-level settings, feeders and security objects;
 * the other takes them directly.
 */
package za.co.dalveria.chcontrol;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettings {

    public String name = "";
    public String email = "";
    public String feeders = "";
    public String security = "";
    public JSONObject jobj;
    public String TAG = CHControl.TAG + " - UserSettings";



    public UserSettings(String json){
        try{
            // Parsing stops at the first missing key: fields read before it keep their values,
            // later ones stay "", and jobj is already set once the outer text parsed.
            jobj = new JSONObject(json);
            JSONObject sett = (JSONObject) jobj.get("settings");
            name = sett.getString("name");
            email = sett.getString("email");
            JSONObject feedersObj = (JSONObject) jobj.get("feeders");
            // toString gives compact JSON text, which getFeeders later returns.
            feeders = feedersObj.toString();
            JSONObject securityObj = (JSONObject) jobj.get("security");
            security = securityObj.toString();


        }catch (JSONException e){
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Built this way, jobj stays null.
     */
    public UserSettings(String name, String email, String feeders, String security){
        this.name = name;
        this.email = email;
        this.feeders = feeders;
        this.security = security;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFeeders() {
        return feeders;
    }

    public void setFeeders(String feeders) {
        this.feeders = feeders;
    }


    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }
}
