/*
 * Runs one HTTP request off the main thread, chosen by the first argument, and hands the first
 * line of the reply to a listener. Every request builds its own DefaultHttpClient, so the session
 * is carried by hand: the stored session ID goes out as a PHPSESSID cookie, and the first cookie
 * of each reply is saved back. The refresh and feederID fields are set in doInBackground and
 * decide in onPostExecute which listener gets the result. setListener or setWidgetListner must
 * therefore be called before execute.
 */
package za.co.dalveria.chcontrol;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientAsync extends AsyncTask<String, String, String> {
    public String TAG = CHControl.TAG + " - HttpClientAsync";
    CallBackListener mListener;
    WidgetListener wl;
    /**
     * true sends the result to callbackDeviceList and false (the default) to callbackString; null
     * sends it to the widget listener, or to nobody when feederID is also null.
     */
    Boolean refresh = false;
    String cmd = "";
    String feederID = null;

    Context c;

    public HttpClientAsync(Context c){
        this.c = c;
    }

    @Override
    protected String doInBackground(String... args) {
        // Argument layout: LOGIN takes url, user, password and remember flag; REG takes url and a
        // JSON body; WIDGET takes url and feeder id; the rest take only a url.
        switch(args[0]){
            case "LOGIN":
                return tryLogin(args[1], args[2], args[3], args[4]);

            case "REG":
                return tryReg(args[1], args[2]);

            case "DEL":
                // No break: DEL sets its routing and then falls through to the same GET as
                // PROFILE, FEEDERS and GEN, and its result goes to callbackDeviceList with cmd
                // "DEL".
                refresh = true;
                cmd = args[0];
            case "PROFILE":
            case "FEEDERS":
            case "GEN":
                return fetchData(args[1]);

            case "WIDGET":
                // A null refresh with a feeder id sends the reply to the widget listener for that
                // feeder.
                refresh = null;
                feederID = args[2];
                return fetchData(args[1]);

            case "STATUS":
                AppPreferences appPrefs = new AppPreferences(c);
                refresh = null;
                feederID = null;
                String status = fetchData(args[1]);
                // Only the exact replies REGISTERED and UNREGISTERED change the stored flag; an
                // error message or any other text leaves it as it was.
                if("REGISTERED".equals(status)){
                    appPrefs.setRegOnlineOffline(true);
                }else if("UNREGISTERED".equals(status)){
                    appPrefs.setRegOnlineOffline(false);
                }
                return status;

            case "STATUS_BL":
                AppPreferences appPreferences = new AppPreferences(c);
                refresh = null;
                feederID = null;
                String success = fetchData(args[1]);
                // "#OK" clears and "#FAIL" sets the stored flag saying a blacklist sync is still
                // needed; any other reply leaves it unchanged. The result is returned, but with
                // refresh and feederID both null it reaches no listener.
                if("#OK".equals(success)){
                    appPreferences.setCHBlacklistSyncNeeded(false);
                }else if("#FAIL".equals(success)){
                    appPreferences.setCHBlacklistSyncNeeded(true);
                    Log.e(TAG, "FAILED TO SYNC BLACKLIST!");
                }
                return success;

            default:
                // An unknown command returns the four-letter string "null", not a null reference,
                // which goes to callbackString when a listener is set.
                return "null";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if(mListener != null || wl != null){
            if(refresh == null && feederID != null)
                wl.receiveDevices(feederID, result);
            else if(refresh != null && refresh)
                mListener.callbackDeviceList(result, cmd);
            else if(refresh != null && !refresh)
                mListener.callbackString(result);
        }

        super.onPostExecute(result);
        Log.d(this.TAG, "PostExe: HttpClientAsync");
    }

    protected String tryLogin(String url, String mUser, String mPass, String mRem){
        String s;
        URL uri;
        JSONObject jsobj;

        try{
            AppPreferences appPrefs = new AppPreferences(c);

            jsobj = new JSONObject();
            jsobj.put("u", mUser);
            jsobj.put("p", mPass);
            jsobj.put("r", mRem);

            uri = new URL(url);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpPost request = new HttpPost(uri.toString());

            // Credentials go as a UTF-8 JSON body with the keys u, p and r.
            request.setEntity(new ByteArrayEntity(jsobj.toString().getBytes("UTF8")));

            HttpResponse response = httpClient.execute(request, localContext);
            localContext.setAttribute("http.cookie-store", httpClient.getCookieStore());
            if(httpClient.getCookieStore().getCookies().size() > 0) appPrefs.saveSID(httpClient.getCookieStore().getCookies().get(0).getValue());

            s = processResponse(response);
            Log.d(this.TAG, "" + s);
            return s;
        } catch (IOException e){
            s = e.getMessage();
            return s;
        } catch (JSONException j){
            s = j.getMessage();
            return s;
        }
    }

    protected String tryReg(String url, String mJson){
        String s;
        URL uri;

        try{
            AppPreferences appPrefs = new AppPreferences(c);
            uri = new URL(url);
            DefaultHttpClient httpClient = new DefaultHttpClient();

            String useragent="DalveriaAndroidAgent";
            // Only registration sets a custom user agent.
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, useragent);

            HttpContext localContext = new BasicHttpContext();
            HttpPost request = new HttpPost(uri.toString());

            request.setEntity(new ByteArrayEntity(mJson.getBytes("UTF8")));

            HttpResponse response = httpClient.execute(request, localContext);
            localContext.setAttribute("http.cookie-store", httpClient.getCookieStore());
            if(httpClient.getCookieStore().getCookies().size() > 0)
                appPrefs.saveSID(httpClient.getCookieStore().getCookies().get(0).getValue());

            s = processResponse(response);
            Log.d(this.TAG, "" + s);
            return s;
        } catch (IOException e){
            s = e.getMessage();
            return s;
        }
    }

    protected String fetchData(String url){
        String s = "";
        URL uri;

        try{
            uri = new URL(url);
            HttpGet request = new HttpGet(uri.toString());

            AppPreferences appPrefs = new AppPreferences(c);

            // The session comes from the stored ID rather than from a shared client, since the
            // client below is new.
            request.setHeader("Cookie", "PHPSESSID=" + appPrefs.getSID());

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();

            HttpResponse response = httpClient.execute(request, localContext);
            // The shared context is updated only once CHControl has created it.
            if(CHControl.localContext != null) CHControl.localContext.setAttribute("http.cookie-store", httpClient.getCookieStore());
            if(httpClient.getCookieStore().getCookies().size() > 0) appPrefs.saveSID(httpClient.getCookieStore().getCookies().get(0).getValue());

            s = processResponse(response);
            Log.d(this.TAG, "" + s);
        }catch(IOException e){
            Log.d(this.TAG, "Fetch Exception");
            s = e.getMessage();
        }

        return s;
    }

    public void setListener(CallBackListener listener){
        this.mListener = listener;
    }

    public void setWidgetListner(WidgetListener wl){
        this.wl = wl;
    }

    /**
     * Reads just the first line of the body, so a multi-line reply is cut off at its first line
     * break.
     */
    private String processResponse(HttpResponse response){
        String s;
        InputStream in;
        try {
            in = response.getEntity().getContent();
            Reader r = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(r);
            s = br.readLine();
        }catch (IllegalStateException e2){
            s = e2.getMessage();
        }catch (IOException e1){
            s = e1.getMessage();
        }
        return s;
    }
}
