/*
 * Fills ListView rows from a list of NoOrder records, showing each record's name, a
 * publish-or-remove label and an uploaded-over-total count. The list is kept by reference and read
 * live, and positions serve as ids. getView inflates adapter_no_orderlist only when there is no
 * recycled row. It caches the three TextViews in a ViewHolder held as the row's tag and refills
 * all three on every call.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.NoOrder;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.util.List;

public class NoOrderAdapter
        extends BaseAdapter{

    private List<NoOrder> noOrders;

    private Context context;

    public NoOrderAdapter(List<NoOrder> noOrders,Context context){
        this.noOrders = noOrders;
        this.context = context;
    }

    @Override
    public int getCount() {
        return noOrders.size();
    }

    @Override
    public Object getItem(int position) {
        return noOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the index, not a property of the record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if(convertView == null){

            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_no_orderlist,null);

            viewHolder = new ViewHolder();
            viewHolder.order_name = convertView.findViewById(R.id.order_name);
            viewHolder.order_type_tv = convertView.findViewById(R.id.order_type_tv);
            viewHolder.point_number = convertView.findViewById(R.id.point_number);

            // The holder is needed as the tag so the reuse branch can cast it back.
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.order_name.setText(noOrders.get(position).getName());
        // Only the exact string "1" gives 上刊, and every other value, including "" and "2", gives
        // 下刊. A null type throws because equals is called on it.
        if(noOrders.get(position).getType().equals("1")){
            viewHolder.order_type_tv.setText("上刊");
        }else{
            viewHolder.order_type_tv.setText("下刊");
        }
        // Shows the uploaded count over the point count, for example 3 and 10 give "3/10".
        viewHolder.point_number.setText(noOrders.get(position).getUploadNum()+"/"+noOrders.get(position).getPointNum());

        return convertView;
    }

    private class ViewHolder{
        private TextView order_name;
        private TextView order_type_tv;
        private TextView point_number;

    }
}
