/*
 * Searches one task's points by community name and shows the matches in a pull-to-refresh grid. A
 * search-key press, a pull-down, a pull-up or a resume calls getPositionList, which posts the page
 * number, task id and search text to the server through OkHttp. The response callback parses the
 * JSON and sends the handler a coded Message, and the handler changes the shown list and ends the
 * pull gesture on the main thread. The fields num (page), pullType (last gesture) and isHasMore
 * (whether the last page had rows) are shared by these steps. Tapping a row opens
 * OrderPointDetailActivity with that row's fields.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.OrderTaskDetailListAdapter;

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

import bean.OrderTaskDetail;

import com.zalletia.pulltorefreshview.PullToRefreshLayout;
import com.zalletia.pulltorefreshview.PullableGrideView;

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
 * Registered as the click listener for the clear button and the cancel text; see onClick.
 */
public class SearchOrderTaskDetailListActivity extends Activity implements View.OnClickListener {
    private RelativeLayout search_door;
    private EditText search_door_et;
    private RelativeLayout location_re;
    private RelativeLayout re1;
    private ImageButton search_bt;
    private TextView title;
    private LinearLayout header_main;
    private PullToRefreshLayout publicRefreshRL;
    private PullableGrideView publicRefreshLV;
    /**
     * Backs the grid adapter and is the list that item clicks index into; only the handler changes
     * it, so it is only changed on the main thread.
     */
    private List<OrderTaskDetail> orderTaskDetailList2 = new ArrayList<>();
    /**
     * Holds the last page parsed in the OkHttp callback, which runs off the main thread; it is
     * handed to the handler as msg.obj and not read directly afterwards.
     */
    private List<OrderTaskDetail> orderTaskDetailList;
    private OrderTaskDetailListAdapter orderTaskDetailListAdapter;
    private String detail_url = "http://" + MainActivity.base + ".vendor.example/server/updowntask/taskDetailApp";

    /**
     * Zero-based page index sent as rowNum: reset to 0 by each new search, raised by one before
     * each load-more, and moved back by handler case 4 when a page fails.
     */
    private int num = 0;
    /**
     * 1 after a pull-down refresh and 2 after a pull-up load, -1 before either; the handler uses
     * it to choose between refreshFinish and loadmoreFinish. Search-key presses and onResume leave
     * it unchanged.
     */
    private int pullType = -1;
    /**
     * -1 until the first response, 1 after a page with rows, 0 after an empty page or a non-zero
     * server code; onLoadMore only fetches another page when it is 1.
     */
    private int isHasMore = -1;
    private String poinlist_url = "http://" + MainActivity.base + ".vendor.example/server/NoOrderTaskController/showTaskInfo";
    private String orderId;
    private int cityId;
    private ImageButton delete;
    private TextView cancel;

    /**
     * Built during construction on the main thread, so messages sent from the network callbacks
     * are handled there. Codes: 1 page data, 2 empty search text, 3 empty later page, 4 request or
     * parse failure, 5 server error message, 6 no matches on page 0.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //在主线程换列表内容：第0页(arg1)先清空，之后的页加在后面
                    if (msg.arg1 == 0) {
                        orderTaskDetailList2.clear();
                    }
                    // Example: page 0 with 10 rows leaves 10 rows in the list; a following page 1
                    // with 10 rows brings it to 20.
                    orderTaskDetailList2.addAll((List<OrderTaskDetail>) msg.obj);
                    orderTaskDetailListAdapter.notifyDataSetChanged();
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
                    Toast.makeText(SearchOrderTaskDetailListActivity.this, "请输入搜索的内容！", Toast.LENGTH_SHORT).show();
                    // The empty-text case always ends as a failed refresh, whichever gesture
                    // started it.
                    publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                    break;
                case 3:
                    Toast.makeText(SearchOrderTaskDetailListActivity.this, "找不到任何与“" + msg.obj + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            // Uses the same finish code that onLoadMore uses when there are no
                            // more pages. The rows already shown are kept.
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 4:
                    Toast.makeText(SearchOrderTaskDetailListActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
                    //加载更多失败(arg1为失败的页)：页数退回，下次上拉重新请求这一页
                    if (msg.arg1 > 0) {
                        // Example: if page 3 fails, num becomes 2, so the next pull-up raises it
                        // back to 3 and asks for the same page. A failed page 0 leaves num
                        // unchanged.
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
                case 5:
                    Toast.makeText(SearchOrderTaskDetailListActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();

                    // The server rejected the request; its message has been shown, and isHasMore
                    // is already 0, so further pull-ups stop at once.
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 6:
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    Toast.makeText(SearchOrderTaskDetailListActivity.this, "找不到任何与“" + search_door_et.getText().toString() + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    // No matches on page 0: the list is emptied and a new adapter is set on the
                    // grid, so no rows from an earlier search remain.
                    orderTaskDetailList2.clear();
                    orderTaskDetailListAdapter = new OrderTaskDetailListAdapter(orderTaskDetailList2, SearchOrderTaskDetailListActivity.this);
                    publicRefreshLV.setAdapter(orderTaskDetailListAdapter);
                    orderTaskDetailListAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int sdkInt = Build.VERSION.SDK_INT;
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        // On KitKat and later, turns on a translucent status bar, and writes the window attributes
        // only when the flag is not already set.
        if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((winParams.flags & bits) == 0) {
                winParams.flags |= bits;
                window.setAttributes(winParams);
            }
        }
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search_gride);
        Intent intent = getIntent();
        // orderId is sent as taskId with every search and passed to the detail screen.
        orderId = intent.getStringExtra("orderId");
        cityId = intent.getIntExtra("cityId", 0);
        initView();
        setListens();
    }

    private void setListens() {
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A refresh always starts again from page 0, so its result replaces the list.
                num = 0;
                pullType = 1;
                // 下拉刷新操作
                Runnable networkTask2 = new Runnable() {
                    @Override
                    public void run() {
                        if (!search_door_et.getText().toString().equals("")) {
                            // getPositionList only queues an asynchronous call, so this thread
                            // just wraps the call and the empty-text check.
                            getPositionList(0);
                        } else {
                            Message message = new Message();
                            message.what = 2;
                            handler.sendMessage(message);
                        }
                    }
                };
                new Thread(networkTask2).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullType = 2;
                // Before any search isHasMore is -1, and after an empty page it is 0, so in both
                // cases the pull-up ends without a request.
                if (isHasMore == 1) {
                    num++;
                    // 加载操作
                    Runnable networkTask2 = new Runnable() {
                        @Override
                        public void run() {
                            // Reads the field num when the thread runs, after the increment above.
                            getPositionList(num);
                        }
                    };
                    new Thread(networkTask2).start();
                } else {
                    // 没有更多数据
                    publicRefreshRL.loadmoreFinish(2);
                }
            }
        });

    }

    private void initView() {
        header_main = findViewById(R.id.header_main);
        search_door = findViewById(R.id.search_door);
        search_door_et = findViewById(R.id.search_door_et);
        search_bt = findViewById(R.id.search_bt);
        title = findViewById(R.id.title);
        cancel = findViewById(R.id.cancel);
        publicRefreshRL = findViewById(R.id.find1Rl);
        publicRefreshLV = findViewById(R.id.find1Lv);
        delete = findViewById(R.id.delete);

        search_door_et.setHint("小区名");

        //第一次进页面弹出软键盘
        search_door_et.setFocusable(true);
        search_door_et.setFocusableInTouchMode(true);
        search_door_et.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) search_door_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard so the user can type straight away on entering the screen.
        inputManager.showSoftInput(search_door_et, 0);

        orderTaskDetailListAdapter = new OrderTaskDetailListAdapter(orderTaskDetailList2, this);
        publicRefreshLV.setAdapter(orderTaskDetailListAdapter);

        //监听搜索键后查询

        search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a query. Returning true consumes it,
                // and other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    if (!search_door_et.getText().toString().equals("")) {
                        //网络查询数据，新的搜索从第0页开始
                        num = 0;
                        getPositionList(0);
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
        search_door_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field has text.
                if (!search_door_et.getText().toString().equals("") && !search_door_et.getText().toString().equals("")) {
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped position indexes orderTaskDetailList2, the same list the adapter
                // shows, so the extras come from the row on screen.
                Intent intent = new Intent(SearchOrderTaskDetailListActivity.this, OrderPointDetailActivity.class);
                intent.putExtra("photo_close", orderTaskDetailList2.get(position).getImg());
                intent.putExtra("photo_prospect", orderTaskDetailList2.get(position).getImg2());
                intent.putExtra("area_name", orderTaskDetailList2.get(position).getCommunityName());
                intent.putExtra("door_name", orderTaskDetailList2.get(position).getDoorName());
                intent.putExtra("asset_number", orderTaskDetailList2.get(position).getDoorCode());
                intent.putExtra("id", orderTaskDetailList2.get(position).getId());
                intent.putExtra("taskId", orderId);
                // This screen always opens the detail view with type "2".
                intent.putExtra("type", "2");
                startActivity(intent);
            }
        });
    }

    //post请求showTaskInfo
    private void getPositionList(final int num) {
        // Builds the form with rowNum, taskId, the current search text and isPhone=1, and queues
        // it on a new client for each call. No UI is changed in the callbacks; every result
        // reaches the screen as a handler message.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder().add("rowNum", "" + num).
                add("taskId", "" + orderId).add("communityName", search_door_et.getText().toString()).add("isPhone", "1").build();
        final Request request = new Request.Builder().url(poinlist_url).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = 4;
                // arg1 carries the failed page so that the handler can move num back.
                message.arg1 = num;
                message.obj = "网络异常，请求超时~";
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.getInt("code");
                    // A code of 0 means the request succeeded; the rows are then read from the
                    // "data" field.
                    if (code == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        orderTaskDetailList = JsonUtil.getObjectListFromJSONArray(result, OrderTaskDetail.class);
                        // A null or empty page sets isHasMore to 0. On page 0 it sends code 6,
                        // which clears the list; on a later page it sends code 3, which keeps the
                        // rows already loaded.
                        if (orderTaskDetailList != null && orderTaskDetailList.size() > 0) {
                            isHasMore = 1;
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = orderTaskDetailList;
                            handler.sendMessage(message);
                        } else {
                            isHasMore = 0;
                            if (num == 0) {
                                Message msg = new Message();
                                msg.what = 6;
                                handler.sendMessage(msg);
                            } else {
                                Message message = new Message();
                                message.what = 3;
                                message.obj = search_door_et.getText().toString();
                                handler.sendMessage(message);
                            }
                        }
                    } else {
                        isHasMore = 0;
                        Message message2 = new Message();
                        // Any non-zero code shows the server's "msg" text through handler case 5.
                        message2.obj = jsonObject.getString("msg");
                        message2.what = 5;
                        handler.sendMessage(message2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //返回的不是预期的JSON，按请求失败处理
                    Message message = new Message();
                    message.what = 4;
                    // Because arg1 is set here, a bad response on a load-more also moves the page
                    // back, just as a network failure does.
                    message.arg1 = num;
                    message.obj = "网络异常，请求超时~";
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                search_door_et.setText("");
                break;
            case R.id.cancel:
                finish();
                // Called right after finish, with 0 for both animations, so the screen closes
                // without a transition.
                overridePendingTransition(0, 0);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume, for example returning from the detail screen, fetches page 0 again when the
        // field has text, so the list is replaced with fresh rows.
        num = 0;
        if (!search_door_et.getText().toString().equals("")) {
            getPositionList(0);
        }
    }
}
