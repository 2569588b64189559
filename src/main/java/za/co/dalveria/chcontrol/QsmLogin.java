/*
 * Signs the user in. The form is pre-filled with the last saved username and password from
 * AppPreferences, and submitting sends them through HttpClientAsync with the LOGIN action. The
 * reply arrives in callbackString: "1" saves the credentials, sets CHControl.login_state and moves
 * to CHControl, while "0" shows an incorrect-credentials toast. The menu can also open QsReg for a
 * result, and onActivityResult reports the registration outcome in a Snackbar. The user and pass
 * fields are filled on each submit and read again on success, so the values saved are the ones
 * that were sent.
 */
package za.co.dalveria.chcontrol;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class QsmLogin extends AppCompatActivity implements CallBackListener {

    public String TAG = "CHControl - Login";
    AppPreferences appPrefs;

    ProgressDialog progressDialog;
    /**
     * Request code that links startRegActivity to its branch in onActivityResult.
     */
    public static final int REG_ACT = 952;

    /**
     * Hold the values from the latest submit until the reply arrives; callbackString saves exactly
     * these.
     */
    String user;
    String pass;

    /**
     * Last registration snackbar. LENGTH_INDEFINITE keeps it on screen until it is dismissed or
     * replaced.
     */
    Snackbar sb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPrefs = new AppPreferences(this);

        setContentView(R.layout.activity_qsm_login);

        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);

        user = appPrefs.getLastUser();
        pass = appPrefs.getLastPass();

        // equals is called on the stored value directly, so getLastUser must return a non-null
        // string, empty when nothing was saved.
        if (!user.equals(""))
        {
            // Set username to last used
            EditText eTx = (EditText) findViewById(R.id.login_email);
            eTx.setText(user);
        }

        // The password field is looked up outside the if because the editor listener below is
        // attached to it whatever was saved.
        EditText eTx = (EditText) findViewById(R.id.login_password);

        if (!pass.equals(""))
        {
            // Set password to last used
            eTx.setText(pass);
        }

        // When return on keyboard is clicked, initiate sign in
        eTx.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handled here, so the keyboard's Go is not followed by an Enter key that acts
                // again; of a hardware Enter only the key down acts.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) loginOnClick();
                // Returning true consumes every action, including the ignored key-up, so the field
                // does no default handling of its own.
                return true;
            }
        });

        // Add touch listener to login button
        Button b = (Button) findViewById(R.id.login_button);
        // Swaps the button background while it is pressed; returning false leaves the click to the
        // button's normal handling.
        b.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setBackgroundResource(R.drawable.button_background);
                else
                    v.setBackgroundResource(R.drawable.button_background_click);

                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qsm_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.login:
                loginOnClick();
                return true;
            case R.id.action_register:
                startRegActivity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public void startRegActivity()
    {
        Intent i = new Intent(this, QsReg.class);
        // Started for a result, so the registration outcome comes back to onActivityResult under
        // REG_ACT.
        startActivityForResult(i, REG_ACT);
    }

    /**
     * For when the login button is clicked.
     *
     * @param v
     */
    public void login(View v) {
        loginOnClick();
    }

    /**
     * Function is called when onClick for either login button or 'next' key on soft
     * keyboard is clicked.
     */
    public void loginOnClick() {

        // The dialog is closed only in callbackString, so it stays up until the login request
        // replies.
        showProgress();

        EditText et = (EditText) findViewById(R.id.login_email);
        user = et.getText().toString();

        et = (EditText) findViewById(R.id.login_password);
        pass = et.getText().toString();

        // This activity is the listener, so the reply comes back through callbackString.
        HttpClientAsync async = new HttpClientAsync(this);
        async.setListener(this);
        // Attempt login
        async.execute("LOGIN",getString(R.string.login_url), user, pass, "on");

    }

    public void showProgress()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait...");
        progressDialog.setMessage("Logging you in, this will only take a moment...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress()
    {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Set to null so a second hide, or one with no dialog, does nothing.
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes match no case and are ignored.
        switch (requestCode)
        {
            case REG_ACT:
                // Any other result code, including backing out of QsReg, is reported as a failed
                // registration.
                if (resultCode == RESULT_OK)
                {
                    sb = Snackbar.make(findViewById(R.id.content),"Cloud Hub registered, check email for validation", Snackbar.LENGTH_INDEFINITE);
                    sb.show();
                }
                else {
                    sb = Snackbar.make(findViewById(R.id.content),"Failed to register Cloud Hub...", Snackbar.LENGTH_INDEFINITE);
                    sb.show();
                }

                break;
        }

    }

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

        // The dialog is closed on every reply, before the result is checked.
        hideProgress();

        // Only "0" and "1" are handled. Any other reply, including null, just closes the dialog
        // and shows no message.
        if ("0".equals(result))
        {
            Toast.makeText(this, "Username or password incorrect", Toast.LENGTH_SHORT).show();
        }
        else if ("1".equals(result))
        {
            // Success
            // Save user credentials
            appPrefs.saveUsername(user);
            // Both the current credentials and the last-used pair are saved; onCreate reads the
            // last-used pair to pre-fill the form.
            appPrefs.savePassword(pass);
            appPrefs.saveLastUsername(user);
            appPrefs.saveLastPassword(pass);
            // Sets the shared static sign-in flag before CHControl is started.
            CHControl.login_state = true;
            // Start new activity and finish login task
            startActivity(new Intent(this, CHControl.class));

            // Finishing removes the login screen from the back stack, so pressing back in
            // CHControl does not return here.
            finish();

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
