package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import adapter.UpDownTaskHangListAdapter;
import adapter.UpDownTaskListAdapter;
import bean.UpDownTask;
import utils.JsonUtil;

/** An up/down order's row: title, start-end, first city, point count and deadline. */
@RunWith(RobolectricTestRunner.class)
public class UpDownTaskListAdapterTest {

    @Test
    public void rowShowsTheTask() {
        String json = "[{\"orderId\":\"101\",\"orderName\":\"春季饮料广告\",\"startTime\":\"2024-06-01\","
                + "\"endTime\":\"2024-06-30\",\"pointNums\":\"3\",\"cityName\":[\"深圳\",\"广州\"]}]";
        View row = new UpDownTaskListAdapter(JsonUtil.getObjectListFromJSONArray(json, UpDownTask.class),
                RuntimeEnvironment.getApplication()).getView(0, null, null);
        String[] expected = {"春季饮料广告", "2024-06-01-2024-06-30", "深圳", "3", "2024-06-30"};
        int[] ids = {R.id.updown_task_title, R.id.updown_task_starttime, R.id.put_city, R.id.number_points, R.id.deadtime};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) row.findViewById(ids[i])).getText().toString());
        }

        // an order row (the 上下刊 tab's and this one), recycled for an order with no city, shows no city
        String two = "[{\"orderName\":\"a\",\"startTime\":\"\",\"endTime\":\"\",\"cityName\":[\"深圳\"]},"
                + "{\"orderName\":\"b\",\"startTime\":\"\",\"endTime\":\"\",\"cityName\":[]}]";
        List<UpDownTask> tasks = JsonUtil.getObjectListFromJSONArray(two, UpDownTask.class);
        for (BaseAdapter adapter : new BaseAdapter[]{new UpDownTaskHangListAdapter(tasks, RuntimeEnvironment.getApplication()),
                new UpDownTaskListAdapter(tasks, RuntimeEnvironment.getApplication())}) {
            row = adapter.getView(1, adapter.getView(0, null, null), null);
            assertEquals("", ((TextView) row.findViewById(R.id.put_city)).getText().toString());
        }
    }
}
