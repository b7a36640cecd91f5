/*
 * Shows two paged pull-to-refresh lists in one fragment, door installation records and patrol
 * points, and two header buttons switch which list is visible. Each load starts a new thread that
 * enqueues an OkHttp POST whose URL ends in the page number. The callbacks parse the JSON, set the
 * has-more flags and post numbered messages to the handler, which alone changes the displayed rows
 * and finishes the refresh layouts. The page counters num and num2, the pull-type flags and the
 * has-more flags are shared by the listeners, the callbacks and the handler. onResume reloads page
 * 0 of both lists, and a non-empty regionalID in the preferences selects the area-based request
 * methods over the city-based ones.
 */
package fragment;

import adapter.DoorInforMationListAdapter;
import adapter.PatroltaskAdapter;

import android.content.Context;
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
import android.widget.Toast;

import bean.DoorInformation;
import bean.Patroltask;

import com.zalletia.pulltorefreshview.PullToRefreshLayout;
import com.zalletia.pulltorefreshview.PullableListView;

import telvirio.qinlin.com.qinlinengineeringtools.DoorOperationActivity;
import telvirio.qinlin.com.qinlinengineeringtools.MainActivity;
import telvirio.qinlin.com.qinlinengineeringtools.PatrolPointDetailActivity;
import telvirio.qinlin.com.qinlinengineeringtools.R;
import telvirio.qinlin.com.qinlinengineeringtools.SearchActivity;
import telvirio.qinlin.com.qinlinengineeringtools.SearchPatroltaskActivity;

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
 * 安装页面
 */

public class InstallDoorFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view inflated in onCreateView; initView looks up every list, header and button inside
     * it, so initView can only run after this is set.
     */
    private View view;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    /**
     * The first layout/list pair shows door records and the second pair shows patrol points;
     * handler messages 5 and 6 make one layout visible and hide the other.
     */
    private PullToRefreshLayout publicRefreshRL;
    private PullableListView publicRefreshLV;
    private PullToRefreshLayout publicRefreshRL2;
    private PullableListView publicRefreshLV2;
    /**
     * Tab buttons: install_task brings up the door list and install_taskII the patrol list, both
     * handled in onClick.
     */
    private LinearLayout install_task, install_taskII;
    private TextView install_task_tx, install_taskII_tx;
    /**
     * Header and footer rows are inflated once per list because one View instance can sit in only
     * one parent; each header pushes every data row of its list down by one position.
     */
    private View topView, footView, footView2,topView2;
    /**
     * Both come from the same header layout and so share the id R.id.search_door; only search_door
     * is routed through onClick, while search_door2 gets its own listener.
     */
    private RelativeLayout search_door,search_door2;
    private ImageView end;
    private DoorInforMationListAdapter doorInforMationListAdapter;
    /**
     * Rows shown by the door adapter; they are cleared and appended only inside handleMessage,
     * each time followed by notifyDataSetChanged.
     */
    private List<DoorInformation> listT2 = new ArrayList<>();
    /**
     * Last page parsed by a door callback on the OkHttp thread; it travels to the handler as
     * Message.obj and is appended to listT2 there.
     */
    private List<DoorInformation> listT;
    /**
     * Rows shown by the patrol adapter, changed only in handler cases 8 and 10.
     */
    private List<Patroltask> patroltask_list2 = new ArrayList<>();
    /**
     * Last patrol page parsed on the OkHttp thread, handed to the handler in message 10.
     */
    private List<Patroltask> patroltask_list;
    private PatroltaskAdapter patroltaskAdapter;

    /**
     * Reused by onClick for the tab messages 5 and 6; the network callbacks build their own local
     * Message objects.
     */
    private Message message;
    /**
     * The page number is appended straight after rowNum=, so page 2 ends the URL with rowNum=2;
     * MainActivity.base is read once, when this fragment instance is constructed.
     */
    private String install_url = "http://" + MainActivity.base + ".qinlinkeji.com/server/doorInstall/list?rowNum=";
    /**
     * Patrol point list URL, with the page number appended the same way.
     */
    private String point_url = "http://" + MainActivity.base + ".qinlinkeji.com/server/community/adPoint/adPointListApp?rowNum=";
    /**
     * Read from preferences in onCreateView with 0 as the default; sent as the cityId form field
     * by getInstallList, getPointList and getPointList2.
     */
    private int cityId;
    /**
     * regionalID (key regionalID1, default empty) picks the request variant: when non-empty, the
     * methods ending in 2 send it as areaId. userID (key id) is only forwarded as an Intent extra.
     */
    private String regionalID, userID;
    //门体列表页码
    private int num = 0;
    //1 下拉刷新 2 上拉加载
    private int pullType = -1;
    //1 有更多 0 没有更多了
    private int isHasMore = -1;
    private TextView serch_content,serch_content2;
    private Patroltask patroltask;

    //1 下拉刷新 2 上拉加载
    private int pullType2 = -1;
    //点位列表页码
    private int num2 = 0;
    //1 有更多 0 没有更多了
    private int isHasMore2 = -1;

    /**
     * Reads cityId, regionalID and userID from the qlgc preferences before building the views, so
     * the loads started later in onResume and by the pull gestures see them; setListens needs the
     * views that initView looks up, so the two calls keep this order.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_two, container, false);
        sharedPreferences = getActivity().getSharedPreferences("qlgc", Context.MODE_PRIVATE);
        cityId = sharedPreferences.getInt("cityId", 0);
        regionalID = sharedPreferences.getString("regionalID1", "");
        userID = sharedPreferences.getString("id", "");
        //找控件赋值
        initView();
        //设置点击事件
        setListens();
        return view;
    }

    /**
     * Routes both tabs and the door search header to onClick, gives each list refresh and
     * load-more callbacks plus row-click navigation, and gives the patrol search header a listener
     * of its own.
     */
    private void setListens() {
        search_door.setOnClickListener(this);
        install_task.setOnClickListener(this);
        install_taskII.setOnClickListener(this);
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                //下拉刷新
                num = 0;
                // pullType tells the handler to finish the refresh spinner rather than the
                // load-more one; resetting num to 0 makes the next load-more ask for page 1.
                pullType = 1;
                //子线程去网络获取数据
                Runnable networkTask2 = new Runnable() {
                    // enqueue is already asynchronous, so this thread only builds the request and
                    // hands it to OkHttp; the reply arrives on an OkHttp callback thread, not
                    // here.
                    public void run() {
                        //获取门体列表数据
                        if (regionalID != null && !regionalID.equals("")) {
                            //areaId
                            getInstallList2(0);
                        } else {
                            getInstallList(0);
                        }
                    }
                };
                //线程开始
                new Thread(networkTask2).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                //上拉加载
                pullType = 2;
                // isHasMore becomes 1 after any non-empty page, so load-more keeps fetching until
                // a page comes back empty or with a non-zero code. Example: page 0 held 10 rows,
                // so num becomes 1 and rowNum=1 is requested; if that page is empty, isHasMore
                // turns 0 and the next pull-up ends in the else branch.
                if (isHasMore == 1) {
                    // num moves forward before the worker thread reads it; if this page fails,
                    // handler case 4 moves it back so the same page is asked for again.
                    num++;
                    //子线程去网络获取数据
                    Runnable networkTask2 = new Runnable() {
                        public void run() {
                            //获取门体列表数据
                            if (regionalID != null && !regionalID.equals("")) {
                                getInstallList2(num);
                            } else {
                                getInstallList(num);
                            }
                        }
                    };
                    //线程开始
                    new Thread(networkTask2).start();
                } else {
                    // Nothing left to fetch, so the load-more spinner is closed at once with the
                    // same code handler case 3 uses for an empty page.
                    publicRefreshRL.loadmoreFinish(2);
                }
            }
        });

        // The patrol list repeats the door paging with num2, pullType2 and isHasMore2, and its
        // results come back as handler messages 7 to 10.
        publicRefreshRL2.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                //下拉刷新
                num2 = 0;
                pullType2 = 1;

                //子线程去网络获取数据
                Runnable networkTask1 = new Runnable() {
                    public void run() {
                        if (regionalID != null && !regionalID.equals("")) {
                            getPointList2(0);
                        } else {
                            getPointList(0);
                        }
                    }
                };
                //线程开始
                new Thread(networkTask1).start();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                Log.e("position", "onLoadMore进来了");
                //上拉加载
                pullType2 = 2;
                // isHasMore2 is set by the patrol callbacks the same way isHasMore is set by the
                // door callbacks.
                if (isHasMore2 == 1) {
                    Log.e("position", "onLoadMore进来了true");
                    num2++;

                    //子线程去网络获取数据
                    Runnable networkTask1 = new Runnable() {
                        public void run() {
                            if (regionalID != null && !regionalID.equals("")) {
                                getPointList2(num2);
                            } else {
                                getPointList(num2);
                            }
                        }
                    };
                    //线程开始
                    new Thread(networkTask1).start();
                } else {
                    Log.e("position", "onLoadMore进来了else");
                    publicRefreshRL2.loadmoreFinish(2);
                }
            }
        });

        // The header holds position 0, so row i of listT2 sits at position i + 1 and the footer at
        // listT2.size() + 1; with 3 rows, positions 1 to 3 open a record while 0 and 4 are
        // ignored.
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击进入详情（第0行是头部搜索栏，最后一行是脚部）
                if (listT2 != null && listT2.size() > 0 && position > 0 && position <= listT2.size()) {
                    //跳转传参数
                    Intent intent = new Intent(getActivity(), DoorOperationActivity.class);
                    // Every field the door detail screen needs is copied out of the clicked
                    // record, and the type extra is set to "1" for this list.
                    intent.putExtra("comName", listT2.get(position - 1).getComName());
                    intent.putExtra("areaName", listT2.get(position - 1).getAreaName());
                    intent.putExtra("address", listT2.get(position - 1).getAddress());
                    intent.putExtra("adPointName", listT2.get(position - 1).getAdPointName());
                    intent.putExtra("adPointType", listT2.get(position - 1).getAdPointType());
                    intent.putExtra("adPointSize", listT2.get(position - 1).getAdPointSize());
                    intent.putExtra("adPointViewSize", listT2.get(position - 1).getAdPointViewSize());
                    intent.putExtra("id", listT2.get(position - 1).getId());
                    intent.putExtra("communityId", listT2.get(position - 1).getCommunityId());
                    intent.putExtra("adPointId", listT2.get(position - 1).getAdPointId());
                    intent.putExtra("userID", userID);
                    intent.putExtra("cityId", listT2.get(position - 1).getCityId());
                    intent.putExtra("adPointCode", listT2.get(position - 1).getAdPointCode());
                    intent.putExtra("type", "1");
                    startActivity(intent);
                    // Unlike the patrol row click, this finishes the hosting activity once the
                    // door detail screen has been started.
                    getActivity().finish();
                }
            }
        });

        // Same header offset as the door list; only the record id and type "2" are passed, and the
        // hosting activity stays open.
        publicRefreshLV2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击进入详情（第0行是头部搜索栏，最后一行是脚部）
                if (patroltask_list2 != null && patroltask_list2.size() > 0 && position > 0 && position <= patroltask_list2.size()) {
                    //跳转传参数
                    Intent intent = new Intent(getActivity(), PatrolPointDetailActivity.class);
                    intent.putExtra("id", patroltask_list2.get(position - 1).getId());
                    intent.putExtra("type", "2");
                    startActivity(intent);
                }
            }
        });
        // This header shares the R.id.search_door id with the door header, so sending it through
        // onClick would open SearchActivity; the separate listener opens the patrol search
        // instead.
        search_door2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchPatroltaskActivity.class);
                startActivity(intent);
                // overridePendingTransition(0, 0) turns off the animation between the two screens.
                getActivity().overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Looks up both lists and the tab views, adds a search header and a footer row to each list,
     * and then attaches the adapters built on listT2 and patroltask_list2; the header and footer
     * views are added before setAdapter, the order that older ListView versions require.
     */
    private void initView() {
        publicRefreshRL = view.findViewById(R.id.find1Rl);
        publicRefreshLV = view.findViewById(R.id.find1Lv);
        publicRefreshRL2 = view.findViewById(R.id.find1R2);
        publicRefreshLV2 = view.findViewById(R.id.find1Lv2);
        install_task = view.findViewById(R.id.install_task);
        install_taskII = view.findViewById(R.id.install_taskII);
        install_task_tx = view.findViewById(R.id.install_task_tx);
        install_taskII_tx = view.findViewById(R.id.install_taskII_tx);
        //布局设置
        topView = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_top, null);
        topView2 = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_top, null);
        publicRefreshLV.addHeaderView(topView);
        footView = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_foot, null);
        footView2 = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_foot, null);
        publicRefreshLV.addFooterView(footView);
        end = footView.findViewById(R.id.end);
        search_door = topView.findViewById(R.id.search_door);
        search_door2 = topView2.findViewById(R.id.search_door);
        serch_content = topView.findViewById(R.id.serch_content);
        serch_content2 = topView2.findViewById(R.id.serch_content);
        // Each header gets its own hint text, matching the search screen it opens.
        serch_content.setText("小区名、门体类型、广告门状态");
        serch_content2.setText("小区名");
        publicRefreshLV2.addHeaderView(topView2);
        publicRefreshLV2.addFooterView(footView2);
        // handleMessage clears and fills listT2 and patroltask_list2 and then calls
        // notifyDataSetChanged on these two adapters.
        doorInforMationListAdapter = new DoorInforMationListAdapter(listT2, getActivity());
        publicRefreshLV.setAdapter(doorInforMationListAdapter);
        patroltaskAdapter = new PatroltaskAdapter(patroltask_list2, getActivity());
        publicRefreshLV2.setAdapter(patroltaskAdapter);
    }

    /**
     * Each time the fragment resumes, both page counters go back to 0, page 0 of both lists is
     * requested, and shoyePosition "1" is stored in qlgc. pullType and pullType2 are left as they
     * are, so on the first resume, while both still hold -1, the handler updates the rows but
     * calls neither refreshFinish nor loadmoreFinish; after a pull gesture they keep their last
     * value.
     */
    @Override
    public void onResume() {
        super.onResume();
        //重新获取数据
        num = 0;
        num2 = 0;
        //子线程去网络获取数据
        Runnable networkTask2 = new Runnable() {
            public void run() {
                //获取门体列表数据
                if (regionalID != null && !regionalID.equals("")) {
                    //areaId
                    getInstallList2(0);
                } else {
                    getInstallList(0);
                }
            }
        };
        //线程开始
        new Thread(networkTask2).start();

        //子线程去网络获取数据
        Runnable networkTask3 = new Runnable() {
            public void run() {
                //获取到点位列表
                if (regionalID != null && !regionalID.equals("")) {
                    //areaId
                    getPointList2(0);
                } else {
                    getPointList(0);
                }
            }
        };
        //线程开始
        new Thread(networkTask3).start();
        //保存当前页面
        sharedPreferences = getActivity().getSharedPreferences("qlgc", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString("shoyePosition", "1");
        // commit writes synchronously on the main thread and returns only once the value is
        // stored.
        editor.commit();
    }

    /**
     * 访问网络得到门体列表
     *
     * @param num
     */
    private void getInstallList(int num) {
        // Posts cityId for page num of the door list, using a new OkHttpClient for each call. A
        // non-empty page sends message 1 with the rows and then 2; an empty page or a non-zero
        // code sends 3; a network or JSON failure sends 4. Messages 1, 3 and 4 carry the requested
        // page in arg1.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // cityId + "" turns the int into a form value, so a missing preference posts "0".
        RequestBody formBody = new FormBody.Builder().add("cityId", cityId + "").build();
        final Request request = new Request.Builder().url(install_url + num).post(formBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //网络访问失败，发送message给handler
                Message message = new Message();
                message.what = 4;
                message.arg1 = num;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    //获取数据（不是json对象时抛出JSONException）
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    //根据code判断
                    if (jsonObject.getInt("code") == 0) {
                        //具体数据
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        //具体数据json转对象
                        listT = JsonUtil.getObjectListFromJSONArray(result, DoorInformation.class);
                        if (listT != null && listT.size() > 0) {
                            //是否有更多?
                            isHasMore = 1;
                            //通知listView数据更新
                            Message message = new Message();
                            // Message 1 is sent before 2 from this same thread, so the handler
                            // adds the rows before it closes the spinner.
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = listT;
                            handler.sendMessage(message);
                            //pullToRefreshLayout状态设置为成功
                            Message message2 = new Message();
                            message2.what = 2;
                            handler.sendMessage(message2);
                        } else {
                            //没有更多了
                            isHasMore = 0;
                            //pullToRefreshLayout状态设置为没有更多了
                            Message message = new Message();
                            message.what = 3;
                            message.arg1 = num;
                            handler.sendMessage(message);
                        }
                    } else {
                        //没有数据
                        isHasMore = 0;
                        //pullToRefreshLayout状态设置为没有更多了
                        Message message = new Message();
                        message.what = 3;
                        message.arg1 = num;
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //数据无法解析，停止刷新/加载,失败
                    Message message = new Message();
                    message.what = 4;
                    message.arg1 = num;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Same flow and message codes as getInstallList, but it posts only areaId=regionalID and no
     * cityId; the callers pick it whenever regionalID is non-empty.
     */
    private void getInstallList2(int num) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder().add("areaId", regionalID + "").build();
        final Request request = new Request.Builder().url(install_url + num).post(formBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //网络访问失败，发送message给handler
                Message message = new Message();
                message.what = 4;
                message.arg1 = num;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    //获取数据（不是json对象时抛出JSONException）
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    //根据code判断
                    if (jsonObject.getInt("code") == 0) {
                        //具体数据
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        //具体数据json转对象
                        listT = JsonUtil.getObjectListFromJSONArray(result, DoorInformation.class);
                        if (listT != null && listT.size() > 0) {
                            //是否有更多?
                            isHasMore = 1;
                            //通知listView数据更新
                            Message message = new Message();
                            message.what = 1;
                            message.arg1 = num;
                            message.obj = listT;
                            handler.sendMessage(message);
                            //pullToRefreshLayout状态设置为成功
                            Message message2 = new Message();
                            message2.what = 2;
                            handler.sendMessage(message2);
                        } else {
                            //没有更多了
                            isHasMore = 0;
                            //pullToRefreshLayout状态设置为没有更多了
                            Message message = new Message();
                            message.what = 3;
                            message.arg1 = num;
                            handler.sendMessage(message);
                        }
                    } else {
                        //没有数据
                        isHasMore = 0;
                        //pullToRefreshLayout状态设置为没有更多了
                        Message message = new Message();
                        message.what = 3;
                        message.arg1 = num;
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //数据无法解析，停止刷新/加载,失败
                    Message message = new Message();
                    message.what = 4;
                    message.arg1 = num;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /*
    * 点击事件与跳转
    * */
    @Override
    public void onClick(View v) {
        // Each tab changes its background and text colour straight away but posts message 5 or 6,
        // so the handler swaps the visible list; neither tab reloads data. search_door2 never
        // reaches this switch because it has its own listener.
        switch (v.getId()) {
            case R.id.search_door:
                //点击跳转到查找广告门页面
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // userID is forwarded so the search screen has the same user as the rows opened
                // from this list.
                intent.putExtra("userID", userID);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
                break;
            //第一个导航按钮
            case R.id.install_task:
                //设置背景色、字体颜色
                install_task.setBackgroundResource(R.mipmap.left_bt_press);
                install_taskII.setBackgroundResource(R.mipmap.right_bt);
                install_task_tx.setTextColor(getResources().getColor(R.color.white));
                install_taskII_tx.setTextColor(getResources().getColor(R.color.text_blue));
                message = new Message();
                message.what = 5;
                handler.sendMessage(message);
                break;
            //第2个导航按钮
            case R.id.install_taskII:
                //设置背景色、字体颜色
                install_task.setBackgroundResource(R.mipmap.left_btn);
                install_taskII.setBackgroundResource(R.mipmap.right_bt_press);
                install_task_tx.setTextColor(getResources().getColor(R.color.text_blue));
                install_taskII_tx.setTextColor(getResources().getColor(R.color.white));
                message = new Message();
                message.what = 6;
                handler.sendMessage(message);
                break;
        }

    }

    /*
    * 访问网络得到点位列表 巡检任务
    * */
    private void getPointList(int num) {
        // Posts cityId with areaId fixed at "0" for page num of the patrol list. A non-empty page
        // sends 10 with the rows and then 7; an empty page or a non-zero code sends 8; a network
        // or JSON failure sends 9. isHasMore2 is updated the way the door methods update
        // isHasMore.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder().add("cityId", cityId + "").add("areaId","0").build();
        final Request request = new Request.Builder().url(point_url + num).post(formBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //网络访问失败，发送message给handler
                Message message = new Message();
                message.what = 9;
                message.arg1 = num;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    //获取数据（不是json对象时抛出JSONException）
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    //根据code判断
                    if (jsonObject.getInt("code") == 0) {
                        //具体数据
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        //具体数据json转对象
                        patroltask_list = JsonUtil.getObjectListFromJSONArray(result, Patroltask.class);
                        if (patroltask_list != null && patroltask_list.size() > 0) {
                            //是否有更多?
                            isHasMore2 = 1;
                            //通知listView数据更新
                            Message message = new Message();
                            message.what = 10;
                            // arg1 here is the num2 field as read when the reply arrives, not the
                            // num parameter, so whether case 10 replaces or appends follows num2
                            // at that moment; a refresh and onResume both set num2 to 0 before
                            // they start a request.
                            message.arg1 = num2;
                            message.obj = patroltask_list;
                            handler.sendMessage(message);
                            //pullToRefreshLayout状态设置为成功
                            Message message2 = new Message();
                            message2.what = 7;
                            handler.sendMessage(message2);
                        } else {
                            //没有更多了
                            isHasMore2 = 0;
                            //pullToRefreshLayout状态设置为没有更多了
                            Message message = new Message();
                            message.what = 8;
                            // arg1 is the requested page here, so an empty page 0 makes case 8
                            // clear the patrol rows.
                            message.arg1 = num;
                            handler.sendMessage(message);
                        }
                    } else {
                        //没有数据
                        isHasMore2 = 0;
                        //pullToRefreshLayout状态设置为没有更多了
                        Message message = new Message();
                        message.what = 8;
                        message.arg1 = num;
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //数据无法解析，停止刷新/加载,失败
                    Message message = new Message();
                    message.what = 9;
                    message.arg1 = num;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Posts cityId together with areaId=regionalID for page num of the patrol list. Unlike
     * getPointList, it parses through JsonUtil.getJSONObject and checks for a null or empty result
     * before it reads code.
     */
    private void getPointList2(int num) {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder().add("cityId", cityId + "").add("areaId", regionalID + "").build();
        final Request request = new Request.Builder().url(point_url + num).post(formBody).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //网络访问失败，发送message给handler
                Message message = new Message();
                message.what = 9;
                message.arg1 = num;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    //获取数据
                    JSONObject jsonObject = JsonUtil.getJSONObject(response.body().string());
                    //空数据或不是json对象视为服务器异常，停止刷新/加载,失败
                    if(jsonObject==null||jsonObject.toString().equals("")){
                        // 11 is sent before 9, so the toast is queued ahead of the failed-spinner
                        // finish; 9 with a page above 0 also moves num2 back one page.
                        Message message = new Message();
                        message.what = 11;
                        handler.sendMessage(message);
                        Message message2 = new Message();
                        message2.what = 9;
                        message2.arg1 = num;
                        handler.sendMessage(message2);
                    }else {
                        // getInt throws JSONException when code is missing or not a number, which
                        // ends in the catch below as message 9.
                        if (jsonObject.getInt("code") == 0) {
                            //具体数据
                            String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                            //具体数据json转对象
                            patroltask_list = JsonUtil.getObjectListFromJSONArray(result, Patroltask.class);
                            if (patroltask_list != null && patroltask_list.size() > 0) {
                                //是否有更多?
                                isHasMore2 = 1;
                                //通知listView数据更新
                                Message message = new Message();
                                message.what = 10;
                                message.arg1 = num2;
                                message.obj = patroltask_list;
                                handler.sendMessage(message);
                                //pullToRefreshLayout状态设置为成功
                                Message message2 = new Message();
                                message2.what = 7;
                                handler.sendMessage(message2);
                            } else {
                                //没有更多了
                                isHasMore2 = 0;
                                //pullToRefreshLayout状态设置为没有更多了
                                Message message = new Message();
                                message.what = 8;
                                message.arg1 = num;
                                handler.sendMessage(message);
                            }
                        } else {
                            //没有数据
                            isHasMore2 = 0;
                            //pullToRefreshLayout状态设置为没有更多了
                            Message message = new Message();
                            message.what = 8;
                            message.arg1 = num;
                            handler.sendMessage(message);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    //数据无法解析，停止刷新/加载,失败
                    Message message = new Message();
                    message.what = 9;
                    message.arg1 = num;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /*
    *列表刷新状态、数据更新与切换显示
    **/
    private Handler handler = new Handler() {
        // The Handler is built with no Looper argument when the fragment is constructed, so it
        // runs on that thread's looper, and every change to the displayed lists, the adapters and
        // the refresh layouts happens there. Codes 1 to 4 serve the door list, 7 to 10 the patrol
        // list, 5 and 6 switch tabs, and 11 shows a toast.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Example: page 0 with 10 rows empties listT2 and leaves it at 10 rows; page 1
                // with 10 more rows appends them for 20.
                case 1:
                    //下拉的话刷新数据，上拉的话加在数据下面
                    if (msg.arg1 == 0) {
                        //清一下list，再往里面加list数据
                        listT2.clear();
                    }
                    listT2.addAll((List<DoorInformation>) msg.obj);
                    //通知数据改变
                    doorInforMationListAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // pullType records which gesture started the load; while it is still -1,
                    // neither finish call runs.
                    switch (pullType) {
                        case 1:
                            //停止刷新
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            //停止加载
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                // An empty page 0 or a non-zero code on page 0 also empties the visible list; an
                // empty later page keeps the rows already shown and only closes the load-more
                // spinner.
                case 3:
                    //第0页为空或出错：清掉旧的行
                    if (msg.arg1 == 0) {
                        listT2.clear();
                        doorInforMationListAdapter.notifyDataSetChanged();
                    }
                    switch (pullType) {
                        case 1:
                            //停止刷新
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            //停止加载
                            publicRefreshRL.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 4:
                    //加载更多失败(arg1为失败的页)：页数退回，下次上拉重新请求这一页
                    if (msg.arg1 > 0) {
                        // Example: loading page 3 fails, num drops to 2, and the next pull-up
                        // raises it to 3 again; a failed page 0 leaves num as it is.
                        num = msg.arg1 - 1;
                    }
                    switch (pullType) {
                        case 1:
                            //停止刷新,失败
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            //停止加载,失败
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;
                    }
                    break;
                // Only visibility changes here; the hidden list keeps its rows and its paging
                // state.
                case 5:
                    //显示门体列表
                    publicRefreshRL.setVisibility(View.VISIBLE);
                    publicRefreshRL2.setVisibility(View.GONE);
                    break;
                case 6:
                    //显示巡检列表
                    publicRefreshRL.setVisibility(View.GONE);
                    publicRefreshRL2.setVisibility(View.VISIBLE);
                    break;
                // Same as case 2, but driven by pullType2 and the patrol layout.
                case 7:
                    switch (pullType2) {
                        case 1:
                            //停止刷新
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            //停止加载
                            publicRefreshRL2.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                // Same as case 3 for the patrol list: an empty first page clears patroltask_list2,
                // and a later empty page only closes the load-more spinner.
                case 8:
                    if (msg.arg1 == 0) {
                        patroltask_list2.clear();
                        patroltaskAdapter.notifyDataSetChanged();
                    }
                    switch (pullType2) {
                        case 1:
                            //停止刷新
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            //停止加载
                            publicRefreshRL2.loadmoreFinish(2);
                            break;
                    }
                    break;
                // Same as case 4 but with num2; for example, a failed page 2 sets num2 to 1, so
                // the next pull-up asks for page 2 again.
                case 9:
                    if (msg.arg1 > 0) {
                        num2 = msg.arg1 - 1;
                    }
                    switch (pullType2) {
                        case 1:
                            //停止刷新,失败
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.FAIL);
                            break;
                        case 2:
                            //停止加载,失败
                            publicRefreshRL2.loadmoreFinish(PullToRefreshLayout.FAIL);
                            break;
                    }
                    break;
                // Example: with arg1 at 0 the new rows replace the patrol list; with arg1 at 1
                // they are added after the rows already shown.
                case 10:
                    //下拉的话刷新数据，上拉的话加在数据下面
                    if (msg.arg1 == 0) {
                        //清一下list，再往里面加list数据
                        patroltask_list2.clear();
                    }
                    patroltask_list2.addAll((List<Patroltask>) msg.obj);
                    //通知数据改变
                    patroltaskAdapter.notifyDataSetChanged();
                    break;
                // Sent only by getPointList2, when its response could not be turned into a usable
                // JSON object.
                case 11:
                    Toast.makeText(getActivity(),"服务器异常",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
