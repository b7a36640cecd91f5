/*
 * Shows the points of one imported work order in a pull-to-refresh grid under a summary header,
 * loading them page by page from a POST endpoint. onResume and pull-down request page 0, and
 * pull-up requests the next page number held in num. Each request answers on OkHttp's callback
 * thread and reports back only through Messages to handler, which changes orderTaskDetailList2 and
 * the views on the main thread. The header text first comes from the launching Intent and
 * SharedPreferences, then from the first point of a loaded page. A scroll listener records row
 * sizes to estimate the scroll distance and shrinks the title as the grid moves.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.OrderTaskDetailListAdapter;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.OrderTaskDetail;

import com.zalletia.pulltorefreshview.PullToRefreshLayout;
import com.zalletia.pulltorefreshview.PullableGrideView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonUtil;

/**
 * 工单导入中工单点位的展示页面
 */

public class OrderTaskDetailListActivity extends Activity implements View.OnClickListener {
    /**
     * Filled from the launching Intent's extras, so any of them is null when the caller did not
     * put that extra; orderName2 and pointNums2 are read back from preferences in handler.
     */
    private String userId, orderId, orderName, putCity, pointNums, communityCount, uploadNum, photo, type,
            orderName2, pointNums2;
    /**
     * Read from preferences with default 0 and only passed on to the search screen.
     */
    private int cityId;

    private PullToRefreshLayout publicRefreshRL; // 下拉刷新控件
    private PullableGrideView publicRefreshLV; // gridview控件

    private ImageButton add;
    private RelativeLayout back;
    private View topView;
    private TextView serch_content, xiaoqu_name, point, delivery, photo_num, area_num, point_num;

    private OrderTaskDetailListAdapter orderTaskDetailListAdapter; // Adapter
    /**
     * orderTaskDetailList holds the last page parsed on the network thread; orderTaskDetailList2
     * is what the adapter shows, and only handler changes it.
     */
    private List<OrderTaskDetail> orderTaskDetailList, orderTaskDetailList2 = new ArrayList<>(); // list
    private OrderTaskDetail orderTaskDetail;  // bean
    private String poinlist_url = "http://" + MainActivity.base + ".api.example/server/NoOrderTaskController/showTaskInfo";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Page number sent as rowNum: set to 0 for a refresh, raised by load-more and stepped back by
     * a failed load-more.
     */
    private int num = 0; // 访问网络记录量
    /**
     * Says which gesture handler must finish; it stays -1 until the user first pulls, so the load
     * started by onResume ends no animation.
     */
    private int pullType = -1; // 1 下拉刷新，2 上拉加载
    /**
     * 1 after a page with points, 0 after an empty page or a non-zero code; while -1, before any
     * response, load-more does nothing but finish.
     */
    private int isHasMore = -1; // 是否有更多
    private String cityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取版本号
        int sdk;
        sdk = Build.VERSION.SDK_INT;
        // 当系统为4.4以上时设置透明状态栏
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            Window window = this.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((params.flags & bits) == 0) {
                params.flags |= bits;
                window.setAttributes(params);
            }
        }
        setContentView(R.layout.activity_ordertask_details);

        // Missing extras come back as null and are later put straight into the header TextViews.
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        orderName = intent.getStringExtra("orderName");
        putCity = intent.getStringExtra("putCity");
        pointNums = intent.getStringExtra("pointNums");
        photo = intent.getStringExtra("photo");
        communityCount = intent.getStringExtra("communityCount");
        uploadNum = intent.getStringExtra("uploadNum");
        type = intent.getStringExtra("type");

        // The "qlgc" preferences supply the user id, city id and city name; the city name becomes
        // the delivery text.
        sharedPreferences = getSharedPreferences("qlgc", MODE_PRIVATE);
        userId = sharedPreferences.getString("id", "");
        cityId = sharedPreferences.getInt("cityId", 0);
        cityName = sharedPreferences.getString("cityName", "");

        // 初始化universal image loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // LIFO order makes the most recently requested image load first, and the lowered thread
        // priority keeps loading behind the UI thread.
        ImageLoader.getInstance().init(config);

        // initView must run first because setListens attaches listeners to the views it finds.
        initView();
        setListens();

    }

    private void initView() {
        publicRefreshRL = findViewById(R.id.find1Rl);
        publicRefreshLV = findViewById(R.id.find1Lv);

        back = findViewById(R.id.back);
        xiaoqu_name = findViewById(R.id.xiaoqu_name);
        add = findViewById(R.id.add);

        // The header is inflated without a parent and added to the grid, so the summary scrolls
        // away with the points.
        topView = getLayoutInflater().inflate(R.layout.activity_ordertask_details_head, null);
        point = topView.findViewById(R.id.point); // 余量点位
        delivery = topView.findViewById(R.id.delivery); // 城市名
        photo_num = topView.findViewById(R.id.photo_num); // 点位采集总量
        area_num = topView.findViewById(R.id.area_num); // 小区数量
        point_num = topView.findViewById(R.id.point_num); // 点位信息上传总量
        serch_content = topView.findViewById(R.id.serch_content); // 搜索

        delivery.setText(cityName);
        xiaoqu_name.setText(orderName);
        point.setText(pointNums);
        photo_num.setText(photo);
        area_num.setText(communityCount);
        point_num.setText(uploadNum);

        // Only when both the city name and the point count are non-empty are the order name and
        // point count saved, so case 3 of handler can put them back later.
        if (!delivery.getText().toString().equals("") && !point.getText().toString().equals("")) {
            sharedPreferences = getSharedPreferences("qlgc", MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putString("orderName", orderName);
            editor.putString("pointNums", pointNums);
            editor.commit();
        }

        publicRefreshLV.addHeaderView(topView);
        // The adapter is given orderTaskDetailList2, which handler fills in place rather than
        // replacing.
        orderTaskDetailListAdapter = new OrderTaskDetailListAdapter(orderTaskDetailList2, this);
        publicRefreshLV.setAdapter(orderTaskDetailListAdapter);

    }

    private void setListens() {
        // 监听listview滚动距离
        publicRefreshLV.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Kept in a field because getScrollY reads it to know how many rows lie above the
                // first visible one.
                mCurrentfirstVisibleItem = firstVisibleItem;
                View firstView = view.getChildAt(0);
                if (null != firstView) {
                    // One record per position, refreshed with the first visible row's height and
                    // top on every scroll event.
                    ItemRecod itemRecod = (ItemRecod) recordSp.get(firstVisibleItem);
                    if (null == itemRecod) {
                        itemRecod = new ItemRecod();
                    }
                    itemRecod.height = firstView.getHeight();
                    itemRecod.top = firstView.getTop();
                    recordSp.append(firstVisibleItem, itemRecod);

                    int h = 0;
                    // Any exception thrown while measuring is swallowed, leaving the title size as
                    // it was.
                    try {
                        // Example: h = 100 gives hb = 1.9 and a size of 22.1; h = 375 gives
                        // 16.875; from 376 on the size is fixed at 17, and at 0 it is back to 24.
                        h = getScrollY();
                        Log.e("scrollState", "滚动距离" + h);
                        if (h >= 0 && h < 376) {
                            if (h == 0) {
                                Log.e("scrollState","进来了");
                                xiaoqu_name.setTextSize(24);
                            } else {
                                hb = h * 0.019f;
                                Log.e("scrollState", "进来了：" + hb + "--h:" + h + "--" + h * 0.019f);
                                xiaoqu_name.setTextSize(24 - hb);
                            }
                        } else {
                            Log.e("scrollState", "进来了2：" + hb);
                            xiaoqu_name.setTextSize(17);
                        }
                    } catch (Exception e) {

                    }


                } else {
                    Log.e("scrollState", "有问题");
                }
            }
        });
        add.setOnClickListener(this);
        back.setOnClickListener(this);
        serch_content.setOnClickListener(this);

        // 刷新下拉刷新控件监听
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            // 下拉刷新
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // The page goes back to 0 before the request, so the response carries arg1 0 and
                // handler clears the old points.
                num = 0;
                pullType = 1;
                Runnable networkTask1 = new Runnable() {
                    @Override
                    public void run() {
                        getPositionList(0);
                        // 访问网络
                    }
                };
                new Thread(networkTask1).start();
            }

            // 上拉加载更多
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullType = 2;
                // More pages are asked for only after a response that had points; otherwise the
                // load-more animation ends at once with code 2.
                if (isHasMore == 1) {
                    // Raised here on the main thread before the thread starts; onFailure lowers it
                    // again so the same page is retried.
                    num += 1;
                    Runnable networkTask1 = new Runnable() {
                        @Override
                        public void run() {
                            getPositionList(num);
                            // 访问网络
                        }
                    };
                    new Thread(networkTask1).start();
                } else {
                    publicRefreshRL.loadmoreFinish(2);
                }
            }
        });

        // 点位列表点击监听
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e("orderTask", "点击了");

                // 减去头部视图所占的位置
                if (orderTaskDetailList2 != null && orderTaskDetailList2.size() > 0) {
                    Intent intent = new Intent(OrderTaskDetailListActivity.this,
                            OrderPointDetailActivity.class);
                    intent.putExtra("photo_close", orderTaskDetailList2.get(i - 2).getImg());
                    intent.putExtra("photo_prospect", orderTaskDetailList2.get(i - 2).getImg2());
                    intent.putExtra("area_name", orderTaskDetailList2.get(i - 2).getCommunityName());
                    intent.putExtra("door_name", orderTaskDetailList2.get(i - 2).getDoorName());
                    intent.putExtra("asset_number", orderTaskDetailList2.get(i - 2).getDoorCode());
                    intent.putExtra("id", orderTaskDetailList2.get(i - 2).getId());
                    intent.putExtra("taskId", orderId);
                    intent.putExtra("type", "1");
                    startActivity(intent);
                    // This screen closes after opening the detail.
                    finish();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.add: // 开始我的接单

                // Opens the form for a new point of this task with type "1" and closes this
                // screen.
                intent = new Intent(this, NewOrderPointDetailActivity.class);
                intent.putExtra("taskId", orderId);
                intent.putExtra("type", "1");
                startActivity(intent);
                finish();
                break;
            case R.id.back: // 返回
                if ((type != null && type.equals("1")) || type == null) {
                } else if (type != null && type.equals("2")) {
                }
                // Whatever type holds, the back button ends in finish().
                finish();
                break;
            // 搜索
            case R.id.serch_content:
                intent = new Intent(this, SearchOrderTaskDetailListActivity.class);
                intent.putExtra("orderId", orderId);
                // Search gets the order and city ids; overridePendingTransition(0, 0) switches
                // without animation.
                intent.putExtra("cityId", cityId);
                startActivity(intent);
                overridePendingTransition(0, 0);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Runnable networkTask1 = new Runnable() {
            @Override
            public void run() {
                // Every resume reloads page 0, which replaces the shown points once handler
                // receives arg1 0.
                getPositionList(0);
                // 访问网络
            }
        };
        new Thread(networkTask1).start();
        // Resets the field after the thread starts; the request already got 0 as its argument.
        num = 0;
    }

    // 请求网络，显示list
    private void getPositionList(int num) {
        // The num parameter shadows the field, so the page sent is exactly the one the caller
        // passed; a null orderId is sent as the text "null".
        Log.e("getPositionList", poinlist_url + "--" + orderId);
        // A new client is built for every request.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("rowNum", num + "")
                .add("taskId", orderId + "")
                .add("isPhone", "1")
                .build();
        Request request = new Request.Builder()
                .url(poinlist_url)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // enqueue runs these callbacks off the main thread, so they only set fields and post
        // Messages.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // 上拉加载失败时退回页码，再上拉时还取这一页
                if (num > 0) {
                    // Writes the field, not the parameter: a failed page 3 sets num to 2, and the
                    // next pull-up raises it to 3 again.
                    OrderTaskDetailListActivity.this.num = num - 1;
                }
                Message message = new Message();
                message.what = 4;
                handler.sendMessage(message);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body must be a JSON object with an integer "code"; 0 means success.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        // The "data" value is turned into a list of OrderTaskDetail; null or empty
                        // counts as no more points.
                        orderTaskDetailList = JsonUtil.getObjectListFromJSONArray(result, OrderTaskDetail.class);
                        if (orderTaskDetailList != null && orderTaskDetailList.size() > 0) {
                            // Set on the callback thread and read by onLoadMore on the main
                            // thread.
                            isHasMore = 1;
                            // Message 1 with the page number and points, then message 2; handler
                            // runs them in that order, so the list changes before the gesture
                            // ends.
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = orderTaskDetailList;
                            handler.sendMessage(message);
                            Message message1 = new Message();
                            message1.what = 2;
                            handler.sendMessage(message1);
                        } else {
                            // An empty page sends message 3 with its page number, so page 0 clears
                            // the list.
                            isHasMore = 0;
                            Message message = new Message();
                            message.what = 3;
                            message.arg1 = num;
                            handler.sendMessage(message);
                        }

                    } else {
                        // A non-zero code is treated exactly like an empty page.
                        isHasMore = 0;
                        Message message = new Message();
                        message.what = 3;
                        message.arg1 = num;
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 回复不是JSON对象（如网关的错误页）或没有code：同请求失败
                    onFailure(call, null);
                }
            }
        });
    }


    /**
     * 记录Item的高度和滚动距离y
     */
    class ItemRecod {
        /**
         * Pixel height of a row and its top offset, taken when that row was first visible.
         */
        int height = 0;
        int top = 0;
    }

    private int mCurrentfirstVisibleItem = 0;
    /**
     * Keyed by adapter position; entries stay after their rows scroll away, so getScrollY can add
     * them up.
     */
    private SparseArray recordSp = new SparseArray(0);
    /**
     * The last shrink amount, kept only for logging.
     */
    private float hb = 0.0f;

    /**
     * Adds the recorded heights of rows above the first visible one and subtracts its top: rows of
     * 100 and 100 with the third row's top at -30 give 200 + 30 = 230.
     */
    private int getScrollY() {
        int height = 0;
        for (int i = 0; i < mCurrentfirstVisibleItem; i++) {
            ItemRecod itemRecod = (ItemRecod) recordSp.get(i);
            height += itemRecod.height;
        }
        ItemRecod itemRecod = (ItemRecod) recordSp.get(mCurrentfirstVisibleItem);
        // A position with no record counts as top 0.
        if (null == itemRecod) {
            itemRecod = new ItemRecod();
        }
        return height - itemRecod.top;
    }

    /**
     * 刷新界面list设置
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 1 shows a page, 2 ends the gesture as a success, 3 handles an empty
            // or rejected page, 4 handles a failed request.
            switch (msg.what) {
                case 1:
                    // 点位在主线程里随刷新一起改：OkHttp 线程先改了点位、网格还没收到通知时的布局会出错
                    if (msg.arg1 == 0) {
                        // Page 0 replaces the list and later pages append: 10 shown points plus a
                        // second page of 10 leave 20.
                        orderTaskDetailList2.clear();
                    }
                    orderTaskDetailList2.addAll((List<OrderTaskDetail>) msg.obj);
                    orderTaskDetailListAdapter.notifyDataSetChanged();
                    // The header comes from the first point of the whole list, which is non-empty
                    // here because message 1 is sent only for pages with points.
                    xiaoqu_name.setText(orderTaskDetailList2.get(0).getName());
                    point.setText(orderTaskDetailList2.get(0).getPointNum()); // 剩余点位
                    // The collection count is set to "0" whatever the loaded data says.
                    photo_num.setText("0"); // 采集记录
                    area_num.setText(orderTaskDetailList2.get(0).getCommunityNum());
                    point_num.setText(orderTaskDetailList2.get(0).getUploadNum());
                    break;
                case 2:
                    // pullType 1 ends the refresh and 2 ends load-more; after the onResume load
                    // pullType is still -1 and neither is ended.
                    switch (pullType) {
                        case 1: // 结束下拉刷新动作
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                        case 3:
                            break;
                    }
                    break;
                case 3:
                    //第0页为空或出错：清掉旧的点位
                    if (msg.arg1 == 0) {
                        orderTaskDetailList2.clear();
                        orderTaskDetailListAdapter.notifyDataSetChanged();
                    }
                    // An empty load-more ends with code 2, the same code onLoadMore uses when
                    // nothing more is expected.
                    switch (pullType) {
                        case 1: // 结束下拉刷新动作
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                        case 3:
                            break;
                    }

                    // With no point to read from, the header falls back to the saved name and
                    // count, or empty text if initView never saved them.
                    sharedPreferences = getSharedPreferences("qlgc", MODE_PRIVATE);
                    orderName2 = sharedPreferences.getString("orderName", "");
                    pointNums2 = sharedPreferences.getString("pointNums", "");
                    xiaoqu_name.setText(orderName2);
                    point.setText(pointNums2);
                    break;
                case 4:
                    // A failed request ends the running gesture with FAIL instead of SUCCEED.
                    switch (pullType) {
                        case 1: // 结束下拉刷新动作
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.FAIL);
                        case 3:
                            break;
                    }
                    break;
            }
        }
    };

    // 物理按钮监听
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes this screen whatever type holds, then passes the event on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((type != null && type.equals("1")) || type == null) {
            } else if (type != null && type.equals("2")) {
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
