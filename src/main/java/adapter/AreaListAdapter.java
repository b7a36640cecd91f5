/*
 * Adapts a list of Area objects for an AdapterView, showing each area's name in a single TextView
 * per row inflated from item_area. Rows are recycled, and the ViewHolder kept in each row's tag
 * means the TextView is looked up only once per inflated row.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.Area;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.util.List;

/**
 * 区域列表，每行显示区域名称
 */
public class AreaListAdapter extends BaseAdapter {

    /**
     * Stored by reference as given, not copied, so a null list makes getCount throw.
     */
    private List<Area> areas;

    private Context context;

    public AreaListAdapter(List<Area> areas, Context context) {
        this.areas = areas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return areas.size();
    }

    @Override
    public Object getItem(int position) {
        return areas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_area, null);
            viewHolder = new ViewHolder();
            viewHolder.area_name = convertView.findViewById(R.id.area_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The name is set on every call, so a recycled row never keeps the text of the area it
        // showed before.
        viewHolder.area_name.setText(areas.get(position).getName());

        return convertView;
    }

    private class ViewHolder {
        private TextView area_name;
    }
}
