/*
 * Fills ListView rows from PointInformation records, showing a location path, the order name, a
 * publish or remove label, a deadline and an address. The list is held by reference and read live,
 * and positions serve as ids. getView inflates adapter_orderlist only for a fresh row and caches
 * its five TextViews in a ViewHolder kept as the row's tag. It then shortens the community name
 * and builds the title before filling each field.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.PointInformation;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.util.List;

public class PointListAdapter
        extends BaseAdapter{

    private List<PointInformation> pointInformations;

    private Context context;

    public PointListAdapter(List<PointInformation> pointInformations,Context context){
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
        // The id is the index, so it follows position rather than the record.
        return position;
    }

    /**
     * 显示信息
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_orderlist,null);
            viewHolder = new ViewHolder();
            viewHolder.point_title =convertView.findViewById(R.id.point_title);//点位所属信息
            viewHolder.point_name =convertView.findViewById(R.id.point_name);//任务所属订单
            viewHolder.task = convertView.findViewById(R.id.task);//上刊或是下刊
            viewHolder.deadline = convertView.findViewById(R.id.deadline);//截止时间
            viewHolder.point_address = convertView.findViewById(R.id.point_address);//点位地址

            // The reuse branch reads the holder back from this tag, so it must be set on every
            // newly inflated row.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Both branches below overwrite this, so the initial "" is never shown.
        String community_name = "";
        // Names longer than four characters keep their first four followed by "...", so "ABCDEF"
        // becomes "ABCD...". Names of four or fewer are shown whole, length counts UTF-16 units,
        // and a null name throws.
        if(pointInformations.get(position).getCommunity_name().length()>4){
            community_name = pointInformations.get(position).getCommunity_name().substring(0,4)+"...";
        }else{
            community_name = pointInformations.get(position).getCommunity_name();
        }

        // The title joins city, area, shortened community and full name with "/", for example
        // "C/A/ABCD.../N"; null parts print as "null".
        viewHolder.point_title.setText(pointInformations.get(position).getCity_name()+"/"+pointInformations.get(position).getArea_name()+"/"+community_name+"/"+pointInformations.get(position).getAll_name());
        viewHolder.point_name.setText(pointInformations.get(position).getOrder_name());
        // Type "1" is 上刊 and "2" is 下刊. Any other value empties the task text, and a null
        // type throws.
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

        // Every dash in the request time becomes a slash; a null value throws.
        viewHolder.deadline.setText(pointInformations.get(position).getReq_time().replace("-","/"));
        viewHolder.point_address.setText(pointInformations.get(position).getAddr());

        return convertView;
    }

    private class ViewHolder{
        private TextView point_title;//点位所属信息
        private TextView point_name;//任务所属订单
        private TextView task;//上刊或是下刊
        private TextView deadline;//截止时间
        private TextView point_address;//点位地址
    }
}
