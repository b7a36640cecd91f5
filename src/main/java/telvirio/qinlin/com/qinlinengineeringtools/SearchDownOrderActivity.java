/*
 * Searches tasks by name and shows the matches in a pull-to-refresh list that loads further pages
 * on demand. A search starts from the keyboard's search key, a pull-down, or onResume when the box
 * already holds text, and each one calls getDownOrderList with a page number. OkHttp runs the POST
 * on its own thread, and the callback reports every outcome to the handler as a Message code. The
 * handler then updates the shared listdown2 list and the refresh widget on the main thread.
 * Tapping a row requests that task's details and opens OrderTaskDetailListActivity with the first
 * returned record.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.NoOrderAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import bean.NoOrder;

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

/**
 * 搜索页面(任务)
 */
public class SearchDownOrderActivity extends Activity implements View.OnClickListener {

    private RelativeLayout search_door;
    private EditText search_door_et;
    private ImageButton search_bt;
    private TextView title, cancel;
    private ImageButton delete;
    private LinearLayout header_main;
    private PullableListView publicRefreshLV;
    private PullToRefreshLayout publicRefreshRL;
    private RequestBody formBody;
    private RelativeLayout re1, location_re;
    private NoOrderAdapter noOrderAdapter;
    /**
     * Written on the OkHttp callback thread and passed to the handler as msg.obj; the adapter
     * never reads it directly.
     */
    private List<NoOrder> listdown;
    /**
     * The one list object the adapter is built on. The handler clears it or appends to it in
     * place, so notifyDataSetChanged is enough to refresh the rows.
     */
    private List<NoOrder> listdown2 = new ArrayList<>();
    private List<NoOrder> listdetail;
    /**
     * Both the paged search and the single-task detail request post to this URL. They differ only
     * in their form fields.
     */
    private String noorder_url = "http://" + MainActivity.base + ".service.example/server/NoOrderTaskController/getTaskList";
    /**
     * num is the page last requested. pullType is 1 for pull-down and 2 for load-more, and it
     * starts at -1, so no finish call runs until a gesture has set it. isHasMore is 1 after a
     * non-empty page and 0 after an empty page or a server error code. It starts at -1, so
     * load-more fetches nothing until a search has returned rows.
     */
    private int cityId, num = 0, pullType = -1, isHasMore = -1;
    private String regionalID, regionalName, userId;
    private SharedPreferences sharedPreferences;
    /**
     * Created with no Looper while the Activity is built, so it handles messages on the main
     * thread. The network callbacks send messages here instead of touching views themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //在主线程换列表内容：第0页(arg1)先清空，之后的页加在后面
                    if (msg.arg1 == 0)
                        listdown2.clear();
                    listdown2.addAll((List<NoOrder>) msg.obj);
                    noOrderAdapter.notifyDataSetChanged();
                    // pullType is only set by the pull gestures. Results from a keyboard search or
                    // onResume therefore finish whichever gesture ran last, or none while pullType
                    // is still -1.
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                // An empty page after page 0 keeps the rows already shown and only reports that
                // nothing more matched.
                case 3:
                    Toast.makeText(SearchDownOrderActivity.this, "找不到任何与“" + msg.obj + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            // The same value onLoadMore passes when isHasMore is not 1.
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                // Network failure (4) or an unusable body (11). Both carry the failed page in
                // arg1.
                case 4:
                case 11://返回的不是预期的JSON，同请求失败
                    Toast.makeText(SearchDownOrderActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
                    //加载更多失败(arg1为失败的页)：页数退回，下次上拉重新请求这一页
                    if (msg.arg1 > 0)
                        num = msg.arg1 - 1;
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;
                    }
                    break;
                // The server answered with a non-zero code. Its msg text is shown, and isHasMore
                // has already been set to 0.
                case 5:
                    Toast.makeText(SearchDownOrderActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                // Sent when a pull-down finds the search box empty. It ends the refresh as failed
                // whatever pullType holds.
                case 2:
                    Toast.makeText(SearchDownOrderActivity.this,"请输入搜索的内容！",Toast.LENGTH_SHORT).show();
                    publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                    break;
                // Page 0 came back empty, so the old results are cleared and a new adapter is set
                // on the same listdown2.
                case 6:
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    Toast.makeText(SearchDownOrderActivity.this, "找不到任何与“" + search_door_et.getText().toString() + "”匹配的内容",Toast.LENGTH_SHORT).show();
                    listdown2.clear();
                    noOrderAdapter = new NoOrderAdapter(listdown2, SearchDownOrderActivity.this);
                    publicRefreshLV.setAdapter(noOrderAdapter);
                    noOrderAdapter.notifyDataSetChanged();
                    break;
                case 12://获取订单明细失败
                    Toast.makeText(SearchDownOrderActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //4.4及以上版本开启
        int sdk = Build.VERSION.SDK_INT;
        Window window = getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // Adds the translucent status bar flag on API 19 and later, and only when the window does
        // not already carry it.
        if (sdk >= Build.VERSION_CODES.KITKAT && (params.flags & (android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)) == 0) {
            params.flags |= (android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setAttributes(params);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        // cityId, regionalName and regionalID are read from the "qlgc" preferences here. Nothing
        // else in this class reads them.
        sharedPreferences = getSharedPreferences("qlgc", Activity.MODE_PRIVATE);
        cityId = sharedPreferences.getInt("cityId", 0);
        regionalName = sharedPreferences.getString("regionalName1", "");
        regionalID = sharedPreferences.getString("regionalID1", "");
        initView();
        setListens();
        // Sent as creatorId in both requests. It is read after the listeners are attached, but it
        // is still set before any request can start, since requests begin only in onResume or from
        // user actions.
        userId = getIntent().getStringExtra("userId");
    }

    private void setListens() {
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        //下拉刷新、加载更多
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A pull-down always restarts at page 0, and handler code 1 with arg1 0 then
                // replaces the list.
                num = 0;
                pullType = 1;
                // The empty-text check and the call run on a plain thread. getDownOrderList itself
                // only enqueues the request, so the response still arrives on OkHttp's thread.
                Runnable networkTask2 = new Runnable() {
                    @Override
                    public void run() {
                        if (!search_door_et.getText().toString().equals("")){
                            getDownOrderList(0);
                        }else {
                            Message msg = new Message();
                            msg.what = 2;
                            handler.sendMessage(msg);
                        }

                    }
                };
                new Thread(networkTask2).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullType = 2;
                // num is incremented before the request and may be decremented by handler codes 4
                // and 11 if that page fails. Without more data, the load-more is ended at once and
                // no request is made.
                if (isHasMore == 1) {
                    num++;
                    Runnable networkTask2 = new Runnable() {
                        @Override
                        public void run() {
                            getDownOrderList(num);
                        }
                    };
                    new Thread(networkTask2).start();
                } else
                    publicRefreshRL.loadmoreFinish(2);
            }
        });
        //条目点击事件
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the row's position in listdown2, which is the list the adapter displays.
                getOneOrderDetailList(listdown2.get(position).getName(), listdown2.get(position).getId());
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
        delete = findViewById(R.id.delete);
        publicRefreshRL = findViewById(R.id.find1Rl);
        publicRefreshLV = findViewById(R.id.find1Lv);
        search_door_et.setHint("订单名称");
        search_door_et.setFocusable(true);
        search_door_et.setFocusableInTouchMode(true);
        // Focuses the box and asks for the soft keyboard as soon as the screen opens.
        search_door_et.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) search_door_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(search_door_et, 0);
        // Bound to listdown2 once here. Handler code 6 is the only other place that rebuilds the
        // adapter.
        noOrderAdapter = new NoOrderAdapter(listdown2, SearchDownOrderActivity.this);
        publicRefreshLV.setAdapter(noOrderAdapter);
        search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. Returning false for other actions
                // leaves them to the default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //输入法隐藏
                    InputMethodManager manager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (manager.isActive()) {
                        manager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    if (!search_door_et.getText().toString().equals("")){
                        // Resetting num keeps a later load-more from continuing the paging of the
                        // previous query.
                        num = 0; //新的搜索从第0页开始
                        getDownOrderList(0);
                    }else {
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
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
                // 有输入时显示清除按钮
                if (!search_door_et.getText().toString().equals("")&&!search_door_et.getText().toString().equals("")) {
                    delete.setVisibility(View.VISIBLE);
                } else
                    delete.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 获取任务列表
     */
    private void getDownOrderList(int num) {
        // Requests one page of matching tasks. The parameter num shadows the field, so the
        // callbacks report the page that was actually requested, even if the field changes
        // meanwhile.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // taskType is fixed at 2 and the page is sent as rowNum. The current box text is read when
        // the request is built.
        RequestBody formBody = new FormBody.Builder().add("taskType", "2").add("creatorId", userId)
                .add("taskName", search_door_et.getText().toString())
                .add("rowNum", num + "").add("isPhone", "1").build();
        Request request = new Request.Builder().url(noorder_url).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = 4;
                // Handler code 4 uses this page number to step num back after a failed load-more.
                msg.arg1 = num;
                msg.obj = "网络异常，请求超时~";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A null or empty parsed object, or a JSONException such as a missing code
                    // field, is reported as code 11, the same as a failed request.
                    JSONObject jsonObject = JsonUtil.getJSONObject(response.body().string());
                    if (jsonObject != null && !jsonObject.toString().equals("")) {
                        if (jsonObject.getInt("code") == 0) {
                            String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                            listdown = JsonUtil.getObjectListFromJSONArray(result, NoOrder.class);
                            // Example: page 0 returns 10 rows, so code 1 with arg1 0 replaces the
                            // list. Page 1 then returns 10 more, and they are appended for 20 rows
                            // in total.
                            if (listdown != null && listdown.size() > 0) {
                                isHasMore = 1;
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = num;
                                msg.obj = listdown;
                                handler.sendMessage(msg);
                            } else {
                                isHasMore = 0;
                                // An empty first page clears the list (code 6). An empty later
                                // page (code 3) keeps the existing rows.
                                if (num == 0) {
                                    Message msg = new Message();
                                    msg.what = 6;
                                    handler.sendMessage(msg);
                                } else {
                                    Message msg = new Message();
                                    msg.what = 3;
                                    msg.obj = search_door_et.getText().toString();
                                    handler.sendMessage(msg);
                                }
                            }
                        } else {
                            // A non-zero code also stops further load-more until a later search
                            // returns rows.
                            isHasMore = 0;
                            Message msg = new Message();
                            msg.what = 5;
                            msg.obj = jsonObject.getString("msg");
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = 11;
                        msg.arg1 = num;
                        msg.obj = "网络异常，请求超时~";
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 11;
                    msg.arg1 = num;
                    msg.obj = "网络异常，请求超时~";
                    handler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Only the delete and cancel views register this activity as their
        // listener.
        switch (v.getId()) {
            case R.id.delete:
                // Clearing the text also makes the text watcher hide this delete button.
                search_door_et.setText("");
                break;
            case R.id.cancel:
                finish();
                // Passing 0 for both animations closes the screen without a transition.
                overridePendingTransition(0, 0);
                break;
        }
    }

    /*获取单个无任务订单明细*/
    private void getOneOrderDetailList(final String taskName, String taskId) {
        // Posts creatorId, taskId and isPhone to the list URL, without taskType or rowNum.
        // Failures end up as handler code 12, which only shows a toast.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder().add("creatorId", userId).add("taskId", taskId).add("isPhone", "1").build();
        Request request = new Request.Builder().url(noorder_url).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = 12;
                msg.obj = "网络异常，请求超时~";
                handler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = JsonUtil.getJSONObject(response.body().string());
                    if (jsonObject != null && !jsonObject.toString().equals("")) {
                        if (jsonObject.getInt("code") == 0) {
                            String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                            listdetail = JsonUtil.getObjectListFromJSONArray(result, NoOrder.class);
                            // An empty or unparsable data list opens nothing and shows no message.
                            if (listdetail != null && listdetail.size() > 0) {
                                // Only the first returned record is used. photo and type are fixed
                                // at "0" and "1".
                                Intent intent = new Intent(SearchDownOrderActivity.this, OrderTaskDetailListActivity.class);
                                intent.putExtra("orderId", listdetail.get(0).getId());
                                intent.putExtra("orderName", listdetail.get(0).getName());
                                intent.putExtra("putCity", listdetail.get(0).getCreatorCity());
                                intent.putExtra("pointNums", listdetail.get(0).getPointNum());
                                intent.putExtra("photo", "0");
                                intent.putExtra("communityCount", listdetail.get(0).getCommunityCount());
                                intent.putExtra("uploadNum", listdetail.get(0).getUploadNum());
                                intent.putExtra("type", "1");
                                startActivity(intent);
                            }
                        } else {
                            Message msg = new Message();
                            msg.what = 12;
                            msg.obj = jsonObject.getString("msg");
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = 12;
                        msg.obj = "网络异常，请求超时~";
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 12;
                    msg.obj = "网络异常，请求超时~";
                    handler.sendMessage(msg);
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page 0 whenever the screen returns with text in the box, for example after the
        // detail screen closes, so the list reflects any changes. At first launch the box is
        // empty, so no request is made.
        num = 0;
        if (!search_door_et.getText().toString().equals("")){
            getDownOrderList(0);
        }
    }
}
