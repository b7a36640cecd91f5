/*
 * Checks that the app declares exactly one launcher activity, that it is MainActivity or a
 * subclass, and that it shows the phone and password fields.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherActivityShowsPhoneAndPasswordFields() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // A second launcher entry or none fails here, before any class is loaded.
        assertEquals(1, found.size());
        Class<?> launcher = Class.forName(found.get(0).activityInfo.name);
        // asSubclass throws ClassCastException when the launcher is not a MainActivity, so the
        // test fails with that cause.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher.asSubclass(MainActivity.class))
                .setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.phone_et));
        assertNotNull((EditText) activity.findViewById(R.id.pwd_et));
    }
}
