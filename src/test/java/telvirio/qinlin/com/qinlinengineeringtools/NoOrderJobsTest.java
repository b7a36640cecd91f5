package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** 录订单: the tab's two lists, an order's points, a new order and the three searches, against the stub. */
public class NoOrderJobsTest extends StubTest {

    /** The texts of the given ids in the row the list's adapter shows at position. */
    private static String row(AbsListView list, int position, int... ids) {
        View v = list.getAdapter().getView(position, null, list);
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() == 0 ? "" : " ").append(((TextView) v.findViewById(id)).getText());
        }
        return s.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the list's adapter holds count entries (headers and footers included). */
    private static void waitForCount(final Activity a, final int id, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((AbsListView) a.findViewById(id)).getAdapter().getCount() == count;
            }
        });
    }

    /** Waits until the activity has started a screen, and takes its intent. */
    private static Intent waitForStart(final Activity a) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(a).getNextStartedActivity();
    }

    private static void tap(Activity a, int id, int position) {
        AbsListView list = (AbsListView) a.findViewById(id);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Home on the 录订单 tab. Home reopens on the tab used last (shoyePosition); starting there keeps
     * the 上下刊 tab, which Home would show first, and its loads out of these jobs.
     */
    private static HomeActivity ordersTab() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("qlgc", 0).edit()
                .putString("shoyePosition", "2").commit();
        return home(2);
    }

    @Test
    public void tabListsUpAndDownOrdersAndOpensOne() throws Exception {
        HomeActivity home = ordersTab();
        // header + 2 上刊 orders of user 1 + footer
        waitForCount(home, R.id.find1Lv, 4);
        AbsListView up = (AbsListView) home.findViewById(R.id.find1Lv);
        assertEquals("万科城上刊登记 上刊 3/20", row(up, 1, R.id.order_name, R.id.order_type_tv, R.id.point_number));
        assertEquals("海岸城上刊补录 上刊 0/5", row(up, 2, R.id.order_name, R.id.order_type_tv, R.id.point_number));

        home.findViewById(R.id.under).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.find1R2).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.find1Rl).getVisibility());
        waitForCount(home, R.id.find1Lv2, 3);
        AbsListView down = (AbsListView) home.findViewById(R.id.find1Lv2);
        assertEquals("华润城下刊登记 下刊 1/8", row(down, 1, R.id.order_name, R.id.order_type_tv, R.id.point_number));

        tap(home, R.id.find1Lv2, 1);
        Intent open = waitForStart(home);
        assertEquals(OrderTaskDetailListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("302", open.getStringExtra("orderId"));
        assertEquals("华润城下刊登记", open.getStringExtra("orderName"));
    }

    /** Opens the points of order 301 (万科城上刊登记) from the 录订单 tab. */
    private Activity orderPoints() throws Exception {
        HomeActivity home = ordersTab();
        waitForCount(home, R.id.find1Lv, 4);
        tap(home, R.id.find1Lv, 1);
        Activity points = Robolectric.buildActivity(OrderTaskDetailListActivity.class, waitForStart(home)).setup().get();
        // 2 header cells + 3 points
        waitForCount(points, R.id.find1Lv, 5);
        return points;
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
        assertFalse(grid.getAdapter().isEnabled(0) || grid.getAdapter().isEnabled(1));
        assertEquals("蔚蓝海岸 东门 D0901", row(grid, 2, R.id.area_name, R.id.door_name, R.id.asset_number));
        assertEquals("桃源村 北门 D0903", row(grid, 4, R.id.area_name, R.id.door_name, R.id.asset_number));
        assertEquals("http://img.stub.example/img/close.png",
                grid.getAdapter().getView(3, null, grid).findViewById(R.id.photo).getTag());

        tap(points, R.id.find1Lv, 3);
        Intent detail = shadowOf(points).peekNextStartedActivity();
        assertEquals(OrderPointDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("蔚蓝海岸 西门", detail.getStringExtra("area_name") + " " + detail.getStringExtra("door_name"));
        assertEquals("http://img.stub.example/img/far.png", detail.getStringExtra("photo_prospect"));
        assertEquals("D0902", detail.getStringExtra("asset_number"));
        assertEquals("902", detail.getStringExtra("id"));
        assertTrue(points.isFinishing());

        Activity point = follow(points);
        assertEquals("西门", text(point, R.id.door_name));
        point.findViewById(R.id.back).performClick();
        Activity again = follow(point);
        waitForCount(again, R.id.find1Lv, 5);
        assertEquals("万科城上刊登记", text(again, R.id.xiaoqu_name));

        again.findViewById(R.id.add).performClick();
        Activity add = follow(again);
        assertEquals(NewOrderPointDetailActivity.class, add.getClass());
        assertEquals("301", text(add, R.id.task_id));
        add.findViewById(R.id.back).performClick();
        Activity last = follow(add);
        last.findViewById(R.id.back).performClick();
        assertTrue(last.isFinishing());
        assertEquals(null, shadowOf(last).getNextStartedActivity());
    }

    @Test
    public void newOrderIsCheckedAddedAndListed() throws Exception {
        HomeActivity home = ordersTab();
        home.findViewById(R.id.new_task).performClick();
        Activity task = follow(home);
        int[] choices = {R.id.select_phone_album_lin, R.id.photograph_lin};
        String[] words = {"下刊", "上刊"};
        for (int i = 0; i < 2; i++) {
            task.findViewById(R.id.task_type).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(choices[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(words[i], text(task, R.id.type));
            assertFalse(popup.isShowing());
        }

        String[][] cases = {{"", "", "请输入订单名称"}, {"欢乐海岸上刊", "", "请输入点位数量"},
                {"欢乐海岸上刊", "0", "点位数量不能为0"}, {"欢乐海岸上刊", "6", "添加成功"}};
        for (String[] c : cases) {
            ((EditText) task.findViewById(R.id.ordername)).setText(c[0]);
            ((EditText) task.findViewById(R.id.point_number)).setText(c[1]);
            task.findViewById(R.id.submit).performClick();
            waitForToast(c[2]);
        }
        assertTrue(task.isFinishing());

        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        waitForCount(home, R.id.find1Lv, 5);
        assertEquals("欢乐海岸上刊 上刊 0/6", row((AbsListView) home.findViewById(R.id.find1Lv), 3,
                R.id.order_name, R.id.order_type_tv, R.id.point_number));
    }

    /** Types the text (the screen lays itself out meanwhile) and presses the keyboard's search key. */
    private static void searchFor(EditText et, String text) {
        et.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Runs one search screen: empty query, no match, delete, a query, tap and cancel; returns what the tap opened. */
    private static Intent search(Activity s, String query, int rows, String none) throws Exception {
        EditText et = (EditText) s.findViewById(R.id.search_door_et);
        searchFor(et, "");
        waitForToast("请输入搜索的内容！");
        searchFor(et, none);
        waitForToast("找不到任何与“" + none + "”匹配的内容");
        assertEquals(0, ((AbsListView) s.findViewById(R.id.find1Lv)).getAdapter().getCount());
        s.findViewById(R.id.delete).performClick();
        assertEquals("", et.getText().toString());
        searchFor(et, query);
        waitForCount(s, R.id.find1Lv, rows);
        tap(s, R.id.find1Lv, 0);
        Intent open = waitForStart(s);
        s.findViewById(R.id.cancel).performClick();
        assertTrue(s.isFinishing());
        return open;
    }

    @Test
    public void searchesListMatchesAndOpenThem() throws Exception {
        HomeActivity home = ordersTab();
        home.findViewById(R.id.search_door).performClick();
        Intent up = search(follow(home), "万科", 1, "不存在");
        assertEquals(OrderTaskDetailListActivity.class.getName(), up.getComponent().getClassName());
        assertEquals("301", up.getStringExtra("orderId"));

        home.findViewById(R.id.under).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.find1Lv2).findViewById(R.id.search_door).performClick();
        Intent down = search(follow(home), "华润", 1, "万科");
        assertEquals("302", down.getStringExtra("orderId"));

        Activity points = orderPoints();
        points.findViewById(R.id.serch_content).performClick();
        Intent point = search(follow(points), "蔚蓝", 2, "天河");
        assertEquals(OrderPointDetailActivity.class.getName(), point.getComponent().getClassName());
        assertEquals("东门", point.getStringExtra("door_name"));
    }
}
