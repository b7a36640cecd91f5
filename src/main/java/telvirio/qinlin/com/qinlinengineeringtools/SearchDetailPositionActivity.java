/*
 * Searches the task points of one order by community name and shows the matches, page by page, in
 * a pull-to-refresh list. A search starts from the keyboard's search key, a pull-down refresh or a
 * return to the screen. getPositionList posts the query with OkHttp, and its callback runs off the
 * main thread, so it only sets isHasMore and sends a Message to the main-thread handler. The
 * handler changes the shared row list, redraws it and ends whichever pull gesture pullType names.
 * num holds the page index and is shared by the listeners and the callback. Tapping a row opens
 * TaskFeedBackActivity with that row's fields.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.TaskDetailListAdapter;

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

public class SearchDetailPositionActivity extends Activity  implements View.OnClickListener{
    /**
     * Created on the main thread, so this handler runs there and all adapter and pull-layout
     * updates go through it. msg.what: 1 = a page of rows (obj, page number arg1) to take in, 2 =
     * empty query, 3 = empty later page, 4 = network failure or a reply that is not the expected
     * JSON, 5 = server returned a non-zero code, 6 = empty first page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // finish codes for refreshFinish / loadmoreFinish: 0 = succeeded, 1 = failed, 2 = no more data
            switch (msg.what) {
                case 1:
                    // Rows change here, on the main thread, with the redraw: a layout between a
                    // change on OkHttp's thread and its redraw makes the ListView throw. Page 0
                    // replaces the current rows; later pages are appended after them.
                    if (msg.arg1 == 0) {
                        pointInformation_list2.clear();
                    }
                    pointInformation_list2.addAll((List<PointInformation>) msg.obj);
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
                    Toast.makeText(SearchDetailPositionActivity.this, "请输入搜索的内容！", Toast.LENGTH_SHORT).show();
                    // A pull-to-refresh with no query ends here too (refreshFinish does nothing
                    // unless a refresh is showing).
                    publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                    break;
                case 3:
                    Toast.makeText(SearchDetailPositionActivity.this, "找不到任何与“" + msg.obj + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            // A later page came back empty, so the load-more footer ends in state
                            // 2, no more data.
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 4:
                    Toast.makeText(SearchDetailPositionActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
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
                    Toast.makeText(SearchDetailPositionActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            // After a server error code the load-more footer also ends as no more
                            // data, matching isHasMore being set to 0 for that reply.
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
                    // An empty first page means the query matched nothing, so the rows from any
                    // earlier query are cleared rather than left on screen.
                    Toast.makeText(SearchDetailPositionActivity.this, "找不到任何与“" + search_door_et.getText().toString() + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    pointInformation_list2.clear();
                    // A new adapter is built over the same list and set on the ListView, which
                    // redraws the now empty list.
                    pointListAdapter = new TaskDetailListAdapter(pointInformation_list2, SearchDetailPositionActivity.this);
                    publicRefreshLV.setAdapter(pointListAdapter);
                    pointListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    private LinearLayout header_main;
    private RelativeLayout re1, location_re, search_door;
    private EditText search_door_et;
    private ImageButton search_bt, delete;
    private PullToRefreshLayout publicRefreshRL;
    private PullableListView publicRefreshLV;
    private TextView title, cancel;
    /**
     * Holds the page most recently parsed in the OkHttp callback. It is handed to the handler as
     * msg.obj, and the handler copies it into pointInformation_list2.
     */
    private List<PointInformation> pointInformation_list;
    /**
     * The list behind pointListAdapter. It is only changed in the handler, on the main thread, and
     * row clicks index into it by position.
     */
    private List<PointInformation> pointInformation_list2 = new ArrayList<PointInformation>();
    private TaskDetailListAdapter pointListAdapter;
    /**
     * Built once from MainActivity.base when the activity object is created.
     */
    private String detail_url = "http://" + MainActivity.base + ".doorservice.example/server/updowntask/taskDetailApp";
    /**
     * The page index last requested, sent as rowNum. A refresh, a search or onResume sets it to 0,
     * load-more adds 1, and a failed request takes 1 back off any page above 0.
     */
    private int num = 0;
    /**
     * 1 after a pull-down refresh and 2 after a load-more, and -1 before either. The search key
     * and onResume leave it as the last gesture set it, and the handler uses it to choose between
     * refreshFinish and loadmoreFinish.
     */
    private int pullType = -1;
    /**
     * -1 until the first reply arrives. A non-empty page sets it to 1; an empty page or a non-zero
     * code sets it to 0. onLoadMore only requests another page while it is 1, and a network
     * failure leaves it unchanged.
     */
    private int isHasMore = -1;
    /**
     * orderId, cityId and type come from the launching Intent and are sent with every request. The
     * two ints default to 0 when the extra is missing.
     */
    private String orderId;

    private int cityId, type;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int version = Build.VERSION.SDK_INT;
        // 4.4以上设置透明状态栏
        if (version >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((winParams.flags & bits) == 0) {
                winParams.flags |= bits;
                window.setAttributes(winParams);
            }
        }
        // requestWindowFeature has to be called before setContentView, so this order must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉顶部标题
        setContentView(R.layout.activity_search);
        Intent intent = getIntent();
        // These extras are read before initView and setListens because any later request uses
        // them.
        orderId = intent.getStringExtra("orderId");
        cityId = intent.getIntExtra("cityId", 0);
        type = intent.getIntExtra("type", 0);
        initView();
        setListens();
    }

    private void setListens() {
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Resetting to page 0 makes the handler replace the rows instead of appending to
                // them.
                num = 0;
                pullType = 1;
                final Runnable networkTask2 = new Runnable() {
                    public void run() {
                        // With an empty field no request is sent. Message 2 shows a prompt and
                        // ends the refresh as failed.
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
                pullType = 2;
                // Example: page 0 returns rows, so isHasMore becomes 1. A pull then sets num to 1
                // and requests rowNum=1. If that page is empty, isHasMore becomes 0 and the next
                // pull finishes at once with state 2, without a request.
                if (isHasMore == 1) {
                    num++;
                    final Runnable networkTask2 = new Runnable() {
                        public void run() {
                            getPositionList(num);
                        }
                    };
                    new Thread(networkTask2).start();
                } else {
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
        // The field gets focus and the soft keyboard as soon as the screen opens, so the user can
        // type the community name straight away.
        search_door_et.setHint("小区名");
        search_door_et.setFocusable(true);
        search_door_et.setFocusableInTouchMode(true);
        search_door_et.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) search_door_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(search_door_et, 0);
        // The adapter is bound to pointInformation_list2 here. Later rows reach the screen through
        // notifyDataSetChanged on that same list, except for handler case 6, which binds a new
        // adapter.
        pointListAdapter = new TaskDetailListAdapter( pointInformation_list2, this);
        publicRefreshLV.setAdapter(pointListAdapter);
        search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action key starts a query. Other actions return false so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // The keyboard is hidden first so the results list is not covered when they
                    // arrive. A new search starts again at page 0, as a refresh does.
                    num = 0;
                    if (!search_door_et.getText().toString().equals("")) {

                        // Runs on the main thread without blocking it, because getPositionList
                        // only enqueues the call.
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button is visible only while the field has text. Clearing it through
                // onClick fires this callback and hides the button again.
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
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(SearchDetailPositionActivity.this, TaskFeedBackActivity.class);
                // Position i indexes pointInformation_list2 directly, so the list must hold the
                // rows the ListView shows.
                intent.putExtra("title_name", pointInformation_list2.get(i).getAll_name());
                intent.putExtra("type", pointInformation_list2.get(i).getType());
                intent.putExtra("community_name", pointInformation_list2.get(i).getCity_name() + "/" + pointInformation_list2.get(i).getArea_name() + "/" + pointInformation_list2.get(i).getCommunity_name());
                intent.putExtra("end_time", pointInformation_list2.get(i).getReq_time().replace("-", "/"));
                intent.putExtra("ad_point_name", pointInformation_list2.get(i).getAd_point_name());
                intent.putExtra("door_size", pointInformation_list2.get(i).getDoor_size());
                // Both dates have their dashes turned into slashes first, so the one dash left in
                // the schedule string is the separator between the start and end dates.
                intent.putExtra("paiqi_date", pointInformation_list2.get(i).getStart_date().replace("-", "/") + "-" + pointInformation_list2.get(i).getEnd_date().replace("-", "/"));
                intent.putExtra("addr", pointInformation_list2.get(i).getAddr());
                intent.putExtra("id", pointInformation_list2.get(i).getId());
                intent.putExtra("userid", pointInformation_list2.get(i).getUser_id());
                // Each row needs at least two entries in imgArr; picArr is empty until the point
                // is uploaded, and then holds two.
                intent.putExtra("tu1", pointInformation_list2.get(i).getImgArr().get(0));
                intent.putExtra("tu2", pointInformation_list2.get(i).getImgArr().get(1));
                // The two upload image extras are only sent when picArr has entries. Otherwise
                // TaskFeedBackActivity gets no prison1 or prison2.
                if (pointInformation_list2.get(i).getPicArr().size() != 0) {
                    intent.putExtra("prison1", pointInformation_list2.get(i).getPicArr().get(0));
                    intent.putExtra("prison2", pointInformation_list2.get(i).getPicArr().get(1));
                }
                // type2 is always "2" from this screen, and water_name repeats the community name
                // on its own.
                intent.putExtra("type2", "2");
                intent.putExtra("water_name", pointInformation_list2.get(i).getCommunity_name());
                startActivity(intent);
            }
        });

    }

    /**
     * The request runs asynchronously. The handler is told which outcome occurred, and takes a
     * page of results into pointInformation_list2.
     */
    private void getPositionList(int num) {
        // A new client is built for each request. Nothing cancels a request that is still running
        // when a newer one starts.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // rowNum is the page index, not a row offset. likeQuery is the field's text at the time of
        // the call.
        RequestBody formBody = new FormBody.Builder()
                .add("rowNum", "" + num)
                .add("cityId", "" + cityId)
                .add("orderId", orderId)
                .add("type", "" + type)
                .add("likeQuery", search_door_et.getText().toString())
                .build();
        Request request = new Request.Builder()
                .url(detail_url)
                .post(formBody)
                .build();
        // The callbacks run on an OkHttp thread, so they touch no views. Every result goes to the
        // handler as a Message.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed load-more takes the page index back, so the next one asks for this page
                // again.
                if (num > 0) {
                    // The parameter num hides the field, so the field has to be named through the
                    // outer instance. Example: a load-more for page 2 fails, the field goes back
                    // to 1, and the next pull asks for page 2 again.
                    SearchDetailPositionActivity.this.num = num - 1;
                }
                Message message = new Message();
                message.what = 4;
                message.obj = "网络异常，请求超时~";
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // A code of 0 means success, and the "data" value is parsed into
                    // PointInformation rows. Any other code carries a "msg" string that the
                    // handler shows.
                    if (jsonObject.getInt("code") == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        pointInformation_list = JsonUtil.getObjectListFromJSONArray(result, PointInformation.class);

                        if (pointInformation_list != null && pointInformation_list.size() > 0) {

                            isHasMore = 1;
                            Message message = new Message();
                            message.what = 1;
                            // arg1 carries the page, so the handler knows whether to replace the
                            // rows (page 0) or append them.
                            message.arg1 = num;
                            message.obj = pointInformation_list;
                            handler.sendMessage(message);

                        } else {

                            isHasMore = 0;
                            // An empty first page means nothing matched (case 6, which clears the
                            // list). An empty later page only means the results have run out (case
                            // 3, which keeps the rows shown).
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
                        // A server error also stops load-more, because onLoadMore only requests a
                        // page while isHasMore is 1.
                        isHasMore = 0;
                        Message message = new Message();
                        message.what = 5;
                        message.obj = jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }

                } catch (JSONException e) {

                    // A body that is not a JSON object, or has no "code", ends as a failed
                    // request does.
                    e.printStackTrace();
                    // Calling onFailure directly gives a bad body the same page rollback and the
                    // same message 4 as a network error.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // delete empties the field without sending a request, so the current rows stay on screen
        // until the next search.
        switch (view.getId()) {
            case R.id.delete:
                search_door_et.setText("");
                break;
            case R.id.cancel:
                finish();
                // The transition with no animation makes the screen close at once.
                overridePendingTransition(0, 0);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On coming back to this screen, for example from TaskFeedBackActivity, the current query
        // is run again from page 0, so changes to the points show up. When the field is empty,
        // nothing is sent and the list stays as it was.
        num = 0;
        if (!search_door_et.getText().toString().equals("")) {

            getPositionList(0);
        }
    }
}
