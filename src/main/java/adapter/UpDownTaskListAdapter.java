/*
 * Binds a list of UpDownTask beans to list rows, one row per task, reusing row views through a
 * holder stored in each row's tag so each row's text views are looked up only once. Each row shows
 * the order name, the start and end time joined by a dash, the first city, the point count, and
 * the end time again as the deadline.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.UpDownTask;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.util.List;

public class UpDownTaskListAdapter extends BaseAdapter {
    /**
     * The constructor stores the caller's list itself, so later changes to that list show here
     * once the view refreshes.
     */
    private List<UpDownTask> upDownTasks;
    private Context context;

    public UpDownTaskListAdapter(List<UpDownTask> upDownTasks, Context context) {
        this.upDownTasks = upDownTasks;
        this.context = context;
    }

    @Override
    public int getCount() {
        return upDownTasks.size();
    }

    @Override
    public Object getItem(int position) {
        return upDownTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot rather than the task when the
        // list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so a new row is inflated and its
        // holder attached as the tag; otherwise the tag set here is read back.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_updown_tasklist, null);
            viewHolder = new ViewHolder();
            viewHolder.updown_task_title = convertView.findViewById(R.id.updown_task_title);
            viewHolder.updown_task_starttime = convertView.findViewById(R.id.updown_task_starttime);
            viewHolder.put_city = convertView.findViewById(R.id.put_city);
            viewHolder.number_points = convertView.findViewById(R.id.number_points);
            viewHolder.deadtime = convertView.findViewById(R.id.deadtime);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.updown_task_title.setText(upDownTasks.get(position).getOrderName());
        // For a start A and an end B, the text reads A-B.
        viewHolder.updown_task_starttime.setText(upDownTasks.get(position).getStartTime() + "-" + upDownTasks.get(position).getEndTime());
        // Only the first city is shown, and none for an empty list.
        if (upDownTasks.get(position).getCityName().size() != 0) {
            viewHolder.put_city.setText(upDownTasks.get(position).getCityName().get(0));
        } else {
            viewHolder.put_city.setText("");
        }
        viewHolder.number_points.setText(upDownTasks.get(position).getPointNums());
        // The end time appears twice: once inside the range above and once alone as the deadline.
        viewHolder.deadtime.setText(upDownTasks.get(position).getEndTime());

        return convertView;
    }

    /**
     * One instance per inflated row, kept in that row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView updown_task_title;
        private TextView updown_task_starttime;
        private TextView put_city;
        private TextView number_points;
        private TextView deadtime;
    }
}
