/*
 * Exercises the 上下刊 tab of Home, the order detail screen it opens, and the order and point
 * searches, against the seed data of user 1. upDownTab logs in on tab 0 and waits for three
 * orders. The tests then switch between the order and point lists, filter by the area strip and by
 * the 上刊/下刊 choice, and follow the intents that rows start. Some tests replace the server mid-run
 * with one on the same port, or stop it, to check that pulls end and that a failed page is asked
 * for again.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The 上下刊 tab, an order's detail screen and their three searches, run against the stub. */
public class UpDownJobsTest extends StubTest {

    /**
     * Set by upDownTab. Screens are started from Home itself, so the tests need the activity and
     * not only the tab's view.
     */
    private HomeActivity home;

    @After
    public void backToUp() {
        // Resetting to 1 keeps a test that picked 下刊 in the popup from leaving later tests on 下刊.
        HomeActivity.updown_task = 1; // static: the popup's choice outlives the screen
    }

    @Test
    public void upDownTabListsOrdersAndPointsOfTheChosenTypeAndArea() throws Exception {
        View tab = upDownTab();
        ListView orders = tab.findViewById(R.id.find1Lv), points = tab.findViewById(R.id.find1Lv2);
        // Row 0 of the orders shows the date range, the city and the uploaded over total points.
        View first = row(orders, 0);
        assertEquals("2024/06/01-2024/06/30 深圳 2/4",
                text(first, R.id.updown_task_starttime, R.id.put_city, R.id.number_points));

        // sort_byPoint switches to the point list, find1R2, and hides the order list.
        tab.findViewById(R.id.sort_byPoint).performClick();
        idle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.find1R2).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.find1Rl).getVisibility());
        AdapterView<?> areas = tab.findViewById(R.id.area_list);
        // The area strip is filled from the server with 全区, the unfiltered choice, first. Waiting
        // for its texts therefore waits for the load.
        waitFor(() -> texts(areas).equals(Arrays.asList("全区", "南山区", "福田区", "宝安区")));
        await(points, R.id.point_address, "南山区桃源村1号", "南山区蔚蓝海岸2号", "福田区景田花园4号", "福田区香蜜湖5号", "南山区蔚蓝海岸8号");

        // Index 2 is 福田区, after 全区 and 南山区, which narrows the points to that area's two 上刊 points.
        areas.performItemClick(areas.getChildAt(2), 2, 2);
        await(points, R.id.point_address, "福田区景田花园4号", "福田区香蜜湖5号");
        // up_re opens the type popup. downtask picks 下刊, which leaves one point in the same area.
        home.findViewById(R.id.up_re).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.downtask).performClick();
        await(points, R.id.point_address, "福田区香蜜湖3号");
        assertEquals("下刊", text(home, R.id.up_tv));

        // The point row opens the feedback screen. Its fields join the title, the type, the
        // community path, the point name and the point id.
        tap(points, 0);
        Activity feedback = follow(home);
        assertEquals("香蜜湖3号门 下刊 深圳/福田区/香蜜湖 3号点位 1003", text(feedback, R.id.title, R.id.task_type,
                R.id.community_name, R.id.ad_point_name, R.id.point_id));

        tab.findViewById(R.id.sort_byOrder).performClick();
        idle();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.find1Rl).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.find1R2).getVisibility());
        // Back on the order list, row 0 is order 101. Its intent carries the order's fields as
        // strings, with areaList as the text of a map.
        tap(orders, 0);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("101 春季饮料广告 深圳 4 2 2024/06/01-2024/06/30 {11=南山区, 12=福田区}",
                detail.getStringExtra("orderId") + " " + detail.getStringExtra("orderName") + " "
                        + detail.getStringExtra("putCity") + " " + detail.getStringExtra("pointNums") + " "
                        + detail.getStringExtra("uploadpointnum") + " " + detail.getStringExtra("date") + " "
                        + detail.getStringExtra("areaList"));
    }

    @Test
    public void orderDetailShowsTheOrderAndSwitchesBetweenItsUpAndDownLists() throws Exception {
        // The detail is reached by tapping order 101 on the tab.
        tap((ListView) upDownTab().findViewById(R.id.find1Lv), 0);
        Activity detail = follow(home);
        ListView up = detail.findViewById(R.id.find1Lv), down = detail.findViewById(R.id.find1Lv2);
        // The detail's up list shows only this order's 3 points, out of the 5 the tab showed.
        await(up, R.id.point_address, "南山区桃源村1号", "南山区蔚蓝海岸2号", "福田区景田花园4号");
        assertEquals("春季饮料广告 深圳 2024/06/01-2024/06/30 2/4 上刊", text(detail, R.id.xiaoqu_name,
                R.id.delivery, R.id.task_time, R.id.point, R.id.task_type_tv));
        AdapterView<?> areas = detail.findViewById(R.id.area_list);
        // Only the order's own two areas follow 全区 in the strip.
        assertEquals(Arrays.asList("全区", "南山区", "福田区"), texts(areas));

        detail.findViewById(R.id.downtask).performClick();
        await(down, R.id.point_address, "福田区香蜜湖3号");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.find1R2).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.find1Rl).getVisibility());
        assertEquals("下刊", text(detail, R.id.task_type_tv));
        // Index 1 is 南山区, which has no 下刊 points, so await with no texts waits for an empty list.
        areas.performItemClick(areas.getChildAt(1), 1, 1);
        await(down, R.id.point_address);

        detail.findViewById(R.id.uptask).performClick();
        idle();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.find1Rl).getVisibility());
        // Back on 上刊, the same area leaves the two 南山区 points.
        areas.performItemClick(areas.getChildAt(1), 1, 1);
        await(up, R.id.point_address, "南山区桃源村1号", "南山区蔚蓝海岸2号");
        tap(up, 1); // status "0": nothing uploaded yet, so picArr is empty
        Activity feedback = follow(detail);
        assertEquals("蔚蓝海岸2号门 上刊 1002 1", text(feedback, R.id.title, R.id.task_type, R.id.point_id, R.id.user_id));

        // Back from the detail starts Home and finishes the detail.
        detail.findViewById(R.id.back).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void searchesListMatchesAndOpenTheTappedRow() throws Exception {
        View tab = upDownTab();
        ListView orders = tab.findViewById(R.id.find1Lv), points = tab.findViewById(R.id.find1Lv2);
        // openSearch clicks the bar in the list's header row. The result tapped by search opens
        // the order detail.
        Intent opened = started(search(openSearch(home, orders, R.id.serch_content), "手机", "无此内容",
                R.id.updown_task_title, 0, "手机新品发布"));
        assertEquals(TaskDetailActivity.class.getName() + " 102 手机新品发布 1/3", opened.getComponent().getClassName()
                + " " + opened.getStringExtra("orderId") + " " + opened.getStringExtra("orderName") + " "
                + opened.getStringExtra("uploadpointnum") + "/" + opened.getStringExtra("pointNums"));

        tab.findViewById(R.id.sort_byPoint).performClick();
        idle();
        opened = started(search(openSearch(home, points, R.id.serch_content), "香蜜湖", "无此内容",
                R.id.point_address, 0, "福田区香蜜湖5号")); // 香蜜湖3号 is 下刊
        // The point search result opens the feedback screen for point 1005.
        assertFeedback(opened, "香蜜湖5号门 1005");

        tab.findViewById(R.id.sort_byOrder).performClick();
        tap(orders, 0);
        Activity detail = follow(home);
        // The detail screen's own search bar searches within this order's points.
        detail.findViewById(R.id.search_door).performClick();
        opened = started(search(follow(detail), "景田", "无此内容", R.id.point_address, 0, "福田区景田花园4号"));
        assertFeedback(opened, "景田花园4号门 1004");

        // This second search is run by hand, so the result row can be tapped without the no-match
        // and cancel steps of search.
        detail.findViewById(R.id.search_door).performClick();
        Activity search = follow(detail);
        type(search, "蔚蓝");
        ListView found = search.findViewById(R.id.find1Lv);
        await(found, R.id.point_address, "南山区蔚蓝海岸2号"); // status "0": picArr is empty
        tap(found, 0);
        assertFeedback(started(search), "蔚蓝海岸2号门 1002");
    }

    @Test
    public void orderDetailPagesOnInTheChosenAreaAndEndsAFailedPull() throws Exception {
        tap((ListView) upDownTab().findViewById(R.id.find1Lv), 0);
        Intent open = started(home);
        // A copy of the same intent with an empty areaList JSON leaves the strip with 全区 alone.
        Activity none = Robolectric.buildActivity(TaskDetailActivity.class, new Intent(open).putExtra("areaList", "{}")).setup().get();
        assertEquals(Arrays.asList("全区"), texts(none.findViewById(R.id.area_list))); // an order with no areas
        // The real intent opens the detail with both of the order's areas.
        Activity detail = Robolectric.buildActivity(TaskDetailActivity.class, open).setup().get();
        ListView up = detail.findViewById(R.id.find1Lv), down = detail.findViewById(R.id.find1Lv2);
        AdapterView<?> areas = detail.findViewById(R.id.area_list);
        await(up, R.id.point_address, "南山区桃源村1号", "南山区蔚蓝海岸2号", "福田区景田花园4号");
        detail.findViewById(R.id.downtask).performClick();
        await(down, R.id.point_address, "福田区香蜜湖3号");
        pullEnds(down, false); // an empty page 1; then 南山区 starts at its page 0, which has no 下刊 points
        areas.performItemClick(areas.getChildAt(1), 1, 1);
        await(down, R.id.point_address);

        // 上刊 under 南山区: load-more asks for 南山区's page 1, here empty (any other gets a row of 福田区)
        detail.findViewById(R.id.uptask).performClick();
        areas.performItemClick(areas.getChildAt(1), 1, 1);
        await(up, R.id.point_address, "南山区桃源村1号", "南山区蔚蓝海岸2号");
        // Stopping the stub frees its port for this test's own server. Requests still reach that
        // port through the proxy settings.
        noNetwork();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", stub.port()), 0);
        other.createContext("/", ex -> {
            // The request body is the posted form, so the check matches the area id sent with the
            // page request.
            byte[] body = ("{\"code\":0,\"data\":[" + (new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .contains("areaId=11") ? "" : "{\"type\":\"1\",\"status\":\"1\",\"community_name\":\"景田花园\","
                    + "\"req_time\":\"2024-06-30\",\"addr\":\"福田区景田花园9号\"}") + "]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        // After the load-more, the list still shows just the two 南山区 points.
        pullEnds(up, false);
        await(up, R.id.point_address, "南山区桃源村1号", "南山区蔚蓝海岸2号");

        other.stop(0); // no network: 下刊's refresh ends; so do both lists' with a gateway's error page
        detail.findViewById(R.id.downtask).performClick();
        // With nothing listening, the refresh has to end anyway, and pullEnds waits for that.
        pullEnds(down, true);
        // From here, every request gets a 200 answer with an HTML body.
        answerAll("<html>502 Bad Gateway</html>");
        pullEnds(down, true);
        detail.findViewById(R.id.uptask).performClick();
        pullEnds(up, true);
    }

    /** Opens Home on the 上下刊 tab and waits for the city's orders; returns the tab's view. */
    private View upDownTab() throws Exception {
        // Tab 0 is 上下刊.
        home = home(0);
        // The tab's fragment is found by its tag, so the ids below resolve inside that tab and not
        // elsewhere in Home.
        View tab = home.getSupportFragmentManager().findFragmentByTag("上下刊").getView();
        // Waiting for the three titles waits for the city's orders to load.
        await((ListView) tab.findViewById(R.id.find1Lv), R.id.updown_task_title, "春季饮料广告", "手机新品发布", "家电促销");
        return tab;
    }

    /**
     * The class name, title_name and id are compared as one string, so a failure shows all three
     * values.
     */
    private static void assertFeedback(Intent opened, String titleAndId) {
        assertEquals(TaskFeedBackActivity.class.getName() + " " + titleAndId, opened.getComponent().getClassName()
                + " " + opened.getStringExtra("title_name") + " " + opened.getStringExtra("id"));
    }

    /**
     * Reads the strip's child views rather than its adapter, so it counts only the areas already
     * laid out.
     */
    private static List<String> texts(AdapterView<?> strip) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            out.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return out;
    }

    @Test
    public void pointSearchesTakeRowsOnTheMainThreadEndEachPullAndAskAFailedPageAgain() throws Exception {
        // Opened directly, with order 101, city 1 and type 1 passed as extras.
        Activity detail = Robolectric.buildActivity(SearchDetailPositionActivity.class, new Intent()
                .putExtra("orderId", "101").putExtra("cityId", 1).putExtra("type", 1)).setup().get();
        // searchKeepsRows checks that the rows did not change before the main thread took the
        // reply; await then checks the result.
        await(searchKeepsRows(detail, "景田"), R.id.point_address, "福田区景田花园4号");

        Activity search = Robolectric.buildActivity(SearchPositionActivity.class,
                new Intent().putExtra("cityId", 1).putExtra("type", 1)).setup().get();
        // A pull-down with an empty field has to end, showing the prompt toast.
        pullEnds(search, true); // nothing typed
        assertEquals("请输入搜索的内容！", ShadowToast.getTextOfLatestToast());
        await(searchKeepsRows(search, "香蜜湖"), R.id.point_address, "福田区香蜜湖5号");
        pullEnds(search, false); // page 1 is empty
        type(search, "蔚蓝"); // a new search: its next page is page 1 again
        await(search.findViewById(R.id.find1Lv), R.id.point_address, "南山区蔚蓝海岸2号", "南山区蔚蓝海岸8号");
        int port = stub.port();
        // With the server gone, the load-more fails and shows the timeout toast.
        noNetwork();
        pullEnds(search, false);
        assertEquals("网络异常，请求超时~", ShadowToast.getTextOfLatestToast());
        List<String> asked = new CopyOnWriteArrayList<>(); // the forms the next load-more sends
        HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pages.createContext("/", ex -> {
            asked.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of 0 makes HttpServer send the body chunked, with no fixed length.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write("{\"code\":0,\"msg\":\"ok\",\"data\":[]}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        pages.start();
        pullEnds(search, false);
        pages.stop(0);
        // The first request after the failure has to ask for page 1 again (rowNum=1), so the
        // failed page is not skipped.
        assertTrue(asked.toString(), asked.get(0).startsWith("rowNum=1&"));
    }

    @Test
    public void orderSearchTakesItsRowsOnTheMainThread() throws Exception {
        View tab = upDownTab();
        // Runs the empty pull, the query and the off-main-thread check on the order search opened
        // from the header of the orders list.
        searchTwice(openSearch(home, tab.findViewById(R.id.find1Lv), R.id.serch_content), "手机");
    }
}
