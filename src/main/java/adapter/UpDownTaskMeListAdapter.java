/*
 * Binds a list of PointInformation beans to list rows, reusing rows through a holder kept in each
 * row's tag. Each row shows a slash-joined path of city, area, shortened community name and full
 * name, the order name, a label picked by type, the required time and end date with dashes turned
 * into slashes, and the address.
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

public class UpDownTaskMeListAdapter extends BaseAdapter {
    /**
     * The list passed to the constructor is kept by reference, so the adapter shows whatever that
     * list holds when rows are drawn.
     */
    private List<PointInformation> pointInformations;
    private Context context;

    public UpDownTaskMeListAdapter(List<PointInformation> pointInformations, Context context) {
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
        // The row position serves as the id, so ids are not tied to a particular point.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // New rows are inflated and tagged with their holder only when no recycled view is given;
        // recycled rows reuse the holder from the tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_orderlist_metask, null);
            viewHolder = new ViewHolder();
            viewHolder.point_title = convertView.findViewById(R.id.point_title);
            viewHolder.point_name = convertView.findViewById(R.id.point_name);
            viewHolder.task = convertView.findViewById(R.id.task);
            viewHolder.deadline = convertView.findViewById(R.id.deadline);
            viewHolder.point_address = convertView.findViewById(R.id.point_address);
            viewHolder.deadtime = convertView.findViewById(R.id.deadtime);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String community_name;
        // Names longer than four characters keep only the first four, followed by "...". A
        // six-character name therefore shows four characters and the ellipsis, while a name of
        // exactly four is shown whole.
        if (pointInformations.get(position).getCommunity_name().length() > 4) {
            community_name = pointInformations.get(position).getCommunity_name().substring(0, 4) + "...";
        } else {
            community_name = pointInformations.get(position).getCommunity_name();
        }

        // For city C, area A, shortened community N and full name X, the title reads C/A/N/X.
        viewHolder.point_title.setText(pointInformations.get(position).getCity_name() + "/" + pointInformations.get(position).getArea_name() + "/" + community_name + "/" + pointInformations.get(position).getAll_name());
        viewHolder.point_name.setText(pointInformations.get(position).getOrder_name());
        // Only types "1" and "2" set a label; any other value empties the task text. A switch on
        // a null String throws.
        switch (pointInformations.get(position).getType()) {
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
        // replace swaps every dash, so a value shaped Y-M-D is shown as Y/M/D; the end date below
        // is treated the same way.
        viewHolder.deadline.setText(pointInformations.get(position).getReq_time().replace("-", "/"));
        viewHolder.point_address.setText(pointInformations.get(position).getAddr());
        viewHolder.deadtime.setText(pointInformations.get(position).getEnd_date().replace("-", "/"));
        return convertView;
    }

    /**
     * Caches the six text views of one row so getView can fill a recycled row without searching
     * its layout again.
     */
    private class ViewHolder {
        private TextView point_title;
        private TextView point_name;
        private TextView task;
        private TextView deadline;
        private TextView point_address;
        private TextView deadtime;
    }
}
