/*
 * Declares the result callbacks that a listener receives; AddDevice registers itself with
 * HttpClientAsync through setListener and reacts only in callbackString.
 */
package za.co.dalveria.chcontrol;

import android.app.AlertDialog;
import android.view.View;

public interface CallBackListener {

    public void callbackFeeder(Feeder result, boolean end);
    public void callbackDeviceList(String result, String cmd);
    public void callbackEdit(Device target, AlertDialog ad, int mode);
    public void callbackDevice(Device d, int mode, int pos, View v, String extras);
    public void callbackServer(Feeder feeder, int pos, boolean end);
    public void updateProgressDialog();
    public void callbackStatus(int status);
    public void callbackDelete();
    public void callbackGCM();
    public void callback(int childPosition);
    /**
     * Carries a raw result string; AddDevice treats null or "0" as failure.
     */
    public void callbackString(String result);
    public void callbackCache(String result);
}
