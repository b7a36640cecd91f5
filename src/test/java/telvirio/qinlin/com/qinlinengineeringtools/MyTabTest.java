/*
 * Tests the 我的 tab of user 1 against the stub on a 1600 dp tall screen: switching between 上刊
 * tasks, 下刊 tasks and installed doors, opening a task's feedback screen, and the two search
 * screens. UP, DOWN and DOORS hold the rows expected in each list, and the helpers press a switch
 * and let one frame pass before waiting for rows.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The 我的 tab's tasks and installs of user 1, and its two searches, against the stub. */
@Config(qualifiers = "h1600dp")
public class MyTabTest extends StubTest {

    /**
     * Expected values in list order: UP and DOWN are task addresses, DOORS the installs'
     * positions.
     */
    private static final String[] UP = {"南山区桃源村1号", "南山区蔚蓝海岸2号", "福田区景田花园4号", "福田区香蜜湖5号", "南山区蔚蓝海岸8号"},
            DOWN = {"福田区香蜜湖3号", "宝安区海雅花园6号", "宝安区翻身新村7号"},
            DOORS = {"海雅花园3栋门", "翻身新村1栋门", "桃源村5栋门", "香蜜湖4栋门"};

    /**
     * Set by myTab, so tests can follow what Home starts.
     */
    private HomeActivity home;

    @Test
    public void myTabSwitchesBetweenMyTasksAndInstallsAndOpensATask() throws Exception {
        View tab = myTab();
        ListView tasks = tab.findViewById(R.id.find1Lv), installs = tab.findViewById(R.id.find1Lv2);
        press(tab, R.id.under);
        await(tasks, R.id.point_address, DOWN);
        press(tab, R.id.sort_byPoint);
        await(installs, R.id.position_tx, DOORS);
        assertEquals(View.GONE, tab.findViewById(R.id.find1Rl).getVisibility());
        press(tab, R.id.sort_byOrder);
        await(tasks, R.id.point_address, UP);
        assertEquals(View.GONE, tab.findViewById(R.id.find1R2).getVisibility());

        tapEnds(home, tasks);
        tap(tasks, 0);
        Activity feedback = follow(home);
        assertEquals("桃源村1号门 上刊 深圳/南山区/桃源村 2024/06/01-2024/06/30 1001 1", text(feedback, R.id.title,
                R.id.task_type, R.id.community_name, R.id.paiqi_date, R.id.point_id, R.id.user_id));

        press(tab, R.id.sort_byPoint);
        await(installs, R.id.position_tx, DOORS);
        // The socket closes at the end of the try, so its port accepts no connection while the
        // proxy points there.
        try (ServerSocket closed = new ServerSocket(0)) { // no reply comes now: the list shows what it holds
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        press(tab, R.id.sort_byOrder);
        await(tasks, R.id.point_address);
        for (ListView list : new ListView[]{tasks, installs}) { // each lays out its own footer
            for (int i = 0; i < list.getChildCount(); i++) {
                assertEquals(list, list.getChildAt(i).getParent());
            }
        }
    }

    @Test
    public void searchesListMyMatchesAndOpenATask() throws Exception {
        View tab = myTab();
        ListView tasks = tab.findViewById(R.id.find1Lv), installs = tab.findViewById(R.id.find1Lv2);
        press(tab, R.id.under);
        await(tasks, R.id.point_address, DOWN);
        // Row 0 of the 香蜜湖 matches is the 下刊 task; the started intent must carry its title and id.
        Intent opened = started(search(openSearch(home, tasks, R.id.serch_content), "香蜜湖", "无此内容",
                R.id.point_address, 0, "福田区香蜜湖3号")); // 香蜜湖5号 is 上刊
        assertEquals(TaskFeedBackActivity.class.getName() + " 香蜜湖3号门 1003", opened.getComponent().getClassName()
                + " " + opened.getStringExtra("title_name") + " " + opened.getStringExtra("id"));

        press(tab, R.id.sort_byPoint);
        await(installs, R.id.position_tx, DOORS);
        search(openSearch(home, installs, R.id.serch_content), "已生成订单", "无此内容", R.id.position_tx, 0,
                "海雅花园3栋门", "翻身新村1栋门"); // not other users' doors
    }

    /**
     * Opens Home on the 我的 tab and waits for its 上刊 tasks (a switch sooner races their reply, which
     * may come last); returns the tab's view.
     */
    private View myTab() throws Exception {
        home = home(3);
        View tab = home.getSupportFragmentManager().findFragmentByTag("我的").getView();
        await(tab.findViewById(R.id.find1Lv), R.id.point_address, UP);
        return tab;
    }

    /** Presses a switch button; a frame passes, which on a phone comes before the reply. */
    private static void press(View tab, int button) {
        tab.findViewById(button).performClick();
        frame();
    }

    @Test
    public void bothSearchesTakeRowsOnTheMainThreadAndEndARefreshWithNothingTyped() throws Exception {
        // Both search screens are built directly, given the city here and userId 1 by extras.
        RuntimeEnvironment.getApplication().getSharedPreferences("qlgc", 0).edit().putInt("cityId", 1).commit();
        Intent mine = new Intent().putExtra("userId", "1").putExtra("type", 1);
        Activity installs = Robolectric.buildActivity(SearchMyInstallActivity.class, mine).setup().get();
        Activity tasks = Robolectric.buildActivity(SearchPositionMeTaskActivity.class, mine).setup().get();
        for (Activity search : new Activity[]{installs, tasks}) {
            // Refreshing with nothing typed must end the refresh and ask for input by toast, on
            // each screen.
            pullEnds(search, true);
            assertEquals("请输入搜索的内容！", ShadowToast.getTextOfLatestToast());
        }
        await(searchKeepsRows(installs, "已生成订单"), R.id.position_tx, "海雅花园3栋门", "翻身新村1栋门");
        await(searchKeepsRows(tasks, "香蜜湖"), R.id.point_address, "福田区香蜜湖5号");
    }
}
