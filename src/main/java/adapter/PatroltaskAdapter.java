/*
 * Binds a list of Patroltask records to patrol point rows in a ListView. The list is held by
 * reference and read live, and positions serve as ids. getView inflates adapter_patrol_pointlist
 * only for a fresh row and caches its nine TextViews in a ViewHolder kept as the row's tag. On
 * every call it then rewrites all fields from the record. The update-time label is shown or hidden
 * depending on whether the record has an update time, and a status code becomes a fixed label.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.Patroltask;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.util.List;

/**
 * description：巡刊点位
 */
public class PatroltaskAdapter extends BaseAdapter {

    /**
     * Used only to get the LayoutInflater.
     */
    private Context context;
    /**
     * The caller's list, kept without copying.
     */
    private List<Patroltask> patroltaskslist;

    public PatroltaskAdapter(List<Patroltask> patroltaskslist,Context context){
        this.patroltaskslist=patroltaskslist;
        this.context=context;
    }
    @Override
    public int getCount() {
        return patroltaskslist.size();
    }

    @Override
    public Object getItem(int position) {
        return patroltaskslist.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder=null;
        // Only new rows are inflated and searched for their views; recycled rows reuse the holder
        // stored as the tag below.
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.adapter_patrol_pointlist,null);
            viewHolder=new ViewHolder();
            viewHolder.neighbourhood=convertView.findViewById(R.id.neighbourhood);
            viewHolder.time=convertView.findViewById(R.id.time);
            viewHolder.community_tx=convertView.findViewById(R.id.community_tx);
            viewHolder.position_tx=convertView.findViewById(R.id.position_tx);
            viewHolder.door_type_tx=convertView.findViewById(R.id.door_type_tx);
            viewHolder.state_tx=convertView.findViewById(R.id.state_tx);
            viewHolder.address=convertView.findViewById(R.id.address);
            viewHolder.uptime_tv=convertView.findViewById(R.id.uptime_tv);
            viewHolder.code=convertView.findViewById(R.id.code);

            // The reuse branch depends on this tag; a row without it would give a null holder and
            // throw on the first setText.
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
        }

//      所属小区
        viewHolder.neighbourhood.setText(patroltaskslist.get(position).getCommunityName());
//      更新时间
        if (patroltaskslist.get(position).getUpdateTime().equals("")){
            // An empty update time hides the uptime label and empties the time text. A null
            // updateTime throws at the check above.
            viewHolder.uptime_tv.setVisibility(View.GONE);
            viewHolder.time.setText("");

        }else {
            // Visibility is set in both branches because a recycled row may still be GONE from an
            // earlier record with no update time.
            viewHolder.uptime_tv.setVisibility(View.VISIBLE);
            // Dashes become slashes and the first sixteen characters are kept, so "aaaa-bb-cc
            // dd:ee:ff" becomes "aaaa/bb/cc dd:ee". A non-empty value shorter than sixteen
            // characters throws StringIndexOutOfBoundsException.
            viewHolder.time.setText(patroltaskslist.get(position).getUpdateTime().replace("-", "/").substring(0, 16));
        }
        // City and area are concatenated with no separator, and a null part prints as "null".
        viewHolder.community_tx.setText(patroltaskslist.get(position).getCityName()+patroltaskslist.get(position).getAreaName());
        viewHolder.position_tx.setText(patroltaskslist.get(position).getName());
        viewHolder.door_type_tx.setText(patroltaskslist.get(position).getDoorType());
        // Codes "0", "1" and "2" map to the idle, locked and order-created labels. Other codes
        // empty state_tx, and a null status throws.
        switch (patroltaskslist.get(position).getStatus()){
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

        // The address and code are set unconditionally, so old text never carries over on reuse.
        viewHolder.address.setText(patroltaskslist.get(position).getAddr());
        viewHolder.code.setText(patroltaskslist.get(position).getCode());
        return convertView;
    }

    private class ViewHolder{
        private TextView neighbourhood;//所属小区
        private TextView time;//时间
        private TextView community_tx;//城市/区域
        private TextView position_tx;//点位名称
        private TextView door_type_tx;//Door类型
        private TextView state_tx;//点位状态
        private TextView address;//地址
        private TextView uptime_tv;//更新时间
        private TextView code;//编号

    }
}
