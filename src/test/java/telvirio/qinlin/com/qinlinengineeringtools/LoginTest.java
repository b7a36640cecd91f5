/*
 * Logs in against the stub through MainActivity and checks both outcomes: right credentials finish
 * the screen, start Home and save the user's city and id in qlgc; a wrong password shows the
 * server's message as a toast and keeps the screen open.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class LoginTest extends StubTest {

    @Test
    public void loginOpensHomeWithTheUsersCitySaved() throws Exception {
        final MainActivity main = logIn(ACCOUNT, PASSWORD);
        // The login reply arrives asynchronously, so the test polls until the screen finishes
        // instead of checking at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        assertEquals(HomeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("qlgc", 0);
        assertEquals("深圳", saved.getString("cityName", null));
        // cityId is stored as an int and id as a string, so each is read with its own getter.
        assertEquals(1, saved.getInt("cityId", 0));
        assertEquals("1", saved.getString("id", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        final MainActivity main = logIn(ACCOUNT, "000000");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(false, main.isFinishing());
    }
}
