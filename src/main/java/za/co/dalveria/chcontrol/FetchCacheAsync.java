/*
 * Runs one HTTP GET off the main thread and hands the first line of the reply to the listener's
 * callbackCache on the main thread. The request goes through the shared client and context in
 * CHControl, carries the stored session id as a PHPSESSID cookie and saves any cookie the server
 * returns as the new session id. setListener must be called before the task finishes, because
 * onPostExecute calls the listener without a null check.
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
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;

public class FetchCacheAsync extends AsyncTask<String, String, String> {

    public String TAG = CHControl.TAG + " - DeviceConnectAsync";
    CallBackListener mListener;
    private Activity activity;
    String state;
    private ArrayList<Feeder> feeders;
    int selected_feeder;

    public FetchCacheAsync(Activity a, ArrayList<Feeder> feeders, int selected_feeder) {
        activity = a;
        this.feeders = feeders;
        this.selected_feeder = selected_feeder;
    }

    @Override
    protected String doInBackground(String... args) {
        state = "active";
        // args[0] is the URL; other arguments are ignored.
        return fetchData(args[0]);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "PreExe: ServerConnect");
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Runs on the main thread; errors arrive here as exception messages in the same string as
        // normal replies.
        mListener.callbackCache(result);

        Log.d(TAG, "PostExe: ServerConnect");
    }

    @Override
    protected void onCancelled() {
        state = "cancelled";
        super.onCancelled();
    }

    protected String fetchData(String url) {
        String result = "";
        try {
            // Appended with '&', so the URL must already have a query string; the millisecond time
            // makes each request URL different.
            url += "&ts=" + System.currentTimeMillis();
            URL uri = new URL(url);
            // Replaces the shared client and context on every fetch, so any cookies held by the
            // previous client are dropped.
            CHControl.httpClient = new DefaultHttpClient();
            CHControl.localContext = new BasicHttpContext();
            HttpGet request = new HttpGet(uri.toString());

            // Sends the session id saved from earlier replies.
            request.setHeader("Cookie", "PHPSESSID=" + CHControl.appPrefs.getSID());

            HttpResponse response = CHControl.httpClient.execute(request, CHControl.localContext);
            CHControl.localContext.setAttribute("http.cookie-store", CHControl.httpClient.getCookieStore());

            // Only the first cookie's value is saved, and only when the server returned one.
            if (CHControl.httpClient.getCookieStore().getCookies().size() > 0) {
                CHControl.appPrefs.saveSID(CHControl.httpClient.getCookieStore().getCookies().get(0).getValue());
            }
            result = processResponse(response);
            Log.d(TAG, "" + result);
        } catch (IOException e) {
            Log.d(TAG, "CacheFetch Exception");
            // The result becomes the exception's message, which may be null.
            result = e.getMessage();
        }
        return result;
    }

    public void setListener(CallBackListener listener) {
        mListener = listener;
    }
    private String processResponse(HttpResponse response) {
        String r = "";

        try {
            InputStream in = response.getEntity().getContent();
            Reader reader = new InputStreamReader(in);
            BufferedReader buff = new BufferedReader(reader);
            // Only the first line of the body is returned; readLine gives null for an empty body.
            r = buff.readLine();

        } catch (IllegalStateException e) {
            r = e.getMessage();
        } catch (IOException e) {
            r = e.getMessage();
        }

        return r;
    }
}
