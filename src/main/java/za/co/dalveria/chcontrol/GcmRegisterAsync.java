/*
 * Registers the device with Google Cloud Messaging in the background and reports the new
 * registration ID, together with the old stored one, to the server. It replaces the static HTTP
 * client and context held by CHControl and sends the session cookie. It saves any returned session
 * cookie and stores the new ID only once the request has returned.
 */
package za.co.dalveria.chcontrol;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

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

public class GcmRegisterAsync extends AsyncTask<Void, Void, String> {
    String TAG = CHControl.TAG + " - GcmRegisterAsync";
    Context context;
    GoogleCloudMessaging gcm;
    String regid;
    AppPreferences appPrefs;

    public GcmRegisterAsync(Context c, GoogleCloudMessaging gcm){
        context = c;
        this.gcm = gcm;
        this.appPrefs = new AppPreferences(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        if(gcm == null) gcm = GoogleCloudMessaging.getInstance(context);

        URL uri;
        try {
            CHControl.httpClient = new DefaultHttpClient();
            CHControl.localContext = new BasicHttpContext();
            // register blocks on the network and must not run on the main thread; an IOException
            // from it or from the request skips setRegId, so the previous ID stays stored.
            regid = gcm.register(context.getString(R.string.sender_id));
            uri = new URL(context.getString(R.string.server_gcm_reregister)  + "?nRegId=" + regid + "&oRedId=" + appPrefs.getRegId());
            HttpGet request = new HttpGet(uri.toString());
            // The cookie comes from the static CHControl.appPrefs, not from this task's own
            // appPrefs.
            request.setHeader("Cookie", "PHPSESSID=" + CHControl.appPrefs.getSID());
            HttpResponse response = CHControl.httpClient.execute(request, CHControl.localContext);
            CHControl.localContext.setAttribute("http.cookie-store", CHControl.httpClient.getCookieStore());
            // Only the first cookie in the store is kept as the session ID.
            if(CHControl.httpClient.getCookieStore().getCookies().size() > 0) appPrefs.saveSID(CHControl.httpClient.getCookieStore().getCookies().get(0).getValue());
            String s = processResponse(response);
            Log.d(TAG, "Response: " + s);

            appPrefs.setRegId(regid);
        } catch (IOException e) {
            Log.d(TAG, "" + e.getMessage());
        }

        // The result is always null, so onPostExecute receives nothing useful.
        return null;
    }

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "Starting to register for GCM");
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    /**
     * Returns only the first line of the body, or the exception message if reading fails.
     */
    private String processResponse(HttpResponse response){
        String s;
        InputStream in;
        try {
            in = response.getEntity().getContent();
            Reader r = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(r);
            s = br.readLine();
        } catch (IllegalStateException e2) {
            s = e2.getMessage();
        } catch (IOException e1) {
            s = e1.getMessage();
        }
        return s;
    }
}
