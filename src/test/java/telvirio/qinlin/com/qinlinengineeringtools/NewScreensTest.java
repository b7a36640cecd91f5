/*
 * Opens five screens directly with hand-built intents and checks that each copies its string
 * extras into the matching text views, then checks where each screen's back button leads,
 * depending on its type extra. open packs alternating key and value strings into the intent and
 * drives the screen to resumed. text reads a TextView's current text. The back cases look at the
 * next intent the screen started and at whether it is finishing.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The five screens the code opens show the extras they are handed, and their back goes where it should. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {

    /**
     * Extras come as key, value pairs, so an even count is needed: an odd count makes extras[i +
     * 1] run past the end. With no extras, the intent carries only the component.
     */
    private static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() takes the screen through create, start and resume, so views filled in while
        // creating can be read as soon as this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The cast requires the id to name a TextView in the screen's layout; an id that is missing
     * gives a NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachScreenShowsItsExtras() {
        // The tu1 image URL is handed over but is not checked here; only the four text extras are
        // read back.
        TaskFeedBackActivity feedback = open(TaskFeedBackActivity.class, "title_name", "春季饮料广告",
                "community_name", "万科城", "ad_point_name", "1栋电梯", "addr", "南山大道1号",
                "tu1", "http://img.stub.example/img/design1.png");
        assertEquals("春季饮料广告", text(feedback, R.id.title));
        assertEquals("万科城", text(feedback, R.id.community_name));
        assertEquals("1栋电梯", text(feedback, R.id.ad_point_name));
        assertEquals("南山大道1号", text(feedback, R.id.addr));

        // The type extra does not affect the fields shown. It matters only to back, as the second
        // test shows.
        DoorOperationActivity door = open(DoorOperationActivity.class, "comName", "华润城",
                "adPointCode", "SZ-0007", "type", "2");
        assertEquals("华润城", text(door, R.id.com_name));
        assertEquals("SZ-0007", text(door, R.id.ad_point_code));

        PatrolPointDetailActivity patrol = open(PatrolPointDetailActivity.class, "id", "601");
        assertEquals("601", text(patrol, R.id.point_id));

        // area_name and taskId are passed as well, but only the door and the asset number are
        // checked.
        OrderPointDetailActivity point = open(OrderPointDetailActivity.class, "area_name", "南山区",
                "door_name", "东门", "asset_number", "A-12", "taskId", "301");
        assertEquals("东门", text(point, R.id.door_name));
        assertEquals("A-12", text(point, R.id.asset_number));

        NewOrderPointDetailActivity added = open(NewOrderPointDetailActivity.class, "taskId", "301");
        assertEquals("301", text(added, R.id.task_id));
    }

    @Test
    public void backFromAScreenWhoseOpenerFinishedReopensIt() {
        // With type "1", back starts Home and finishes this screen, so Home takes the place of the
        // opener that already closed.
        DoorOperationActivity door = open(DoorOperationActivity.class, "type", "1");
        door.findViewById(R.id.back).performClick();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(door).getNextStartedActivity().getComponent().getClassName());
        assertTrue(door.isFinishing());

        // For type "1", the taskId extra goes back as orderId, so the reopened list shows the same
        // order.
        OrderPointDetailActivity point = open(OrderPointDetailActivity.class, "type", "1", "taskId", "301");
        point.findViewById(R.id.back).performClick();
        Intent reopened = shadowOf(point).getNextStartedActivity();
        assertEquals(OrderTaskDetailListActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("301", reopened.getStringExtra("orderId"));

        // With type "2", back only finishes: no intent is started, so getNextStartedActivity
        // returns null.
        DoorOperationActivity fromSearch = open(DoorOperationActivity.class, "type", "2");
        fromSearch.findViewById(R.id.back).performClick();
        assertEquals(null, shadowOf(fromSearch).getNextStartedActivity());
        assertTrue(fromSearch.isFinishing());
    }
}
