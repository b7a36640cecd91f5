/*
 * Hosts the four-tab home screen: a FragmentTabHost whose tabs are built from three parallel
 * arrays of fragment class, tab name and icon, and a shared header whose title and buttons are
 * switched for each tab. The selected tab index and per-tab region names are read from the "qlgc"
 * SharedPreferences. onResume uses them to restore the tab and the location label, and onDestroy
 * removes the saved region ids and names for tabs 0 and 1. Two popups hang off the header. One
 * confirms sign-out, clearing all preferences and returning to MainActivity. The other picks
 * between the two task kinds, stores the pick in the static updown_task and passes it to the
 * static callback registered through setClickMain.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import fragment.InstallDoorFragment;
import fragment.MyFragment;
import fragment.NoOrderUpAndDownJournalFragment;
import fragment.UpAndDownFragment;

public class HomeActivity extends FragmentActivity implements View.OnClickListener {
    private FragmentTabHost mFragmentTabhost;// 底部栏的控件
    private LayoutInflater layoutinflater;
    /**
     * 文本控件
     */
    private TextView title, sign_out, location_tv, new_task, up_tv;
    /**
     * 布局控件
     */
    private RelativeLayout header_main, location_re, uptask, downtask;
    /**
     * Static, and showUpDownChoice() reads it, so showUpDownChoice needs initView() to have run first.
     */
    public static RelativeLayout up_re;
    /**
     * The three arrays are indexed together by tab position and must keep the same length and
     * order, because initView loops over fragmentArray.length and reads textArray and imagesArray
     * at the same index.
     */
    private Class fragmentArray[] = {UpAndDownFragment.class,
            InstallDoorFragment.class, NoOrderUpAndDownJournalFragment.class,
            MyFragment.class};
    /**
     * These names also become the tab tags that onTabChanged switches on, so renaming one means
     * changing its case there too.
     */
    private String textArray[] = {"上下刊", "装门", "录订单", "我的"};
    private int imagesArray[] = {R.drawable.btn_updown_selector,
            R.drawable.btn_install_selector, R.drawable.btn_searchorder_selector,
            R.drawable.btn_my_selector};
    /**
     * PopupWindow
     */
    private PopupWindow popup_signOut, popup_select; // 退出登录和选择上下刊的弹出框
    /**
     * View
     */
    private View parentView;
    /**
     * 取消，确定
     */
    private LinearLayout cancel, sure; // 退出登录弹出框的按钮
    /**
     * SharedPreferences相关
     */
    private SharedPreferences.Editor editor;
    /**
     * onCreate assigns it before anything else reads it; onResume and the sign-out click depend on
     * that first assignment.
     */
    private SharedPreferences sharedPreferences;
    /**
     * 地址
     */
    private String regionalName, cityName;
    /**
     * 首页选中的tab位置
     */
    private int shoyePosition;
    /**
     * 弹框xml控件
     */
    private EditText order_name, order_number;
    /**
     * 上下刊选择回调
     */
    public static ClickUpTaskMain clickMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int version = Build.VERSION.SDK_INT;
        // 4.4以上设置透明状态栏
        if (version >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            // The attributes are written back only when the translucent-status flag is not already
            // set.
            if ((attributes.flags & flagTranslucentStatus) == 0) {
                attributes.flags |= flagTranslucentStatus;
                window.setAttributes(attributes);
            }
        }
        // requestWindowFeature must run before setContentView; the framework rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
        parentView = getLayoutInflater().inflate(R.layout.activity_home, null); // 第一个参数对应的是布局名称
        setContentView(parentView);
        //读取定位城市
        sharedPreferences = getSharedPreferences("qlgc", MODE_PRIVATE);
        // Yields an empty string when no city was saved, so the location label then begins with
        // the dash.
        cityName = sharedPreferences.getString("cityName", "");
        // initView must come first: setListener dereferences the header views and popup buttons
        // that initView assigns.
        initView();
        setListener();
    }

    /**
     * cancel, sure, uptask and downtask come from the popup layouts rather than the activity
     * layout, but they all route to this activity's onClick.
     */
    private void setListener() {
        sign_out.setOnClickListener(this);
        cancel.setOnClickListener(this);
        sure.setOnClickListener(this);
        location_re.setOnClickListener(this);
        up_re.setOnClickListener(this);
        new_task.setOnClickListener(this);
        uptask.setOnClickListener(this);
        downtask.setOnClickListener(this);
    }

    /**
     * Static, so the last choice persists across instances of this activity within the process; it
     * is 1 or 2 after a popup pick.
     */
    public static int updown_task = 1; //判断是上刊还是下刊

    /**
     * Sort mode 1 (by order) hides up_re and 2 (by point) shows it; any other value leaves it
     * as it is.
     */
    public static void showUpDownChoice(int sortMode) {
        if (sortMode == 1) {
            up_re.setVisibility(View.GONE);
        } else if (sortMode == 2) {
            up_re.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Looks up the header views, builds the tabs, builds both popups and registers the tab-change
     * listener; the popup buttons exist only after this method runs.
     */
    private void initView() {
        layoutinflater = LayoutInflater.from(this);
        title = findViewById(R.id.title);
        mFragmentTabhost = findViewById(android.R.id.tabhost);
        header_main = findViewById(R.id.header_main);
        location_tv = findViewById(R.id.location_tv);
        sign_out = findViewById(R.id.sign_out);
        location_re = findViewById(R.id.location_re);
        up_re = findViewById(R.id.up_re);
        new_task = findViewById(R.id.new_task);
        up_tv = findViewById(R.id.up_tv);

        // The tab host must be set up with its content container before any addTab call.
        mFragmentTabhost.setup(this, getSupportFragmentManager(),
                R.id.realtabcontent);

        mFragmentTabhost.getTabWidget().setDividerDrawable(null); // 去掉分割线


        // Each tab's tag is its name from textArray at index i, and its fragment class comes from
        // fragmentArray at the same index.
        for (int i = 0; i < fragmentArray.length; i++) {
            TabHost.TabSpec tabspec = mFragmentTabhost.newTabSpec(textArray[i])
                    .setIndicator(getview(i));
            mFragmentTabhost.addTab(tabspec, fragmentArray[i], null);
        }

        /**
         * 退出登录的弹出框
         */
        popup_signOut = new PopupWindow(this);
        View signOutView = getLayoutInflater().inflate(
                R.layout.pop_signout, null);
        cancel = signOutView.findViewById(R.id.cancel);
        sure = signOutView.findViewById(R.id.sure);
        popup_signOut.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup_signOut.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popup_signOut.setBackgroundDrawable(new BitmapDrawable()); // 设置背景
        popup_signOut.setFocusable(true);
        // The sign-out popup fills the screen in both directions and ignores outside touches, so
        // it closes through its cancel button.
        popup_signOut.setOutsideTouchable(false);
        popup_signOut.setContentView(signOutView);
        /**
         * 选择上刊和下刊
         */
        popup_select = new PopupWindow(this);
        View selectView = getLayoutInflater().inflate(R.layout.pop_select_updown, null);
        uptask = selectView.findViewById(R.id.uptask);
        downtask = selectView.findViewById(R.id.downtask);
        popup_select.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup_select.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup_select.setBackgroundDrawable(new BitmapDrawable()); // 设置背景
        popup_select.setFocusable(true);
        // Unlike the sign-out popup, this one wraps its content and closes on an outside touch.
        popup_select.setOutsideTouchable(true);
        popup_select.setContentView(selectView);
        location_tv.setText(cityName + "-" + "全区");
        mFragmentTabhost
                .setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tab) {
                        // Each known tag sets the whole header state for its tab, while the
                        // default case leaves the previous state as it was. Every case hides
                        // up_re, so only showUpDownChoice(2) shows it again.
                        switch (tab) {
                            case "上下刊":
                                header_main.setVisibility(View.VISIBLE);
                                title.setText("上下刊");
                                sign_out.setVisibility(View.INVISIBLE);
                                location_re.setVisibility(View.GONE);
                                up_re.setVisibility(View.GONE);
                                new_task.setVisibility(View.GONE);

                                break;
                            case "装门":
                                header_main.setVisibility(View.VISIBLE);
                                location_re.setVisibility(View.VISIBLE);
                                up_re.setVisibility(View.GONE);
                                new_task.setVisibility(View.GONE);
                                title.setText("装门");
                                sign_out.setVisibility(View.INVISIBLE);
                                break;
                            case "录订单":
                                header_main.setVisibility(View.VISIBLE);
                                location_re.setVisibility(View.GONE);
                                up_re.setVisibility(View.GONE);
                                new_task.setVisibility(View.VISIBLE);
                                title.setText("录订单");
                                sign_out.setVisibility(View.INVISIBLE);

                                break;
                            case "我的":
                                new_task.setVisibility(View.GONE);
                                header_main.setVisibility(View.VISIBLE);
                                location_re.setVisibility(View.GONE);
                                up_re.setVisibility(View.GONE);
                                title.setText("我的");
                                sign_out.setVisibility(View.VISIBLE);

                                break;
                            default:
                                break;
                        }
                        // Region names are saved per tab index: the second tab reads key
                        // "regionalName1". A missing or empty value falls back to the city plus
                        // the all-district label.
                        sharedPreferences = getSharedPreferences("qlgc", MODE_PRIVATE);
                        regionalName = sharedPreferences.getString(
                                "regionalName"
                                        + mFragmentTabhost.getCurrentTab(), "");
                        if (regionalName != null
                                && !regionalName.equals("")) {
                            location_tv.setText(cityName + "-" + regionalName);
                        } else {
                            location_tv.setText(cityName + "-" + "全区");
                        }
                    }

                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 读取保存的首页tab位置
        if (sharedPreferences.getString("shoyePosition", "") != null
                && !sharedPreferences.getString("shoyePosition", "").equals("")) {
            shoyePosition = Integer.valueOf(sharedPreferences.getString("shoyePosition", ""));
            mFragmentTabhost.setCurrentTab(shoyePosition);
            Log.e("onresume_position", shoyePosition + "");
        } else {
            mFragmentTabhost.setCurrentTab(0);
            Log.e("onresume_position", "shoyePosition为空");
        }
        // The label is refreshed here as well, because setCurrentTab does not fire onTabChanged
        // when the requested tab is already current.
        sharedPreferences = getSharedPreferences("qlgc", MODE_PRIVATE);
        regionalName = sharedPreferences.getString(
                "regionalName" + mFragmentTabhost.getCurrentTab(), "");
        if (regionalName != null && !regionalName.equals("")) {
            location_tv.setText(cityName + "-" + regionalName);
        } else {
            location_tv.setText(cityName + "-" + "全区");
        }
    }

    /**
     * 自定义tab
     */
    View getview(int i) {
        // Builds the indicator view for tab i from the icon and the name at index i of the
        // parallel arrays.
        View view = layoutinflater.inflate(R.layout.tab_item_view_new, null);
        ImageView imageview = view.findViewById(R.id.imageview);
        imageview.setImageResource(imagesArray[i]);
        TextView textview = view.findViewById(R.id.textview);
        textview.setText(textArray[i]);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_task:
                Intent task = new Intent(this, NewTaskActivity.class);
                startActivity(task);
                break;
            case R.id.location_re:
                Intent regional = new Intent(this, SelectionAreaActivity.class);
                // Passes the current tab index as "position", then finishes this activity, so
                // onDestroy runs and a fresh home screen is created when it is opened again.
                regional.putExtra("position", mFragmentTabhost.getCurrentTab());
                startActivity(regional);
                this.finish();
                break;
            case R.id.up_re:
                startSelectTaskLayout(); //上下刊
                break;
            case R.id.sign_out:
                startShareLayout(); // 获取弹出界面
                break;
            case R.id.cancel:
                popup_signOut.dismiss();
                break;
            case R.id.uptask:
                up_tv.setText("上刊");
                popup_select.dismiss();
                updown_task = 1;
                // A listener must be registered through setClickMain() before these clicks, or
                // clickMain is null. updown_task is set first so the callback sees the new value.
                clickMain.onClickMain(1);
                break;
            case R.id.downtask:
                up_tv.setText("下刊");
                popup_select.dismiss();
                updown_task = 2;
                clickMain.onClickMain(2);
                break;
            case R.id.sure: // 确定退出
                // clear() drops every key in "qlgc", including the city, the tab position and all
                // region entries, before MainActivity opens.
                editor = sharedPreferences.edit();
                editor.clear();
                editor.commit();
                Intent signOut = new Intent(this, MainActivity.class);
                startActivity(signOut);
                this.finish();

                // The handler was created on this thread, so the message is handled on a later
                // pass of its loop, after finish() has been requested.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
                break;
        }
    }

    private void startShareLayout() {
        // Shown at the top-left of the root view; since it is full-screen, it covers the whole
        // window.
        popup_signOut.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
    }

    private void startSelectTaskLayout() {
        // Opens just below the up/down header button, which is hidden on every tab unless
        // showUpDownChoice(2) has shown it.
        popup_select.showAsDropDown(up_re);
    }

    /**
     * Only what == 1, sent by the sign-out confirm, is handled; every other message is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Toast.makeText(HomeActivity.this, "退出成功!", Toast.LENGTH_SHORT)
                            .show();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sharedPreferences = getSharedPreferences("qlgc", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Only the keys for tabs 0 and 1 are removed, so region choices do not outlast the
        // activity; absent or empty keys are skipped. This also runs after the finish() calls in
        // onClick.
        if (sharedPreferences.getString("regionalID0", "") != null
                && !sharedPreferences.getString("regionalID0", "").equals("")) {
            editor.remove("regionalID0");
        }
        if (sharedPreferences.getString("regionalID1", "") != null
                && !sharedPreferences.getString("regionalID1", "").equals("")) {
            editor.remove("regionalID1");
        }
        if (sharedPreferences.getString("regionalName0", "") != null
                && !sharedPreferences.getString("regionalName0", "").equals("")) {
            editor.remove("regionalName0");
        }
        if (sharedPreferences.getString("regionalName1", "") != null
                && !sharedPreferences.getString("regionalName1", "").equals("")) {
            editor.remove("regionalName1");
        }
        // commit writes the removals synchronously, before the activity is gone.
        editor.commit();
    }

    /**
     * 设置上下刊选择回调
     *
     * @param clickMain
     */
    public static void setClickMain(ClickUpTaskMain clickMain) {
        // Held in a static field, so one listener serves every instance of this activity until
        // another call replaces it.
        HomeActivity.clickMain = clickMain;
    }

    /**
     * 上下刊
     */
    public interface ClickUpTaskMain {
        /**
         * Receives 1 or 2, the same value just stored in updown_task.
         */
        void onClickMain(int taskType);
    }
}
