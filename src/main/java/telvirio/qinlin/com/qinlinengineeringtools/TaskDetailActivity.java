/*
 * Shows one task order as two paged lists of points, 上刊 and 下刊, each loaded by POST from the same
 * endpoint and told apart by the form field "type" (1 or 2). onCreate reads the order's extras and
 * saved login values and builds the area bar from the areaList extra. initView binds the views and
 * adapters, and setListens wires the tabs, area bar, pull-to-refresh and row taps. onResume loads
 * page 0 of both lists. Each request is queued on OkHttp, and its callback, which runs off the
 * main thread, only updates the paging fields and sends Message codes to the handler. The handler
 * then changes the shown rows and ends the refresh or load-more gesture on the main thread. A
 * scroll listener on the first list works out the scroll offset from recorded row heights, shrinks
 * the title as the list scrolls, and pins the header's tab bar to the top once the offset passes
 * mHeight.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.TaskDetailListAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.Area;
import bean.PointInformation;

import com.zalletia.pulltorefreshview.PullToRefreshLayout;
import com.zalletia.pulltorefreshview.PullableListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonUtil;

import widge.HorizontalListView;
import widge.HorizontalListViewAdapter;

/**
 * Implements OnClickListener so that the back button, the search button and both tab buttons share
 * one onClick switch keyed on view id.
 */
public class TaskDetailActivity extends Activity implements View.OnClickListener {
    private HorizontalListView area_list;
    private LinearLayout uptask;
    private LinearLayout downtask;
    private TextView point;
    private TextView delivery;
    private TextView task_time;
    private TextView xiaoqu_name;
    private RelativeLayout ll_topView;
    private RelativeLayout ll_fixedView;
    private RelativeLayout load;
    private TextView sort_byOrder_tx;
    private TextView sort_byPoint_tx;
    private TextView task_type_tv;
    private PullToRefreshLayout publicRefreshRL;
    private PullableListView publicRefreshLV;
    private View footView;
    private View topView;
    private ImageButton search_door;
    private RelativeLayout main_mid;
    /**
     * One adapter per list, each bound once in initView to the matching *2 row list, so the
     * handler only has to change that list and notify.
     */
    private TaskDetailListAdapter pointListAdapterup;
    private TaskDetailListAdapter pointListAdapterdown;
    /**
     * Hold the last page parsed from a reply. They are written on OkHttp's callback thread and
     * then handed to the handler as msg.obj, so they are never the lists on screen.
     */
    private List<PointInformation> pointInformation_listup;
    private List<PointInformation> pointInformation_listdown;
    /**
     * The rows actually shown. They are changed only in handler cases 1 and 8, which run on the
     * main thread: cleared for page 0, otherwise appended to.
     */
    private List<PointInformation> pointInformation_listup2 = new ArrayList<>();
    private List<PointInformation> pointInformation_listdown2 = new ArrayList<>();
    private RelativeLayout back;
    private String orderId;
    private int cityId;
    /**
     * Both getPositionListup and getPositionListdown post to this one URL; only the form's "type"
     * value tells the two lists apart.
     */
    private String detail_url = "http://" + MainActivity.base + ".service.example/server/updowntask/taskDetailApp";
    /**
     * Page index of the 上刊 list, sent as rowNum. Load-more adds one before asking. Refresh, area
     * taps and onResume set it back to 0, and a failed call steps it back by one.
     */
    private int num = 0;
    /**
     * Which gesture the 上刊 list is finishing: 1 for pull-to-refresh and 2 for load-more. It starts
     * at -1, and while it is -1 handler codes 2 to 4 end no gesture.
     */
    private int pullType = -1;
    /**
     * 1 after a reply with rows, 0 after an empty page or a non-zero code, and -1 before any
     * reply. Load-more only sends a request when this is 1, so a load-more before the first reply
     * ends at once with result 2.
     */
    private int isHasMore = -1;
    private String orderName;
    private String uploadpointnum;
    private String putCity;
    private String pointNums;
    private String date;
    /**
     * Adapter position of the first visible row, as last reported by onScroll. getScrollY sums the
     * records of the positions above it.
     */
    private int mCurrentfirstVisibleItem = 0;
    /**
     * Maps each adapter position to an ItemRecod holding the height and top of that row, as
     * measured when it was the first visible child.
     */
    private SparseArray recordSp = new SparseArray(0);
    /**
     * How many text-size units the title has lost to scrolling: 0.019 per pixel of scroll offset.
     */
    private float hb = 0;
    private String type;
    private SharedPreferences sharedPreferences;
    private String userId;
    /**
     * Entries of the horizontal area bar, in the order they are shown. Index 0 is always 全区 with
     * id 0, followed by the parsed areas minus any named 市辖区.
     */
    private List<Area> arealist2 = new ArrayList<>();
    private HorizontalListViewAdapter adapter_area;
    private Area area_all;
    private String areaList;
    private Area area;
    /**
     * Page index, gesture type and has-more flag for the 下刊 list. They work the same way as num,
     * pullType and isHasMore do for the 上刊 list.
     */
    private int num2 = 0;
    private int pullType2 = -1;
    private int isHasMore2 = -1;
    /**
     * The area each list's first page was loaded with (0 for all areas); load-more asks for the
     * next page of the same area.
     */
    private int areaIdup = 0;
    private int areaIddown = 0;
    /**
     * 1 means the 上刊 list is showing and 2 the 下刊 list. It is set only by the tab
     * clicks.
     */
    private int type_potion = 1;
    /**
     * Refresh layout and list for 下刊. It is hidden until the downtask tab sends handler code 6,
     * which hides the first layout and shows this one.
     */
    private PullToRefreshLayout publicRefreshRL2;
    private PullableListView publicRefreshLV2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //透明状态栏
        int sdkInt = Build.VERSION.SDK_INT;
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // The translucent status bar flag is only available from KitKat on. It is ORed in only
        // when it is missing, so setAttributes is not called again when the flag is already
        // present.
        if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((attributes.flags & flagTranslucentStatus) == 0) {
                attributes.flags |= flagTranslucentStatus;
                window.setAttributes(attributes);
            }

        }
        // The layout has to be set before initView, because every findViewById there looks up
        // views in it.
        setContentView(R.layout.activity_task_details);
        // The type extra must be present, because the back button and the back key both call
        // type.equals("1") on it. Likewise orderId must be present, because FormBody.add receives
        // it for each request.
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        orderName = intent.getStringExtra("orderName");
        putCity = intent.getStringExtra("putCity");
        pointNums = intent.getStringExtra("pointNums");
        date = intent.getStringExtra("date");
        type = intent.getStringExtra("type");
        areaList = intent.getStringExtra("areaList");
        uploadpointnum = intent.getStringExtra("uploadpointnum");
        // A missing user id reads as "" and a missing city as 0, and both
        // are still sent with requests.
        sharedPreferences = getSharedPreferences("qlgc", MODE_PRIVATE);
        userId = sharedPreferences.getString("id", "");
        cityId = sharedPreferences.getInt("cityId", 0);
        // The areaList extra must be non-null and look like a map's toString form, such as
        // "{12=North, 15=South}". Dropping the first and last characters strips the braces, and
        // splitting on "," gives "12=North" and " 15=South". An empty map, "{}", gives no entries.
        String s = areaList.substring(1, areaList.length() - 1);
        String[] split = s.isEmpty() ? new String[0] : s.split(",");
        // The "全区" entry sits at index 0 with id 0. Selecting it sends areaId 0, the same value
        // that refresh and onResume always send.
        area_all = new Area();
        area_all.setName("全区");
        area_all.setId(0);
        arealist2.add(area_all);
        // Each entry becomes one Area. The 全区 entry added above stays first, so an area's bar
        // index is one more than its place among the kept entries.
        for (int i = 0; i < split.length; i++) {
            area = new Area();
            // The id is the text before the first "=", with spaces removed. For " 15=South" that
            // gives "15" and so 15. Any entry without "=" or with non-numeric text there throws
            // and ends onCreate.
            area.setId(Integer.valueOf(split[i].substring(0, split[i].indexOf("=")).replace(" ", "")));
            // The name is everything after the first "=", so " 15=South" is named "South". A name
            // that contained a comma would already have been cut in two by the split above.
            area.setName(split[i].substring(split[i].indexOf("=") + 1, split[i].length()));
            // Entries named 市辖区 are parsed but left out of the bar, so they can't be picked as a
            // filter.
            if (!area.getName().equals("市辖区")) {
                arealist2.add(area);
            }

        }
        Log.e("success", cityId + "--" + orderId);
        // setListens must come after initView, because it attaches listeners to the views initView
        // looks up.
        initView();
        setListens();

    }

    /**
     * Binds every view field, fills the header from the intent extras, and attaches the header,
     * the footer, the row adapters and the area adapter to their lists.
     */
    private void initView() {
        publicRefreshRL = findViewById(R.id.find1Rl);
        publicRefreshLV = findViewById(R.id.find1Lv);
        back = findViewById(R.id.back);
        xiaoqu_name = findViewById(R.id.xiaoqu_name);
        ll_fixedView = findViewById(R.id.ll_fixedView);
        load = findViewById(R.id.load);
        search_door = findViewById(R.id.search_door);
        publicRefreshRL2 = findViewById(R.id.find1R2);
        publicRefreshLV2 = findViewById(R.id.find1Lv2);
        //获取头布局
        topView = getLayoutInflater().inflate(R.layout.activity_task_details_head, null);
        point = topView.findViewById(R.id.point);
        delivery = topView.findViewById(R.id.delivery);
        task_time = topView.findViewById(R.id.task_time);
        ll_topView = topView.findViewById(R.id.ll_topView);
        area_list = topView.findViewById(R.id.area_list);
        main_mid = topView.findViewById(R.id.main_mid);
        uptask = topView.findViewById(R.id.uptask);
        downtask = topView.findViewById(R.id.downtask);
        sort_byOrder_tx = topView.findViewById(R.id.sort_byOrder_tx);
        sort_byPoint_tx = topView.findViewById(R.id.sort_byPoint_tx);
        task_type_tv = topView.findViewById(R.id.task_type_tv);
        xiaoqu_name.setText(orderName);
        delivery.setText(putCity);


        // The header starts as uploadpointnum/pointNums from the intent. Later, handler cases 1
        // and 8 replace the left number with getUploadNum of the first row that arrives.
        point.setText(uploadpointnum + "/" + pointNums);
        task_time.setText(date);
        // The screen opens on the 上刊 tab, matching type_potion's starting value of 1 and the first
        // list being the visible one.
        task_type_tv.setText("上刊");

        // The header takes position 0 in each list. That is why both row-click listeners index the
        // row list with position - 1.
        publicRefreshLV.addHeaderView(topView);
        publicRefreshLV2.addHeaderView(topView);
        // Only the 上刊 list gets the footer view.
        footView = getLayoutInflater().inflate(R.layout.item_install_listview_foot, null);
        publicRefreshLV.addFooterView(footView);

        // Each adapter is handed the *2 list, so handler changes to those lists show up after
        // notifyDataSetChanged.
        pointListAdapterup = new TaskDetailListAdapter(pointInformation_listup2, this);
        publicRefreshLV.setAdapter(pointListAdapterup);

        pointListAdapterdown = new TaskDetailListAdapter(pointInformation_listdown2, this);
        publicRefreshLV2.setAdapter(pointListAdapterdown);
        adapter_area = new HorizontalListViewAdapter(this, arealist2);
        area_list.setAdapter(adapter_area);
        // The bar starts on index 0, 全区, which matches the areaId 0 that onResume asks for.
        adapter_area.setSelectIndex(0);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // When the task screen was opened with type "1", HomeActivity is started before
                // this one finishes. Any other type just finishes, back to whatever screen lies
                // beneath.
                if(type.equals("1")){
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.search_door:
                Intent intent2 = new Intent(this, SearchDetailPositionActivity.class);
                intent2.putExtra("orderId", orderId);
                intent2.putExtra("cityId", cityId);
                // Passes the active tab, 1 for 上刊 and 2 for 下刊, so the search screen can
                // query the same list.
                intent2.putExtra("type", type_potion);
                startActivity(intent2);
                // Passing 0 for both animations opens the search screen without a transition.
                overridePendingTransition(0, 0);
                break;
            case R.id.uptask:
                // Switching tabs changes only which list is visible, through handler code 5 or 6.
                // It sends no request, so each list keeps its own rows, page and area.
                type_potion = 1;
                uptask.setBackgroundResource(R.mipmap.left_bt_press);
                downtask.setBackgroundResource(R.mipmap.right_bt);
                sort_byOrder_tx.setTextColor(getResources().getColor(R.color.white));
                sort_byPoint_tx.setTextColor(getResources().getColor(R.color.text_blue));
                // Sent through the handler rather than done here, so the header text and the
                // visibility change run as one queued step on the main thread.
                Message message = new Message();
                message.what = 5;
                handler.sendMessage(message);

                break;
            case R.id.downtask:
                type_potion = 2;
                uptask.setBackgroundResource(R.mipmap.left_btn);
                downtask.setBackgroundResource(R.mipmap.right_bt_press);
                sort_byOrder_tx.setTextColor(getResources().getColor(R.color.text_blue));
                sort_byPoint_tx.setTextColor(getResources().getColor(R.color.white));
                Message message2 = new Message();
                message2.what = 6;
                handler.sendMessage(message2);
                break;
        }
    }

    /**
     * Registers every listener. It relies on initView having already set the view fields.
     */
    private void setListens() {
        uptask.setOnClickListener(this);
        downtask.setOnClickListener(this);
        area_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marks the tapped area in the bar at once, before the reply arrives.
                // notifyDataSetChanged redraws the bar with the new selection.
                adapter_area.setSelectIndex(position);
                adapter_area.notifyDataSetChanged();
                // An area tap always requests page 0 of the chosen area for the tab currently
                // showing, and that list's paging starts again in that area. type_potion is 1 for
                // 上刊 and 2 for 下刊.
                if (type_potion == 1) {
                    num = 0;
                    // Stored so that load-more on this tab keeps asking for the same area. For
                    // example, tapping index 2 with id 15 and then loading more sends rowNum 1
                    // with areaId 15.
                    areaIdup = Integer.valueOf(arealist2.get(position).getId());
                    getPositionListup(0, areaIdup);

                } else if (type_potion == 2) {
                    num2 = 0;
                    areaIddown = Integer.valueOf(arealist2.get(position).getId());
                    getPositionListdown(0, areaIddown);
                }

            }
        });
        // Only the 上刊 list has this scroll listener, so only its scrolling shrinks the title and
        // moves the tab bar.
        publicRefreshLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Saved before the offset is worked out, because getScrollY sums the records of
                // every position above this one.
                mCurrentfirstVisibleItem = firstVisibleItem;
                View firstView = absListView.getChildAt(0);
                if (null != firstView) {
                    // Each position keeps one record, which is reused and overwritten on each
                    // scroll event. append stores it under the current first visible position.
                    ItemRecod itemRecord = (ItemRecod) recordSp.get(firstVisibleItem);
                    if (null == itemRecord) {
                        itemRecord = new ItemRecod();
                    }
                    itemRecord.height = firstView.getHeight();
                    itemRecord.top = firstView.getTop();
                    recordSp.append(firstVisibleItem, itemRecord);
                    int h = 0;
                    try {
                        // For an offset h from 0 up to 375, the size is 24 - 0.019h. For example,
                        // h = 100 gives 22.1 and h = 375 gives 16.875. From 376 on, and for any
                        // negative h, the size is fixed at 17.
                        h = getScrollY();
                        Log.e("scrollState", "滚动距离" + h);
                        if (0 <= h && h < 376) {
                            if (h == 0) {
                                Log.e("scrollState", "进来了");
                                xiaoqu_name.setTextSize(24);
                            } else {
                                hb = h * 0.019F;
                                Log.e("scrollState", "进来了：" + hb + "--h:" + h + "--" + h * 0.019F);
                                xiaoqu_name.setTextSize(24 - hb);
                            }
                        } else {
                            Log.e("scrollState", "进来了2：" + hb);
                            xiaoqu_name.setTextSize(17);
                        }
                    } catch (Exception e) {

                    }


                    try {
                        h = getScrollY();
                        // mHeight stays 0 until onWindowFocusChanged sets it. Once the offset
                        // reaches it, main_mid moves from the header into ll_fixedView and load is
                        // shown. Below it, main_mid moves back and load is hidden. The parent
                        // checks make each move happen only once.
                        if (h >= mHeight) {
                            //只有当main_mid的父控件不为ll_fixedView时，才进行添加，保证只add一次
                            if (main_mid.getParent() != ll_fixedView) {
                                //将顶部小导航栏，添加至顶部容器
                                load.setVisibility(View.VISIBLE);
                                ll_topView.removeView(main_mid);
                                ll_fixedView.addView(main_mid);
                            }
                        } else {
                            //当列表滚动到的高度小于头部布局的top位置时，又将小导航条添加回原来的布局容器
                            if (main_mid.getParent() != ll_topView) {
                                load.setVisibility(View.GONE);
                                ll_fixedView.removeView(main_mid);
                                ll_topView.addView(main_mid);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("scrollState", "有问题");
                }
            }
        });
        back.setOnClickListener(this);
        search_door.setOnClickListener(this);
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pull-to-refresh resets paging and reloads page 0. It always uses areaId 0,
                // whatever area is selected in the bar, and load-more then goes on in all areas.
                num = 0;
                areaIdup = 0;
                pullType = 1;
                // getPositionListup only builds and queues the call, so this thread ends as soon
                // as the request is queued. The reply comes later on OkHttp's thread.
                Runnable jlrNetworkTask1 = new Runnable() {
                    @Override
                    public void run() {
                        getPositionListup(0, 0);
                    }
                };
                new Thread(jlrNetworkTask1).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Set before the has-more check, so that handler codes 2 to 4 end load-more and
                // not refresh for this reply.
                pullType = 2;
                // Only a list whose last reply had rows asks for the next page. For example, with
                // num at 2 and isHasMore at 1, this asks for page 3 in areaIdup.
                if (isHasMore == 1) {
                    num++;
                    Runnable jlrNetworkTask1 = new Runnable() {
                        @Override
                        public void run() {
                            getPositionListup(num, areaIdup);
                        }
                    };
                    new Thread(jlrNetworkTask1).start();
                } else {
                    // With no more data, load-more ends with result 2 straight away and no request
                    // is sent, the same result handler code 3 uses.
                    publicRefreshRL.loadmoreFinish(2);
                }

            }
        });
        // A tap opens TaskFeedBackActivity with the row's details. Both status branches send the
        // same extras except prison1 and prison2.
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("taskDetail","点击了");
                if (pointInformation_listup2 != null && pointInformation_listup2.size() > 0) {
                    try {
                        // position - 1 skips the header row at position 0. Only status "1" or "0"
                        // opens the feedback screen; a "0" point has no photos yet (empty picArr),
                        // so it sends empty prison1/prison2. Any other status ignores the tap.
                        if (pointInformation_listup2.get(position - 1).getStatus().equals("1")) {
                            // Every '-' in the required time is changed to '/'. paiqi_date joins
                            // the start and end dates, each changed the same way, with one '-'
                            // between them.
                            Intent intent = new Intent(TaskDetailActivity.this, TaskFeedBackActivity.class);
                            intent.putExtra("title_name", pointInformation_listup2.get(position - 1).getAll_name());
                            intent.putExtra("type", pointInformation_listup2.get(position - 1).getType());
                            intent.putExtra("community_name", pointInformation_listup2.get(position - 1).getCity_name() + "/" + pointInformation_listup2.get(position - 1).getArea_name() + "/" + pointInformation_listup2.get(position - 1).getCommunity_name());
                            intent.putExtra("end_time", pointInformation_listup2.get(position - 1).getReq_time().replace("-", "/"));
                            intent.putExtra("ad_point_name", pointInformation_listup2.get(position - 1).getAd_point_name());
                            intent.putExtra("door_size", pointInformation_listup2.get(position - 1).getDoor_size());
                            intent.putExtra("paiqi_date", pointInformation_listup2.get(position - 1).getStart_date().replace("-", "/") + "-" + pointInformation_listup2.get(position - 1).getEnd_date().replace("-", "/"));
                            intent.putExtra("addr", pointInformation_listup2.get(position - 1).getAddr());
                            intent.putExtra("id", pointInformation_listup2.get(position - 1).getId());
                            intent.putExtra("userid", userId);
                            // Reading imgArr index 0 and 1 needs at least two images. With fewer,
                            // the get throws, the catch below logs it, and no screen opens.
                            intent.putExtra("tu1", pointInformation_listup2.get(position - 1).getImgArr().get(0));
                            intent.putExtra("tu2", pointInformation_listup2.get(position - 1).getImgArr().get(1));
                            // Rows with status "1" must also carry at least two picArr entries.
                            // Otherwise the same catch swallows the tap.
                            intent.putExtra("prison1", pointInformation_listup2.get(position - 1).getPicArr().get(0));
                            intent.putExtra("prison2", pointInformation_listup2.get(position - 1).getPicArr().get(1));
                            intent.putExtra("type2", "2");
                            intent.putExtra("water_name", pointInformation_listup2.get(position - 1).getCommunity_name());
                            startActivity(intent);
                        } else if (pointInformation_listup2.get(position - 1).getStatus().equals("0")) {
                            Intent intent = new Intent(TaskDetailActivity.this, TaskFeedBackActivity.class);
                            intent.putExtra("title_name", pointInformation_listup2.get(position - 1).getAll_name());
                            intent.putExtra("type", pointInformation_listup2.get(position - 1).getType());
                            intent.putExtra("community_name", pointInformation_listup2.get(position - 1).getCity_name() + "/" + pointInformation_listup2.get(position - 1).getArea_name() + "/" + pointInformation_listup2.get(position - 1).getCommunity_name());
                            intent.putExtra("end_time", pointInformation_listup2.get(position - 1).getReq_time().replace("-", "/"));
                            intent.putExtra("ad_point_name", pointInformation_listup2.get(position - 1).getAd_point_name());
                            intent.putExtra("door_size", pointInformation_listup2.get(position - 1).getDoor_size());
                            intent.putExtra("paiqi_date", pointInformation_listup2.get(position - 1).getStart_date().replace("-", "/") + "-" + pointInformation_listup2.get(position - 1).getEnd_date().replace("-", "/"));
                            intent.putExtra("addr", pointInformation_listup2.get(position - 1).getAddr());
                            intent.putExtra("id", pointInformation_listup2.get(position - 1).getId());
                            intent.putExtra("userid", userId);
                            intent.putExtra("tu1", pointInformation_listup2.get(position - 1).getImgArr().get(0));
                            intent.putExtra("tu2", pointInformation_listup2.get(position - 1).getImgArr().get(1));
                            // Status "0" sends empty strings in place of the picArr entries, so
                            // picArr is never read for these rows.
                            intent.putExtra("prison1", "");
                            intent.putExtra("prison2", "");
                            intent.putExtra("type2", "2");
                            intent.putExtra("water_name", pointInformation_listup2.get(position - 1).getCommunity_name());
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Same tap handling as the first list, read from the 下刊 rows. A tap on the header
        // (position 0) makes get(-1) throw, which the catch absorbs.
        publicRefreshLV2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (pointInformation_listdown2 != null && pointInformation_listdown2.size() > 0) {
                    try {
                        // As in the first list, only status "1" or "0" opens the feedback screen,
                        // and any other status ignores the tap.
                        if (pointInformation_listdown2.get(position - 1).getStatus().equals("1")) {
                            Intent intent = new Intent(TaskDetailActivity.this, TaskFeedBackActivity.class);
                            intent.putExtra("title_name", pointInformation_listdown2.get(position - 1).getAll_name());
                            intent.putExtra("type", pointInformation_listdown2.get(position - 1).getType());
                            intent.putExtra("community_name", pointInformation_listdown2.get(position - 1).getCity_name() + "/" + pointInformation_listdown2.get(position - 1).getArea_name() + "/" + pointInformation_listdown2.get(position - 1).getCommunity_name());
                            intent.putExtra("end_time", pointInformation_listdown2.get(position - 1).getReq_time().replace("-", "/"));
                            intent.putExtra("ad_point_name", pointInformation_listdown2.get(position - 1).getAd_point_name());
                            intent.putExtra("door_size", pointInformation_listdown2.get(position - 1).getDoor_size());
                            intent.putExtra("paiqi_date", pointInformation_listdown2.get(position - 1).getStart_date().replace("-", "/") + "-" + pointInformation_listdown2.get(position - 1).getEnd_date().replace("-", "/"));
                            intent.putExtra("addr", pointInformation_listdown2.get(position - 1).getAddr());
                            intent.putExtra("id", pointInformation_listdown2.get(position - 1).getId());
                            intent.putExtra("userid", userId);
                            intent.putExtra("tu1", pointInformation_listdown2.get(position - 1).getImgArr().get(0));
                            intent.putExtra("tu2", pointInformation_listdown2.get(position - 1).getImgArr().get(1));
                            intent.putExtra("prison1", pointInformation_listdown2.get(position - 1).getPicArr().get(0));
                            intent.putExtra("prison2", pointInformation_listdown2.get(position - 1).getPicArr().get(1));
                            intent.putExtra("type2", "2");
                            intent.putExtra("water_name", pointInformation_listdown2.get(position - 1).getCommunity_name());
                            startActivity(intent);
                        } else if (pointInformation_listdown2.get(position - 1).getStatus().equals("0")) {
                            Intent intent = new Intent(TaskDetailActivity.this, TaskFeedBackActivity.class);
                            intent.putExtra("title_name", pointInformation_listdown2.get(position - 1).getAll_name());
                            intent.putExtra("type", pointInformation_listdown2.get(position - 1).getType());
                            intent.putExtra("community_name", pointInformation_listdown2.get(position - 1).getCity_name() + "/" + pointInformation_listdown2.get(position - 1).getArea_name() + "/" + pointInformation_listdown2.get(position - 1).getCommunity_name());
                            intent.putExtra("end_time", pointInformation_listdown2.get(position - 1).getReq_time().replace("-", "/"));
                            intent.putExtra("ad_point_name", pointInformation_listdown2.get(position - 1).getAd_point_name());
                            intent.putExtra("door_size", pointInformation_listdown2.get(position - 1).getDoor_size());
                            intent.putExtra("paiqi_date", pointInformation_listdown2.get(position - 1).getStart_date().replace("-", "/") + "-" + pointInformation_listdown2.get(position - 1).getEnd_date().replace("-", "/"));
                            intent.putExtra("addr", pointInformation_listdown2.get(position - 1).getAddr());
                            intent.putExtra("id", pointInformation_listdown2.get(position - 1).getId());
                            intent.putExtra("userid", userId);
                            intent.putExtra("tu1", pointInformation_listdown2.get(position - 1).getImgArr().get(0));
                            intent.putExtra("tu2", pointInformation_listdown2.get(position - 1).getImgArr().get(1));
                            intent.putExtra("prison1", "");
                            intent.putExtra("prison2", "");
                            intent.putExtra("type2", "2");
                            intent.putExtra("water_name", pointInformation_listdown2.get(position - 1).getCommunity_name());
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Same refresh and load-more logic as the 上刊 list, using num2, areaIddown, pullType2 and
        // isHasMore2. Refresh resets the area to 0 here as well.
        publicRefreshRL2.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                num2 = 0;
                areaIddown = 0;
                pullType2 = 1;
                Runnable jlrNetworkTask1 = new Runnable() {
                    @Override
                    public void run() {
                        getPositionListdown(0, 0);
                    }
                };
                new Thread(jlrNetworkTask1).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                Log.e("position", "onLoadMore进来了");
                pullType2 = 2;
                // Same has-more check as the first list. With isHasMore2 at -1 or 0, load-more
                // ends at once with result 2.
                if (isHasMore2 == 1) {
                    Log.e("position", "onLoadMore进来了true");
                    num2++;
                    Runnable jlrNetworkTask1 = new Runnable() {
                        @Override
                        public void run() {
                            getPositionListdown(num2, areaIddown);
                        }
                    };
                    new Thread(jlrNetworkTask1).start();
                } else {
                    Log.e("position", "onLoadMore进来了else");
                    publicRefreshRL2.loadmoreFinish(2);
                }

            }
        });
    }


    /**
     * Runs after onCreate and again each time the screen comes back into view, for example after
     * returning from the feedback or search screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are reloaded from page 0 in all areas on every resume, so rows changed on
        // another screen show up when the user comes back.
        Runnable jlrNetworkTask1 = new Runnable() {
            @Override
            public void run() {
                getPositionListup(0, 0);
            }
        };
        new Thread(jlrNetworkTask1).start();

        Runnable jlrNetworkTask2 = new Runnable() {
            @Override
            public void run() {
                getPositionListdown(0, 0);
            }
        };
        new Thread(jlrNetworkTask2).start();
        // The requests were given 0 as arguments, not these fields, so resetting the fields after
        // starting the threads doesn't change what is asked. It does make later load-more calls
        // start from page 1 in all areas.
        num = 0;
        num2 = 0;
        areaIdup = 0;
        areaIddown = 0;

    }

    /**
     * Built with no Looper argument while the activity's fields are set up on the main thread, so
     * it binds to the main looper. Every case below runs on the main thread, which is why view and
     * row-list changes happen only here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Codes 1 to 4 belong to the 上刊 list: 1 takes a page (obj, page number arg1)
                // into the rows, redraws and updates the count, 2 is a finished page, 3 is no more
                // data, and 4 is a failed call (no network, or a reply that can't be read). Codes 7
                // to 10 are the same for the 下刊 list.
                case 1:
                    // Rows change here, on the main thread, with the redraw: a layout between a
                    // change on OkHttp's thread and its redraw makes the ListView throw.
                    if (msg.arg1 == 0) {
                        // Page 0 replaces the rows and any later page is appended. For example, a
                        // 10-row page 0 followed by a 10-row page 1 shows 20 rows. An empty page 0
                        // leaves the list empty.
                        pointInformation_listup2.clear();
                    }
                    pointInformation_listup2.addAll((List<PointInformation>) msg.obj);
                    pointListAdapterup.notifyDataSetChanged();
                    if (pointInformation_listup2.size() != 0) {
                        // The header's left number comes from the first shown row's upload count
                        // and the right number from the pointNums extra. With no rows it keeps its
                        // previous text.
                        point.setText(pointInformation_listup2.get(0).getUploadNum() + "/" + pointNums);
                    }
                    break;
                case 2:
                    // The gesture is read when the message is handled, from the value the last
                    // refresh or load-more set. A request started by a tab, an area tap or
                    // onResume finishes whichever gesture that value names.
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;

                    }
                    break;
                case 3:
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            // Load-more finishes with result 2 when the server returns nothing
                            // more. Success uses SUCCEED and a network failure FAIL.
                            publicRefreshRL.loadmoreFinish(2);
                            break;

                    }
                    break;
                case 4:
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;

                    }
                    break;
                // Codes 5 and 6 only swap the title text and which refresh layout is visible. The
                // hidden list keeps its rows.
                case 5:
                    task_type_tv.setText("上刊");
                    publicRefreshRL.setVisibility(View.VISIBLE);
                    publicRefreshRL2.setVisibility(View.GONE);
                    break;
                // After this, the second list is the one on screen. The header's count keeps
                // whatever the last reply of either list wrote.
                case 6:
                    task_type_tv.setText("下刊");
                    publicRefreshRL.setVisibility(View.GONE);
                    publicRefreshRL2.setVisibility(View.VISIBLE);
                    break;
                // Sent by the 下刊 list request when the call fails or its reply can't be read.
                case 7:
                    switch (pullType2) {
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            publicRefreshRL2.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;

                    }
                    break;
                case 8:
                    // The page-0 test here reads the field num2, not the request's num.
                    if (num2 == 0) {
                        pointInformation_listdown2.clear();
                    }
                    // Mirrors case 1 for the 下刊 rows, with the page-0 test based on num2.
                    pointInformation_listdown2.addAll((List<PointInformation>) msg.obj);
                    pointListAdapterdown.notifyDataSetChanged();
                    if (pointInformation_listdown2.size() != 0) {
                        // Both lists write to the same point view, so the header shows the count
                        // from whichever list's reply was handled last.
                        point.setText(pointInformation_listdown2.get(0).getUploadNum() + "/" + pointNums);
                    }
                    break;
                case 9:
                    switch (pullType2) {
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL2.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;

                    }
                    break;
                case 10:
                    switch (pullType2) {
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL2.loadmoreFinish(2);
                            break;

                    }

                    break;
            }
        }
    };

    /**
     * Requests one page of 上刊 rows ("type" 1) for the given area. num is the page index passed
     * as rowNum, and 0 replaces the list instead of appending.
     */
    private void getPositionListup(int num, int areaId) {
        Log.e("getPositionListup", "进来了" + areaId);
        // A new client is built for each call. The form holds the page, the saved city, the order,
        // type 1 and the area, with every number sent as its decimal text.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("rowNum", num + "")
                .add("cityId", cityId + "")
                .add("orderId", orderId)
                .add("type", "1")
                .add("areaId", areaId + "")
                .build();
        Request request = new Request.Builder()
                .url(detail_url)
                .post(formBody)
                .build();
        // The Callback methods run on an OkHttp thread. They only set paging fields and send
        // messages, and leave views and the shown rows to the handler.
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed load-more steps the page back, so the next one asks for it again.
                if (num > 0) {
                    TaskDetailActivity.this.num = num - 1;
                }
                Message message3 = new Message();
                message3.what = 4;
                handler.sendMessage(message3);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The whole body is read as one JSON object. A body that doesn't parse, or
                    // that lacks an integer "code", throws JSONException and goes to the failure
                    // path below.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.getInt("code");
                    // Code 0 means success, and only then is "data" read as the list of rows. Any
                    // other code is treated as "no more data" and leaves the shown rows as they
                    // are.
                    if (code == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        pointInformation_listup = JsonUtil.getObjectListFromJSONArray(result,
                                PointInformation.class);
                        // A page with rows sets isHasMore to 1 and queues code 1 (the rows, with
                        // the page in arg1) before code 2. The handler processes them in that
                        // order, so the rows are added before the gesture ends.
                        if (pointInformation_listup != null && pointInformation_listup.size() > 0) {
                            isHasMore = 1;
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = pointInformation_listup;
                            handler.sendMessage(message);

                            Message message3 = new Message();
                            message3.what = 2;
                            handler.sendMessage(message3);
                        } else {
                            // An empty page sets isHasMore to 0 and queues code 3 before code 1.
                            // The gesture ends first, and if this was page 0 the following code 1
                            // clears the list.
                            isHasMore = 0;
                            Message message3 = new Message();
                            message3.what = 3;
                            handler.sendMessage(message3);
                            Message message2 = new Message();
                            message2.what = 1;
                            message2.arg1 = num;
                            message2.obj = pointInformation_listup;
                            handler.sendMessage(message2);
                        }
                    } else {
                        // A non-zero code sends only code 3, so the gesture ends with result 2 and
                        // the rows already shown stay on screen.
                        isHasMore = 0;
                        Message message3 = new Message();
                        message3.what = 3;
                        handler.sendMessage(message3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not a JSON object (e.g. a gateway's error page), or has no
                    // code, counts as a failed call.
                    onFailure(call, null);
                }
            }
        });
    }

    /**
     * Same as getPositionListup for 下刊 rows ("type" 2). Its results go to the second list
     * and codes 7 to 10.
     */
    private void getPositionListdown(int num, int areaId) {
        // Same form as getPositionListup except "type" is 2. Its callbacks change num2 and
        // isHasMore2 and send codes 7 to 10.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("rowNum", num + "")
                .add("cityId", cityId + "")
                .add("orderId", orderId)
                .add("type", "2")
                .add("areaId", areaId + "")
                .build();
        Request request = new Request.Builder()
                .url(detail_url)
                .post(formBody)
                .build();
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (num > 0) {
                    // A failed load-more steps num2 back by one. For example, a failed request for
                    // page 3 leaves num2 at 2, so the next load-more asks for page 3 again.
                    num2 = num - 1;
                }
                Message message3 = new Message();
                message3.what = 7;
                handler.sendMessage(message3);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        pointInformation_listdown = JsonUtil.getObjectListFromJSONArray(result,
                                PointInformation.class);
                        Log.e("dasdasd", "进来了1");
                        if (pointInformation_listdown != null && pointInformation_listdown.size() > 0) {
                            Log.e("dasdasd", "进来了3-1" + pointInformation_listdown2.size());
                            isHasMore2 = 1;
                            Log.e("dasdasd", "进来了3-2" + pointInformation_listdown2.size());

                            // Unlike code 1, this message carries no page number. Handler case 8
                            // decides between clearing and appending from the num2 field.
                            Message message = new Message();
                            message.what = 8;
                            message.obj = pointInformation_listdown;
                            handler.sendMessage(message);

                            Message message3 = new Message();
                            message3.what = 9;
                            handler.sendMessage(message3);
                        } else {
                            Log.e("dasdasd", "进来了4" + pointInformation_listdown2.size());

                            // An empty page sets isHasMore2 to 0 and queues code 10 before code 8,
                            // so the gesture ends before the rows are cleared or added.
                            isHasMore2 = 0;
                            Message message3 = new Message();
                            message3.what = 10;
                            handler.sendMessage(message3);
                            Message message2 = new Message();
                            message2.what = 8;
                            message2.obj = pointInformation_listdown;
                            handler.sendMessage(message2);
                        }
                    } else {
                        Log.e("dasdasd", "进来了2");
                        // A non-zero code sends only code 10. The 下刊 rows stay unchanged, and
                        // further load-more calls end at once until a reply with rows sets
                        // isHasMore2 back to 1.
                        isHasMore2 = 0;
                        Message message3 = new Message();
                        message3.what = 10;
                        handler.sendMessage(message3);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not a JSON object (e.g. a gateway's error page), or has no
                    // code, counts as a failed call.
                    onFailure(call, null);
                }
            }
        });
    }

    /**
     * Estimates how far the list has scrolled. It sums the recorded heights of every position
     * above the first visible one, then subtracts that row's top.
     */
    private int getScrollY() {
        int height = 0;
        for (int i = 0; i < mCurrentfirstVisibleItem; i++) {
            ItemRecod itemRecod = (ItemRecod) recordSp.get(i);
            height += itemRecod.height;
        }
        // A first visible position with no record counts as top 0. A position above it with no
        // record makes get return null, and reading its height throws, which both calls in
        // onScroll catch.
        ItemRecod itemRecod = (ItemRecod) recordSp.get(mCurrentfirstVisibleItem);
        if (null == itemRecod) {
            itemRecod = new ItemRecod();
        }
        // Example: positions 0 and 1 recorded with heights 300 and 120, and position 2 first
        // visible with top -40, give 420 - (-40) = 460.
        return height - itemRecod.top;
    }

    /**
     * One measurement per adapter position: the row's height and its top within the list, in
     * pixels. The top is 0 or negative once the row is partly scrolled off.
     */
    class ItemRecod {
        int height = 0;
        int top = 0;
    }

    /**
     * Scroll offset at which main_mid gets pinned. It stays 0 until the window first gains focus.
     */
    private int mHeight;

    //窗口获得焦点时记录头部布局的顶部位置，作为导航条固定的临界高度
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The header's laid-out top is read only when focus is gained, because only then have
            // the views been measured. It is read again on every later focus gain.
            mHeight = ll_topView.getTop();
        }
    }

    /**
     * Handles the back key the same way as the back button in onClick, going to HomeActivity first
     * when type is "1".
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(type.equals("1")){
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
            }
            finish();
        }
        // Passed on to super after finish, so the default back handling also sees the key.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns a string of entries separated by '^' into a map. Each entry is split on '\'', with the
     * first token as key and the second as value, or null when there is no second token. Later
     * tokens are ignored.
     */
    public static Map transStringToMap(String mapString) {
        Map map = new HashMap();
        java.util.StringTokenizer items;
        // StringTokenizer skips empty tokens. So "a'1^b'2^c" gives {a=1, b=2, c=null}, "a'1^^b'2"
        // still gives two entries, and "'1" gives key "1" with value null. An entry made only of
        // '\'' has no tokens, so nextToken throws.
        for (StringTokenizer entrys = new StringTokenizer(mapString, "^"); entrys.hasMoreTokens();
             map.put(items.nextToken(),
                     items.hasMoreTokens() ? items.nextToken() : null))
            items = new StringTokenizer(entrys.nextToken(), "'");
        // The map is a raw HashMap. A repeated key keeps the value of its last entry, and an empty
        // input string returns an empty map.
        return map;
    }
}
