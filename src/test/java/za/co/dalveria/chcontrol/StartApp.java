package za.co.dalveria.chcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its launcher would, with the stand-in server, and prints what the screen
 * shows: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * With -Dlogin=EMAIL:PASSWORD it goes on through the intro and the login to the main screen.
 */
public class StartApp extends AppBase {

    @Test
    public void start() {
        Activity a = follow(Robolectric.buildActivity(CHControl.class).setup().get());
        String login = System.getProperty("login");
        if (login != null && !login.isEmpty()) {
            ((IntroActivity) a).onDonePressed();
            QsmLogin l = (QsmLogin) follow(a);
            ((EditText) l.findViewById(R.id.login_email)).setText(login.split(":")[0]);
            ((EditText) l.findViewById(R.id.login_password)).setText(login.split(":")[1]);
            l.findViewById(R.id.login_button).performClick();
            waitUntil(() -> l.progressDialog == null);
            a = follow(l);
            if (a instanceof CHControl) {
                CHControl c = (CHControl) a;
                waitUntil(() -> c.deviceList.getAdapter() != null && c.deviceList.getAdapter().getCount() > 0
                        && ((Device) c.deviceList.getAdapter().getItem(0)).getLastPacket() != null);
            }
        }
        System.out.println("Screen: " + a.getClass().getSimpleName());
        for (String s : texts(a.getWindow().getDecorView())) System.out.println("  " + s);
        ListView list = a.findViewById(R.id.device_list);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  | " + String.join("  ", texts(row(list, i))));
        }
    }

    /** The activity that the given one went on to, while it started one. */
    private Activity follow(Activity a) {
        waitUntil(() -> true);
        Intent next = shadowOf(a).getNextStartedActivity();
        while (next != null) {
            a = Robolectric.buildActivity(classOf(next), next).setup().get();
            waitUntil(() -> true);
            next = shadowOf(a).getNextStartedActivity();
        }
        return a;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent i) {
        try {
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
