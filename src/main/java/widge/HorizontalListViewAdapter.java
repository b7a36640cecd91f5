/*
 * Supplies one TextView per Area for a horizontal list, showing the area's name, and colours the
 * item at selectIndex blue with white text and the others white with blue text. setSelectIndex
 * stores the index and notifies observers, so each row is built again with the new colours.
 */
package widge;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bean.Area;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.util.List;

/**
 * 横向区域列表的适配器：每个区域一个文字条目，选中的条目蓝底白字，其余白底蓝字。
 */
public class HorizontalListViewAdapter extends BaseAdapter {

    private Context context;

    /**
     * The list is held by reference. Changes appear after notifyDataSetChanged.
     */
    private List<Area> areas;

    /** 选中条目的下标 */
    private int selectIndex = -1;

    public HorizontalListViewAdapter(Context context, List<Area> areas) {
        this.context = context;
        this.areas = areas;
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
        // The id is the position itself, so it follows the order of the list, not the area.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // Padding, text size, gravity and single line are set only on new views; a recycled
        // convertView keeps them, while text and colours are set on every call.
        if (convertView == null) {
            textView = new TextView(context);
            int paddingH = dp(15);
            int paddingV = dp(8);
            textView.setPadding(paddingH, paddingV, paddingH, paddingV);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(areas.get(position).getName());
        // Both branches set background and text colour, so a recycled view that was selected
        // before keeps none of its old colours.
        if (position == selectIndex) {
            textView.setBackgroundColor(context.getResources().getColor(R.color.text_blue));
            textView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            textView.setBackgroundColor(context.getResources().getColor(R.color.white));
            textView.setTextColor(context.getResources().getColor(R.color.text_blue));
        }
        return textView;
    }

    /**
     * 标记选中的条目并刷新（有的调用处之后不再调用 notifyDataSetChanged）
     */
    public void setSelectIndex(int index) {
        selectIndex = index;
        notifyDataSetChanged();
    }

    private int dp(int value) {
        // Adding 0.5 before the cast rounds to nearest: 15 dp at density 1.5 is 22.5, giving 23
        // px.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
