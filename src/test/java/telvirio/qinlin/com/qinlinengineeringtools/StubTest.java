package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stub.StubServer;

/**
 * Base of the tests that run the app against the stand-in server: every http:// call of the app
 * goes to it through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
    /** Seed users of stubs/seed.json: user 1 of 深圳 (cityId 1), user 2 of 广州. */
    protected static final String ACCOUNT = "13800000001", PASSWORD = "123456";

    protected StubServer stub;
    /** Stands on the stub's port after {@link #answerAll(String)}. */
    private HttpServer other;

    /** Runs the real TabHost, so its tab indicators can be clicked (robolectric.properties names these). */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Before
    public void startStub() throws Exception {
        stub = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
    }

    @After
    public void stopStub() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        stub.stop();
        if (other != null) {
            other.stop(0);
        }
    }

    /** Stops the stand-in server: every call of the app then fails, as with no network. */
    protected void noNetwork() {
        stub.stop();
    }

    /** Puts a server on the stub's port that answers every call with body (e.g. a gateway's error page). */
    protected void answerAll(String body) throws IOException {
        int port = stub.port();
        stub.stop();
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        other.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        other.start();
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Logs in through the login screen's own fields and button; returns the login screen. */
    protected static MainActivity logIn(String account, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.phone_et)).setText(account);
        ((EditText) main.findViewById(R.id.pwd_et)).setText(password);
        main.findViewById(R.id.login).performClick();
        return main;
    }

    /** Logs in as user 1 and opens Home from the intent the login screen started, on the given tab. */
    protected static HomeActivity home(int tab) throws Exception {
        Activity main = logIn(ACCOUNT, PASSWORD);
        waitFor(main::isFinishing);
        HomeActivity home = (HomeActivity) follow(main);
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        idle();
        return home;
    }

    /** Waits until the given screen has started another, and takes the intent it was started with. */
    protected static Intent started(Activity from) throws Exception {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Opens the screen that the given one started (waiting for it), with the intent it was started with. */
    protected static Activity follow(Activity from) throws Exception {
        Intent next = started(from);
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a frame pass, in which the lists lay out what their adapters hold. */
    protected static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    protected static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The texts of the given views in the screen, joined with spaces. */
    protected static String text(Activity screen, int... ids) {
        return text(screen.getWindow().getDecorView(), ids);
    }

    protected static String text(View in, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) in.findViewById(id)).getText().toString());
        }
        return String.join(" ", texts);
    }

    private static int headers(AbsListView list) {
        return list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
    }

    /** How many item rows the list's adapter holds, header and footer views left out. */
    protected static int count(AbsListView list) {
        int n = list.getAdapter().getCount() - headers(list);
        return list instanceof ListView ? n - ((ListView) list).getFooterViewsCount() : n;
    }

    /** Item row i of the list (header views left out), as the list's adapter makes it. */
    protected static View row(AbsListView list, int i) {
        return list.getAdapter().getView(i + headers(list), null, list);
    }

    /** The texts of the given view in each item row. */
    protected static List<String> rows(AbsListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    /**
     * Waits until the list has been told of its adapter's rows and these show exactly the given texts
     * in the given view; then a frame lays them out.
     */
    protected static void await(AbsListView list, int id, String... texts) throws Exception {
        waitFor(() -> list.getCount() == list.getAdapter().getCount() && rows(list, id).equals(Arrays.asList(texts)));
        frame();
    }

    /** Taps item row i. */
    protected static void tap(AbsListView list, int i) {
        int at = i + headers(list);
        list.performItemClick(row(list, i), at, list.getAdapter().getItemId(at));
        idle();
    }

    /** Taps the list's header row (the search bar) and its footer row (the end mark): neither opens a screen. */
    protected static void tapEnds(Activity screen, ListView list) {
        for (int at : new int[]{0, list.getCount() - 1}) {
            list.performItemClick(list.getAdapter().getView(at, null, list), at, list.getAdapter().getItemId(at));
        }
        idle();
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
    }

    /** Opens a search screen through the given search bar in the list's header. */
    protected static Activity openSearch(Activity from, AbsListView list, int bar) throws Exception {
        list.getAdapter().getView(0, null, list).findViewById(bar).performClick();
        return follow(from);
    }

    /** Types the text into the search field and presses the keyboard's search key. */
    protected static void type(Activity screen, String text) {
        EditText field = screen.findViewById(R.id.search_door_et);
        field.setText(text);
        idle();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /**
     * Runs a search screen: an empty query; the query, whose item rows show exactly these texts in the
     * given view; a tap on row tap; a query that matches none; delete; cancel. Returns the screen, so
     * that started(screen) takes what the tap started.
     */
    protected static Activity search(Activity screen, String query, String none, int column, int tap, String... rows)
            throws Exception {
        AbsListView list = screen.findViewById(R.id.find1Lv);
        type(screen, "");
        assertEquals("请输入搜索的内容！", ShadowToast.getTextOfLatestToast());
        type(screen, query);
        await(list, column, rows);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delete).getVisibility());
        tap(list, tap);
        type(screen, none);
        waitForToast("找不到任何与“" + none + "”匹配的内容");
        assertEquals(0, list.getCount());
        screen.findViewById(R.id.delete).performClick();
        assertEquals("", text(screen, R.id.search_door_et));
        screen.findViewById(R.id.cancel).performClick();
        assertTrue(screen.isFinishing());
        return screen;
    }

    /** Drags over the pull layout of the screen's list find1Lv from its top down, or from its end up; returns the list's offset right after. */
    protected static float pull(Activity screen, boolean down) {
        return pull((AbsListView) screen.findViewById(R.id.find1Lv), down);
    }

    /** Drags over the list's pull layout from the list's top down, or from its end up; returns the list's offset right after. */
    protected static float pull(AbsListView list, boolean down) {
        idle();
        list.setSelection(down ? 0 : list.getCount() - 1);
        frame();
        float from = down ? 50 : 350, to = down ? 350 : 50;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, 100, from + (to - from) * Math.min(i, 10) / 10, 0);
            ((View) list.getParent()).dispatchTouchEvent(e);
            e.recycle();
        }
        return list.getTranslationY();
    }

    /** Pulls (see pull) and waits until the refresh or load-more that started has ended. */
    protected static void pullEnds(Activity screen, boolean down) throws Exception {
        pullEnds((AbsListView) screen.findViewById(R.id.find1Lv), down);
    }

    protected static void pullEnds(AbsListView list, boolean down) throws Exception {
        assertEquals(down ? 60f : -60f, pull(list, down), 0);
        waitFor(() -> list.getTranslationY() == 0);
    }

    /**
     * Searches from the keyboard and waits, without running it, for the reply handed to the screen's
     * handler (code 1). Until the main thread takes it, the list's adapter must hold the very rows the
     * list was told of: ListView throws at its next layout otherwise.
     */
    protected static AbsListView searchKeepsRows(Activity screen, String text) throws Exception {
        AbsListView list = screen.findViewById(R.id.find1Lv);
        EditText field = screen.findViewById(R.id.search_door_et);
        field.setText(text);
        idle();
        int told = list.getCount();
        Object first = told > 0 ? list.getAdapter().getItem(0) : null;
        Field handlerField = screen.getClass().getDeclaredField("handler");
        handlerField.setAccessible(true);
        Handler handler = (Handler) handlerField.get(screen);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        long end = System.currentTimeMillis() + 10000;
        while (!handler.hasMessages(1)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertTrue("rows changed off the main thread", list.getAdapter().getCount() == told
                && (told == 0 || list.getAdapter().getItem(0) == first));
        return list;
    }

    /** On a search screen: a pull-down on the empty field ends with the prompt; the query shows rows; then searchKeepsRows. */
    protected static void searchTwice(Activity screen, String query) throws Exception {
        pullEnds(screen, true);
        assertEquals("请输入搜索的内容！", ShadowToast.getTextOfLatestToast());
        type(screen, query);
        AbsListView list = screen.findViewById(R.id.find1Lv);
        waitFor(() -> list.getCount() > 0);
        searchKeepsRows(screen, query);
        idle();
    }
}
