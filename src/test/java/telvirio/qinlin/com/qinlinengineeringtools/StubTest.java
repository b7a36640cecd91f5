package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.concurrent.Callable;

import stub.StubServer;

/**
 * Base of the tests that run the app against the stand-in server: every http:// call of the app
 * goes to it through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
    /** Seed users of stubs/seed.json: user 1 of 深圳 (cityId 1), user 2 of 广州. */
    protected static final String ACCOUNT = "13800000001", PASSWORD = "123456";

    protected StubServer stub;

    /** Runs the real TabHost, so its tab indicators can be clicked (robolectric.properties names these). */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Before
    public void startStub() throws Exception {
        stub = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
    }

    @After
    public void stopStub() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        stub.stop();
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Logs in through the login screen's own fields and button; returns the login screen. */
    protected static MainActivity logIn(String account, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.phone_et)).setText(account);
        ((EditText) main.findViewById(R.id.pwd_et)).setText(password);
        main.findViewById(R.id.login).performClick();
        return main;
    }

    /** Logs in as user 1 and opens Home from the intent the login screen started, on the given tab. */
    protected static HomeActivity home(int tab) throws Exception {
        final Activity main = logIn(ACCOUNT, PASSWORD);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        HomeActivity home = (HomeActivity) follow(main);
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Opens the screen that the given one started last, with the intent it was started with. */
    protected static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }
}
