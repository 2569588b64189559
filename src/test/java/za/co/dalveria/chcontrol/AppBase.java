package za.co.dalveria.chcontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cloudstub.CloudServer;

/**
 * Starts the stand-in cloud server for each test and gives the app a clean start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppBase {
    protected CloudServer server;
    protected AppPreferences prefs;
    /** What the app's background threads threw: on a device, each would crash the app. */
    protected final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            crashes.add(e);
            e.printStackTrace();
        });
        server = CloudServer.start();
        prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        CHControl.appPrefs = prefs;
        CHControl.feeders = null;
        CHControl.cbl = null;
        CHControl.login_state = false;
        CHControl.state = "online";
    }

    @After
    public void stopServer() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        server.stop();
    }

    /** The seeded account, with the intro watched, as after an earlier login. */
    protected void signedIn() {
        prefs.setAppIntroStatus(true);
        prefs.saveUsername("demo@example.com");
        prefs.savePassword("demo123");
    }

    /** The main screen of a signed-in user, once it shows the first hub's devices. */
    protected CHControl startMain() {
        signedIn();
        final CHControl a = Robolectric.buildActivity(CHControl.class).setup().get();
        waitUntil(() -> a.deviceList.getAdapter() != null && CHControl.login_state && a.deviceList.getAdapter().getCount() > 0
                && ((DeviceListAdapter) a.deviceList.getAdapter()).getItem(0).getLastPacket() != null);
        return a;
    }

    /** Runs the main looper until the condition holds, while requests run on their threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The row the list shows for its i-th device. */
    protected static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** Every text shown in a view tree, in order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
