/*
 * Runs a keyword search over the user's own tasks and shows the results in a pull-to-refresh list,
 * opening a task's feedback screen when a row is tapped. A search starts from the keyboard's
 * search key, a pull-down, a pull-up, or returning to the screen. Each of these calls
 * getPositionList, which posts a form to the server. The OkHttp callback parses the reply on a
 * worker thread and reports through handler with a message code. On the main thread, handler
 * merges the page into upDownTaskList2, which the adapter shows, and ends the refresh or load-more
 * animation according to pullType.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.UpDownTaskMeListAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import bean.PointInformation;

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
 * 个人任务搜索界面
 */
public class SearchPositionMeTaskActivity extends Activity implements View.OnClickListener {

    private LinearLayout header_main;//头部
    private RelativeLayout search_door;//搜索栏
    private EditText search_door_et;//搜索输入框
    private ImageButton search_bt;//确定搜索按钮
    private TextView title;//提示
    private TextView cancel;//取消
    private ImageButton delete;//删除
    private RelativeLayout re1;

    private RelativeLayout location_re;

    /**
     * Holds the latest page parsed in the OkHttp callback; it is handed to handler as msg.obj and
     * never shown directly.
     */
    private List<PointInformation> upDownTaskList;
    /**
     * The rows on screen; the adapter is built on this same list object, so it is only changed in
     * place with clear and addAll, each followed by notifyDataSetChanged.
     */
    private List<PointInformation> upDownTaskList2 = new ArrayList<>();

    private PullToRefreshLayout publicRefreshRL;//刷新布局
    private PullableListView publicRefreshLV;
    private UpDownTaskMeListAdapter upDownTaskListAdapter;//个人任务listview的数据适配器

    /**
     * The host part comes from MainActivity.base when this field is initialised, so it must
     * already hold its value when the activity is constructed.
     */
    private String upDown_url = "http://" + MainActivity.base + ".qinlinkeji.com/server/updowntask/myTaskApp";
    private String userID;

    /**
     * Raised by load-more before its request and lowered again by the failure callback, so a
     * failed page is asked for again on the next pull-up.
     */
    private int num = 0;//页码，接口中的rowNum
    /**
     * 1 after a pull-down and 2 after a pull-up; handler uses it to decide which animation to end,
     * and at -1 it ends neither.
     */
    private int pullType = -1;//刷新还是加载更多
    /**
     * Read once from the launching intent, defaulting to 0, and sent unchanged as the "type" form
     * field.
     */
    private int type;
    /**
     * Starts at -1, so a pull-up before any page has arrived only closes the footer without a
     * request.
     */
    private int isHasMore = -1;//是否还有更多，0没有，1有

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int version = Build.VERSION.SDK_INT;
        // 只有在Android4.4及以上版本才可以设置透明状态栏
        if (version >= Build.VERSION_CODES.KITKAT) {
            // 创建一个透明的状态栏
            Window window = this.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Adds the translucent-status flag only when it is not already set, so the window
            // attributes are rewritten at most once.
            if ((params.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0) {
                params.flags |= (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setAttributes(params);
            }
        }
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);

        Intent intent = getIntent();
        userID = intent.getStringExtra("userId");
        type = intent.getIntExtra("type", 0);
        Log.e("param", "type:" + type);

        // initView must run first because setListens attaches listeners to the views it looks up.
        initView();
        setListens();

    }

    private void setListens() {
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        //点击搜索到的某一个子项，进入任务详情界面
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The tapped position indexes upDownTaskList2 directly, which matches the rows
                // because the adapter shows that same list.
                if (upDownTaskList2 != null) {
                    if (upDownTaskList2.size() > 0) {
                        Intent intent = new Intent(SearchPositionMeTaskActivity.this, TaskFeedBackActivity.class);
                        intent.putExtra("title_name", upDownTaskList2.get(position).getAll_name());//标题
                        intent.putExtra("type", upDownTaskList2.get(position).getType());//任务类型
                        intent.putExtra("community_name",
                                upDownTaskList2.get(position).getCity_name() + "/"
                                        + upDownTaskList2.get(position).getArea_name() + "/"
                                        + upDownTaskList2.get(position).getCommunity_name());

                        // Dashes in the date become slashes, so in paiqi_date below the single
                        // dash joining start and end stays the only separator.
                        intent.putExtra("end_time", upDownTaskList2.get(position).getReq_time().replace("-", "/"));//结束时间
                        intent.putExtra("ad_point_name", upDownTaskList2.get(position).getAd_point_name());//点位名称
                        intent.putExtra("door_size", upDownTaskList2.get(position).getDoor_size());//点位尺寸
                        intent.putExtra("paiqi_date", upDownTaskList2.get(position).getStart_date().replace("-", "/") + "-" + upDownTaskList2.get(position).getEnd_date().replace("-", "/"));//排期周期
                        intent.putExtra("addr", upDownTaskList2.get(position).getAddr());
                        intent.putExtra("id", upDownTaskList2.get(position).getId());
                        intent.putExtra("userid", userID);
                        //关键照片
                        intent.putExtra("tu1", upDownTaskList2.get(position).getImgArr().get(0));
                        intent.putExtra("tu2", upDownTaskList2.get(position).getImgArr().get(1));
                        // The two picture extras are sent only when the list is non-empty;
                        // otherwise the next screen gets no prison1 or prison2 extras at all.
                        if (upDownTaskList2.get(position).getPicArr().size() != 0) {
                            intent.putExtra("prison1", upDownTaskList2.get(position).getPicArr().get(0));
                            intent.putExtra("prison2", upDownTaskList2.get(position).getPicArr().get(1));
                        }
                        intent.putExtra("water_name", upDownTaskList2.get(position).getCommunity_name());//小区名称
                        // The fixed "2" tells TaskFeedBackActivity which screen opened it.
                        intent.putExtra("type2", "2");//表的哪一界面
                        startActivity(intent);
                    }
                }
            }
        });

        //给查询到的listview添加刷新或者加载更多的监听器
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                // Resetting to page 0 makes the response carry arg1 0, so handler replaces the
                // rows instead of appending them.
                num = 0;
                pullType = 1;

                // getPositionList only enqueues an OkHttp call, so this thread ends right after
                // the request is queued; the reply arrives later through handler.
                Runnable networkTask2 = new Runnable() {
                    @Override
                    public void run() {
                        if (!search_door_et.getText().toString().equals("")) {
                            getPositionList(0, type);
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
            public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
                pullType = 2;
                // isHasMore becomes 1 whenever a page has any rows. Example: page 0 returns rows,
                // a pull-up requests rowNum 1, and only an empty page sets it to 0 and stops
                // further requests.
                if (isHasMore == 1) {
                    num++;
                    Runnable networkTask2 = new Runnable() {
                        @Override
                        public void run() {
                            // The Runnable reads the field num when it runs, which is the value
                            // just incremented above.
                            getPositionList(num, type);
                        }
                    };
                    new Thread(networkTask2).start();
                } else {
                    // Nothing more to load, so the footer is closed with the same value handler
                    // passes when the server returns no further rows.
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
        delete = findViewById(R.id.delete);

        publicRefreshRL = findViewById(R.id.find1Rl);
        publicRefreshLV = findViewById(R.id.find1Lv);
        search_door_et.setHint("订单名称、小区名称、点位名称");

        // 自动打开软键盘
        search_door_et.setFocusable(true);
        search_door_et.setFocusableInTouchMode(true);
        // The box must be focusable in touch mode and focused before showSoftInput can attach the
        // keyboard to it.
        search_door_et.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) search_door_et.getContext()
                .getSystemService(INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(search_door_et, 0);

        // The adapter keeps a reference to upDownTaskList2, which is what lets the in-place
        // changes made by handler appear after notifyDataSetChanged.
        upDownTaskListAdapter = new UpDownTaskMeListAdapter(upDownTaskList2, this);
        publicRefreshLV.setAdapter(upDownTaskListAdapter);

        //监听软键盘的搜索键，然后开始搜索
        search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {// 修改回车键功能
                    // 先隐藏键盘
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        // The keyboard is hidden first so the results list is not covered when
                        // they arrive.
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // 再执行查询、刷新，与下拉刷新一样从第0页开始
                    num = 0;
                    // pullType is not changed on this path, so when the reply comes handler ends
                    // whichever animation the last pull gesture set, or none while it is still -1.
                    if (!search_door_et.getText().toString().equals("")) {
                        //从第0页开始查询
                        getPositionList(0, type);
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

        //搜索框数据发生变化时的监听器，有内容时显示删除按钮
        search_door_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Runs on every edit, including the clearing done by the delete button, so that
                // button hides itself once the box is empty.
                if (!search_door_et.getText().toString().equals("") && !search_door_et.getText().toString().equals("")) {
                    delete.setVisibility(View.VISIBLE);
                } else {
                    delete.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * 按搜索框的关键字请求个人任务列表
     */
    private void getPositionList(final int num, int type) {
        // A new client is built for each search and is not kept anywhere.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // userID + "" turns a missing userId extra into the text "null" rather than failing.
        // likeQuery is read from the box when the request is built, so typing afterwards does not
        // change a request already sent.
        final RequestBody formBody = new FormBody.Builder()
                .add("rowNum", num + "")
                .add("user_id", userID + "")
                .add("type", type + "")
                .add("likeQuery", search_door_et.getText().toString())
                .build();

        Request request = new Request.Builder()
                .url(upDown_url)
                .post(formBody)
                .build();
        // Both callbacks run on an OkHttp worker thread, which is why every result reaches the
        // views only through handler messages.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //加载更多失败时页码退回，再上拉时重新请求这一页
                if (num > 0) {
                    SearchPositionMeTaskActivity.this.num = num - 1;
                }
                Message message = new Message();
                message.what = 4;
                message.obj = "网络异常，请求超时~";
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body can be read only once, so it is turned into a string and parsed in
                    // one step.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String jsonString = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        upDownTaskList = JsonUtil.getObjectListFromJSONArray(jsonString, PointInformation.class);

                        // Any non-empty page sets isHasMore to 1, whatever its size; only an empty
                        // page or an error code sets it to 0.
                        if (upDownTaskList != null && upDownTaskList.size() > 0) {
                            isHasMore = 1;

                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = upDownTaskList;
                            handler.sendMessage(message);
                        } else {
                            isHasMore = 0;
                            // An empty first page means the keyword matched nothing, so code 6
                            // clears the list. An empty later page means the list has ended, so
                            // code 3 keeps the rows already shown.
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
                        isHasMore = 0;
                        Message message = new Message();
                        message.what = 5;
                        // The server's msg text is passed along for handler to show as-is.
                        message.obj = jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    //返回的不是JSON对象或没有code时，与请求失败一样结束
                    e.printStackTrace();
                    // A malformed reply follows the failure path, so it gives the same toast and
                    // page rollback as a network error.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    //处理任务列表查询结果，显示
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //有数据：obj为收到的一页、arg1为其页码，在主线程里并入行里再刷新（在OkHttp线程改行会让ListView抛异常）
                case 1:
                    // Page 0 replaces the rows and any later page is appended. Example: 10 rows
                    // shown and page 1 returns 10 more, leaving 20.
                    if (msg.arg1 == 0) {
                        upDownTaskList2.clear();
                    }
                    upDownTaskList2.addAll((List<PointInformation>) msg.obj);
                    upDownTaskListAdapter.notifyDataSetChanged();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        default:
                            break;
                    }
                    break;
                //搜索内容为空（下拉刷新时也结束刷新，不在刷新时refreshFinish什么也不做）
                case 2:
                    Toast.makeText(SearchPositionMeTaskActivity.this, "请输入搜索的内容！", Toast.LENGTH_SHORT).show();
                    // This runs even when no refresh is in progress, for example after the search
                    // key is pressed with an empty box.
                    publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                    break;
                //加载更多时没有数据
                case 3:
                    Toast.makeText(SearchPositionMeTaskActivity.this, "找不到任何与“" + msg.obj + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                        default:
                            break;
                    }
                    break;
                //网络异常，或返回的不是要的JSON
                case 4:
                    Toast.makeText(SearchPositionMeTaskActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;

                        default:
                            break;
                    }
                    break;
                //返回code不为0，显示返回的信息
                case 5:
                    Toast.makeText(SearchPositionMeTaskActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            // A non-zero code still ends a refresh as succeeded; only the toast
                            // shows the server's message.
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                        default:
                            break;
                    }
                    break;
                //返回list为空，没有数据，直接清空原本的listview的内容，然后显示找不到匹配的内容
                case 6:
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        default:
                            break;
                    }
                    Toast.makeText(SearchPositionMeTaskActivity.this, "找不到任何与“" + search_door_et.getText().toString() + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    upDownTaskList2.clear();
                    // Besides clearing, the list view is given a fresh adapter over the same
                    // now-empty list.
                    upDownTaskListAdapter = new UpDownTaskMeListAdapter(upDownTaskList2, SearchPositionMeTaskActivity.this);
                    publicRefreshLV.setAdapter(upDownTaskListAdapter);
                    upDownTaskListAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //删除搜索框的内容
            case R.id.delete:
                // Clearing the text triggers the watcher above, which also hides this button.
                search_door_et.setText("");
                break;
            //直接关闭搜索界面
            case R.id.cancel:
                finish();
                // Called right after finish with 0 and 0, so the screen closes without a
                // transition animation.
                overridePendingTransition(0, 0);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well, when the box is still empty, so the first launch sends no
        // request. Coming back from the feedback screen reloads page 0 for the current keyword,
        // replacing the rows.
        num = 0;
        if (!search_door_et.getText().toString().equals("")) {
            //从第0页开始重新查询
            getPositionList(0, type);
        }
    }
}
