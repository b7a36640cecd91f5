/*
 * Shows publish and remove tasks as ListView rows, each with an order name, a time span, one city
 * and an uploaded-over-total point count. The list is held by reference and read live, and
 * positions serve as ids. getView inflates adapter_updown_taskhanglist only for a fresh row and
 * caches its four TextViews in a ViewHolder kept as the row's tag. It then writes every field from
 * the UpDownTask at the position, so a recycled row keeps nothing from its previous record.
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

/**
 * description：上下刊任务列表
 */
public class UpDownTaskHangListAdapter extends BaseAdapter {

    private Context context;

    /**
     * The caller's list, stored without copying.
     */
    private List<UpDownTask> upDownTasks;

    public UpDownTaskHangListAdapter(List<UpDownTask> upDownTasks,Context context){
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
        // Position stands in as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_updown_taskhanglist,null);
            viewHolder = new ViewHolder();
            viewHolder.updown_task_title = convertView.findViewById(R.id.updown_task_title);
            viewHolder.updown_task_starttime = convertView.findViewById(R.id.updown_task_starttime);
            viewHolder.put_city = convertView.findViewById(R.id.put_city);
            viewHolder.number_points = convertView.findViewById(R.id.number_points);
            // The reuse branch casts this tag back to the holder, so it must be set when the row
            // is inflated.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        //标题
        viewHolder.updown_task_title.setText(upDownTasks.get(position).getOrderName());
        //时间
        viewHolder.updown_task_starttime.setText(upDownTasks.get(position).getStartTime().replace("-","/")+"-"+upDownTasks.get(position).getEndTime().replace("-","/"));
        //城市
        if (upDownTasks.get(position).getCityName().size() != 0){
            // Only the first city in the list is shown. An empty list shows no city, so get(0)
            // never runs on it.
            viewHolder.put_city.setText(upDownTasks.get(position).getCityName().get(0));
        } else {
            // Clearing the text keeps a recycled row from showing the previous task's city.
            viewHolder.put_city.setText("");
        }
        //点位数
        viewHolder.number_points.setText(upDownTasks.get(position).getUploadNums()+"/"+upDownTasks.get(position).getPointNums());

        return convertView;
    }

    private class ViewHolder{
        private TextView updown_task_title;//标题
        private TextView updown_task_starttime;//时间
        private TextView put_city;//投放城市
        private TextView number_points;//点位数
    }
}
