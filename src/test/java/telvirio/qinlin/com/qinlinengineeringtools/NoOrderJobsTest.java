/*
 * Drives the 录订单 tab of Home against the server that StubTest starts. It covers the up and down
 * order lists, an order's point grid with its detail and add screens, the new-order form and the
 * three search screens. Each test begins with ordersTab, which saves tab 2 as the last-used tab
 * before logging in. Screens are chained with follow, which builds the activity from the intent
 * the previous screen started. waitFor runs the main looper while replies arrive on other threads.
 * Two tests replace the server with a fixed answer, or with none, to exercise the failure paths.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** 录订单: the tab's two lists, an order's points, a new order and the three searches, against the stub. */
public class NoOrderJobsTest extends StubTest {

    /**
     * Home on the 录订单 tab. Home reopens on the tab used last (shoyePosition); starting there keeps
     * the 上下刊 tab, which Home would show first, and its loads out of these jobs.
     */
    private static HomeActivity ordersTab() throws Exception {
        // commit() writes synchronously, so the saved tab is in place before home(2) logs in and
        // Home reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("qlgc", 0).edit()
                .putString("shoyePosition", "2").commit();
        return home(2);
    }

    @Test
    public void tabListsUpAndDownOrdersAndOpensOne() throws Exception {
        HomeActivity home = ordersTab();
        // find1Lv holds the 上刊 orders and find1Lv2 the 下刊 orders. count leaves out their header
        // and footer rows.
        AbsListView up = home.findViewById(R.id.find1Lv), down = home.findViewById(R.id.find1Lv2);
        waitFor(() -> count(up) == 2); // 2 上刊 orders of user 1
        // The last column is uploaded points over total points: 3 of 20 for the first order, 0 of
        // 5 for the second.
        assertEquals("万科城上刊登记 上刊 3/20", text(row(up, 0), R.id.order_name, R.id.order_type_tv, R.id.point_number));
        assertEquals("海岸城上刊补录 上刊 0/5", text(row(up, 1), R.id.order_name, R.id.order_type_tv, R.id.point_number));

        // under switches to the 下刊 list, which shows find1R2 and hides find1Rl.
        home.findViewById(R.id.under).performClick();
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.find1R2).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.find1Rl).getVisibility());
        waitFor(() -> count(down) == 1);
        assertEquals("华润城下刊登记 下刊 1/8", text(row(down, 0), R.id.order_name, R.id.order_type_tv, R.id.point_number));

        // tap adds the header count, so row 0 is the first order, 302.
        tap(down, 0);
        Intent open = started(home);
        assertEquals(OrderTaskDetailListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("302", open.getStringExtra("orderId"));
        assertEquals("华润城下刊登记", open.getStringExtra("orderName"));
        // started removed the intent it returned, so an empty queue here proves that neither the
        // header row nor the footer row started anything.
        tapEnds(home, (ListView) down);
        tapEnds(home, (ListView) up);
    }

    /** Opens the points of order 301 (万科城上刊登记) from the 录订单 tab. */
    private Activity orderPoints() throws Exception {
        HomeActivity home = ordersTab();
        AbsListView up = home.findViewById(R.id.find1Lv);
        waitFor(() -> count(up) == 2);
        tap(up, 0);
        Activity points = follow(home);
        waitForGrid(points);
        return points;
    }

    /** Waits for the 2 header cells and 3 points in the grid of order 301's points. */
    private static void waitForGrid(Activity points) throws Exception {
        AbsListView grid = points.findViewById(R.id.find1Lv);
        // 5 is 2 header cells plus 3 points. The grid is not a ListView, so count includes the
        // header cells.
        waitFor(() -> count(grid) == 5);
    }

    @Test
    public void orderPointsShowInTheGridAndOpenTheirScreens() throws Exception {
        Activity points = orderPoints();
        assertEquals("深圳", text(points, R.id.delivery));
        assertEquals("万科城上刊登记", text(points, R.id.xiaoqu_name));
        assertEquals("20", text(points, R.id.point));
        assertEquals("2", text(points, R.id.area_num));
        assertEquals("3", text(points, R.id.point_num));
        AbsListView grid = (AbsListView) points.findViewById(R.id.find1Lv);
        // Both header cells are disabled, so tapping them cannot open a point.
        assertFalse(grid.getAdapter().isEnabled(0) || grid.getAdapter().isEnabled(1));
        assertEquals("蔚蓝海岸 东门 D0901", text(row(grid, 2), R.id.area_name, R.id.door_name, R.id.asset_number));
        assertEquals("桃源村 北门 D0903", text(row(grid, 4), R.id.area_name, R.id.door_name, R.id.asset_number));
        // Row 3, the middle point, is checked by the URL its photo view carries as its tag.
        assertEquals("http://img.stub.example/img/close.png", row(grid, 3).findViewById(R.id.photo).getTag());

        tap(grid, 3);
        // peek leaves the intent queued, so follow below can still take it.
        Intent detail = shadowOf(points).peekNextStartedActivity();
        assertEquals(OrderPointDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("蔚蓝海岸 西门", detail.getStringExtra("area_name") + " " + detail.getStringExtra("door_name"));
        assertEquals("http://img.stub.example/img/far.png", detail.getStringExtra("photo_prospect"));
        assertEquals("D0902", detail.getStringExtra("asset_number"));
        assertEquals("902", detail.getStringExtra("id"));
        // The grid screen finishes when it opens a point, which is why back from the point has to
        // reopen it.
        assertTrue(points.isFinishing());

        Activity point = follow(points);
        assertEquals("西门", text(point, R.id.door_name));
        point.findViewById(R.id.back).performClick();
        // Back from the point starts the grid screen again for the same order, and that screen
        // reloads its points.
        Activity again = follow(point);
        waitForGrid(again);
        assertEquals("万科城上刊登记", text(again, R.id.xiaoqu_name));
        // a reload's points reach the grid's adapter on the main thread, with its notify: while the main
        // looper does not run, the grid keeps the points it shows
        AbsListView grid2 = again.findViewById(R.id.find1Lv);
        // The item is kept by identity, so any swap of the adapter's data shows up as a different
        // object.
        Object shown = grid2.getAdapter().getItem(2);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(again);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(again);
        // For 1.5 s without idling the main looper, the shown item stays the same object. The
        // reload started by pause and resume therefore changes no rows off the main thread.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(5)) {
            assertSame(shown, grid2.getAdapter().getItem(2));
        }
        // waitFor idles the looper, so the queued update can land; item 2 then becomes a new
        // object.
        waitFor(() -> grid2.getAdapter().getItem(2) != shown);
        // From here on, every request gets an empty data array.
        answerAll("{\"code\":0,\"msg\":\"ok\",\"data\":[]}"); // a refresh finds the order without points now
        pullEnds(again, true);
        // 2 is the header cells alone.
        assertEquals(2, grid2.getAdapter().getCount()); // the header's row alone

        again.findViewById(R.id.add).performClick();
        Activity add = follow(again);
        assertEquals(NewOrderPointDetailActivity.class, add.getClass());
        assertEquals("301", text(add, R.id.task_id));
        add.findViewById(R.id.back).performClick();
        Activity last = follow(add);
        // Back on this reopened grid starts nothing and only finishes it.
        last.findViewById(R.id.back).performClick();
        assertTrue(last.isFinishing());
        assertEquals(null, shadowOf(last).getNextStartedActivity());
    }

    @Test
    public void newOrderIsCheckedAddedAndListed() throws Exception {
        HomeActivity home = ordersTab();
        home.findViewById(R.id.new_task).performClick();
        Activity task = follow(home);
        // The two popup choices, paired by index with the type text each one sets: the first gives
        // 下刊, the second 上刊.
        int[] choices = {R.id.select_phone_album_lin, R.id.photograph_lin};
        String[] words = {"下刊", "上刊"};
        for (int i = 0; i < 2; i++) {
            task.findViewById(R.id.task_type).performClick();
            // getLatestPopupWindow returns the popup that the click just showed.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(choices[i]).performClick();
            idle();
            assertEquals(words[i], text(task, R.id.type));
            assertFalse(popup.isShowing());
        }

        // Each case is an order name, a point count and the expected toast. The checks run in
        // order (empty name, empty count, zero count), and only the last case passes all of them.
        String[][] cases = {{"", "", "请输入订单名称"}, {"欢乐海岸上刊", "", "请输入点位数量"},
                {"欢乐海岸上刊", "0", "点位数量不能为0"}, {"欢乐海岸上刊", "6", "添加成功"}};
        for (String[] c : cases) {
            ((EditText) task.findViewById(R.id.ordername)).setText(c[0]);
            ((EditText) task.findViewById(R.id.point_number)).setText(c[1]);
            task.findViewById(R.id.submit).performClick();
            // The toast is polled for, because the success toast follows a network reply.
            waitForToast(c[2]);
        }
        // A successful submit closes the form.
        assertTrue(task.isFinishing());

        // Pausing and resuming Home makes it reload the list, which now has the new order as a
        // third row.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        AbsListView up = home.findViewById(R.id.find1Lv);
        waitFor(() -> count(up) == 3);
        // 0/6 means none of the 6 points entered has been uploaded yet.
        assertEquals("欢乐海岸上刊 上刊 0/6", text(row(up, 2), R.id.order_name, R.id.order_type_tv, R.id.point_number));
    }

    @Test
    public void searchesListMatchesAndOpenThem() throws Exception {
        HomeActivity home = ordersTab();
        home.findViewById(R.id.search_door).performClick();
        // search runs the whole search script and returns the screen. started then takes the
        // intent that the tap on row 0 launched.
        Intent up = started(search(follow(home), "万科", "不存在", R.id.order_name, 0, "万科城上刊登记"));
        assertEquals(OrderTaskDetailListActivity.class.getName(), up.getComponent().getClassName());
        assertEquals("301", up.getStringExtra("orderId"));

        home.findViewById(R.id.under).performClick();
        idle();
        // The 下刊 list's search bar is looked up inside find1Lv2, because the 上刊 list also holds a
        // view with this id.
        home.findViewById(R.id.find1Lv2).findViewById(R.id.search_door).performClick();
        Intent down = started(search(follow(home), "华润", "万科", R.id.order_name, 0, "华润城下刊登记"));
        assertEquals("302", down.getStringExtra("orderId"));

        Activity points = orderPoints();
        points.findViewById(R.id.serch_content).performClick();
        // In the point search, the query matches two doors of one area, and row 0 is the one
        // tapped.
        Intent point = started(search(follow(points), "蔚蓝", "天河", R.id.door_name, 0, "东门", "西门"));
        assertEquals(OrderPointDetailActivity.class.getName(), point.getComponent().getClassName());
        assertEquals("东门", point.getStringExtra("door_name"));
    }

    @Test
    public void searchesEndAnEmptyPullAndTakeTheirRowsOnTheMainThread() throws Exception {
        HomeActivity home = ordersTab();
        home.findViewById(R.id.search_door).performClick();
        // searchTwice checks that a pull-down on an empty field ends with the prompt, and that the
        // rows are not replaced off the main thread; this is repeated for each of the three
        // searches.
        searchTwice(follow(home), "万科");
        home.findViewById(R.id.under).performClick();
        idle();
        home.findViewById(R.id.find1Lv2).findViewById(R.id.search_door).performClick();
        searchTwice(follow(home), "华润");
        Activity points = orderPoints();
        points.findViewById(R.id.serch_content).performClick();
        searchTwice(follow(points), "蔚蓝");
    }

    @Test
    public void newOrderEndsItsProgressWhenTheSubmitFails() throws Exception {
        HomeActivity home = ordersTab();
        home.findViewById(R.id.new_task).performClick();
        Activity task = follow(home);
        ((EditText) task.findViewById(R.id.ordername)).setText("欢乐海岸上刊");
        ((EditText) task.findViewById(R.id.point_number)).setText("6");
        View progress = task.findViewById(R.id.llProgressPublish);
        // Stopping the server makes the first submit fail to connect.
        noNetwork();
        for (int i = 0; i < 2; i++) { // no network, then a gateway's error page
            if (i == 1) {
                // In the second round, the server answers 200 with a body that is not JSON; both
                // rounds must end with the same toast.
                answerAll("<html>502 Bad Gateway</html>");
            }
            task.findViewById(R.id.submit).performClick();
            // The progress view shows at once and has to be hidden again whichever way the request
            // fails.
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor(() -> progress.getVisibility() == View.GONE);
            assertEquals("网络异常，请求超时~", ShadowToast.getTextOfLatestToast());
        }
        // A failed submit leaves the form open, so it can be sent again.
        assertFalse(task.isFinishing());
    }
}
