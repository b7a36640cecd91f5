/*
 * A search screen that sends the typed query, with a city and task type taken from the launching
 * Intent, to a server endpoint and shows the matching points in a pull-to-refresh list paged by an
 * index. Pull-to-refresh, the keyboard's search action and onResume each start again at page 0,
 * and load-more asks for the next page only while the last reply had rows. getPositionList posts
 * the form through OkHttp, records isHasMore in the callback off the main thread and posts a coded
 * Message to handler. The handler then changes the shown rows and finishes whichever pull gesture
 * pullType records. Tapping a row opens TaskFeedBackActivity with that row's fields as extras.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.PointListAdapter;

import android.app.Activity;
import android.content.Context;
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

public class SearchPositionActivity extends Activity implements View.OnClickListener {
    /**
     * Both come from the "cityId" and "type" Intent extras, are 0 when an extra is absent, and are
     * sent unchanged with every request.
     */
    private int cityId, task_type;
    private RelativeLayout re1, search_door, location_re;
    private ImageButton delete, search_bt;
    private LinearLayout header_main;
    private EditText search_door_et;
    private TextView title, cancel;
    private PullToRefreshLayout publicRefreshRL;
    private PullableListView publicRefreshLV;
    /**
     * This is the list the adapter shows, and every change to it happens inside handler on the
     * main thread.
     */
    private List<PointInformation> pointInformationlist2 = new ArrayList<PointInformation>();
    private PointListAdapter pointListAdapter;
    /**
     * Holds only the most recently parsed page and is written from the OkHttp callback thread.
     */
    private List<PointInformation> pointInformationlist;
    /**
     * The URL is built once, when the activity object is constructed, from MainActivity.base.
     */
    private String position_url = "http://" + MainActivity.base + ".sample-vendor.example/server/updowntask/adpointTaskListApp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //透明状态栏
        int sdk = Build.VERSION.SDK_INT;
        Window window = getWindow();
        WindowManager.LayoutParams win_layoutParams = window.getAttributes();
        // The translucent status flag is applied only on KitKat or later, and the attributes are
        // written back only when the flag was not already set.
        if (sdk >= Build.VERSION_CODES.KITKAT) {
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((win_layoutParams.flags & bits) == 0) {
                win_layoutParams.flags |= bits;
                window.setAttributes(win_layoutParams);
            }
        }
        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        Intent intent = getIntent();
        cityId = intent.getIntExtra("cityId", 0);
        task_type = intent.getIntExtra("type", 0);
        Log.e("param", "" + task_type);
        // initView must run first, because setListens uses delete, cancel and publicRefreshRL,
        // which only initView looks up.
        initView();
        setListens();
    }

    /**
     * num is the page index sent as rowNum, and pullType is 1 for a refresh, 2 for a load-more, or
     * -1 before any gesture; neither is reset when a gesture ends.
     */
    private int num = 0, pullType = -1;
    /**
     * The value is -1 until the first reply, 1 after a non-empty page, and 0 after an empty page
     * or a server error code; a failed request leaves it unchanged.
     */
    private int isHasMore = -1;

    private void setListens() {
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A refresh always restarts at page 0. The query check runs on a new thread, but
                // getPositionList only enqueues the call, so the thread does little more than
                // build the request.
                num = 0;
                pullType = 1;
                Runnable networkTask2 = new Runnable() {
                    @Override
                    public void run() {
                        if (!search_door_et.getText().toString().equals("")) {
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
                // Example: after page 0 returns rows, isHasMore is 1, so num becomes 1 and rowNum
                // 1 is requested. If that page comes back empty, isHasMore becomes 0 and the next
                // pull ends at once below.
                pullType = 2;
                if (isHasMore == 1) {
                    num++;
                    Runnable networkTask2 = new Runnable() {
                        @Override
                        public void run() {
                            // The runnable reads the field num when it runs, not when it is
                            // created.
                            getPositionList(num);
                        }
                    };
                    new Thread(networkTask2).start();
                } else {
                    // This is the same status 2 that handler cases 3 and 5 pass when no more rows
                    // arrive.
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
        search_door_et.setHint("点位名称、小区名称");
        search_door_et.setFocusable(true);//设置期可获得焦点
        search_door_et.setFocusableInTouchMode(true);//设置期可触摸
        search_door_et.requestFocus();
        //自动弹出软键盘
        InputMethodManager inputManager = (InputMethodManager) search_door_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(search_door_et, 0);
        // The adapter is given pointInformationlist2 itself, so changes to that list appear after
        // notifyDataSetChanged.
        pointListAdapter = new PointListAdapter(pointInformationlist2, this);
        publicRefreshLV.setAdapter(pointListAdapter);
        search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                // Other editor actions return false, so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // This path leaves pullType as it was, and the handler finishes whichever
                    // gesture it last recorded. A new search starts again at page 0, as a refresh
                    // does.
                    num = 0;
                    if (!search_door_et.getText().toString().equals("")) {
                        // On this path getPositionList is called on the main thread; enqueue
                        // returns without waiting for the reply.
                        getPositionList(0);
                    } else {
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                    }
                    // Returning true marks the search action as consumed.
                    flag = true;
                }
                return flag;
            }
        });
        search_door_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The delete button is visible only while the field holds text.
                if (search_door_et.getText().toString().equals("") || search_door_et.getText().toString().equals("")) {
                    delete.setVisibility(View.GONE);
                } else {
                    delete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every extra is read from the row at the tapped position in
                // pointInformationlist2.
                Intent intent = new Intent(SearchPositionActivity.this, TaskFeedBackActivity.class);
                intent.putExtra("title_name", pointInformationlist2.get(position).getAll_name());
                intent.putExtra("type", pointInformationlist2.get(position).getType());
                // community_name joins city, area and community with "/", and paiqi_date joins the
                // start and end dates with "-".
                intent.putExtra("community_name", pointInformationlist2.get(position).getCity_name() + "/" + pointInformationlist2.get(position).getArea_name() + "/" + pointInformationlist2.get(position).getCommunity_name());
                intent.putExtra("end_time", pointInformationlist2.get(position).getEnd_date());
                intent.putExtra("ad_point_name", pointInformationlist2.get(position).getAd_point_name());
                intent.putExtra("door_size", pointInformationlist2.get(position).getDoor_size());
                intent.putExtra("paiqi_date", pointInformationlist2.get(position).getStart_date() + "-" + pointInformationlist2.get(position).getEnd_date());
                intent.putExtra("addr", pointInformationlist2.get(position).getAddr());
                intent.putExtra("id", pointInformationlist2.get(position).getId());
                // tu1 and tu2 are the first and second entries of the row's getImgArr list.
                intent.putExtra("tu1", pointInformationlist2.get(position).getImgArr().get(0));
                intent.putExtra("tu2", pointInformationlist2.get(position).getImgArr().get(1));
                // prison1 and prison2 are always empty, and type2 is always "2" on this screen.
                intent.putExtra("prison1", "");
                intent.putExtra("prison2", "");
                intent.putExtra("type2", "2");
                intent.putExtra("water_name", pointInformationlist2.get(position).getCommunity_name());
                startActivity(intent);
            }
        });
    }

    /**
     * The parameter num shadows the field. The callback uses the parameter as the requested page
     * and writes the field through SearchPositionActivity.this.num.
     */
    private void getPositionList(final int num) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // areaId is fixed at "0", and likeQuery reads the field's text at the moment the request
        // is built.
        RequestBody formBody = new FormBody.Builder()
                .add("rowNum", num + "")
                .add("cityId", cityId + "")
                .add("areaId", "0")
                .add("type", task_type + "")
                .add("likeQuery", search_door_et.getText().toString())
                .build();
        Request request = new Request.Builder()
                .url(position_url)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // OkHttp runs these callbacks on its own thread, so results reach the views only through
        // handler messages.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed load-more takes the page index back, so the next one asks for this page
                // again.
                if (num > 0) {
                    SearchPositionActivity.this.num = num - 1;
                }
                Message message = new Message();
                message.what = 4;
                message.obj = "网络异常，请求超时~";
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed whatever the HTTP status is; a "code" of 0 in the JSON is
                    // what counts as success.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getInt("code") == 0) {
                        String data = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        // The list can come back null, which the size check below treats the same
                        // as an empty page.
                        pointInformationlist = JsonUtil.getObjectListFromJSONArray(data, PointInformation.class);
                        // A non-empty page keeps paging enabled. The handler takes it in: page 0
                        // replaces the list, and later pages are appended to it.
                        if (pointInformationlist != null && pointInformationlist.size() > 0) {
                            isHasMore = 1;
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = pointInformationlist;
                            handler.sendMessage(message);
                        } else {
                            isHasMore = 0;
                            // An empty first page sends code 6, which clears the shown list. An
                            // empty later page sends code 3 with the query text as it stands when
                            // the reply arrives.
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
                        // A non-zero code stops further load-more and shows the server's "msg"
                        // text.
                        isHasMore = 0;
                        Message message = new Message();
                        message.what = 5;
                        message.obj = jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object, or has no code, ends as a failed request
                    // does.
                    e.printStackTrace();
                    // Routing through onFailure also rolls back the page index and shows the
                    // network toast.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Message codes: 1 a page of rows (obj, page number arg1), 2 empty query, 3 no further matches
     * on a later page, 4 network failure or a reply that is not the expected JSON, 5 server error
     * code, 6 no matches on the first page. Each case except 2 finishes whichever gesture pullType
     * records; 2 can only end a refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created while the activity is constructed on the main thread, so
            // handleMessage runs on that thread.
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Rows change here, on the main thread, with the redraw: a layout between a
                    // change on OkHttp's thread and its redraw makes the ListView throw.
                    if (msg.arg1 == 0) {
                        pointInformationlist2.clear();
                    }
                    pointInformationlist2.addAll((List<PointInformation>) msg.obj);
                    pointListAdapter.notifyDataSetChanged();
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
                    Toast.makeText(SearchPositionActivity.this, "请输入搜索的内容！", Toast.LENGTH_SHORT).show();
                    // refreshFinish does nothing unless a refresh is showing.
                    publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                    break;
                case 3:
                    // The query text comes from msg.obj, captured in the callback.
                    Toast.makeText(SearchPositionActivity.this, "找不到任何与“" + msg.obj + "”匹配的内容", Toast.LENGTH_SHORT).show();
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
                    // The message text comes from msg.obj: the fixed timeout text set in
                    // onFailure.
                    Toast.makeText(SearchPositionActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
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
                    // The message text comes from msg.obj: the server's "msg" field.
                    Toast.makeText(SearchPositionActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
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
                    // Case 6 finishes the gesture as a success, because the request itself worked
                    // and only found nothing.
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    Toast.makeText(SearchPositionActivity.this, "找不到任何与“" + search_door_et.getText().toString() + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    // The list is cleared and wrapped in a new adapter set on the ListView, so no
                    // rows from an earlier search remain.
                    pointInformationlist2.clear();
                    pointListAdapter = new PointListAdapter(pointInformationlist2, SearchPositionActivity.this);
                    publicRefreshLV.setAdapter(pointListAdapter);
                    pointListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete:
                // Clearing the text fires the TextWatcher, which hides the delete button again.
                search_door_et.setText("");
                break;
            case R.id.cancel:
                finish();
                // Passing 0 and 0 after finish turns off the exit animation.
                overridePendingTransition(0, 0);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, when the field is still empty, so no request is
        // sent then. On a later return, for example from TaskFeedBackActivity, page 0 is reloaded
        // for the current query.
        num = 0;
        if (!search_door_et.getText().toString().equals("")) {
            getPositionList(0);
        }
    }
}
