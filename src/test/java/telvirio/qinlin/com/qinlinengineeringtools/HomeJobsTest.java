/*
 * Robolectric tests that drive HomeActivity through its views against the stub server: switching
 * the four tabs and checking title, header buttons and location text, signing out through its
 * confirm popup, and choosing an area on the 装门 tab. Home finishes when the area screen opens and
 * a new Home is started when it closes, so chooseArea and backHome walk that hand-off by hand,
 * with lifecycle calls in a fixed order.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import fragment.InstallDoorFragment;
import fragment.MyFragment;
import fragment.NoOrderUpAndDownJournalFragment;
import fragment.UpAndDownFragment;

/** Home's tabs, sign out and choosing a region, through the screens against the stub. */
public class HomeJobsTest extends StubTest {

    @Test
    public void eachTabShowsItsFragmentAndHeaderAndHomeReopensOnTheLastOne() throws Exception {
        HomeActivity home = home(0);
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        // Titles and fragment classes are indexed by tab, so tab i must show fragments[i] with
        // titles[i] as its header text.
        String[] titles = {"上下刊", "装门", "录订单", "我的"};
        Class<?>[] fragments = {UpAndDownFragment.class, InstallDoorFragment.class,
                NoOrderUpAndDownJournalFragment.class, MyFragment.class};
        for (int i = 0; i < 4; i++) {
            tabs.getTabWidget().getChildTabViewAt(i).performClick();
            idle();
            assertTrue(titles[i], fragments[i].isInstance(showing(home)));
            assertEquals(titles[i], text(home, R.id.title));
            // Only 我的 (index 3) shows sign-out, only 装门 (1) the location picker, only 录订单 (2) the
            // new-task button.
            assertEquals(i == 3, shown(home, R.id.sign_out));
            assertEquals(i == 1, shown(home, R.id.location_re));
            assertEquals(i == 2, shown(home, R.id.new_task));
            // While no area is chosen, the location text stays at the whole-city default on every
            // tab.
            assertEquals("深圳-全区", text(home, R.id.location_tv));
        }
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        idle();
        // A freshly built Home must reopen on the tab clicked last, here 装门, with its location
        // picker showing.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(showing(again) instanceof InstallDoorFragment);
        assertEquals("装门", text(again, R.id.title));
        assertTrue(shown(again, R.id.location_re));
    }

    @Test
    public void signOutAsksFirstThenClearsTheLoginAndOpensTheLoginScreen() throws Exception {
        HomeActivity home = home(3);
        home.findViewById(R.id.sign_out).performClick();
        // The confirm dialog is found as the app's latest popup; the second sign-out click shows
        // this same instance again.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Cancel must only close the popup, leaving Home open.
        popup.getContentView().findViewById(R.id.cancel).performClick();
        assertFalse(popup.isShowing());
        assertFalse(home.isFinishing());

        home.findViewById(R.id.sign_out).performClick();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.sure).performClick();
        idle();
        // Confirming must empty the whole qlgc preferences file, not only the login keys.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("qlgc", 0).getAll().isEmpty());
        assertEquals("退出成功!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void aChosenAreaFiltersTheInstallListsAndEachWayOutReturnsWithNone() throws Exception {
        HomeActivity home = home(1);
        SelectionAreaActivity areas = chooseArea(home);
        ListView list = (ListView) areas.findViewById(R.id.region_listv);
        // The area screen lists three rows, 南山区 first; tapping it must close the screen and start
        // Home again.
        assertEquals(3, count(list));
        assertEquals("南山区", text(row(list, 0), R.id.area_name));
        tap(list, 0);
        home = backHome(areas);
        assertEquals("深圳-南山区", text(home, R.id.location_tv));
        // After choosing 南山区, each door and patrol row shows 深圳南山区 only.
        for (String area : installRows(home)) {
            assertEquals("深圳南山区", area);
        }

        // Three ways out of the area screen, the 全区 button, the cancel button and the back key,
        // must each bring the location back to the whole city, with rows of both 南山区 and 福田区
        // listed again.
        for (int way = 0; way < 3; way++) {
            areas = chooseArea(home);
            if (way == 0) {
                areas.findViewById(R.id.all_qu).performClick();
            } else if (way == 1) {
                areas.findViewById(R.id.canle).performClick();
            } else {
                areas.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            home = backHome(areas);
            assertEquals("深圳-全区", text(home, R.id.location_tv));
            List<String> all = installRows(home);
            assertTrue(all.toString(), all.contains("深圳南山区") && all.contains("深圳福田区"));
        }
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Fragment showing(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /** Taps 装门's location; Home finishes, and is destroyed once the area screen is shown, before the user picks. */
    private static SelectionAreaActivity chooseArea(HomeActivity home) throws Exception {
        home.findViewById(R.id.location_re).performClick();
        // Tapping the location finishes Home at once.
        assertTrue(home.isFinishing());
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        // Pause comes before following the started intent, stop and destroy after it, the order
        // Android uses when one activity replaces another, so Home is gone before the area is
        // picked.
        host.callActivityOnPause(home);
        SelectionAreaActivity areas = (SelectionAreaActivity) follow(home);
        host.callActivityOnStop(home);
        host.callActivityOnDestroy(home);
        // Callers get the screen only once its 全区 button is visible.
        waitFor(() -> shown(areas, R.id.all_qu));
        return areas;
    }

    private static HomeActivity backHome(Activity areas) throws Exception {
        assertTrue(areas.isFinishing());
        return (HomeActivity) follow(areas);
    }

    /** The city and area of each row of 装门's door list and, after tapping its segment, its patrol list. */
    private static List<String> installRows(HomeActivity home) throws Exception {
        ListView doors = home.findViewById(R.id.find1Lv), patrols = home.findViewById(R.id.find1Lv2);
        // Both lists must have rows before the segment switch, so neither list is read empty.
        waitFor(() -> count(doors) > 0 && count(patrols) > 0);
        // The patrol list is shown only after its segment is tapped, and its rows are read while
        // it shows.
        home.findViewById(R.id.install_taskII).performClick();
        idle();
        assertTrue(patrols.isShown());
        // Door rows come first, then patrol rows, in one list.
        List<String> shown = rows(doors, R.id.community_tx);
        shown.addAll(rows(patrols, R.id.community_tx));
        return shown;
    }
}
