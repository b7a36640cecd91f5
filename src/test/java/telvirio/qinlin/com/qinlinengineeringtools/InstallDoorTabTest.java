/*
 * Robolectric tests for the 装门 tab's door list and patrol point list against the stub server: rows
 * as shown, switching the segment between them, the screen each row opens, both searches, a saved
 * region narrowing them, and paging by pull refresh through a dropped network and error replies.
 * Tests start through installTab, which seeds the saved tab before Home opens, and compare each
 * row as the texts of its known views joined with "|".
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

/** The 装门 tab: its door and patrol point lists, their two searches and the screens they open. */
public class InstallDoorTabTest extends StubTest {

    /**
     * Views a row may hold, in the order their texts are joined; one missing from a row's layout
     * is skipped, so a door row gives 7 parts and a point row 8.
     */
    private static final int[] ROW = {R.id.neighbourhood, R.id.time, R.id.community_tx, R.id.position_tx,
            R.id.door_type_tx, R.id.state_tx, R.id.address, R.id.code};

    /**
     * Logs in and opens Home straight on 装门, as Home does when 装门 was the tab shown last (the
     * fragment saves shoyePosition "1"), so 上下刊 is not loaded first; waits for both lists.
     */
    private static HomeActivity installTab() throws Exception {
        // Written before Home is built, since Home picks its first tab from it.
        prefs().putString("shoyePosition", "1").commit();
        HomeActivity home = home(1);
        // Waits for both lists, not only the one shown, because later steps switch to the patrol
        // list without waiting again.
        waitFor(() -> list(home, R.id.find1Lv).getCount() > 2 && list(home, R.id.find1Lv2).getCount() > 2);
        return home;
    }

    private static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("qlgc", 0).edit();
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The item rows of a list, each as its texts joined with "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            View row = row(list, i);
            StringBuilder s = new StringBuilder();
            for (int id : ROW) {
                TextView t = (TextView) row.findViewById(id);
                if (t != null) {
                    // A separator goes only between texts; an empty text still takes its place, so
                    // "a", "" and "b" give "a||b" and positions stay fixed.
                    s.append(s.length() > 0 ? "|" : "").append(t.getText());
                }
            }
            rows.add(s.toString());
        }
        return rows;
    }

    @Test
    public void tabListsDoorsAndPatrolPointsAndOpensThem() throws Exception {
        HomeActivity home = installTab();
        ListView doors = list(home, R.id.find1Lv), points = list(home, R.id.find1Lv2);
        List<String> shown = rows(doors);
        // 10 is one page; the stub has 13 doors in 深圳, and the other 3 come only with a pull.
        assertEquals(10, shown.size());
        assertEquals("香蜜湖|2024/03/02|深圳福田区|香蜜湖2栋门|双开门|已锁点|福田区香蜜湖1号", shown.get(0));
        // Rows 1 and 2 check two further states, 已生成订单 and 已闲置.
        assertTrue(shown.get(1).contains("|已生成订单|") && shown.get(2).contains("|已闲置|"));

        home.findViewById(R.id.install_taskII).performClick();
        idle();
        // The segment buttons swap which container is visible, find1Rl for doors and find1R2 for
        // points.
        assertEquals(View.GONE, home.findViewById(R.id.find1Rl).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.find1R2).getVisibility());
        assertEquals(4, rows(points).size());
        assertEquals("桃源村|2024/05/06 09:30|深圳南山区|桃源村1号点位|双开门|已闲置|南山区桃源村|P0601", rows(points).get(0));
        tap(points, 1);
        // The point screen gets the tapped row's id, 602 for row 1.
        assertEquals("602", text(follow(home), R.id.point_id));

        home.findViewById(R.id.install_task).performClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.find1Rl).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.find1R2).getVisibility());
        tap(doors, 1);
        // Opening a door finishes Home; the door screen's back key then starts a new Home, as the
        // last assert checks.
        assertTrue(home.isFinishing());
        Activity door = follow(home);
        assertEquals("海雅花园", text(door, R.id.com_name));
        assertEquals("海雅花园3栋门", text(door, R.id.ad_point_name));
        assertEquals("SZ0002", text(door, R.id.ad_point_code));
        assertEquals("2", text(door, R.id.door_id));
        door.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), shadowOf(door).getNextStartedActivity().getComponent().getClassName());

        tapEnds(home, doors);
        tapEnds(home, points);
        // a row recycled for a point with no update time (602) keeps no time of the row before
        assertEquals("", text(points.getAdapter().getView(2, row(points, 0), points), R.id.time));
    }

    @Test
    public void bothSearchesListMatchesAndOpenTheTappedRow() throws Exception {
        HomeActivity home = installTab();
        Object[][] cases = {
                // list, query, rows' neighbourhoods, detail screen's view and row 1's value in it
                {R.id.find1Lv, "香蜜湖", new String[]{"香蜜湖", "香蜜湖", "香蜜湖"}, R.id.ad_point_name, "香蜜湖3栋门"},
                {R.id.find1Lv2, "村", new String[]{"桃源村", "翻身新村"}, R.id.point_id, "603"}};
        for (Object[] c : cases) {
            Activity screen = openSearch(home, list(home, (Integer) c[0]), R.id.search_door);
            // "zzz" serves as a query that no row matches; row 1 of the matches is the one whose
            // screen is opened and checked.
            Activity detail = follow(search(screen, (String) c[1], "zzz", R.id.neighbourhood, 1, (String[]) c[2]));
            assertEquals(c[4], text(detail, (Integer) c[3]));
        }
    }

    @Test
    public void aChosenRegionNarrowsTheTabAndTheDoorSearch() throws Exception {
        // as SelectionAreaActivity saves the region chosen on the 装门 tab
        prefs().putString("regionalID1", "12").putString("regionalName1", "福田区").commit();
        HomeActivity home = installTab();
        List<String> doors = rows(list(home, R.id.find1Lv));
        // With region 12, 福田区, saved, 5 doors remain, each in 深圳福田区, and one patrol point, 景田花园.
        assertEquals(5, doors.size());
        for (String row : doors) {
            assertTrue(row, row.contains("|深圳福田区|"));
        }
        assertEquals(1, rows(list(home, R.id.find1Lv2)).size());
        assertTrue(rows(list(home, R.id.find1Lv2)).get(0).startsWith("景田花园|"));

        // 花园 would also match 海雅花园 in 宝安区, so seeing only two 景田花园 rows proves the saved region
        // still applies in the search.
        Activity screen = openSearch(home, list(home, R.id.find1Lv), R.id.search_door);
        type(screen, "花园");
        await(list(screen, R.id.find1Lv), R.id.neighbourhood, "景田花园", "景田花园");
    }

    @Test
    public void patrolSearchTakesRowsOnTheMainThreadAndEndsARefreshOnAnErrorPage() throws Exception {
        // The search screen is built on its own, with only the city id seeded.
        prefs().putInt("cityId", 1).commit();
        Activity search = Robolectric.buildActivity(SearchPatroltaskActivity.class).setup().get();
        await(searchKeepsRows(search, "村"), R.id.neighbourhood, "桃源村", "翻身新村");
        // From here every request gets an HTML error page instead of JSON; the refresh must still
        // end and the two rows found stay.
        answerAll("<html>502 Bad Gateway</html>");
        pullEnds(search, true);
        assertEquals(2, count(list(search, R.id.find1Lv)));
    }

    @Test
    public void doorSearchEndsAnEmptyPullAndLoadsAgainAFailedPage() throws Exception {
        HomeActivity home = installTab();
        Activity screen = openSearch(home, list(home, R.id.find1Lv), R.id.search_door);
        ListView found = list(screen, R.id.find1Lv);
        searchTwice(screen, "门"); // all 13 doors of 深圳, 10 a page
        // Pulling up loads page 1, the last 3 doors.
        pull(screen, false);
        waitFor(() -> found.getCount() == 13);
        type(screen, "门"); // a new search: page 0, then page 1 again
        waitFor(() -> found.getCount() == 10);
        // The port is kept so a new stub can start on it after the network is cut, and the same
        // screen reaches it again.
        int port = stub.port();
        noNetwork();
        pull(screen, false);
        // A failed page shows the timeout toast and must not count as loaded: the next pull asks
        // for page 1 again and reaches 13.
        waitForToast("网络异常，请求超时~");
        stub = StubServer.start(port);
        pull(screen, false);
        waitFor(() -> found.getCount() == 13);
    }

    @Test
    public void doorListLoadsAgainAFailedPageAndEmptiesOnAnErrorPage() throws Exception {
        HomeActivity home = installTab();
        ListView doors = list(home, R.id.find1Lv);
        int port = stub.port();
        noNetwork();
        pullEnds(home, false); // page 1 fails
        stub = StubServer.start(port);
        pullEnds(home, false); // page 1 again: the last three doors
        assertEquals(13, count(doors));
        answerAll("{\"code\":1,\"msg\":\"没有数据\"}");
        pullEnds(home, true); // page 0 with an error code: no door of before stays
        assertEquals(0, count(doors));
    }
}
