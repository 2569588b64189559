/*
 * Popup shown for a tapped home-screen device widget. It loads the DeviceWidget stored under the
 * widget id in the intent, shows its name, and adds a fragment that inflates the widget's own
 * popup layout and shows its value. The fragment then hands that view to a device class found by
 * name, "za.co.dalveria.chcontrol.devices.Ox" plus the widget type, whose drawPopup method takes
 * an Activity, a DeviceWidget and the View and returns the View to display.
 */
package za.co.dalveria.chcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WidgetPopup extends Activity {

    public static final String EXTRA_WIDGET_ID = "WIDGET_ID";
    AppPreferences appPrefs;
    public static final String TAG = CHControl.TAG+" - widgetPopupActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_popup);

        appPrefs = new AppPreferences(this);

        // WidgetService puts the stored widget's id under this key; -1 is used when it is absent.
        int widgetId = getIntent().getIntExtra(EXTRA_WIDGET_ID, -1);
        DeviceWidget dw = appPrefs.getWidgetDevice(widgetId);
        TextView tv = (TextView)findViewById(R.id.widget_title);
        tv.setText(dw.getName());

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment(this, this, dw))
                    .commit();
        }
    }

    /**
     * The system recreates fragments through the no-argument constructor, which leaves these
     * fields unset; onCreateView then takes them from the hosting popup.
     */
    @SuppressLint("ValidFragment")
    public static class PlaceholderFragment extends Fragment {

        Context context;
        Activity activity;
        DeviceWidget dw;

        public PlaceholderFragment() {
        }

        public PlaceholderFragment(Context context, Activity activity, DeviceWidget dw){
            this.context = context;
            this.activity = activity;
            this.dw = dw;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // After system recreation the fields are empty, so the same lookup the activity does
            // is repeated from the hosting activity's intent.
            if (dw == null) {
                activity = getActivity();
                context = activity;
                dw = new AppPreferences(activity).getWidgetDevice(activity.getIntent().getIntExtra(EXTRA_WIDGET_ID, -1));
            }
            // Each widget names its own popup layout resource through getPopupID.
            View rootView = inflater.inflate(this.dw.getPopupID(), container, false);

            TextView state = (TextView)rootView.findViewById(R.id.widget_status);
            // The status line is the empty-state prefix string followed by the raw stored value.
            state.setText(getString(R.string.device_state_empty)+dw.getValue());

            return getWidgetPopupView(rootView);
        }

        public View getWidgetPopupView(View v){

            try
            {
                // The type is appended as is, so a type of "91" loads class Ox91 in the devices
                // package; newInstance needs a no-argument constructor there.
                Class<?> clazz = Class.forName("za.co.dalveria.chcontrol.devices.Ox"+dw.getType());
                Object t = clazz.newInstance();
                Class[] paramTypes = { Activity.class, DeviceWidget.class, View.class };
                Object[] args = { activity, dw, v };

                // Only methods declared on that class itself are searched, the first named
                // drawPopup is called, and setAccessible lets a private one run. With no match, v
                // comes back unchanged.
                Method mArray[] = clazz.getDeclaredMethods();
                for (int i = 0; i < mArray.length; i++){
                    Method m = mArray[i];
                    if(m.getName().equals("drawPopup")){
                        Log.i(TAG, "Reflection success");
                        m.setAccessible(true);
                        // The arguments must match drawPopup's parameter order; a mismatch raises
                        // IllegalArgumentException, caught below.
                        v = (View) m.invoke(t, args);
                        break;
                    }
                }
            }
            catch (NullPointerException
                        |IllegalAccessException
                        |ClassNotFoundException
                        |InvocationTargetException
                        |InstantiationException
                        |java.lang.InstantiationException
                        |IllegalArgumentException e){
                // Any failure, including an exception thrown inside drawPopup itself, is logged
                // and the plain inflated view with only its status text is returned.
                Log.d(TAG, "REFLECTION FAILED: " + e.getMessage());
            }
            return v;
        }

        /**
         * Logs an exception; a null message is reported as an error inside the named method.
         */
        private void handleExceptions(Exception e, String methodName){
            Log.d(TAG, "REFECLTION ERROR");
            if(e.getMessage() == null){
                Log.d(TAG, "Error in invoked method. Name: "+methodName);
            }
            Log.d(TAG, "Message: " + e.getMessage());
        }
    }
}
