/*
 * Searches work orders by keyword for the city id passed in the launching Intent, and lists the
 * matches with pull-down refresh and page-by-page load-more. A search starts from the keyboard's
 * search key, a pull-down, or onResume when the box holds text, and each path calls getOrderList,
 * which posts page number, city id and keyword through OkHttp. The network callback never touches
 * views; it sends a Message whose what code tells the handler, on the main thread, to replace or
 * extend upDownTaskList2 (the adapter's list) and to close the refresh or load-more animation
 * picked by pullType. num and isHasMore are the paging state read and written across these paths.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.UpDownTaskHangListAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.UpDownTask;

import com.zalletia.pulltorefreshview.PullToRefreshLayout;
import com.zalletia.pulltorefreshview.PullableListView;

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

//搜索工单
public class SearchOrderActivity extends Activity implements View.OnClickListener {

    private LinearLayout header_main;// 标题头部
    private RelativeLayout search_door;//搜索入口
    private EditText search_door_et;//搜索输入框
    /**
     * Last page parsed in the network callback; it is handed to the handler as msg.obj rather than
     * shown directly.
     */
    private List<UpDownTask> upDownTaskList;
    /**
     * Backing list of the adapter and the list item clicks index into, so it is only changed
     * inside the handler on the main thread.
     */
    private List<UpDownTask> upDownTaskList2 = new ArrayList<UpDownTask>();
    private String order_url = "http://" + MainActivity.base + ".qinlinkeji.com/server/updowntask/listOrderApp";
    /**
     * Read once from the "cityId" extra (0 when absent) and sent with every request.
     */
    private int cityId;
    /**
     * Index of the last requested page, 0 being the first: reset to 0 for a new search, refresh or
     * resume, incremented on load-more, and stepped back by the handler when a load-more fails.
     */
    private int num = 0;
    private PullableListView publicRefreshLV;
    private UpDownTaskHangListAdapter upDownTaskHangListAdapter;
    private PullToRefreshLayout publicRefreshRL;
    private RelativeLayout re1;
    private RelativeLayout location_re;
    private ImageButton delete, search_bt;
    private TextView title, cancel;
    /**
     * 1 for pull-down refresh, 2 for load-more, -1 until either gesture; keyboard searches and
     * onResume leave it unchanged, so the handler closes whichever animation the last gesture set,
     * or none while it is -1.
     */
    private int pullType = -1;
    /**
     * 1 after a page returned rows, 0 after an empty page or a server error; starting at -1 means
     * pulling up does nothing until a search has returned rows.
     */
    private int isHasMore = -1;//是否有更多数据


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int currentapiVersion = Build.VERSION.SDK_INT;
        // 当系统为4.4或者以上的时候可以使用沉浸式状态栏
        if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Must run before setContentView, which is why it follows the window flag but precedes the
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        //接收当前城市
        Intent intent = getIntent();
        cityId = intent.getIntExtra("cityId", 0);

        // Views are looked up before setListens, whose listeners use delete, cancel and
        // publicRefreshRL.
        initView();
        setListens();
    }

    // 事件监听
    private void setListens() {
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);

        //下拉刷新与上拉加载
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // 下拉刷新操作
                num = 0;
                // Set before the request so the handler knows to call refreshFinish rather than
                // loadmoreFinish.
                pullType = 1;
                Runnable networkTask2 = new Runnable() {

                    @Override
                    public void run() {
                        //发送请求
                        if (!search_door_et.getText().toString().equals("")) {
                            getOrderList(0);
                        } else {
                            // An empty keyword sends no request; message 2 shows a prompt and ends
                            // the refresh with FAIL.
                            Message message = new Message();
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    }
                };
                // The thread only builds and enqueues the call, since enqueue hands the request to
                // OkHttp's own threads and returns at once.
                new Thread(networkTask2).start();

            }

            @Override
            public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
                // 加载操作
                pullType = 2;
                // Without rows on the last page no request is made and the load-more is ended
                // immediately with status 2.
                if (isHasMore == 1) {

                    // Advanced before the request: after page 0 has rows, the first pull-up asks
                    // for page 1, and if that fails the handler sets num back to 0 so the next
                    // pull-up asks for page 1 again.
                    num++;

                    Runnable networkTask2 = new Runnable() {

                        @Override
                        public void run() {
                            //发送请求
                            getOrderList(num);
                        }
                    };
                    new Thread(networkTask2).start();

                } else {
                    publicRefreshRL.loadmoreFinish(2);
                }

            }
        });
    }

    //初始化控件
    private void initView() {
        header_main = findViewById(R.id.header_main);
        search_door = findViewById(R.id.search_door);
        search_door_et = findViewById(R.id.search_door_et);
        search_bt = findViewById(R.id.search_bt);
        title = findViewById(R.id.title);
        cancel = findViewById(R.id.cancel);
        delete = findViewById(R.id.delete);
        publicRefreshRL = findViewById(R.id.find1Rl);
        publicRefreshLV = findViewById(R.id.find1Lv);

        search_door_et.setHint("订单名称");

        //自动弹出键盘
        search_door_et.setFocusable(true);
        search_door_et.setFocusableInTouchMode(true);
        // Focus plus showSoftInput opens the keyboard as soon as the screen appears.
        search_door_et.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) search_door_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(search_door_et, 0);

        // The adapter is given upDownTaskList2 itself, so the handler's clear/addAll followed by
        // notifyDataSetChanged is enough to redraw the rows.
        upDownTaskHangListAdapter = new UpDownTaskHangListAdapter(upDownTaskList2, SearchOrderActivity.this);
        publicRefreshLV.setAdapter(upDownTaskHangListAdapter);
        //软键盘回车事件
        search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search key is consumed (true); any other editor action returns false so
                // normal handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //強制隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }

                    if (!search_door_et.getText().toString().equals("")) {
                        num = 0; //新的搜索从第0页开始
                        // Called straight from the main thread because enqueue does not block.
                        getOrderList(0);
                    } else {
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                    }

                    return true;
                }
                return false;
            }
        });

        //条目点击事件
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent toTaskDetailIt = new Intent(SearchOrderActivity.this, TaskDetailActivity.class);
                // position maps directly into upDownTaskList2, the same list the adapter draws
                // from.
                toTaskDetailIt.putExtra("orderId", upDownTaskList2.get(position).getOrderId());
                toTaskDetailIt.putExtra("orderName", upDownTaskList2.get(position).getOrderName());
                // The first city name is passed, or an empty string when the entry has none.
                if (upDownTaskList2.get(position).getCityName().size() != 0) {
                    toTaskDetailIt.putExtra("putCity", upDownTaskList2.get(position).getCityName().get(0));
                } else {
                    toTaskDetailIt.putExtra("putCity", "");
                }

                //点位个数
                toTaskDetailIt.putExtra("pointNums", upDownTaskList2.get(position).getPointNums());
                //日期
                toTaskDetailIt.putExtra("date", upDownTaskList2.get(position).getStartTime().replace("-", "/") + "-" + upDownTaskList2.get(position).getEndTime().replace("-", "/"));
                toTaskDetailIt.putExtra("type", "2");
                //站点list
                toTaskDetailIt.putExtra("areaList", upDownTaskList2.get(position).getAreaList().toString());
                //上传个数
                toTaskDetailIt.putExtra("uploadpointnum", upDownTaskList2.get(position).getUploadNums());

                // "date" joins the start and end times with one '-' after turning each '-' inside
                // them into '/', so the joining dash stays the only one.
                startActivity(toTaskDetailIt);
            }
        });


        //搜索框内容实时变化
        search_door_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the box holds text.
                if (search_door_et.getText().toString().equals("") || search_door_et.getText().toString().equals("")) {
                    delete.setVisibility(View.GONE);
                } else {
                    delete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    // 获取工单列表
    private void getOrderList(final int num) {
        // A new OkHttpClient is built for each request.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //页码，城市ID，搜索关键字
        RequestBody formBody = new FormBody.Builder()
                .add("rowNum", num + "")
                .add("cityId", cityId + "")
                .add("likeQuery", search_door_et.getText().toString())
                .build();
        // The form carries rowNum as the page index in decimal, the city id, and the keyword as it
        // reads at the moment of the call.
        Request request = new Request.Builder()
                .url(order_url)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // Both callbacks run on an OkHttp background thread, which is why results go to the UI
        // through handler messages.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                //网络异常
                Message message = new Message();
                message.what = 4;
                // arg1 carries the page that failed, so the handler can step num back only for
                // load-more pages.
                message.arg1 = num;
                message.obj = "网络异常，请求超时~";
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A body that is not JSON or lacks an integer "code" throws JSONException and
                    // ends up in the same failure message as a network error.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getInt("code") == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        // A null result from the parser is treated the same as an empty page
                        // below.
                        upDownTaskList = JsonUtil.getObjectListFromJSONArray(result, UpDownTask.class);


                        if (upDownTaskList != null && upDownTaskList.size() > 0) {
                            // Written on the callback thread before the message is posted, so a
                            // later pull-up sees it.
                            isHasMore = 1;
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = upDownTaskList;
                            handler.sendMessage(message);

                        } else {
                            isHasMore = 0;
                            // An empty first page sends 6, which empties the list; an empty later
                            // page sends 3, which keeps the rows already shown and only reports no
                            // match.
                            if (num == 0) {
                                Message message = new Message();
                                message.what = 6;
                                handler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = 3;
                                message.obj = search_door_et.getText().toString();
                                handler.sendMessage(message);
                            }

                        }
                    } else {
                        // A nonzero code stops further paging and shows the server's "msg" text.
                        isHasMore = 0;
                        Message message = new Message();
                        message.what = 5;
                        message.obj = jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //返回的不是预期的JSON，按请求失败处理
                    Message message = new Message();
                    message.what = 4;
                    message.arg1 = num;
                    message.obj = "网络异常，请求超时~";
                    handler.sendMessage(message);
                }
            }
        });

    }

    //监听器
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                // setText("") also fires onTextChanged, which hides the button too.
                search_door_et.setText("");
                delete.setVisibility(View.GONE);
                break;

            case R.id.cancel:
                finish();
                // Called right after finish so the closing transition has no animation.
                overridePendingTransition(0, 0);
                break;
        }
    }

    //更新界面
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //在主线程换列表内容：第0页(arg1)先清空，之后的页加在后面
                    if (msg.arg1 == 0) {
                        upDownTaskList2.clear();
                    }
                    upDownTaskList2.addAll((List<UpDownTask>) msg.obj);
                    upDownTaskHangListAdapter.notifyDataSetChanged();
                    // With pullType still -1 (keyboard search before any gesture) no animation is
                    // closed.
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;

                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;

                case 2:
                    Toast.makeText(SearchOrderActivity.this, "请输入搜索的内容！", Toast.LENGTH_SHORT).show();
                    // Message 2 only comes from an empty keyword, so it ends the refresh with
                    // FAIL.
                    publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                    break;

                case 3:
                    Toast.makeText(SearchOrderActivity.this, "找不到任何与“" + msg.obj + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;

                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;

                case 4:
                    Toast.makeText(SearchOrderActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
                    //加载更多失败(arg1为失败的页)：页数退回，下次上拉重新请求这一页
                    if (msg.arg1 > 0) {
                        num = msg.arg1 - 1;
                    }
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                            break;

                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;
                    }
                    break;

                case 5://后台服务错误
                    Toast.makeText(SearchOrderActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
                    // A server error closes a refresh as SUCCEED and a load-more with status 2,
                    // keeping the rows already shown.
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;

                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;

                case 6://没有数据
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;

                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    Toast.makeText(SearchOrderActivity.this, "找不到任何与“" + search_door_et.getText().toString() + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    // The list is cleared and a new adapter is set on that same list, so the view
                    // shows no rows.
                    upDownTaskList2.clear();
                    upDownTaskHangListAdapter = new UpDownTaskHangListAdapter(upDownTaskList2, SearchOrderActivity.this);
                    publicRefreshLV.setAdapter(upDownTaskHangListAdapter);
                    upDownTaskHangListAdapter.notifyDataSetChanged();
                    break;
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, when the box is still empty and nothing is
        // sent; on returning with a keyword, page 0 is fetched again and replaces the rows, with
        // pullType left as the last gesture set it.
        num = 0;
        if (!search_door_et.getText().toString().equals("")) {
            getOrderList(0);
        }
    }
}
