/*
 * Binds a list of DoorInformation task records to ListView rows, in the same way as the door
 * information list but with an extra deadline field. The list is held by reference and read live
 * by getCount and getItem, and positions serve as ids. getView inflates adapter_withdoortasklist
 * only for a fresh row and caches its eight TextViews in a ViewHolder kept as the row's tag. It
 * reads that holder back when the row is recycled and then sets every field from the record at the
 * position. Status codes become fixed labels, and the finish time is cut to its first ten
 * characters.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.DoorInformation;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.util.List;

/**
 * Door任务列表
 */
public class DoorTaskListAdapter extends BaseAdapter{
    /**
     * Used only to obtain the LayoutInflater when a row is created.
     */
    private Context context;
    /**
     * Caller's list, stored without copying.
     */
    private List<DoorInformation> doorTasks;

    public DoorTaskListAdapter(List<DoorInformation> doorTasks,Context context){
        this.doorTasks=doorTasks;
        this.context=context;
    }
    @Override
    public int getCount() {
        return doorTasks.size();
    }

    @Override
    public Object getItem(int position) {
        return doorTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is returned as the id, so ids are not stable when the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder=null;
        // New rows are inflated and their views looked up once. Recycled rows skip this and take
        // the cached holder from the tag set below.
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.adapter_withdoortasklist,null);
            viewHolder=new ViewHolder();
            viewHolder.neighbourhood=convertView.findViewById(R.id.neighbourhood);//所属小区
            viewHolder.time=convertView.findViewById(R.id.time);//发布时间
            viewHolder.community_tx=convertView.findViewById(R.id.community_tx);//城市/区域
            viewHolder.position_tx=convertView.findViewById(R.id.position_tx);//点位名称
            viewHolder.door_type_tx=convertView.findViewById(R.id.door_type_tx);//Door类型
            viewHolder.state_tx=convertView.findViewById(R.id.state_tx);//点位状态
            viewHolder.address=convertView.findViewById(R.id.address);//地址
            viewHolder.deadtime=convertView.findViewById(R.id.deadtime);//截止时间
            // The else branch relies on this tag; without it the cast gives null and binding
            // throws.
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
        }
        viewHolder.neighbourhood.setText(doorTasks.get(position).getComName());
        // All dashes in the request time become slashes; a null reqTime throws.
        viewHolder.time.setText(doorTasks.get(position).getReqTime().replace("-", "/"));
        // City and area are concatenated directly with no separator, and null parts print as
        // "null".
        viewHolder.community_tx.setText(doorTasks.get(position).getCityName()+doorTasks.get(position).getAreaName());
        viewHolder.position_tx.setText(doorTasks.get(position).getAdPointName());
        viewHolder.door_type_tx.setText(doorTasks.get(position).getAdPointType());
        // Codes "0", "1" and "2" map to the idle, locked and order-created labels. Other codes
        // empty state_tx, and a null status throws NullPointerException.
        switch (doorTasks.get(position).getAdPointStatus()){
            case "0":
                viewHolder.state_tx.setText("已闲置");
                break;
            case "1":
                viewHolder.state_tx.setText("已锁点");
                break;
            case "2":
                viewHolder.state_tx.setText("已生成订单");
                break;
            default:
                viewHolder.state_tx.setText("");
                break;
        }
        viewHolder.address.setText(doorTasks.get(position).getAddress());
        // The dashes are replaced first and then the first ten characters are kept, so "aaaa-bb-cc
        // dd:ee" becomes "aaaa/bb/cc". A finish time shorter than ten characters throws
        // StringIndexOutOfBoundsException, and a null one throws NullPointerException.
        viewHolder.deadtime.setText(doorTasks.get(position).getFinTime().replace("-","/").substring(0,10));
       return convertView;
    }

    private class ViewHolder{
        private TextView neighbourhood;//所属小区
        private TextView time;//发布时间
        private TextView community_tx;//城市/区域
        private TextView position_tx;//点位名称
        private TextView door_type_tx;//Door类型
        private TextView state_tx;//点位状态
        private TextView address;//地址
        private TextView deadtime;//截止日期
    }
}
