/*
 * Runs a search screen for patrol points: the query typed into the text field is posted with the
 * stored city id to a paged list service, and the rows are shown in a pull-to-refresh list. Search
 * from the keyboard, pull-down refresh and onResume all request page 0, and pull-up load more
 * requests the next page. The OkHttp callbacks never touch views; they post a what code to the
 * handler, which changes the list and ends the refresh or load-more. The fields num, pullType and
 * isHasMore carry paging state between the gestures, the network callbacks and the handler.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.PatroltaskAdapter;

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

import bean.Patroltask;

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

public class SearchPatroltaskActivity extends Activity implements View.OnClickListener {

    private EditText search_door_et;
    private PullToRefreshLayout publicRefreshRL;
    private PullableListView publicRefreshLV;
    private LinearLayout header_main;
    private RelativeLayout re1, location_re, search_door;
    private TextView title, cancel;
    private ImageButton search_bt;
    private ImageButton delete;
    /**
     * patroltask_list2 is the list the adapter shows and is changed only inside the handler;
     * patroltask_list holds the last page parsed on the OkHttp thread.
     */
    private List<Patroltask> patroltask_list2 = new ArrayList<>(), patroltask_list;
    private String userID;
    private int myInstall;
    private RequestBody formBody;
    private SharedPreferences sharedPreferences;
    private String regionalName, regionalID;
    private int cityId;
    /**
     * The page number is appended straight after rowNum=, so page 2 ends the URL with rowNum=2.
     */
    private String point_url = "http://" + MainActivity.base + ".app-server.example/server/community/adPoint/adPointListApp?rowNum=";
    private PatroltaskAdapter patroltaskAdapter;
    private int num = 0;
    private int pullType = -1;//1：刷新，2：加载更多
    /**
     * Starts at -1, so a pull-up before any search has returned goes straight to loadmoreFinish
     * without a request.
     */
    private int isHasMore = -1;//0：没有数据，1：有数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag is only added when it is missing, so setAttributes is
        // not called again for a flag already in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((winParams.flags & bits) == 0) {
                winParams.flags |= bits;
                window.setAttributes(winParams);
            }
        }
        // requestWindowFeature must come before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search_more);
        sharedPreferences = getSharedPreferences("qlgc", MainActivity.MODE_PRIVATE);
        // A missing cityId reads as 0 and is still sent in every search request.
        cityId = sharedPreferences.getInt("cityId", 0);
        regionalName = sharedPreferences.getString("regionalName1", "");
        regionalID = sharedPreferences.getString("regionalID1", "");
        // initView must run before setListens, because setListens uses the delete and cancel views
        // that initView looks up.
        initView();
        setListens();
        Intent intent = getIntent();
        userID = intent.getStringExtra("userID");
        myInstall = intent.getIntExtra("myInstall", 0);
    }

    private void setListens() {
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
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
        search_door_et.setFocusable(true);
        search_door_et.setFocusableInTouchMode(true);
        search_door_et.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) search_door_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(search_door_et, 0);
        // The adapter wraps patroltask_list2 itself, so the handler only has to change that list
        // and call notifyDataSetChanged.
        patroltaskAdapter = new PatroltaskAdapter(patroltask_list2, SearchPatroltaskActivity.this);
        publicRefreshLV.setAdapter(patroltaskAdapter);
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A refresh always restarts paging from page 0, and pullType 1 tells the handler
                // to end it with refreshFinish.
                num = 0;
                pullType = 1;
                Runnable networkTask2 = new Runnable() {
                    @Override
                    public void run() {
                        // With an empty query no request is made; message 2 shows a toast and ends
                        // the refresh as failed.
                        if (!search_door_et.getText().toString().equals("")) {
                            getPointList(0);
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
                // isHasMore comes from the last response, so pages are fetched only while the
                // previous page had rows.
                if (isHasMore == 1) {
                    // For example, after page 0 loaded, num becomes 1 and page 1 is requested; if
                    // that call fails, onFailure sets num back to 0, so the next pull asks for
                    // page 1 again.
                    num++;
                    Runnable networkTask2 = new Runnable() {
                        @Override
                        public void run() {
                            getPointList(num);
                        }
                    };
                    new Thread(networkTask2).start();
                } else {
                    publicRefreshRL.loadmoreFinish(2);
                }
            }
        });

        search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action is handled and consumed; other actions return
                // false so the editor keeps its default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    //新的搜索与刷新一样从第0页开始
                    num = 0;
                    if (!search_door_et.getText().toString().equals("")) {
                        // getPointList only enqueues the call, so running it here on the main
                        // thread does not block. pullType is left as it was, so the handler ends
                        // whichever gesture ran last, or none while pullType is still -1.
                        getPointList(0);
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
                // The delete button is visible only while the field holds text.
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
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked position indexes patroltask_list2 directly, so the rows must match
                // the list the adapter shows.
                if (patroltask_list2 != null && patroltask_list2.size() > 0) {
                    Intent intent = new Intent(SearchPatroltaskActivity.this, PatrolPointDetailActivity.class);
                    intent.putExtra("id", patroltask_list2.get(i).getId());
                    intent.putExtra("type", "1");
                    intent.putExtra("cityId", cityId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Created in a field initializer on the main thread, this Handler runs its messages there.
     * Codes: 1 rows for the page in arg1, 2 empty query, 3 empty later page, 4 server error text
     * in obj, 5 request or parse failure, 6 empty first page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //行在主线程里随刷新一起改：OkHttp 线程改了行、还没刷新时的一次布局会让 ListView 抛异常
                    if (msg.arg1 == 0) {
                        // arg1 is the requested page: page 0 replaces the old rows, and later
                        // pages are appended below them.
                        patroltask_list2.clear();
                    }
                    // obj is the list parsed in onResponse.
                    patroltask_list2.addAll((List<Patroltask>) msg.obj);
                    patroltaskAdapter.notifyDataSetChanged();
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
                    Toast.makeText(SearchPatroltaskActivity.this, "请输入搜索的内容！", Toast.LENGTH_SHORT).show();
                    //没有内容时下拉刷新也在这里结束（不在刷新时refreshFinish什么也不做）
                    publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                    break;
                case 3:
                    Toast.makeText(SearchPatroltaskActivity.this, "找不到任何与“" + msg.obj + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            // A later page with no rows ends the load-more with the same code used
                            // when no further pages remain.
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 4:
                    // obj holds the msg string from the server response, shown as it came.
                    Toast.makeText(SearchPatroltaskActivity.this, msg.obj + "", Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 5:
                    // Rows are kept on failure; only the running gesture is ended as failed.
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.FAIL);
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
                    Toast.makeText(SearchPatroltaskActivity.this, "找不到任何与“" + search_door_et.getText().toString() + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    // An empty first page clears the earlier results and attaches a new adapter
                    // over the emptied list.
                    patroltask_list2.clear();
                    patroltaskAdapter = new PatroltaskAdapter(patroltask_list2, SearchPatroltaskActivity.this);
                    publicRefreshLV.setAdapter(patroltaskAdapter);
                    patroltaskAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * The num parameter hides the field of the same name, which is why the failure callback writes
     * SearchPatroltaskActivity.this.num.
     */
    private void getPointList(final int num) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // areaId is always sent as 0, and likeQuery is the current text of the search field.
        RequestBody formBody = new FormBody.Builder().add("cityId", cityId + "").add("areaId", "0").add("likeQuery", search_door_et.getText().toString()).build();
        // enqueue runs the callbacks on OkHttp's threads, so both callbacks report back only
        // through handler messages.
        final Request request = new Request.Builder().url(point_url + num).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //加载更多失败时页码退回，再上拉时重新请求这一页
                if (num > 0) {
                    SearchPatroltaskActivity.this.num = num - 1;
                }
                Message message = new Message();
                message.what = 5;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Only code 0 counts as success; any other code posts the server's msg as
                    // message 4 and stops paging.
                    if (jsonObject.getInt("code") == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        patroltask_list = JsonUtil.getObjectListFromJSONArray(result, Patroltask.class);
                        if (patroltask_list != null && patroltask_list.size() > 0) {
                            // isHasMore is written on this thread and read on the main thread by
                            // the next onLoadMore.
                            isHasMore = 1;
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = patroltask_list;
                            handler.sendMessage(message);
                        } else {
                            isHasMore = 0;
                            // An empty page 0 means the query found nothing and clears the list;
                            // an empty later page only ends paging.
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
                        message.what = 4;
                        message.obj = jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    //返回的不是JSON对象或没有code时，与请求失败一样结束
                    e.printStackTrace();
                    // Routing the parse error through onFailure also applies the page rollback and
                    // message 5.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.delete:
                // Clearing the text triggers onTextChanged, which hides the delete button again.
                search_door_et.setText("");
                break;
            case R.id.cancel:
                finish();
                // Passing 0 and 0 right after finish turns off the exit animation.
                overridePendingTransition(0, 0);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first start the field is empty, so nothing is fetched. On return from the detail
        // screen an entered query is searched again from page 0, and message 1 with arg1 0
        // replaces the rows.
        num = 0;
        if (!search_door_et.getText().toString().equals("")) {
            getPointList(0);
        }
    }
}
