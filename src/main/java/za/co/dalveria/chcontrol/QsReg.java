/*
 * Collects Cloud Hub registration details from the form, packs them into a JSON object and sends
 * them through HttpClientAsync with the REG action. A blocking progress dialog is shown before the
 * request and removed in callbackString, the only listener callback this screen acts on. A reply
 * of "1" finishes the activity with RESULT_OK for its caller. Any other non-null reply is shown as
 * a toast, and the user stays on the form to try again.
 */
package za.co.dalveria.chcontrol;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class QsReg extends AppCompatActivity implements CallBackListener{

    public String TAG = "CHControl - Register";
    AppPreferences appPrefs;
    /**
     * Dialog shown for one registration request. hideProgress sets it back to null, so a repeated
     * hide does nothing.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPrefs = new AppPreferences(this);
        setContentView(R.layout.activity_qs_reg);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        // When return on keyboard is clicked, initiate registration
        EditText eTx = (EditText) findViewById(R.id.pass2);
        // The action key on the second password field submits the form, just like the register
        // button.
        eTx.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handled here, so the keyboard's Go is not followed by an Enter key that acts
                // again; of a hardware Enter only the key down acts.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) regOnClick();
                // Returning true consumes every action, including the ignored key-up, so the field
                // does no default handling of its own.
                return true;
            }
        });

        // Add touch listener to register button
        Button b = (Button) findViewById(R.id.login_button);
        // Swaps the button background while it is pressed and restores it on release or cancel.
        b.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setBackgroundResource(R.drawable.button_background);
                else
                    v.setBackgroundResource(R.drawable.button_background_click);

                // Returning false leaves the click itself to the button's normal handling.
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qs_reg, menu);
        // Shows the up arrow in the toolbar. Its selection goes to the default branch of
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.login:
                regOnClick();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * For when the login button is clicked.
     *
     * @param v
     */
    public void login(View v) {
        // Button entry point. The view argument is ignored and the same submit path runs.
        regOnClick();
    }

    /**
     * Read text of input fields and attempt registration
     */
    public void regOnClick() {

        // Every exit path must hide this dialog: the JSON failure branch below, or otherwise
        // callbackString once the request replies.
        showProgress();

        try {
            // Each form field goes under its own short key. Both password entries are sent as
            // typed, with no check here that they match or are non-empty.
            JSONObject jsobj = new JSONObject();

            EditText et = (EditText) findViewById(R.id.user_name);
            jsobj.put("n", et.getText().toString());

            et = (EditText) findViewById(R.id.dcs_key);
            jsobj.put("id", et.getText().toString());

            et = (EditText) findViewById(R.id.dcs_name);
            jsobj.put("mn", et.getText().toString());

            et = (EditText) findViewById(R.id.email);
            jsobj.put("e", et.getText().toString());

            et = (EditText) findViewById(R.id.pass1);
            jsobj.put("p", et.getText().toString());

            et = (EditText) findViewById(R.id.pass2);
            jsobj.put("p2", et.getText().toString());



            // The activity passes itself as both context and listener, so the reply comes back
            // through callbackString.
            HttpClientAsync async = new HttpClientAsync(this);
            async.setListener(this);
            // Attempt registration
            async.execute("REG",getString(R.string.dcs_reg_url),jsobj.toString());

        } catch (JSONException e) {
            // On a JSON failure the request is never sent, so the non-cancelable dialog must be
            // closed here or it would stay on screen.
            Log.d(TAG,e.getMessage());
            Toast.makeText(this, "Error adding Cloud Hub", Toast.LENGTH_SHORT).show();
            hideProgress();
        }


    }

    public void showProgress()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait...");
        progressDialog.setMessage("Registering Cloud Hub, this will only take a moment...");
        // Not cancelable, so the form cannot be submitted again while a request is running; only
        // hideProgress closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress()
    {
        // Guards against a second call, or a call before showProgress, when the field is null.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Apart from callbackString, the listener callbacks here are left empty because registration
     * only gets a string reply.
     */
    @Override
    public void callbackDevice(Device d, int mode, int pos, View v, String extras) {

    }

    @Override
    public void callbackDeviceList(String result, String tag) {

    }

    @Override
    public void callback(int childPosition) {

    }

    @Override
    public void callbackStatus(int status) {

    }

    @Override
    public void callbackGCM() {

    }

    @Override
    public void callbackEdit(Device target, AlertDialog ad, int mode) {

    }

    @Override
    public void callbackFeeder(Feeder result, boolean cache) {

    }

    @Override
    public void callbackString(String result) {
        hideProgress();

        // The constant is compared first, so a null reply does not throw. "1" is the success code.
        if ("1".equals(result))
        {
            // RESULT_OK tells the activity that started this one that the hub was registered.
            setResult(RESULT_OK);
            finish();
        }
        else if (result != null)
        {
            // Any other non-null reply is shown as it was received. A null reply shows nothing,
            // but the dialog is already closed.
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void callbackCache(String result) {

    }

    @Override
    public void updateProgressDialog() {

    }

    @Override
    public void callbackServer(Feeder feeder, int action, boolean reload) {

    }

    @Override
    public void callbackDelete() {

    }
}
