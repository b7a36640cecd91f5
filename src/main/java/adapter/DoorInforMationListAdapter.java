/*
 * Binds a list of DoorInformation records to ListView rows through BaseAdapter. The list is kept
 * by reference, so getCount and getItem always read its current contents, and each position
 * doubles as the row id. getView inflates adapter_withdoorlist only when no recycled row is passed
 * in. It then caches the seven TextViews in a ViewHolder stored as the row's tag, reads that
 * holder back on reuse, and refills every field from the record at the position. Each text field
 * is set on every call, so a recycled row never keeps values from the record it showed before.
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
 * Door情报列表
 */
public class DoorInforMationListAdapter extends BaseAdapter{
    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private Context context;
    /**
     * Same list object the caller passed in, not a copy, so changes the caller makes to it show up
     * here directly.
     */
    private List<DoorInformation> doorInformations;

    public DoorInforMationListAdapter(List<DoorInformation> doorInformations, Context context) {
        this.doorInformations=doorInformations;
        this.context=context;
    }

    @Override
    public int getCount() {
        return doorInformations.size();
    }

    @Override
    public Object getItem(int position) {
        return doorInformations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so it does not stay with a record if the list is reordered or
        // shrunk.
        return position;
    }

    /**
     * 显示信息
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // views are looked up once. Inflating with a null parent means the layout's root
        // parameters are not resolved against the ListView.
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.adapter_withdoorlist,null);
            viewHolder=new ViewHolder();
            viewHolder.neighbourhood=convertView.findViewById(R.id.neighbourhood);
            viewHolder.time=convertView.findViewById(R.id.time);
            viewHolder.community_tx=convertView.findViewById(R.id.community_tx);
            viewHolder.position_tx=convertView.findViewById(R.id.position_tx);
            viewHolder.door_type_tx=convertView.findViewById(R.id.door_type_tx);
            viewHolder.state_tx=convertView.findViewById(R.id.state_tx);
            viewHolder.address=convertView.findViewById(R.id.address);
            // The holder must be stored as the tag, because the else branch recovers it from
            // there; without it the cast yields null and the first setText throws.
            convertView.setTag(viewHolder);
        }else{
            viewHolder=(ViewHolder)convertView.getTag();
        }
        viewHolder.neighbourhood.setText(doorInformations.get(position).getComName());
        // Every '-' in reqTime becomes '/', so "12-34-56" shows as "12/34/56"; a null reqTime
        // throws.
        viewHolder.time.setText(doorInformations.get(position).getReqTime().replace("-","/"));
        // City and area are joined with no separator, and a null part shows as the text "null"
        // through string concatenation.
        viewHolder.community_tx.setText(doorInformations.get(position).getCityName()+doorInformations.get(position).getAreaName());
        viewHolder.position_tx.setText(doorInformations.get(position).getAdPointName());
        viewHolder.door_type_tx.setText(doorInformations.get(position).getAdPointType());
        // Codes "0", "1" and "2" map to the idle, locked and order-created labels. Any other code
        // empties state_tx, and a null status throws NullPointerException.
        switch (doorInformations.get(position).getAdPointStatus()){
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
        viewHolder.address.setText(doorInformations.get(position).getAddress());
       return convertView;
    }

    /**
     * Holds the row's views so findViewById runs once per inflated row, not once per bind.
     */
    private class ViewHolder{
        private TextView neighbourhood;
        private TextView time;
        private TextView community_tx;
        private TextView position_tx;
        private TextView door_type_tx;
        private TextView state_tx;
        private TextView address;
    }
}
