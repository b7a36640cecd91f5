/*
 * Runs a keyword search over installation records for the current user and city, and shows the
 * results page by page in a pull-to-refresh list. A search starts from the keyboard search action,
 * a pull-down refresh or the screen resuming, and each of these resets the page counter to 0.
 * Pulling up asks for the next page only if the last response had rows. getInstallList posts the
 * query with OkHttp, and its callback runs off the main thread, so it turns each outcome into a
 * Message with code 1, 3, 4, 5 or 6. The Handler then applies that Message on the main thread: it
 * replaces or extends the shared row list, shows a toast and ends whichever gesture pullType
 * records.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.DoorTaskListAdapter;

import android.app.Activity;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.DoorInformation;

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
 * Acts as its own click listener for the delete and cancel views, which setListens wires up.
 */
public class SearchMyInstallActivity extends Activity implements View.OnClickListener{

    private RelativeLayout re1;
    private LinearLayout header_main;
    private RelativeLayout search_door,location_re;
    private EditText search_door_et;
    private ImageButton search_bt,delete;
    private TextView title,cancel;

    /**
     * Backs the adapter directly and is changed only inside the handler. It is cleared for page 0
     * results and for an empty first page, and appended to for later pages.
     */
    private List<DoorInformation> doorInformationList2 = new ArrayList<DoorInformation>();
    private DoorTaskListAdapter doorTaskListAdapter;
    /**
     * Holds the page most recently parsed by the network callback, which passes it to the handler
     * as the message object.
     */
    private List<DoorInformation> doorInformationList;
    /**
     * The URL ends in "rowNum=", so getInstallList appends the page index; page 2, for example,
     * requests "...list?rowNum=2".
     */
    private String userId,install_url="http://"+MainActivity.base+".vendor.example/server/doorInstall/list?rowNum=";

    private RequestBody formBody;
    /**
     * num is the index of the last page requested, starting at 0. It goes up only in onLoadMore
     * and down only after a failed request for a page above 0, so it never drops below 0.
     */
    private int cityId,num = 0;
    private String regionalName,regionalID;
    private SharedPreferences sharedPreferences;

    /**
     * pullType is -1 before any gesture, 1 after a pull-down and 2 after a pull-up, and it keeps
     * its last value. isHasMore is -1 until the first reply, 1 after a page with rows and 0 after
     * an empty page or an error code. At -1, pulling up ends straight away.
     */
    private int pullType = -1,isHasMore = -1;
    private PullToRefreshLayout publicRefreshRL;
    private PullableListView publicRefreshLV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the translucent status bar on API 19 and above, and writes the window
        // attributes only when the flag is missing.
        int currentVersion = Build.VERSION.SDK_INT; // 沉浸式代码
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (currentVersion >= Build.VERSION_CODES.KITKAT) {
            int statusBarFlag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((layoutParams.flags & statusBarFlag) == 0) {
                layoutParams.flags |= statusBarFlag;
                window.setAttributes(layoutParams);
            }
        }
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        // cityId falls back to 0 when the preference was never stored, and that 0 is sent as is in
        // every request.
        sharedPreferences = getSharedPreferences("qlgc",Context.MODE_PRIVATE);
        cityId = sharedPreferences.getInt("cityId",0);
        regionalName = sharedPreferences.getString("regionalName1", "");
        regionalID = sharedPreferences.getString("regionalID1", "");
        initView();
        setListens();

        // Reading userId after the views are wired up is fine, because every request starts from
        // user input or onResume, and onResume always follows onCreate.
        userId = getIntent().getStringExtra("userId");
    }

    private void setListens() {
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Going back to page 0 makes the handler clear the old rows before adding the new
                // ones, because arg1 is 0.
                num = 0;
                pullType = 1;
                Runnable networkTask2 = new Runnable() {
                    @Override
                    public void run() {
                        // getInstallList only enqueues the call, so this thread just hands the
                        // request off. With empty text, code 2 ends the pull-down instead.
                        if(!search_door_et.getText().toString().equals("")) {
                            getInstallList(0);
                        }else{
                            Message message = new Message();
                            message.what=2;
                            handler.sendMessage(message);
                        }
                    }
                };
                new Thread(networkTask2).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullType = 2;
                // Example: pages 0 and 1 are shown and num is 1. A pull-up sets num to 2, and if
                // that request fails num goes back to 1, so the next pull-up asks for page 2
                // again.
                if(isHasMore==1){
                    num = num+1;
                    Runnable networkTask2 = new Runnable() {
                        @Override
                        public void run() {
                            getInstallList(num);
                        }
                    };
                    new Thread(networkTask2).start();
                }else{
                    // No more pages: the pull-up ends with state 2, the same value the handler
                    // uses after an empty page, and no request is sent.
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

        // Focuses the field and opens the keyboard so the user can type at once.
        search_door_et.setFocusable(true);
        search_door_et.setFocusableInTouchMode(true);
        search_door_et.requestFocus();
        InputMethodManager inputManager =
                (InputMethodManager) search_door_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(search_door_et, 0);

        // The adapter wraps doorInformationList2 itself, so changes to that list show after
        // notifyDataSetChanged.
        doorTaskListAdapter = new DoorTaskListAdapter(doorInformationList2, SearchMyInstallActivity.this);
        publicRefreshLV.setAdapter(doorTaskListAdapter);
        search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search action is consumed, by returning true. Other actions
                // return false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()){
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    //新的搜索与刷新一样从第0页开始
                    num = 0;
                    if (!search_door_et.getText().toString().equals("")) {
                        getInstallList(0);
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
                // The delete button is visible only while the field holds text.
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

    /**
     * The parameter num shadows the field. The callback uses the parameter as the page it asked
     * for and writes the field through SearchMyInstallActivity.this.num. A new client is built for
     * each call.
     */
    private void getInstallList(int num) {
        OkHttpClient mOkHttpClient=new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("cityId", ""+cityId)
                .add("userId", userId)
                .add("likeQuery", search_door_et.getText().toString())
                .build();
        final Request request = new Request.Builder()
                .url(install_url+num)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // OkHttp runs these callbacks on a background thread, so every result goes through the
        // handler instead of touching views.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //加载更多失败时页码退回，再上拉时重新请求这一页
                if (num > 0) {
                    SearchMyInstallActivity.this.num = num - 1;
                }
                Message message = new Message();
                message.what = 4;
                message.obj = "网络异常，请求超时~";
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    // A code of 0 leads to parsing the data array. Any other code ends with code 5
                    // and the server's msg text. A missing code makes getInt throw, and that case
                    // is handled below.
                    if(object.getInt("code") == 0){
                        String result = JsonUtil.getJSONValueByKey(object, "data");
                        doorInformationList = JsonUtil.getObjectListFromJSONArray(result, DoorInformation.class);
                        // A non-empty page sets isHasMore to 1. arg1 carries the page index so the
                        // handler knows whether to clear the list first.
                        if(doorInformationList!=null
                                &&doorInformationList.size()>0){
                            isHasMore=1;
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = doorInformationList;
                            handler.sendMessage(message);
                        }else {
                            isHasMore = 0;
                            // An empty page 0 means nothing matched at all, so code 6 empties the
                            // list. An empty later page, code 3, keeps the rows already shown.
                            if (num == 0) {
                                Message message = new Message();
                                message.what=6;
                                handler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what=3;
                                // The query text goes along so the toast can quote it.
                                message.obj= search_door_et.getText().toString();
                                handler.sendMessage(message);
                            }
                        }
                    }else{
                        isHasMore = 0;
                        Message message = new Message();
                        message.what = 5;
                        message.obj= object.getString("msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    //返回的不是JSON对象或没有code时，与请求失败一样结束
                    e.printStackTrace();
                    // Going through onFailure also rolls back num for a page above 0.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }

    /**
     * Built during construction on the main thread, so this Handler uses the main looper and runs
     * handleMessage there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //行在主线程里随刷新一起改：OkHttp 线程改了行、还没刷新时的一次布局会让 ListView 抛异常
                    if (msg.arg1 == 0) {
                        doorInformationList2.clear();
                    }
                    doorInformationList2.addAll((List<DoorInformation>) msg.obj);
                    doorTaskListAdapter.notifyDataSetChanged();
                    // When pullType is -1 (a keyboard search or resume before any gesture), none
                    // of the finish calls run.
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
                    Toast.makeText(SearchMyInstallActivity.this,"请输入搜索的内容！",Toast.LENGTH_SHORT).show();
                    //没有内容时下拉刷新也在这里结束（不在刷新时refreshFinish什么也不做）
                    publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                    break;
                case 3:
                    // Code 3 comes from an empty later page, so a pull-up ends with state 2, as
                    // when onLoadMore finds isHasMore at 0.
                    Toast.makeText(SearchMyInstallActivity.this,"找不到任何与“"+msg.obj+"”匹配的内容",Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                // Code 4 covers network failures and replies that can't be parsed, and ends
                // whichever gesture is running with FAIL.
                case 4:
                    Toast.makeText(SearchMyInstallActivity.this,""+msg.obj,Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;
                    }
                    break;
                // Code 5 shows the msg from a reply with a nonzero code, and ends the gesture the
                // same way as code 3.
                case 5:
                    Toast.makeText(SearchMyInstallActivity.this,""+msg.obj,Toast.LENGTH_SHORT).show();
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                // Code 6 clears the rows, builds a new adapter over the same list and binds it
                // again, so the list shows as empty.
                case 6:
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    Toast.makeText(SearchMyInstallActivity.this, "找不到任何与“" + search_door_et.getText().toString() + "”匹配的内容", Toast.LENGTH_SHORT).show();
                    doorInformationList2.clear();
                    doorTaskListAdapter = new DoorTaskListAdapter(doorInformationList2, SearchMyInstallActivity.this);
                    publicRefreshLV.setAdapter(doorTaskListAdapter);
                    doorTaskListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.delete:
                // Clearing the text triggers onTextChanged, which hides this delete button.
                search_door_et.setText("");
                break;
            case R.id.cancel:
                finish();
                // Called after finish, this turns off the exit animation.
                overridePendingTransition(0, 0);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen reruns the current query from page 0. On the first resume
        // after onCreate the field is empty, so nothing is sent.
        num = 0;
        if (!search_door_et.getText().toString().equals("")) {
            getInstallList(0);
        }
    }
}
