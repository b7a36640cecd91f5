/*
 * Binds a list of PointInformation records to task detail rows in a ListView, in the same way as
 * the point list. The differences are that there is no order name and an image badge reflects the
 * upload status. The list is held by reference and read live, and positions serve as ids. getView
 * inflates adapter_task_detaillist only for a fresh row, caches its four TextViews and one
 * ImageView in a ViewHolder stored as the row's tag, and refills them from the record at the
 * position on every call. The badge's visibility is set on each bind, so a recycled row does not
 * keep the previous record's state.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bean.PointInformation;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.util.List;

public class TaskDetailListAdapter extends BaseAdapter{
    //点位列表
    private List<PointInformation> pointInformations;

    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private Context context;

    public TaskDetailListAdapter(List<PointInformation> pointInformations,Context context){
        this.pointInformations = pointInformations;
        this.context = context;
    }

    @Override
    public int getCount() {
        return pointInformations.size();
    }

    @Override
    public Object getItem(int position) {
        return pointInformations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index as the id, which is not tied to the record.
        return position;
    }

    /**
     * 显示信息
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A null convertView triggers inflation and a one-time view lookup; otherwise the cached
        // holder is reused.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_task_detaillist,null);
            viewHolder = new ViewHolder();
            viewHolder.point_title =convertView.findViewById(R.id.point_title);//点位所属信息
            viewHolder.task = convertView.findViewById(R.id.task);//上刊或是下刊
            viewHolder.deadline = convertView.findViewById(R.id.deadline);//截止时间
            viewHolder.point_address = convertView.findViewById(R.id.point_address);//点位地址
            viewHolder.state = convertView.findViewById(R.id.state);//上传订单状态图片

            // Without this tag the else branch would cast null and the first setText would throw.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The initial "" is always replaced by one of the branches below.
        String community_name = "";
        // Community names longer than four characters are cut to four plus "...", so "ABCDEF"
        // shows as "ABCD...". Shorter names are kept whole, and a null name throws.
        if(pointInformations.get(position).getCommunity_name().length()>4){
            community_name = pointInformations.get(position).getCommunity_name().substring(0,4)+"...";
        }else{
            community_name = pointInformations.get(position).getCommunity_name();
        }

        // Joins city, area, shortened community and full name with "/", and null parts appear as
        // "null".
        viewHolder.point_title.setText(pointInformations.get(position).getCity_name()+"/"+pointInformations.get(position).getArea_name()+"/"+community_name+"/"+pointInformations.get(position).getAll_name());
        // Type "1" is 上刊 and "2" is 下刊. Other values empty the text, and null throws.
        switch (pointInformations.get(position).getType()){
            case "1":
                viewHolder.task.setText("上刊");
                break;
            case "2":
                viewHolder.task.setText("下刊");
                break;
            default:
                viewHolder.task.setText("");
                break;
        }

        // Dashes in the request time become slashes; a null value throws NullPointerException.
        viewHolder.deadline.setText(pointInformations.get(position).getReq_time().replace("-","/"));
        viewHolder.point_address.setText(pointInformations.get(position).getAddr());
        // Status "0" hides the upload badge but keeps its space, so the row layout stays the same.
        // Status "1" shows the badge, other values hide it as "0" does, and null throws.
        switch (pointInformations.get(position).getStatus()){
            case "0":
                viewHolder.state.setVisibility(View.INVISIBLE);
                break;
            case "1":
                viewHolder.state.setVisibility(View.VISIBLE);
                break;
            default:
                viewHolder.state.setVisibility(View.INVISIBLE);
                break;
        }

        return convertView;
    }

    private class ViewHolder{
        private TextView point_title;//点位所属信息
        private TextView task;//上刊或是下刊
        private TextView deadline;//截止时间
        private TextView point_address;//点位地址
        private ImageView state;//上传订单状态图片
    }
}
