package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 我的 tab's tasks and installs of user 1, and its two searches, against the stub. */
@Config(qualifiers = "h1600dp")
public class MyTabTest extends StubTest {

    private HomeActivity home;

    @Test
    public void myTabSwitchesBetweenMyTasksAndInstallsAndOpensATask() throws Exception {
        View tab = myTab();
        ListView tasks = tab.findViewById(R.id.find1Lv), installs = tab.findViewById(R.id.find1Lv2);
        List<String> up = Arrays.asList("南山区桃源村1号", "南山区蔚蓝海岸2号", "福田区景田花园4号", "福田区香蜜湖5号", "南山区蔚蓝海岸8号");
        assertEquals(up, rows(tasks, 5, R.id.point_address));
        press(tab, R.id.under);
        assertEquals(Arrays.asList("福田区香蜜湖3号", "宝安区海雅花园6号", "宝安区翻身新村7号"), rows(tasks, 3, R.id.point_address));
        press(tab, R.id.sort_byPoint);
        assertEquals(Arrays.asList("海雅花园3栋门", "翻身新村1栋门", "桃源村5栋门", "香蜜湖4栋门"), rows(installs, 4, R.id.position_tx));
        assertEquals(View.GONE, tab.findViewById(R.id.find1Rl).getVisibility());
        press(tab, R.id.sort_byOrder);
        assertEquals(up, rows(tasks, 5, R.id.point_address));
        assertEquals(View.GONE, tab.findViewById(R.id.find1R2).getVisibility());

        tasks.performItemClick(tasks.getChildAt(1), 1, 0);
        Activity feedback = follow(home);
        assertEquals("桃源村1号门 上刊 深圳/南山区/桃源村 2024/06/01-2024/06/30 1001 1", text(feedback, R.id.title) + " "
                + text(feedback, R.id.task_type) + " " + text(feedback, R.id.community_name) + " "
                + text(feedback, R.id.paiqi_date) + " " + text(feedback, R.id.point_id) + " " + text(feedback, R.id.user_id));

        press(tab, R.id.sort_byPoint);
        rows(installs, 4, R.id.position_tx);
        try (ServerSocket closed = new ServerSocket(0)) { // no reply comes now: the list shows what it holds
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        press(tab, R.id.sort_byOrder);
        assertEquals(Arrays.asList(), rows(tasks, 0, R.id.point_address));
    }

    @Test
    public void searchesListMyMatchesAndOpenATask() throws Exception {
        View tab = myTab();
        ListView tasks = tab.findViewById(R.id.find1Lv), installs = tab.findViewById(R.id.find1Lv2);
        press(tab, R.id.under);
        rows(tasks, 3, R.id.point_address);
        header(tasks).findViewById(R.id.serch_content).performClick();
        Intent opened = search(follow(home), R.id.point_address, "香蜜湖", "福田区香蜜湖3号"); // 香蜜湖5号 is 上刊
        assertEquals(TaskFeedBackActivity.class.getName() + " 香蜜湖3号门 1003", opened.getComponent().getClassName()
                + " " + opened.getStringExtra("title_name") + " " + opened.getStringExtra("id"));

        press(tab, R.id.sort_byPoint);
        rows(installs, 4, R.id.position_tx);
        header(installs).findViewById(R.id.serch_content).performClick();
        search(follow(home), R.id.position_tx, "已生成订单", "海雅花园3栋门", "翻身新村1栋门"); // not other users' doors
    }

    /** Opens Home on the 我的 tab; returns the tab's view. */
    private View myTab() throws Exception {
        home = home(3);
        return home.getSupportFragmentManager().findFragmentByTag("我的").getView();
    }

    /** Presses a switch button; a frame passes, which on a phone comes before the reply. */
    private static void press(View tab, int button) {
        tab.findViewById(button).performClick();
        frame();
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /**
     * Waits until the list holds n rows besides header and footer and a frame has drawn them (the
     * screen is tall enough for them and the footer); returns the texts of view id in its rows.
     */
    private static List<String> rows(ListView list, int n, int id) throws Exception {
        waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == n);
        frame();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Runs a search screen: an empty query, a query and its rows, a tap on the first row, a query
     * that matches nothing, the delete button and cancel. Returns the intent the tap started.
     */
    private static Intent search(Activity screen, int column, String query, String... expected) throws Exception {
        EditText field = screen.findViewById(R.id.search_door_et);
        ListView list = screen.findViewById(R.id.find1Lv);
        type(field, "");
        assertEquals("请输入搜索的内容！", ShadowToast.getTextOfLatestToast());
        type(field, query);
        assertEquals(Arrays.asList(expected), rows(list, expected.length, column));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        type(field, "无此内容");
        waitFor(() -> "找不到任何与“无此内容”匹配的内容".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getCount());
        screen.findViewById(R.id.delete).performClick();
        assertEquals("", field.getText().toString());
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
        return opened;
    }

    /** Types the text and presses the keyboard's search key. */
    private static void type(EditText field, String text) {
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View header(ListView list) {
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
