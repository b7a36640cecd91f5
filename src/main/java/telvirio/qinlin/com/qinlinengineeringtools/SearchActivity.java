/*
 * Lets the user type a query, fetches matching door-install records from a server one page at a
 * time with OkHttp, and shows them in a pull-to-refresh list; tapping a row opens
 * DoorOperationActivity with that row's fields. Requests finish on OkHttp callback threads and
 * post numbered Message codes to handler, and only the handler changes doorInformationList2 and
 * ends the pull indicators. num, pullType and isHasMore are shared between the UI and callback
 * threads: onLoadMore reads the isHasMore value set by the last response. onCreate loads the saved
 * city and area filters before any request, and onResume reloads page 0 whenever the field holds
 * text.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.DoorInforMationListAdapter;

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
 * 搜索安装库门楣信息
 */

public class SearchActivity extends Activity implements View.OnClickListener {
private TextView title,cancel;
    private LinearLayout header_main;
    private RelativeLayout location_re,re1,search_door;
    private EditText search_door_et;
    private ImageButton search_bt,delete;
    /**
     * doorInformationList holds only the last page parsed on a callback thread, while
     * doorInformationList2 is the list behind the adapter, where pages build up.
     */
    private List<DoorInformation> doorInformationList,doorInformationList2=new ArrayList<>();
    /**
     * getInstallList appends the page index after rowNum=, so page 2 requests the URL ending
     * rowNum=2.
     */
    private String install_url="http://"+MainActivity.base+".doorservice.example/server/doorInstall/list?rowNum=";
    private SharedPreferences sharedPreferences;
    private String userID;//用户id
    /**
     * Index of the last requested page: refresh, keyboard search and onResume reset it to 0,
     * onLoadMore increments it, and a failed load-more steps it back.
     */
    private int num=0;//翻页页数
    private DoorInforMationListAdapter doorInforMationListAdapter;
    /**
     * 1 after a pull-down refresh, 2 after a pull-up; it stays -1 until the first pull, and in
     * that case the handler finishes neither indicator.
     */
    private int pullType=-1;//拉取的类型
    /**
     * Written on the response thread: 1 when a page had rows, 0 when a page was empty or the
     * server code was not 0. It starts at -1, so a pull-up before any result just ends.
     */
    private int isHasMore=-1;//是否还有
    /**
     * Read from the launching intent; when it is 1, requests filter by cityId even if an area name
     * is saved.
     */
    private int myInstall;
    private String regionalName;
    /**
     * Sent as areaId only when regionalName is non-empty and myInstall is not 1.
     */
    private String regionalID;//筛选地址ID
    private PullToRefreshLayout publicRefreshRL;//刷新视图
    private PullableListView publicRefreshLV;//lv
    private int cityId;
    /**
     * Rebuilt on every request from the current query and filter.
     */
    private RequestBody formBody;
    /**
     * Created as a field, so it is built on the thread that constructs the activity and
     * handleMessage runs there; callback threads use it to reach the list and the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes: 1 a page with rows, 2 an empty query, 3 an empty later page, 4 a network or
            // parse failure, 5 a non-zero server code, 6 an empty first page.
            switch (msg.what) {
                case 1://获取安装信息成功，根据下拉类型处理不同的UI效果
                    // The page (obj) goes into the rows here, on the main thread, with the redraw.
                    // Page 0 (arg1) starts a new search, so earlier rows are dropped before
                    // appending.
                    if(msg.arg1==0){
                        doorInformationList2.clear();
                    }
                    doorInformationList2.addAll((List<DoorInformation>) msg.obj);
                    doorInforMationListAdapter.notifyDataSetChanged();
                    // Ends the indicator that matches the last pull. After a keyboard search with
                    // pullType still -1, neither indicator is touched.
                    switch (pullType){
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                case 2://无搜索内容，提示请输入
                    Toast.makeText(SearchActivity.this,"请输入搜索的内容！",Toast.LENGTH_SHORT).show();
                    // Code 2 comes only from refresh or keyboard search, so it always ends the
                    // refresh indicator as FAIL.
                    publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                    break;
                case 3://搜索不到信息
                    Toast.makeText(SearchActivity.this,"找不到任何与“"+msg.obj+"”匹配的内容",Toast.LENGTH_SHORT).show();
                    switch (pullType){
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 4://请求网络，失败结果显示
                    Toast.makeText(SearchActivity.this,msg.obj+"",Toast.LENGTH_SHORT).show();
                    // A failed page (arg1) above 0 was a load-more: step num back so the next
                    // pull-up asks for that page again.
                    if(msg.arg1>0){
                        // Example: a load-more for page 3 fails, num becomes 2, and the next
                        // pull-up increments it back to 3.
                        num=msg.arg1-1;
                    }
                    switch (pullType){
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;
                    }
                    break;
                // The server answered with a code other than 0; obj carries its msg text, and the
                // shown rows are kept.
                case 5:
                    Toast.makeText(SearchActivity.this,msg.obj+"",Toast.LENGTH_SHORT).show();
                    switch (pullType){
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                // The first page came back empty: rows are cleared, and a new adapter is bound
                // over the same list object.
                case 6:
                    switch (pullType){
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    // The field is read when the message is handled, so text typed after the
                    // request was sent appears in this toast.
                    Toast.makeText(SearchActivity.this,"找不到任何与“"+search_door_et.getText().toString()+"”匹配的内容",Toast.LENGTH_SHORT).show();
                    doorInformationList2.clear();
                    doorInforMationListAdapter=new DoorInforMationListAdapter(doorInformationList2,SearchActivity.this);
                    publicRefreshLV.setAdapter(doorInforMationListAdapter);
                    doorInforMationListAdapter.notifyDataSetChanged();
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 透明状态栏，Android4.4以上
        int ver = Build.VERSION.SDK_INT ;
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes() ;
        // The translucent status flag is added only on API 19 and up and only when it is not
        // already set, so setAttributes is skipped otherwise.
        if (ver >= Build.VERSION_CODES.KITKAT
                && (params.flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0 ){
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes( params ) ;
        }
        // Must come before setContentView, because the platform rejects window features requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        sharedPreferences = getSharedPreferences("qlgc", Context.MODE_PRIVATE);
        // Defaults are cityId 0 and an empty area name, and an empty area name makes
        // getInstallList use the city branch.
        cityId=sharedPreferences.getInt("cityId",0);
        regionalName=sharedPreferences.getString("regionalName1","");
        regionalID=sharedPreferences.getString("regionalID1","");
        initView();
        setListens();
        Intent intent=getIntent();
        // Set before onResume, the first point where a request can start, so later requests and
        // row taps see these values.
        userID=intent.getStringExtra("userID");
        myInstall=intent.getIntExtra("myInstall",0);
    }

    private void setListens(){
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Resetting to 0 before the thread starts makes refresh request page 0; pullType 1
                // tells the handler to end the refresh indicator.
                num=0;
                pullType=1;
                Runnable networkTask2 = new Runnable() {
                    @Override
                    public void run() {
                        // An empty query is never sent; code 2 shows a prompt and ends the pull.
                        if(!search_door_et.getText().toString().equals("")){
                            getInstallList(0);
                        }else{
                            Message message=new Message();
                            message.what=2;
                            handler.sendMessage(message);
                        }
                    }
                };
                // The thread only reads the field and enqueues the call; OkHttp then performs the
                // request on its own thread.
                new Thread(networkTask2).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullType=2;
                // Example: page 0 returns rows and sets isHasMore to 1, so a pull-up asks for page
                // 1. If page 1 is empty, isHasMore becomes 0 and the next pull-up ends at once
                // without a request.
                if(isHasMore==1){
                    num++;
                    Runnable networkTask2 = new Runnable() {
                        @Override
                        public void run() {
                            getInstallList(num);
                        }
                    };
                    new Thread(networkTask2).start();
                }else {
                    // This end-of-list case runs on the UI thread, so it calls the layout directly
                    // instead of going through handler.
                    publicRefreshRL.loadmoreFinish(2);
                }
            }
        });
    }
    private void initView() {
        header_main= findViewById(R.id.header_main);
        search_door=findViewById(R.id.search_door);
        search_door_et=findViewById(R.id.search_door_et);
        search_bt=findViewById(R.id.search_bt);
        title=findViewById(R.id.title);
        cancel=findViewById(R.id.cancel);
        delete=findViewById(R.id.delete);
        publicRefreshRL=findViewById(R.id.find1Rl);
        publicRefreshLV=findViewById(R.id.find1Lv);
        // Focuses the field and opens the keyboard, so typing can start as soon as the screen
        // opens.
        search_door_et.setFocusable(true);
        search_door_et.setFocusableInTouchMode(true);
        search_door_et.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) search_door_et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(search_door_et, 0);
        // The adapter is bound to doorInformationList2, which the handler changes in place before
        // calling notifyDataSetChanged.
        doorInforMationListAdapter=new DoorInforMationListAdapter(doorInformationList2,SearchActivity.this);
        publicRefreshLV.setAdapter(doorInforMationListAdapter);
        search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isHandle = false;
                // Only the keyboard's search action is handled; any other action returns false and
                // gets the default behaviour.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    // A keyboard search leaves pullType as it was, so the handler finishes
                    // whichever indicator was used last. It starts again at page 0.
                    if(!search_door_et.getText().toString().equals("")){
                        num=0;
                        // Called on the UI thread here; getInstallList only enqueues the call, so
                        // it does not block the UI.
                        getInstallList(0);
                    }else{
                        Message message=new Message();
                        message.what=2;
                        handler.sendMessage(message);
                    }
                    isHandle = true;
                }
                return isHandle;
            }
        });
        search_door_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delete button shows only while the field has text.
                if (search_door_et.getText().toString().equals("")
                        || search_door_et.getText().toString()
                        .equals("")) {
                    delete.setVisibility(View.GONE);
                } else {
                    delete.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes doorInformationList2, the same list the adapter shows. The
                // row's fields, this screen's userID and a fixed type "2" go to
                // DoorOperationActivity.
                Intent intent=new Intent(SearchActivity.this,DoorOperationActivity.class);
                intent.putExtra("comName",doorInformationList2.get(position).getComName());
                intent.putExtra("areaName",doorInformationList2.get(position).getAreaName());
                intent.putExtra("address",doorInformationList2.get(position).getAddress());
                intent.putExtra("adPointName",doorInformationList2.get(position).getAdPointName());
                intent.putExtra("adPointType",doorInformationList2.get(position).getAdPointType());
                intent.putExtra("adPointSize",doorInformationList2.get(position).getAdPointSize());
                intent.putExtra("adPointViewSize",doorInformationList2.get(position).getAdPointViewSize());
                intent.putExtra("id",doorInformationList2.get(position).getId());
                intent.putExtra("communityId",doorInformationList2.get(position).getCommunityId());
                intent.putExtra("adPointId",doorInformationList2.get(position).getAdPointId());
                intent.putExtra("userID",userID);
                intent.putExtra("adPointCode",doorInformationList2.get(position).getAdPointCode());
                intent.putExtra("cityId",doorInformationList2.get(position).getCityId());
                intent.putExtra("type","2");
                SearchActivity.this.startActivity(intent);
            }
        });
    }
    /**
     * Posts one page of the search to the server and reports back through handler codes 1, 3, 5 or
     * 6, or 4 on network failure or a body that is not the expected JSON. num is the page index
     * sent as rowNum. Page 0 replaces the list and later pages append to it.
     */
    private void getInstallList(final int num) {
        // A new client is built for each request.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Example: with a saved area name and myInstall 0, areaId=regionalID is sent; with
        // myInstall 1, cityId is sent even though an area is saved.
        if(regionalName!=null&&!regionalName.equals("")&&myInstall!=1){
            formBody = new FormBody.Builder()
                    .add("areaId",""+regionalID)
                    .add("likeQuery",search_door_et.getText().toString())
                    .build();
        }else {
            formBody = new FormBody.Builder()
                    .add("cityId",""+cityId)
                    .add("likeQuery",search_door_et.getText().toString())
                    .build();
        }
        final Request request = new Request.Builder()
                .url(install_url+num)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // The callback runs off the main thread, so it only hands each page to handler, which
        // changes the shared list and notifies the adapter.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message=new Message();
                message.what=4;
                message.arg1=num;
                message.obj="网络异常，请求超时~";
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject=new JSONObject(response.body().string());
                    // Code 0 counts as success; the "data" value is then parsed into a list of
                    // DoorInformation.
                    if(jsonObject.getInt("code")==0){
                        String result=JsonUtil.getJSONValueByKey(jsonObject,"data");
                        doorInformationList= JsonUtil.getObjectListFromJSONArray(result,DoorInformation.class);
                        if(doorInformationList!=null&&doorInformationList.size()>0){
                            // isHasMore is set on this thread before the message is posted, so a
                            // pull-up made before the handler runs already sees the new value.
                            isHasMore=1;
                            Message message=new Message();
                            message.what=1;
                            message.arg1=num;
                            message.obj=doorInformationList;
                            handler.sendMessage(message);
                        }else {
                            isHasMore=0;
                            // An empty page 0 sends code 6, which clears the list; an empty later
                            // page sends code 3, which keeps the rows already loaded.
                            if(num==0){
                                Message message=new Message();
                                message.what=6;
                                handler.sendMessage(message);
                            }else {
                                Message message=new Message();
                                message.what=3;
                                message.obj=search_door_et.getText().toString();
                                handler.sendMessage(message);
                            }
                        }
                    }else{
                        // A non-zero server code also stops further load-more pulls.
                        isHasMore=0;
                        Message message=new Message();
                        message.what=5;
                        message.obj=jsonObject.getString("msg");
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Not the expected JSON (e.g. a gateway's error page): shown as a failure
                    Message message=new Message();
                    message.what=4;
                    message.arg1=num;
                    message.obj="网络异常，请求超时~";
                    handler.sendMessage(message);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                // Clearing the text fires the TextWatcher, which hides this delete button.
                search_door_et.setText("");
                break;
            case R.id.cancel:
                finish();
                // Passing 0 for both animations right after finish closes the screen with no
                // transition.
                overridePendingTransition(0, 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs straight after onCreate, when the field is still empty, so no request
        // is made then. On returning from DoorOperationActivity with text in the field, page 0 is
        // fetched again and replaces any pages loaded before.
        num=0;
        if(!search_door_et.getText().toString().equals("")){
            getInstallList(0);
        }
    }
}
