/*
 * Shows the user's tasks in two pull-to-refresh lists in one fragment: a paged list of up/down
 * task points, requested by type (1 or 2), and a paged list of door installs. Three tab buttons
 * choose which list is visible and which point type is loaded. The search headers open search
 * screens, and a point row opens a feedback screen. Every request goes through OkHttp's enqueue,
 * and its callbacks never touch views: they post numbered Messages to one Handler, which merges
 * pages into the adapters' lists and stops the spinners. The counters num/num2, pullType/pullType2
 * and isHasMore/isHasMore2 are shared by the listeners, the callbacks and that handler.
 */
package fragment;

import adapter.DoorTaskListAdapter;
import adapter.UpDownTaskMeListAdapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bean.DoorInformation;
import bean.PointInformation;

import com.zalletia.pulltorefreshview.PullToRefreshLayout;
import com.zalletia.pulltorefreshview.PullableListView;

import telvirio.qinlin.com.qinlinengineeringtools.MainActivity;
import telvirio.qinlin.com.qinlinengineeringtools.R;
import telvirio.qinlin.com.qinlinengineeringtools.SearchMyInstallActivity;
import telvirio.qinlin.com.qinlinengineeringtools.SearchPositionMeTaskActivity;
import telvirio.qinlin.com.qinlinengineeringtools.TaskFeedBackActivity;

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

public class MyFragment extends Fragment implements View.OnClickListener {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private int cityId;
    private View view;
    private RelativeLayout search_door, search_door2;
    /**
     * upDownTaskList holds only the page most recently parsed on the network thread and is handed
     * over as msg.obj; upDownTaskList2 is the adapter's own list and is changed only inside the
     * handler.
     */
    private List<PointInformation> upDownTaskList;
    private List<PointInformation> upDownTaskList2 = new ArrayList<>();
    /**
     * Same split as the point lists: doorTaskArrayList is the last parsed page (null until a
     * response arrives), and doorTaskArrayList2 backs DoorTaskListAdapter.
     */
    private List<DoorInformation> doorTaskArrayList, doorTaskArrayList2 = new ArrayList<>();
    private PullableListView publicRefreshLV, publicRefreshLV2;
    private PullToRefreshLayout publicRefreshRL,publicRefreshRL2;
    private UpDownTaskMeListAdapter upDownTaskListAdapter;
    private DoorTaskListAdapter doorTaskListAdapter;
    /**
     * The page index is appended to the query string, e.g. getInstallList(3) posts to
     * ".../list?rowNum=3".
     */
    private String install_url = "http://" + MainActivity.base + ".tools.example/server/doorInstall/list?rowNum=";
    /**
     * Unlike the install URL, this one carries no page; getPositionList sends rowNum, user_id and
     * type as form fields.
     */
    private String upDown_url = "http://" + MainActivity.base + ".tools.example/server/updowntask/myTaskApp";
    private View topView, topView2, footView, footView2;
    /**
     * Stays -1 until the first pull on the install list; handler cases 4 to 6 only stop a spinner
     * when this is 1 or 2.
     */
    private int pullType2 = -1; //标识下拉状态  1 下拉刷新  2 上拉加载
    /**
     * Set by the install callback: 1 after a non-empty page, 0 after an empty page or a non-zero
     * code. While it is -1 or 0, load-more ends at once without a request.
     */
    private int isHasMore2 = -1;
    /**
     * Page index of the install list; load-more raises it before the request, and case 6 lowers it
     * again when that page fails.
     */
    private int num2 = 0;
    /**
     * Page index of the point list, kept the same way as num2 but rolled back by case 8.
     */
    private int num = 0;
    private int pullType = -1; //标识下拉状态  1 下拉刷新  2 上拉加载
    private int isHasMore = -1;
    private String userID;
    /**
     * Chooses the type sent by getPositionList and passed to the point search screen; only the
     * sort_byOrder (1) and under (2) tabs change it.
     */
    private int updown_task = 1;   //上下刊 （1） 下刊（2）
    private TextView serch_content, serch_content2;
    private ImageView end;

    private LinearLayout sort_byOrder, sort_byPoint, under;
    private TextView sort_byOrder_tx, sort_byPoint_tx, under_tx;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_three, container, false);
        // userID falls back to "" when absent and is then sent as-is in every request form.
        sharedPreferences = getActivity().getSharedPreferences("qlgc", Activity.MODE_PRIVATE);
        cityId = sharedPreferences.getInt("cityId", 0);
        userID = sharedPreferences.getString("id", "");
        Log.e("userId", "" + userID);
        initView();
        setListens();
        return view;
    }

    private void initView() {
        publicRefreshRL = view.findViewById(R.id.find1Rl);
        publicRefreshLV = view.findViewById(R.id.find1Lv);
        publicRefreshRL2 = view.findViewById(R.id.find1R2);
        publicRefreshLV2 = view.findViewById(R.id.find1Lv2);

        sort_byOrder = view.findViewById(R.id.sort_byOrder);
        sort_byPoint = view.findViewById(R.id.sort_byPoint);
        under = view.findViewById(R.id.under);

        sort_byOrder_tx = view.findViewById(R.id.sort_byOrder_tx);
        sort_byPoint_tx = view.findViewById(R.id.sort_byPoint_tx);
        under_tx = view.findViewById(R.id.under_tx);
        // Each list gets its own inflated header, so serch_content and serch_content2 are separate
        // views even though both come from the id R.id.serch_content.
        topView = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_top, null);
        topView2 = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_top, null);

        serch_content = topView.findViewById(R.id.serch_content);
        serch_content2 = topView2.findViewById(R.id.serch_content);

        // The header sits at position 0 of publicRefreshLV, which is why the item click listener
        // reads upDownTaskList2 at position - 1.
        publicRefreshLV.addHeaderView(topView);
        serch_content.setText("订单名称、小区名称、点位名称");

        serch_content2.setText("小区名、门体类型、广告门状态");

        publicRefreshLV2.addHeaderView(topView2);
        //每个列表各用一个脚部：同一个View不能同时放进两个列表
        footView = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_foot, null);
        footView2 = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_foot, null);
        publicRefreshLV.addFooterView(footView);
        publicRefreshLV2.addFooterView(footView2);
        end = footView.findViewById(R.id.end);

        search_door = topView.findViewById(R.id.search_door);
        search_door2 = topView2.findViewById(R.id.search_door);


        // The adapters wrap the "2" lists themselves, so the handler's clear/addAll followed by
        // notifyDataSetChanged is enough to redraw the rows.
        doorTaskListAdapter = new DoorTaskListAdapter(doorTaskArrayList2, getActivity());
        publicRefreshLV2.setAdapter(doorTaskListAdapter);

        upDownTaskListAdapter = new UpDownTaskMeListAdapter(upDownTaskList2, getActivity());
        publicRefreshLV.setAdapter(upDownTaskListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment comes back into view, both lists are requested again from page 0.
        num = 0;
        num2 = 0;

        // The thread only starts the two enqueue calls, which return at once; results come back
        // through the handler.
        Runnable networkTask = new Runnable() {

            @Override
            public void run() {
                if (updown_task == 1) {
                    getPositionList(num, 1); // 上刊
                } else if (updown_task == 2) {
                    getPositionList(num, 2);
                }

                // The install list is always reloaded from page 0 here, whichever tab is showing.
                getInstallList(0);
            }
        };

        new Thread(networkTask).start();

        sharedPreferences = getActivity().getSharedPreferences("qlgc", Activity.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // commit() writes the preference synchronously on the main thread.
        editor.putString("shoyePosition", "3");
        editor.commit();
    }

    private void setListens() {

        sort_byOrder.setOnClickListener(this);
        sort_byPoint.setOnClickListener(this);
        under.setOnClickListener(this);

        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                //下拉刷新操作
                num = 0;
                // pullType tells the handler whether to end the refresh or the load-more spinner
                // when this request finishes.
                pullType = 1;

                Runnable networkTask = new Runnable() {

                    @Override
                    public void run() {
                        if (updown_task == 1) {
                            getPositionList(num, 1); // 上刊
                        } else if (updown_task == 2) {
                            getPositionList(num, 2);
                        }
                    }
                };

                new Thread(networkTask).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                //加载操作
                pullType = 2;

                // With isHasMore still at -1 (no answer yet) or 0 (last page was empty), no
                // request is made and the spinner is ended directly.
                if (isHasMore == 1) {
                    // Raised before the request; if that page fails, case 8 sets num back to one
                    // less. For example, num 2 becomes 3, and a failure sets it back to 2.
                    num++;
                    Runnable networkTask = new Runnable() {

                        @Override
                        public void run() {
                            if (updown_task == 1) {
                                getPositionList(num, 1); // 上刊
                            } else if (updown_task == 2) {
                                getPositionList(num, 2);
                            }
                        }
                    };

                    new Thread(networkTask).start();
                } else {
                    // Ends with code 2, the same code handler case 10 uses when a page comes back
                    // empty.
                    publicRefreshRL.loadmoreFinish(2);
                }
            }
        });


        publicRefreshRL2.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                //下拉刷新操作
                num2 = 0;
                // Refresh restarts at page 0; case 3 clears the old rows only when num2 is 0 as
                // the page arrives.
                pullType2 = 1;

                Runnable networkTask = new Runnable() {

                    @Override
                    public void run() {
                        getInstallList(0);
                    }
                };

                new Thread(networkTask).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                //加载操作
                pullType2 = 2;

                if (isHasMore2 == 1) {
                    // Example: num2 goes from 1 to 2 and page 2 is requested; if it fails, case 6
                    // puts num2 back to 1.
                    num2++;
                    Runnable networkTask = new Runnable() {

                        @Override
                        public void run() {
                            getInstallList(num2);
                        }
                    };

                    new Thread(networkTask).start();

                } else {

                    publicRefreshRL2.loadmoreFinish(2);
                }
            }
        });

        serch_content2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchMyInstallActivity.class);
                intent.putExtra("userId", userID);
                startActivity(intent);
                // Passing 0 for both animations makes the search screen open with no transition.
                getActivity().overridePendingTransition(0,0);
            }
        });

        serch_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchPositionMeTaskActivity.class);
                intent.putExtra("userId", userID);
                // The search screen gets the currently selected type, so it searches the same task
                // type as the list.
                intent.putExtra("type", updown_task);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        });

        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //第0行是头部搜索栏，最后一行是脚部
                if(upDownTaskList2 != null && upDownTaskList2.size()>0 && position > 0 && position <= upDownTaskList2.size()){
                    // position 0 is the header, so row n of the list maps to upDownTaskList2.get(n
                    // - 1); the guard above also rejects the footer at size + 1.
                    Intent intent = new Intent(getActivity(), TaskFeedBackActivity.class);
                    intent.putExtra("title_name", upDownTaskList2.get(position -1).getAll_name());
                    intent.putExtra("type", upDownTaskList2.get(position-1).getType());
                    intent.putExtra("community_name",
                            upDownTaskList2.get(position-1).getCity_name() + "/" + upDownTaskList2.get(position-1).getArea_name() + "/" + upDownTaskList2.get(position-1).getCommunity_name()); // 小区
                    // Every "-" in the date becomes "/".
                    intent.putExtra("end_time", upDownTaskList2.get(position-1).getReq_time().replace("-","/"));
                    intent.putExtra("ad_point_name", upDownTaskList2.get(position-1).getAd_point_name());

                    intent.putExtra("door_size", upDownTaskList2.get(position-1).getDoor_size());
                    // Both dates have their "-" replaced first, so the only "-" left in paiqi_date
                    // is the one between start and end.
                    intent.putExtra("paiqi_date", upDownTaskList2.get(position-1).getStart_date().replace("-","/") + "-" +upDownTaskList2.get(position-1).getEnd_date().replace("-","/"));

                    intent.putExtra("addr", upDownTaskList2.get(position-1).getAddr());
                    intent.putExtra("id", upDownTaskList2.get(position-1).getId());
                    intent.putExtra("userid", userID);

                    // The first two entries of getImgArr are always read, so each item handed to
                    // this screen must carry at least two images.
                    intent.putExtra("tu1", upDownTaskList2.get(position-1).getImgArr().get(0));
                    intent.putExtra("tu2", upDownTaskList2.get(position-1).getImgArr().get(1));

                    // The two picture extras are added only when getPicArr is non-empty, and then
                    // entries 0 and 1 are both read.
                    if(upDownTaskList2.get(position-1).getPicArr().size() != 0){
                        intent.putExtra("prison1", upDownTaskList2.get(position-1).getPicArr().get(0));
                        intent.putExtra("prison2", upDownTaskList2.get(position-1).getPicArr().get(1));

                    }

                    intent.putExtra("type2", "2");

                    intent.putExtra("water_name", upDownTaskList2.get(position-1).getCommunity_name());

                    startActivity(intent);
                }

            }
        });


    }

    @Override
    public void onClick(View v) {
        // The tab ids are the three LinearLayouts registered in setListens; each tab sets its own
        // pressed background and white text and resets the others.
        switch (v.getId()) {
            case R.id.sort_byOrder:
                updown_task = 1;
                sort_byOrder.setBackgroundResource(R.mipmap.left_bt_press);
                sort_byPoint.setBackgroundResource(R.mipmap.right_bt);
                under.setBackgroundResource(R.mipmap.downtask);

                sort_byOrder_tx.setTextColor(getResources().getColor(R.color.white));
                sort_byPoint_tx.setTextColor(getResources().getColor(R.color.text_blue));
                under_tx.setTextColor(getResources().getColor(R.color.text_blue));

                // The old rows are cleared and the page is reset before the new type is requested,
                // so rows of the other type are not mixed with the new page.
                upDownTaskList2.clear();
                upDownTaskListAdapter.notifyDataSetChanged();
                num = 0;
                // Called on the main thread directly; enqueue does not block, and the result
                // arrives later as messages 7 to 10.
                getPositionList(num, 1);

                // The visibility switch goes through the handler as well, after any messages
                // already queued.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
                break;
            // This tab neither changes updown_task nor fetches anything; it only shows the install
            // list, which onResume or a pull has already loaded.
            case R.id.sort_byPoint:
                sort_byOrder.setBackgroundResource(R.mipmap.left_btn);
                sort_byPoint.setBackgroundResource(R.mipmap.right_bt_press);
                under.setBackgroundResource(R.mipmap.downtask);

                sort_byOrder_tx.setTextColor(getResources().getColor(R.color.text_blue));
                sort_byPoint_tx.setTextColor(getResources().getColor(R.color.white));
                under_tx.setTextColor(getResources().getColor(R.color.text_blue));

                Message message2 = new Message();
                message2.what = 2;
                handler.sendMessage(message2);
                break;
            case R.id.under:
                // Type 2 reuses the same point list and adapter as type 1; only the request's type
                // field differs.
                updown_task = 2;
                sort_byOrder.setBackgroundResource(R.mipmap.left_btn);
                sort_byPoint.setBackgroundResource(R.mipmap.right_bt);
                under.setBackgroundResource(R.mipmap.downtask_press);

                sort_byOrder_tx.setTextColor(getResources().getColor(R.color.text_blue));
                sort_byPoint_tx.setTextColor(getResources().getColor(R.color.text_blue));
                under_tx.setTextColor(getResources().getColor(R.color.white));

                upDownTaskList2.clear();
                upDownTaskListAdapter.notifyDataSetChanged();
                num = 0;
                getPositionList(num, 2);

                Message message3 = new Message();
                message3.what = 11;
                handler.sendMessage(message3);
                break;
        }
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that creates the
     * fragment, so every case below runs there rather than on OkHttp's threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    publicRefreshRL.setVisibility(View.VISIBLE);
                    publicRefreshRL2.setVisibility(View.GONE);
                    break;

                case 2:
                    publicRefreshRL.setVisibility(View.GONE);
                    publicRefreshRL2.setVisibility(View.VISIBLE);
                    break;

                case 3: //更新门安装列表
                    // 行在主线程里随刷新一起改：OkHttp 线程改了行、还没刷新时的一次布局会让 ListView 抛异常
                    if (num2 == 0) {
                        doorTaskArrayList2.clear();
                    }
                    // The message carries no page index, so whether the old rows were cleared
                    // above depends on num2 at the time the message is handled.
                    doorTaskArrayList2.addAll((List<DoorInformation>) msg.obj);
                    doorTaskListAdapter.notifyDataSetChanged();
                    break;

                case 4:  //门安装列表停止刷新
                    // Case 3 is always posted just before this one by the same callback, so the
                    // rows are already in when the spinner stops.
                    switch (pullType2) {
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;

                        case 2:
                            publicRefreshRL2.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                case 5:  //门安装列表停止刷新，没有更多数据
                    //第0页为空或出错：清掉旧的行
                    if (msg.arg1 == 0) {
                        doorTaskArrayList2.clear();
                        doorTaskListAdapter.notifyDataSetChanged();
                    }
                    // When arg1 is above 0, the rows already loaded stay, and isHasMore2 is now 0,
                    // so further load-more ends without a request until a refresh brings a
                    // non-empty page.
                    switch (pullType2) {
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;

                        case 2:
                            publicRefreshRL2.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 6:  //停止下拉刷新
                    //加载更多失败(arg1为失败的页)：页数退回，下次上拉重新请求这一页
                    if (msg.arg1 > 0) {
                        // For a refresh failure arg1 is 0 and num2 is left as it is, since it is
                        // already 0.
                        num2 = msg.arg1 - 1;
                    }
                    switch (pullType2) {
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.FAIL);
                            break;

                        case 2:
                            publicRefreshRL2.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;
                    }
                    break;

                case 7: //更新上下刊点位列表
                    // obj 为收到的一页、arg1 为其页码时并入行里；空页只刷新
                    if (msg.obj != null) {
                        // arg1 0 means a first page, which replaces the rows; any later page is
                        // appended, e.g. page 2 adds its items after those of pages 0 and 1.
                        if (msg.arg1 == 0) {
                            upDownTaskList2.clear();
                        }
                        upDownTaskList2.addAll((List<PointInformation>) msg.obj);
                    }
                    upDownTaskListAdapter.notifyDataSetChanged();
                    break;
                case 8:  //停止下拉刷新
                    // Same rollback as case 6 but for num: a failed page 3 leaves num at 2, so the
                    // next load-more asks for page 3 again.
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
                case 9:  //上下刊点位停止下拉刷新
                    // Sent after case 7 by the same callback, so the new rows are shown before the
                    // spinner stops.
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;

                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                case 10:  //上下刊点位停止下拉刷新
                    // An empty or refused page 0 empties the list; for a later page the loaded
                    // rows stay and only the spinner ends.
                    if (msg.arg1 == 0) {
                        upDownTaskList2.clear();
                        upDownTaskListAdapter.notifyDataSetChanged();
                    }
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;

                        case 2:
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;

                case 11:
                    // Posted by the under tab; it shows the same point list that case 1 shows.
                    publicRefreshRL.setVisibility(View.VISIBLE);
                    publicRefreshRL2.setVisibility(View.GONE);
                    break;

            }
        }
    };

    /**
     * The parameter num shadows the field num, so inside this method num is the requested install
     * page, not the point list's page.
     */
    private void getInstallList(int num) {
        // A new client is built for every call; the request is a POST whose form holds only
        // userId.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("userId", userID)
                .build();
        Request request = new Request.Builder()
                .url(install_url + num)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message2 = new Message();
                // A network failure reports the page it asked for in arg1, so case 6 can roll num2
                // back.
                message2.what = 6;
                message2.arg1 = num;
                handler.sendMessage(message2);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    //不是json对象时抛出JSONException
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Only code 0 is read as success; any other code is handled like an empty
                    // page.
                    if (jsonObject.getInt("code") == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");

                        // The "data" value is read as a JSON array of DoorInformation; a non-empty
                        // result marks that more pages may exist.
                        doorTaskArrayList = JsonUtil.getObjectListFromJSONArray(result, DoorInformation.class);
                        if (doorTaskArrayList != null && doorTaskArrayList.size() > 0) {
                            isHasMore2 = 1;
                            // Message 3 (rows) is queued before message 4 (stop spinner), and the
                            // handler runs them in that order.
                            Message message3 = new Message();
                            message3.what = 3;
                            message3.obj = doorTaskArrayList;
                            handler.sendMessage(message3);
                            Message message2 = new Message();
                            message2.what = 4;
                            handler.sendMessage(message2);
                        } else {
                            //门安装列表停止刷新
                            isHasMore2 = 0;
                            // arg1 carries the page, so case 5 only clears rows when page 0 came
                            // back empty.
                            Message message2 = new Message();
                            message2.what = 5;
                            message2.arg1 = num;
                            handler.sendMessage(message2);
                        }
                    } else {
                        //门安装列表停止刷新
                        isHasMore2 = 0;
                        // A non-zero code also sets isHasMore2 to 0, which stops further load-more
                        // until a refresh succeeds.
                        Message message2 = new Message();
                        message2.what = 5;
                        message2.arg1 = num;
                        handler.sendMessage(message2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //数据无法解析，停止刷新/加载，失败
                    Message message2 = new Message();
                    // Unparseable data is treated like a network failure: message 6 with the page
                    // in arg1, which rolls num2 back.
                    message2.what = 6;
                    message2.arg1 = num;
                    handler.sendMessage(message2);
                }
            }
        });

    }

    /**
     * Same flow as getInstallList but for the point list, with the page and type sent as form
     * fields and message codes 7 to 10 and 8 for failure.
     */
    private void getPositionList(int num, int type) {
        Log.e("getPositionList", "进来了");
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // rowNum is the page index; type is 1 or 2 as chosen by updown_task.
        RequestBody formBody = new FormBody.Builder()
                .add("rowNum", "" + num)
                .add("user_id", "" + userID)
                .add("type", "" + type)
                .build();
        Request request = new Request.Builder()
                .url(upDown_url)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message2 = new Message();
                // Failure sends 8 with the requested page, so num is rolled back by one when that
                // page was above 0.
                message2.what = 8;
                message2.arg1 = num;
                handler.sendMessage(message2);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    //不是json对象时抛出JSONException
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.getInt("code") == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        upDownTaskList = JsonUtil.getObjectListFromJSONArray(result, PointInformation.class);
                        Log.e("success", "" + upDownTaskList.size());
                        if (upDownTaskList != null && upDownTaskList.size() > 0) {
                            // A non-empty page sends 7 with arg1 set to the page and the list as
                            // obj, then 9 to stop the spinner.
                            isHasMore = 1;
                            Message message2 = new Message();
                            message2.what = 7;
                            message2.arg1 = num;
                            message2.obj = upDownTaskList;
                            handler.sendMessage(message2);
                            Message message = new Message();
                            message.what = 9;
                            handler.sendMessage(message);
                        } else {
                            //上下刊点位停止刷新
                            isHasMore = 0;
                            // An empty page sends 10 first, then a 7 with no obj, which only calls
                            // notifyDataSetChanged, so the list redraws after case 10 has cleared
                            // it.
                            Message message2 = new Message();
                            message2.what = 10;
                            message2.arg1 = num;
                            handler.sendMessage(message2);

                            Message message4 = new Message();
                            message4.what = 7;
                            handler.sendMessage(message4);
                        }
                    } else {
                        // A non-zero code sends only message 10, with no follow-up 7.
                        isHasMore = 0;
                        Message message2 = new Message();
                        message2.what = 10;
                        message2.arg1 = num;
                        handler.sendMessage(message2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //数据无法解析，停止刷新/加载，失败
                    Message message2 = new Message();
                    // A JSON parse error is reported the same way as a network failure, via
                    // message 8 carrying the page.
                    message2.what = 8;
                    message2.arg1 = num;
                    handler.sendMessage(message2);
                }
            }
        });

    }
}
