/*
 * Shows two pageable lists of no-order tasks from one server endpoint: the upload list (taskType
 * 1) and the download list (taskType 2). Each list sits in its own pull-to-refresh view, and the
 * two tab buttons make one of them visible at a time. Each fetch posts a page number as rowNum
 * through OkHttp and reports back by sending numbered Messages to the handler field, which is the
 * only place the displayed lists are changed. Each list has its own page counter, has-more flag
 * and pull type: the refresh listeners set them before a fetch, and the handler reads them when
 * the result arrives. onResume reloads page 0 of both lists, and tapping a row fetches that task's
 * detail and opens a detail activity with its first record.
 */
package fragment;

import adapter.NoOrderAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.NoOrder;

import com.zalletia.pulltorefreshview.PullToRefreshLayout;
import com.zalletia.pulltorefreshview.PullableListView;

import telvirio.qinlin.com.qinlinengineeringtools.MainActivity;
import telvirio.qinlin.com.qinlinengineeringtools.OrderTaskDetailListActivity;
import telvirio.qinlin.com.qinlinengineeringtools.R;
import telvirio.qinlin.com.qinlinengineeringtools.SearchDownOrderActivity;
import telvirio.qinlin.com.qinlinengineeringtools.SearchUpOrderActivity;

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
 * The deprecation suppression covers calls such as Resources.getColor(int) in onClick and the
 * no-argument Handler constructor; the class itself listens for clicks on the two tab buttons.
 */
@SuppressWarnings("deprecation")
public class NoOrderUpAndDownJournalFragment extends Fragment implements View.OnClickListener {

    /**
     * The "qlgc" preferences are read in onCreateView and written again in onResume.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private View view;
    /**
     * The first layout and list view hold the upload list and the second hold the download list;
     * handler cases 5 and 6 swap which one is visible.
     */
    private PullToRefreshLayout publicRefreshRL,publicRefreshRL2;
    private PullableListView publicRefreshLV,publicRefreshLV2;
    private String regionalID;
    /**
     * Sent as creatorId in every request and passed as userId to both search activities; it is the
     * empty string when the preferences have no "id" entry.
     */
    private String userID;
    private int cityId;
    /**
     * Each list gets one header and one footer row, so adapter row i appears at list position i +
     * 1.
     */
    private View topView,topView2;
    private View footView,footView2;
    private RelativeLayout search_door,search_door2;
    private TextView serch_content,serch_content2;
    private LinearLayout published,under;//已发布，待回复
    private TextView published_tx,under_tx;
    /**
     * Reused by onClick, which builds a new Message each time because a Message can only be sent
     * once.
     */
    private Message message;

    /**
     * Holds only the last page parsed by getUpOrderList; it is replaced on each good response and
     * handed to the handler as msg.obj.
     */
    private List<NoOrder> listup;//上传日志详情
    /**
     * Backing list of the upload adapter; only the handler changes it, clearing it for page 0 and
     * appending later pages.
     */
    private List<NoOrder> listup2 = new ArrayList<>();//上传日志List
    private List<NoOrder> listdown;//下发日志详情
    private List<NoOrder> listdown2 = new ArrayList<>();//下发日志List
    /**
     * Result of the last detail request; only its first element is used.
     */
    private List<NoOrder> listdetail;
    /**
     * All three request kinds post to this same URL and differ only in their form fields.
     */
    private String noorder_url="http://"+MainActivity.base+".tasks.example/server/NoOrderTaskController/getTaskList";
    private NoOrderAdapter noOrderAdapter,noOrderAdapter2;
    /**
     * Page index of the upload list, sent as rowNum; 0 is the first page.
     */
    private int num = 0;
    /**
     * 1 while a pull-down refresh is running, 2 while a load-more is running, and -1 until the
     * first pull; the handler uses it to decide which animation to finish.
     */
    private int pullType = -1;
    /**
     * 1 after a non-empty page, 0 after an empty page or a non-zero code, and -1 before any
     * response; only 1 lets onLoadMore request another page.
     */
    private int isHasMore = -1;
    /**
     * Page counter, has-more flag and pull type of the download list, with the same meanings as
     * num, isHasMore and pullType.
     */
    private int num2 = 0;
    private int isHasMore2 = -1;
    private int pullType2 = -1;

    /**
     * Reads userID from preferences before initView and setListens, so the listeners and requests
     * see it; initView must run first because setListens attaches to the views it finds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //加载布局，与activity绑定
        view = inflater.inflate(R.layout.activity_four,container,false);
        sharedPreferences=getActivity().getSharedPreferences("qlgc", Context.MODE_PRIVATE);
        cityId=sharedPreferences.getInt("cityId",0);
        regionalID=sharedPreferences.getString("regionalID1","");
        userID=sharedPreferences.getString("id","");
        Log.e("info_account",userID);
        initView();
        setListens();
        return view;
    }

    /**
     * Wires the tab buttons, the refresh and load-more gestures of both lists, both search headers
     * and the row taps.
     */
    private void setListens() {

        published.setOnClickListener(this);
        under.setOnClickListener(this);

//        下拉刷新布局监听，执行下拉刷新,返回上传日志列表
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Resetting to page 0 makes the handler clear the list before adding the result,
                // so a refresh replaces the rows instead of appending.
                num = 0;
                pullType=1;
                Runnable networkTask2 = new Runnable() {
                    @Override
                    public void run() {
                        // 耗时的方法
                        getUpOrderList(0);
                    }
                };
                new Thread(networkTask2).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullType=2;
                // With isHasMore at -1 or 0, no request is made. Example: pages 0 and 1 loaded and
                // non-empty gives num 1, so this pull asks for page 2.
                if (isHasMore==1){
                    // The runnable reads the field when it runs, so it sends the value incremented
                    // here; a failure later rolls it back in handler case 4.
                    num++;
                    Runnable networkTask2 = new Runnable() {
                        @Override
                        public void run() {
                            // 耗时的方法
                            getUpOrderList(num);
                        }
                    };
                    new Thread(networkTask2).start();
                }else{
                    // Ends the load-more gesture at once with the same code 2 that the handler
                    // uses after an empty page.
                    publicRefreshRL.loadmoreFinish(2);
                }

            }
        });
//        下拉刷新布局监听，执行下拉刷新,返回下发日志列表
        publicRefreshRL2.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Same page reset as the upload list, so the download result replaces listdown2.
                num2 = 0;
                pullType2 = 1;
                Runnable networkTask1 = new Runnable() {
                    @Override
                    public void run() {
                        // 耗时的方法
                        getDownOrderList(0);
                    }
                };
                new Thread(networkTask1).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                Log.e("position", "onLoadMore进来了");
                pullType2 = 2;
                // Only a last non-empty download page allows another request; otherwise the
                // gesture is finished straight away.
                if (isHasMore2==1){
                    Log.e("position", "onLoadMore进来了true");
                    num2++;
                    Runnable networkTask1 = new Runnable() {
                        @Override
                        public void run() {
                            // 耗时的方法
                            getDownOrderList(num2);
                        }
                    };
                    new Thread(networkTask1).start();
                }else{
                    Log.e("position", "onLoadMore进来了else");
                    publicRefreshRL2.loadmoreFinish(2);
                }

            }
        });

//      搜索，上传日志列表
        search_door.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen gets only the user id; the list here is reloaded by onResume
                // when the user returns.
                Intent intent = new Intent(getActivity(), SearchUpOrderActivity.class);
                intent.putExtra("userId",userID);
                startActivity(intent);
                // Passing 0 for both animations makes the switch to the search screen happen
                // without a transition.
                getActivity().overridePendingTransition(0,0);
            }
        });

//      搜索，下发日志列表
        search_door2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchDownOrderActivity.class);
                intent.putExtra("userId",userID);
                startActivity(intent);
                getActivity().overridePendingTransition(0,0);
            }
        });

//      点击查看上日志传，进入上日志订单详情页面
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //第0行是头部搜索栏，最后一行是脚部
                if (position > 0 && position <= listup2.size()) {
                    // The detail request is asynchronous; the detail screen opens only when its
                    // response arrives with data.
                    getOneOrderDetailList(listup2.get(position-1).getName(),listup2.get(position-1).getId());
                }
            }
        });

//      点击查看下日志传，进入下日志订单详情页面
        publicRefreshLV2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same header and footer offset as the upload list, applied to listdown2.
                if (position > 0 && position <= listdown2.size()) {
                    getOneOrderDetailList(listdown2.get(position-1).getName(),listdown2.get(position-1).getId());
                }
            }
        });
    }


    /**
     * Finds both list pairs and the tab views, adds a search header and an empty footer to each
     * list, then attaches adapters over listup2 and listdown2.
     */
    private void initView() {
        publicRefreshRL = view.findViewById(R.id.find1Rl);
        publicRefreshLV = view.findViewById(R.id.find1Lv);
        publicRefreshRL2 = view.findViewById(R.id.find1R2);
        publicRefreshLV2 = view.findViewById(R.id.find1Lv2);
        published=view.findViewById(R.id.published);
        under=view.findViewById(R.id.under);
        published_tx=view.findViewById(R.id.published_tx);
        under_tx=view.findViewById(R.id.under_tx);

        // Inflating with a null parent is needed here because the view is handed to addHeaderView
        // rather than attached to a parent.
        topView= getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_top, null);
        serch_content=topView.findViewById(R.id.serch_content);
        serch_content.setText("订单名称");
        // Headers and footers are added before setAdapter, which older Android versions require
        // for ListView.
        publicRefreshLV.addHeaderView(topView);
        topView2= getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_top, null);
        serch_content2=topView2.findViewById(R.id.serch_content);
        serch_content2.setText("订单名称");
        publicRefreshLV2.addHeaderView(topView2);

//        空脚
        footView= getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_foot, null);
        publicRefreshLV.addFooterView(footView);
        footView2= getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_foot, null);
        publicRefreshLV2.addFooterView(footView2);

        // Each search entry is looked up inside its own header, so the two lists get separate
        // search buttons with the same id.
        search_door=topView.findViewById(R.id.search_door);
        search_door2=topView2.findViewById(R.id.search_door);
        // The adapters are built over listup2 and listdown2, so later changes to those lists
        // appear after notifyDataSetChanged.
        noOrderAdapter = new NoOrderAdapter(listup2, getActivity());
        publicRefreshLV.setAdapter(noOrderAdapter);
        noOrderAdapter2 = new NoOrderAdapter(listdown2, getActivity());
        publicRefreshLV2.setAdapter(noOrderAdapter2);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Both counters go back to page 0 because both lists are reloaded from the start; a
        // load-more after this asks for page 1.
        num = 0;
        num2 = 0;
        Runnable networkTask2 = new Runnable() {
            @Override
            public void run() {
                // 耗时的方法
                getUpOrderList(0);
            }
        };
        // Both fetches start together, and their results arrive at the handler in whatever order
        // the server answers.
        new Thread(networkTask2).start();
        Runnable networkTask = new Runnable() {
                    @Override
                    public void run() {
                        // 耗时的方法
                        getDownOrderList(0);
                    }
                };
        new Thread(networkTask).start();

//        记录首页pager选中位置为2
        sharedPreferences=getActivity().getSharedPreferences("qlgc", Context.MODE_PRIVATE);
        // commit writes the value synchronously before onResume returns.
        editor=sharedPreferences.edit();
        editor.putString("shoyePosition","2");
        editor.commit();
    }

    /**
     * Fetches one upload page. The parameter num shadows the field, so every message carries the
     * page that was actually requested, even if the field has moved on.
     */
    private void getUpOrderList(int num) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("taskType","1")
                .add("creatorId",userID)
                .add("rowNum",num+"")
                .add("isPhone","1")
                .build();
        Request request = new Request.Builder().url(noorder_url).post(formBody).build();
        // enqueue runs the callbacks on an OkHttp thread, so every view or list change is passed
        // to the handler instead of being made here.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failure sends code 4 with the requested page, so the handler can end the
                // gesture with FAIL and roll back the counter.
                Message message = new Message();
                message.what = 4;
                message.arg1 = num;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    JSONObject jsonObject = JsonUtil.getJSONObject(response
                            .body().string());
                    // When no usable JSON comes back, a server-error toast (11) is shown and then
                    // the gesture is ended as a failure (4).
                    if (jsonObject == null || jsonObject.toString().equals("")) {
                        Message message = new Message();
                        message.what = 11;
                        handler.sendMessage(message);
                        //停止刷新/加载，失败
                        Message message2 = new Message();
                        message2.what = 4;
                        message2.arg1 = num;
                        handler.sendMessage(message2);
                    } else {
                        if (jsonObject.getInt("code") == 0) {

                            String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                            // A missing "code" key makes getInt throw, so the catch below handles
                            // that case.
                            listup = JsonUtil.getObjectListFromJSONArray(result,NoOrder.class);
                            if (listup != null && listup.size() > 0) {
                                // The flag is set before the messages are sent, so it is already
                                // updated when the handler finishes the gesture and when the next
                                // onLoadMore reads it.
                                isHasMore = 1;

                                // Code 1 carries the rows and code 2 ends the animation; both are
                                // sent from this thread in order, so the list is updated before
                                // the gesture is marked done.
                                Message message = new Message();
                                message.what = 1;
                                message.arg1 = num;
                                message.obj = listup;
                                handler.sendMessage(message);

                                Message message2 = new Message();
                                message2.what = 2;
                                handler.sendMessage(message2);

                            } else {

                                // An empty page sends code 3: for page 0 the handler clears old
                                // rows, and for a later page it stops the load-more with code 2.
                                isHasMore = 0;
                                Message message = new Message();
                                message.what = 3;
                                message.arg1 = num;
                                handler.sendMessage(message);
                            }

                        } else {
                            // A non-zero code is handled exactly like an empty page, including
                            // clearing the list when it was page 0.
                            isHasMore = 0;
                            Message message = new Message();
                            message.what = 3;
                            message.arg1 = num;
                            handler.sendMessage(message);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //数据无法解析（如缺少code），停止刷新/加载，失败
                    Message message = new Message();
                    message.what = 4;
                    message.arg1 = num;
                    handler.sendMessage(message);
                }

            }
        });
    }

    /**
     * Download counterpart of getUpOrderList with taskType 2. Codes 10, 7, 8 and 9 play the roles
     * of 1, 2, 3 and 4.
     */
    private void getDownOrderList(int num) {

        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("taskType","2")
                .add("creatorId",userID)
                .add("rowNum",num+"")
                .add("isPhone","1")
                .build();
        Request request = new Request.Builder().url(noorder_url).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = 9;
                message.arg1 = num;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    JSONObject jsonObject = JsonUtil.getJSONObject(response
                            .body().string());
                    if (jsonObject == null || jsonObject.toString().equals("")) {
                        Message message = new Message();
                        message.what = 11;
                        handler.sendMessage(message);
                        //停止刷新/加载，失败
                        Message message2 = new Message();
                        message2.what = 9;
                        message2.arg1 = num;
                        handler.sendMessage(message2);
                    } else {
                        if (jsonObject.getInt("code") == 0) {

                            String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                            listdown = JsonUtil.getObjectListFromJSONArray(result,NoOrder.class);
                            if (listdown != null && listdown.size() > 0) {
                                // Set before messaging for the same reason as isHasMore in
                                // getUpOrderList.
                                isHasMore2 = 1;

                                Message message = new Message();
                                message.what = 10;
                                message.arg1 = num;
                                message.obj = listdown;
                                handler.sendMessage(message);

                                Message message2 = new Message();
                                message2.what = 7;
                                handler.sendMessage(message2);

                            } else {

                                isHasMore2 = 0;
                                Message message = new Message();
                                message.what = 8;
                                message.arg1 = num;
                                handler.sendMessage(message);
                            }
                        } else {
                            isHasMore2 = 0;
                            Message message = new Message();
                            message.what = 8;
                            message.arg1 = num;
                            handler.sendMessage(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //数据无法解析（如缺少code），停止刷新/加载，失败
                    Message message = new Message();
                    message.what = 9;
                    message.arg1 = num;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * The no-argument constructor binds this handler to the Looper of the thread that creates the
     * fragment. Codes 1 to 4 serve the upload list, 7 to 10 the download list, 5 and 6 switch
     * tabs, and 11 and 12 show error toasts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 在主线程换列表内容，与notifyDataSetChanged同步
                    if (msg.arg1 == 0) {
                        listup2.clear();
                    }
                    // msg.obj is always the list parsed in getUpOrderList for this code, so the
                    // cast holds.
                    listup2.addAll((List<NoOrder>) msg.obj);
                    noOrderAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // pullType keeps its last value and is -1 only before the first pull, so
                    // before any pull an onResume load finishes no animation.
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                case 3:
                    //第0页为空或出错：清掉旧的行
                    if (msg.arg1 == 0) {
                        listup2.clear();
                        noOrderAdapter.notifyDataSetChanged();
                    }
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            // Code 2 is the same value onLoadMore uses when there is nothing more
                            // to load.
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 4:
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
                case 5:
                    // Only visibility changes; both lists keep their data and their own paging
                    // state.
                    publicRefreshRL.setVisibility(View.VISIBLE);
                    publicRefreshRL2.setVisibility(View.GONE);
                    break;
                case 6:
                    publicRefreshRL.setVisibility(View.GONE);
                    publicRefreshRL2.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    switch (pullType2){
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL2.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                case 8:
                    // Same as case 3 for the download list: an empty or refused page 0 clears
                    // listdown2.
                    if (msg.arg1 == 0) {
                        listdown2.clear();
                        noOrderAdapter2.notifyDataSetChanged();
                    }
                    switch (pullType2){
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL2.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 9:
                    // Rolls num2 back like case 4. Example: a failed page 1 sets num2 to 0, so the
                    // next load-more asks for page 1 again.
                    if (msg.arg1 > 0) {
                        num2 = msg.arg1 - 1;
                    }
                    switch (pullType2){
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            publicRefreshRL2.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;
                    }
                    break;
                case 10:
                    // Page 0 replaces listdown2 and later pages append, as in case 1.
                    if (msg.arg1 == 0) {
                        listdown2.clear();
                    }
                    listdown2.addAll((List<NoOrder>) msg.obj);
                    noOrderAdapter2.notifyDataSetChanged();
                    break;
                // Sent when a list or detail response has no usable JSON.
                case 11:
                    //服务器异常
                    Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_SHORT).show();
                    break;
                // Sent only by the detail request on network failure; the list fetches end their
                // gestures with FAIL and show no toast.
                case 12:
                    //网络异常
                    Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

//    点击已发布、待回复按钮
    @Override
    public void onClick(View v) {
        // The published tab shows the upload list (5) and the under tab shows the download list
        // (6), each after swapping the button backgrounds and text colours.
        switch (v.getId()){
            case R.id.published:
                published.setBackgroundResource(R.mipmap.left_bt_press);
                under.setBackgroundResource(R.mipmap.right_bt);
                published_tx.setTextColor(getResources().getColor(R.color.white));
                under_tx.setTextColor(getResources().getColor(R.color.text_blue));
                message = new Message();
                message.what = 5;
                handler.sendMessage(message);
                break;
            case R.id.under:
                published.setBackgroundResource(R.mipmap.left_btn);
                under.setBackgroundResource(R.mipmap.right_bt_press);
                published_tx.setTextColor(getResources().getColor(R.color.text_blue));
                under_tx.setTextColor(getResources().getColor(R.color.white));
                message = new Message();
                message.what = 6;
                handler.sendMessage(message);
                break;
        }
    }
    /**
     * Posts creatorId, taskId and isPhone to the list URL without taskType or rowNum, and opens
     * the detail screen from the first returned record.
     */
    private void getOneOrderDetailList(String taskName , String taskId) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("creatorId",userID)
                .add("taskId",taskId)
                .add("isPhone","1")
                .build();
        Request request = new Request.Builder().url(noorder_url).post(formBody).build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only a toast is shown; the row tap can be repeated to try again.
                Message message = new Message();
                message.what = 12;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                try {
                    JSONObject jsonObject = JsonUtil.getJSONObject(response
                            .body().string());
                    // No usable JSON shows the server-error toast; a non-zero code or an empty
                    // list gives the user no feedback.
                    if (jsonObject == null || jsonObject.toString().equals("")) {
                        Message message = new Message();
                        message.what = 11;
                        handler.sendMessage(message);
                    } else {
                        if (jsonObject.getInt("code") == 0) {

                            String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                            listdetail = JsonUtil.getObjectListFromJSONArray(result,NoOrder.class);
                            if (listdetail != null && listdetail.size() > 0) {

                                // Every extra comes from the first record except photo and type,
                                // which are always "0" and "2".
                                Intent intent = new Intent(getActivity(), OrderTaskDetailListActivity.class);
                                intent.putExtra("orderId",listdetail.get(0).getId());
                                intent.putExtra("orderName", listdetail.get(0).getName());
                                intent.putExtra("putCity", listdetail.get(0).getCreatorCity());
                                intent.putExtra("pointNums",listdetail.get(0).getPointNum());
                                intent.putExtra("photo", "0");
                                intent.putExtra("communityCount",listdetail.get(0).getCommunityCount());
                                intent.putExtra("uploadNum",  listdetail.get(0).getUploadNum());
                                intent.putExtra("type", "2");
                                startActivity(intent);

                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error is only logged, so the tap has no visible effect.
                    e.printStackTrace();
                }

            }
        });
    }
}
