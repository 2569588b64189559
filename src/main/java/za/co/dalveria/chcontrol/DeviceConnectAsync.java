/*
 * Fetches a device's latest packet from the server in the background and attaches it to that
 * device in the shared Feeder. doInBackground takes the request URL and the device hex id.
 * performConnection sends a GET that carries the stored session id as a PHPSESSID cookie and saves
 * any session cookie the server returns, and processResponse keeps only the first line of the
 * body. The PACKET string of that JSON object becomes a Packet set as the device's last packet.
 * onPostExecute then hands the Feeder to the listener, which is called only if setListener has
 * been called by then.
 */
package za.co.dalveria.chcontrol;

import android.app.Activity;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConnectAsync extends AsyncTask<String, String, Feeder> {

    public String TAG = CHControl.TAG+" - DeviceConnectAsync";
    /**
     * Receives the Feeder when the task completes, or null when it is cancelled; both calls pass
     * end as true.
     */
    CallBackListener mListener;
    private Activity activity;
    private Feeder feeder;

    public DeviceConnectAsync(Activity activity, Feeder feeder) {
        this.activity = activity;
        this.feeder = feeder;
    }

    @Override
    protected Feeder doInBackground(String... args) {
        // The result is the first line of the response body, or an exception message when the
        // request fails. null (an empty body or no message), "-1" and "0" are treated as no data.
        String result = performConnection(args[0]);

        if(result!=null && !result.equals("-1") && !result.equals("0"))
            try {
                JSONObject jObj = new JSONObject(result);
                // getString throws JSONException when PACKET is missing; that is logged and the
                // device is left unchanged.
                Packet packet=new Packet(jObj.getString("PACKET"));

                // A packet with a null id is dropped; args[1] is the hex id used to find the
                // device to update.
                if(feeder!=null && packet.getId()!=null)
                    feeder.findDeviceByHexId(args[1]).setLastPacket(packet);
            }
            catch(JSONException e) {
                Log.d(TAG, "JSON ERROR: "+e.getMessage());
            }

        return feeder;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.d(TAG, "PreExe");
    }

    @Override
    protected void onPostExecute(Feeder result) {
        super.onPostExecute(result);
        if (mListener != null) {
            mListener.callbackFeeder(result, true);
        }

        Log.d(TAG, "PostExe");
    }

    @Override
    protected void onCancelled() {
        if (mListener != null) {
            mListener.callbackFeeder(null, true);
        }

        super.onCancelled();
    }

    public void setListener(CallBackListener listener) {
        mListener = listener;
    }

    private String performConnection(String url) {
        HttpResponse response;
        String result;
        try {
            // The timestamp is joined with "&", so the URL given must already carry a query
            // string; the changing ts value makes each request URL differ from the one before.
            url += "&ts=" + System.currentTimeMillis();
            URL uri = new URL(url);

            HttpGet request = new HttpGet(uri.toString());

            AppPreferences appPrefs = new AppPreferences(activity);

            request.setHeader("Cookie", "PHPSESSID="+ appPrefs.getSID());

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            // A new client and context are made for every call, so cookies carry over between
            // requests only through the saved SID and the shared context below.
            response = httpClient.execute(request, localContext);
            if (CHControl.localContext != null) {
                // Shares this client's cookie store with the app-wide context, but only when that
                // context exists.
                CHControl.localContext.setAttribute("http.cookie-store", httpClient.getCookieStore());
            }

            // Only the value of the first returned cookie is stored as the new session id.
            if (httpClient.getCookieStore().getCookies().size() > 0)
                appPrefs.saveSID(httpClient.getCookieStore().getCookies().get(0).getValue());

            result = processResponse(response);

        } catch (IOException e) {
            Log.d(TAG, "CacheFetch Exception");
            // The exception's message, which may be null, becomes the result; doInBackground then
            // fails to parse it as JSON and logs the error.
            result = e.getMessage();
        }
        return result;
    }

    private String processResponse(HttpResponse response) {
        String jsonStr;
        try {

            InputStream in = response.getEntity().getContent();
            Reader reader = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(reader);
            // Only the first line is read, and an empty body gives null.
            jsonStr = br.readLine();

        } catch (IllegalStateException e) {
            jsonStr = e.getMessage();

        } catch (IOException e) {
            jsonStr = e.getMessage();

        }
        return jsonStr;
    }
}
