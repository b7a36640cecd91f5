/*
 * Shows order task details in ListView rows, each with a rounded photo and three text fields. The
 * list is held by reference, and positions serve as ids. getView inflates
 * adapter_ordertaskdetaillist for a fresh row and caches its views in a ViewHolder stored as the
 * row's tag. It then chooses the image URL for the record, resets the photo to a blank placeholder
 * and hands the URL to the Universal Image Loader singleton, which loads it asynchronously. The
 * imgurl field is shared by all rows and is overwritten on every getView call.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.OrderTaskDetail;

import com.nostra13.universalimageloader.core.ImageLoader;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.util.List;

import utils.SelectableRoundedImageView;

/**
 * 订单详情列表
 */
public class OrderTaskDetailListAdapter extends BaseAdapter {
    private Context context;

    private List<OrderTaskDetail> orderTaskDetails;

    /**
     * Holds the URL chosen by the most recent getView call; it is not per row, and each call sets
     * it before use.
     */
    private String imgurl;

    public OrderTaskDetailListAdapter(List<OrderTaskDetail> orderTaskDetails,Context context){
        this.orderTaskDetails = orderTaskDetails;
        this.context = context;
    }

    @Override
    public int getCount() {
        return orderTaskDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return orderTaskDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 显示信息
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final but assigned exactly once in either branch, which Java allows.
        final ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_ordertaskdetaillist,null);
            viewHolder = new ViewHolder();
            viewHolder.photo = convertView.findViewById(R.id.photo);//图片
            viewHolder.area_name = convertView.findViewById(R.id.area_name);//所属小区
            viewHolder.door_name = convertView.findViewById(R.id.door_name);//点位名称
            viewHolder.asset_number = convertView.findViewById(R.id.asset_number);//资产编号
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 优先使用第一张图片，无效时使用第二张
        if(orderTaskDetails.get(position).getImg() != null && !orderTaskDetails.get(position).getImg().equals("") && !orderTaskDetails.get(position).getImg().contains(" ")){
            // The first image is used only when it is non-null, non-empty and contains no space.
            // Otherwise the second image is taken as it is, even if null or empty.
            imgurl = orderTaskDetails.get(position).getImg();
            // The chosen URL is stored on the ImageView itself, so the check below compares the
            // view's tag with the URL for this row.
            viewHolder.photo.setTag(imgurl);
        }else{
            imgurl = orderTaskDetails.get(position).getImg2();
            viewHolder.photo.setTag(imgurl);
        }

        // The white placeholder replaces whatever image the recycled row last showed until the new
        // load finishes.
        viewHolder.photo.setImageResource(R.mipmap.white);
        // All four corners get a 2dp radius.
        viewHolder.photo.setCornerRadiiDP(2, 2, 2, 2);
        // Since the tag was just set to imgurl, this passes whenever the chosen URL is non-null; a
        // null URL skips loading and leaves the placeholder.
        if(viewHolder.photo.getTag()!=null&&viewHolder.photo.getTag().equals(imgurl)){
            ImageLoader.getInstance().displayImage(imgurl,viewHolder.photo);
        }

        //所属小区
        viewHolder.area_name.setText(orderTaskDetails.get(position).getCommunityName());
        //点位名称
        viewHolder.door_name.setText(orderTaskDetails.get(position).getDoorName());
        //资产编号
        viewHolder.asset_number.setText(orderTaskDetails.get(position).getDoorCode());

        // Community name, door name and door code are set on every call, so recycled rows show
        // only the current record.
        return convertView;
    }

    private class ViewHolder{
        private SelectableRoundedImageView photo;

        private TextView area_name;
        private TextView door_name;
        private TextView asset_number;
    }
}
