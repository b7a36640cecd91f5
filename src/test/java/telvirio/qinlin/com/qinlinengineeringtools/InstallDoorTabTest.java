package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The 装门 tab: its door and patrol point lists, their two searches and the screens they open. */
public class InstallDoorTabTest extends StubTest {

    private static final int[] ROW = {R.id.neighbourhood, R.id.time, R.id.community_tx, R.id.position_tx,
            R.id.door_type_tx, R.id.state_tx, R.id.address, R.id.code};

    /**
     * Logs in and opens Home straight on 装门, as Home does when 装门 was the tab shown last (the
     * fragment saves shoyePosition "1"), so 上下刊 is not loaded first; waits for both lists.
     */
    private static HomeActivity installTab() throws Exception {
        prefs().putString("shoyePosition", "1").commit();
        final HomeActivity home = home(1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list(home, R.id.find1Lv).getCount() > 2 && list(home, R.id.find1Lv2).getCount() > 2;
            }
        });
        return home;
    }

    private static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("qlgc", 0).edit();
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The data rows of a list (headers and footers left out), each as its texts joined with "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int id : ROW) {
                TextView t = (TextView) row.findViewById(id);
                if (t != null) {
                    s.append(s.length() > 0 ? "|" : "").append(t.getText());
                }
            }
            rows.add(s.toString());
        }
        return rows;
    }

    /** Taps data row n of a list. */
    private static void tap(ListView list, int n) {
        int position = list.getHeaderViewsCount() + n;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens the search screen of a list through the search bar in the list's header. */
    private static Activity openSearch(HomeActivity home, ListView list) throws Exception {
        list.getAdapter().getView(0, null, list).findViewById(R.id.search_door).performClick();
        return follow(home);
    }

    /** Types the query, presses the keyboard's search key and waits for a toast or rows that match. */
    private static List<String> search(final Activity screen, final String query) throws Exception {
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.search_door_et)).setText(query);
        ((EditText) screen.findViewById(R.id.search_door_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> rows = rows(list(screen, R.id.find1Lv));
                return ShadowToast.getLatestToast() != null || !rows.isEmpty() && rows.get(0).contains(query);
            }
        });
        return rows(list(screen, R.id.find1Lv));
    }

    @Test
    public void tabListsDoorsAndPatrolPointsAndOpensThem() throws Exception {
        HomeActivity home = installTab();
        ListView doors = list(home, R.id.find1Lv), points = list(home, R.id.find1Lv2);
        List<String> shown = rows(doors);
        assertEquals(10, shown.size());
        assertEquals("香蜜湖|2024/03/02|深圳福田区|香蜜湖2栋门|双开门|已锁点|福田区香蜜湖1号", shown.get(0));
        assertTrue(shown.get(1).contains("|已生成订单|") && shown.get(2).contains("|已闲置|"));

        home.findViewById(R.id.install_taskII).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.findViewById(R.id.find1Rl).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.find1R2).getVisibility());
        assertEquals(4, rows(points).size());
        assertEquals("桃源村|2024/05/06 09:30|深圳南山区|桃源村1号点位|双开门|已闲置|南山区桃源村|P0601", rows(points).get(0));
        tap(points, 1);
        assertEquals("602", text(follow(home), R.id.point_id));

        home.findViewById(R.id.install_task).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.find1Rl).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.find1R2).getVisibility());
        tap(doors, 1);
        assertTrue(home.isFinishing());
        Activity door = follow(home);
        assertEquals("海雅花园", text(door, R.id.com_name));
        assertEquals("海雅花园3栋门", text(door, R.id.ad_point_name));
        assertEquals("SZ0002", text(door, R.id.ad_point_code));
        assertEquals("2", text(door, R.id.door_id));
        door.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), shadowOf(door).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bothSearchesListMatchesAndOpenTheTappedRow() throws Exception {
        HomeActivity home = installTab();
        Object[][] cases = {
                // list, query, rows, detail screen's view and the tapped row's value in it
                {R.id.find1Lv, "香蜜湖", 3, R.id.ad_point_name, "香蜜湖3栋门"},
                {R.id.find1Lv2, "村", 2, R.id.point_id, "603"}};
        for (Object[] c : cases) {
            Activity screen = openSearch(home, list(home, (Integer) c[0]));
            search(screen, "");
            assertEquals("请输入搜索的内容！", ShadowToast.getTextOfLatestToast());

            List<String> found = search(screen, (String) c[1]);
            assertEquals(c[2], found.size());
            for (String row : found) {
                assertTrue(row, row.split("\\|")[0].contains((String) c[1]));
            }
            assertEquals(View.VISIBLE, screen.findViewById(R.id.delete).getVisibility());
            tap(list(screen, R.id.find1Lv), 1);
            assertEquals(c[4], text(follow(screen), (Integer) c[3]));

            assertEquals(0, search(screen, "zzz").size());
            assertEquals("找不到任何与“zzz”匹配的内容", ShadowToast.getTextOfLatestToast());
            screen.findViewById(R.id.delete).performClick();
            assertEquals("", text(screen, R.id.search_door_et));
            screen.findViewById(R.id.cancel).performClick();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aChosenRegionNarrowsTheTabAndTheDoorSearch() throws Exception {
        // as SelectionAreaActivity saves the region chosen on the 装门 tab
        prefs().putString("regionalID1", "12").putString("regionalName1", "福田区").commit();
        HomeActivity home = installTab();
        List<String> doors = rows(list(home, R.id.find1Lv));
        assertEquals(5, doors.size());
        for (String row : doors) {
            assertTrue(row, row.contains("|深圳福田区|"));
        }
        assertEquals(1, rows(list(home, R.id.find1Lv2)).size());
        assertTrue(rows(list(home, R.id.find1Lv2)).get(0).startsWith("景田花园|"));

        List<String> found = search(openSearch(home, list(home, R.id.find1Lv)), "花园");
        assertEquals(2, found.size());
        for (String row : found) {
            assertTrue(row, row.startsWith("景田花园|"));
        }
    }
}
