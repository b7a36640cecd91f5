package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import java.util.concurrent.Callable;

import bean.DoorInformation;

/** 装门's door list (13 doors in 深圳, 10 a page): pull down reloads page 0, pull up appends pages until an empty one. */
public class PullToRefreshTest extends StubTest {

    private ListView list;
    private ListAdapter doors;

    @Test
    public void pullDownReloadsFirstPageAndPullUpAppendsPagesUntilAnEmptyOne() throws Exception {
        final Activity main = logIn(ACCOUNT, PASSWORD);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        // Home reopens on the tab saved last (装门), so only its lists load
        main.getSharedPreferences("qlgc", 0).edit().putString("shoyePosition", "1").commit();
        Activity home = follow(main);
        list = (ListView) home.findViewById(R.id.find1Lv);
        doors = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        settle(10);

        // page 1 appends the last three doors
        assertEquals(-60f, pull(home, false), 0);
        settle(13);
        assertEquals("13", ((DoorInformation) doors.getItem(12)).getId());
        // page 2 is empty: the list stays, and paging ends
        assertEquals(-60f, pull(home, false), 0);
        settle(13);
        assertEquals(0f, pull(home, false), 0);
        // pull down at the top: page 0 again
        assertEquals(60f, pull(home, true), 0);
        settle(10);
        assertEquals("10", ((DoorInformation) doors.getItem(9)).getId());
    }

    /** Waits until the list holds count doors and is back in place (the refresh or load has ended). */
    private void settle(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return doors.getCount() == count && list.getTranslationY() == 0;
            }
        });
    }
}
