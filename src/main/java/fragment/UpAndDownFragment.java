/*
 * Shows up-and-down tasks in two pull-to-refresh lists, one row per order and one per point, and
 * the two sort buttons choose which one is visible. Each list pages through the server with a
 * row-number counter. OkHttp posts the form requests, and the reply callbacks parse the JSON and
 * post numbered messages to the handler. The handler then applies pages to the adapter-backed row
 * lists and ends the refresh or load-more gesture on the main thread. A horizontal area strip,
 * filled by a separate request, sets the area sent with point requests. onResume reloads page 0 of
 * both lists and the areas, and HomeActivity reaches the fragment through onClickMain once
 * onCreateView has registered it.
 */
package fragment;

import adapter.PointListAdapter;
import adapter.UpDownTaskHangListAdapter;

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

import bean.Area;
import bean.PointInformation;
import bean.UpDownTask;

import com.zalletia.pulltorefreshview.PullToRefreshLayout;
import com.zalletia.pulltorefreshview.PullableListView;

import telvirio.qinlin.com.qinlinengineeringtools.HomeActivity;
import telvirio.qinlin.com.qinlinengineeringtools.MainActivity;
import telvirio.qinlin.com.qinlinengineeringtools.R;
import telvirio.qinlin.com.qinlinengineeringtools.SearchOrderActivity;
import telvirio.qinlin.com.qinlinengineeringtools.SearchPositionActivity;
import telvirio.qinlin.com.qinlinengineeringtools.TaskDetailActivity;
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

import widge.HorizontalListView;
import widge.HorizontalListViewAdapter;

/**
 * Listens for taps on the two sort buttons and the order search header, and receives
 * HomeActivity's task-type choice through onClickMain.
 */
public class UpAndDownFragment extends Fragment implements View.OnClickListener, HomeActivity.ClickUpTaskMain {
    private View view;

    /**
     * Suffix 2 marks the point-list widgets; the plain names belong to the order list.
     */
    private PullToRefreshLayout publicRefreshRL, publicRefreshRL2;
    private PullableListView publicRefreshLV, publicRefreshLV2;
    private RelativeLayout search_door, search_door2;

    private SharedPreferences sharedPreferences;

    private UpDownTaskHangListAdapter upDownTaskHangListAdapter;
    private PointListAdapter pointListAdapter;
    private TextView sort_byOrder_tx, sort_byPoint_tx;
    private LinearLayout sort_byOrder, sort_byPoint;
    private TextView serch_content, serch_content2;
    private SharedPreferences.Editor editor;
    private int cityId;

    private List<UpDownTask> upDownTasks;//按单子接得数据
    /**
     * Rows shown by the order adapter. Only the handler changes this list, so each change and its
     * redraw happen together on the main thread.
     */
    private List<UpDownTask> upDownTasks2 = new ArrayList<>();

    private List<PointInformation> pointInformation_list;//按点位接得数据
    /**
     * Rows shown by the point adapter. The handler and the area tap change it, and both run on the
     * main thread.
     */
    private List<PointInformation> pointInformation_list2 = new ArrayList<>();

    private ImageView end, end2;
    /**
     * 1 while the order list is shown, 2 while the point list is; onClick sets it together with
     * HomeActivity.showUpDownChoice.
     */
    public static int updown = 1;
    private String order_url = "http://" + MainActivity.base + ".backend.example/server/updowntask/listOrderApp";
    private String position_url = "http://" + MainActivity.base + ".backend.example/server/updowntask/adpointTaskListApp";
    /**
     * Page counters sent as rowNum, num for orders and num2 for points. They are set to 0 on
     * refresh and raised by one before a load-more, and handler codes 8 and 11 step them back when
     * that page fails.
     */
    private int num = 0, num2 = 0;
    /**
     * Gesture the next order reply ends: 1 for a refresh, 2 for a load-more. At -1, before any
     * gesture, replies to onResume's loads end neither, because handler cases 6 to 8 match only 1
     * and 2.
     */
    private int pullType = -1;
    /**
     * 1 after an order page with rows, 0 after an empty page or an error code, -1 until the first
     * reply. Load-more asks for a next page only at 1, so at -1 or 0 it ends at once with finish
     * code 2.
     */
    private int isHasMore = -1;
    /**
     * pullType2 and isHasMore2 follow the same rules for the point list.
     */
    private int pullType2 = -1;
    private int isHasMore2 = -1;


    /**
     * arealist holds the areas parsed from the server reply; arealist2 is the list the strip
     * shows, with a locally made first entry in front.
     */
    private HorizontalListViewAdapter adapter_area;

    private HorizontalListView area_list;

    private List<Area> arealist;
    private Area area;
    private List<Area> arealist2 = new ArrayList<>();

    private String getArea_url = "http://" + MainActivity.base + ".backend.example/server/doorInstall/areaList?";
    private View topView, topView2, footView, footView2;
    /**
     * task_type is passed to SearchPositionActivity; it stays 1 until onClickMain replaces it.
     */
    private int position_city = 0, task_type = 1, position;
    /**
     * Area id sent as areaId with point requests. It starts from the saved preference and changes
     * when an area is tapped.
     */
    private String regionalID;

    /**
     * Inflates the layout and reads the city id and saved area id from the qlgc preferences, which
     * give 0 and an empty string when absent. It then builds the lists and their listeners and
     * registers with HomeActivity so that its task-type choice reaches onClickMain.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_one, container, false);
        sharedPreferences = getActivity().getSharedPreferences("qlgc", Context.MODE_PRIVATE);
        cityId = sharedPreferences.getInt("cityId", 0);
        regionalID = sharedPreferences.getString("regionalID0", "");
        initView();
        setListens();
        HomeActivity.setClickMain(this);
        return view;
    }


    /**
     * Gives each list its own header with a search entry, its own footer and an adapter over the
     * row list the handler fills. The area strip starts hidden because onClick shows it only with
     * the point list.
     */
    private void initView() {
        publicRefreshRL = view.findViewById(R.id.find1Rl);
        publicRefreshLV = view.findViewById(R.id.find1Lv);
        publicRefreshRL2 = view.findViewById(R.id.find1R2);
        publicRefreshLV2 = view.findViewById(R.id.find1Lv2);
        area_list = view.findViewById(R.id.area_list);
        sort_byOrder = view.findViewById(R.id.sort_byOrder);
        sort_byPoint = view.findViewById(R.id.sort_byPoint);
        sort_byOrder_tx = view.findViewById(R.id.sort_byOrder_tx);
        sort_byPoint_tx = view.findViewById(R.id.sort_byPoint_tx);
        // Headers and footers are inflated twice because an Android view can have only one parent,
        // so one copy cannot sit in both lists.
        topView = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_top, null);
        topView2 = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_top, null);
        serch_content = topView.findViewById(R.id.serch_content);
        serch_content2 = topView2.findViewById(R.id.serch_content);
        publicRefreshLV.addHeaderView(topView);
        serch_content.setText("订单名称");
        serch_content2.setText("点位名称、小区名称");
        publicRefreshLV2.addHeaderView(topView2);
        footView = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_foot, null);
        footView2 = getActivity().getLayoutInflater().inflate(R.layout.item_install_listview_foot, null);
        publicRefreshLV.addFooterView(footView);
        publicRefreshLV2.addFooterView(footView2);
        end = footView.findViewById(R.id.end);
        end2 = footView2.findViewById(R.id.end);
        search_door = topView.findViewById(R.id.search_door);

        // The adapters are given upDownTasks2 and pointInformation_list2; rows change when the
        // handler edits those lists and calls notifyDataSetChanged.
        upDownTaskHangListAdapter = new UpDownTaskHangListAdapter(upDownTasks2, getActivity());
        publicRefreshLV.setAdapter(upDownTaskHangListAdapter);

        pointListAdapter = new PointListAdapter(pointInformation_list2, getActivity());
        publicRefreshLV2.setAdapter(pointListAdapter);
        area_list.setVisibility(View.GONE);

    }

    /**
     * Wires gestures to loads and taps to screens. A refresh resets a page counter to 0, and a
     * load-more advances it only while the matching has-more flag is 1.
     */
    private void setListens() {
        sort_byOrder.setOnClickListener(this);
        sort_byPoint.setOnClickListener(this);
        serch_content.setOnClickListener(this);
        publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // An order refresh goes back to page 0 and hands the load to handler code 5.
                num = 0;
                pullType = 1;
                Message message = new Message();
                message.what = 5;
                handler.sendMessage(message);

            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                Log.e("isHasMore", "isHasMore:" + isHasMore);
                pullType = 2;
                // Example: after page 2 returned rows, isHasMore is 1, so num becomes 3 and page 3
                // is requested. If page 3 is empty, isHasMore turns 0 and the next pull ends at
                // once.
                if (isHasMore == 1) {
                    num++;
                    Runnable networkTask2 = new Runnable() {
                        @Override
                        public void run() {
                            getOrderList(num);

                        }
                    };
                    new Thread(networkTask2).start();
                } else {
                    // 2 is the same finish code handler code 7 uses for a load-more that found
                    // nothing.
                    publicRefreshRL.loadmoreFinish(2);
                }
            }
        });


        // The point refresh queues its request from a new thread rather than through the handler.
        publicRefreshRL2.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                num2 = 0;
                pullType2 = 1;
                Runnable networkTask1 = new Runnable() {
                    @Override
                    public void run() {
                        // Only HomeActivity.updown_task values 1 and 2 send a request, and that
                        // value is sent as the type.
                        if (HomeActivity.updown_task == 1) {
                            getPositionList(0, 1);
                        } else if (HomeActivity.updown_task == 2) {
                            getPositionList(0, 2);
                        }
                    }
                };
                new Thread(networkTask1).start();
            }


            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                Log.e("position", "onLoadMore进来了");
                pullType2 = 2;
                if (isHasMore2 == 1) {
                    Log.e("position", "onLoadMore进来了true");
                    num2++;
                    Runnable networkTask1 = new Runnable() {
                        @Override
                        public void run() {
                            if (HomeActivity.updown_task == 1) {
                                getPositionList(num2, 1);
                            } else if (HomeActivity.updown_task == 2) {
                                getPositionList(num2, 2);
                            }
                        }
                    };
                    new Thread(networkTask1).start();
                } else {
                    Log.e("position", "onLoadMore进来了else");
                    publicRefreshRL2.loadmoreFinish(2);
                }
            }
        });
        publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view, the last one the footer view
                if (upDownTasks2 != null && upDownTasks2.size() > 0 && position > 0 && position <= upDownTasks2.size()) {
                    Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
                    // With three rows, taps at positions 1 to 3 open rows 0 to 2, and the footer
                    // at position 4 fails the check above.
                    intent.putExtra("orderId", upDownTasks2.get(position - 1).getOrderId());
                    intent.putExtra("orderName", upDownTasks2.get(position - 1).getOrderName());
                    // An order with no city names sends an empty putCity.
                    if (upDownTasks2.get(position - 1).getCityName().size() != 0) {
                        intent.putExtra("putCity", upDownTasks2.get(position - 1).getCityName().get(0));
                    } else {
                        intent.putExtra("putCity", "");
                    }

                    intent.putExtra("pointNums", upDownTasks2.get(position - 1).getPointNums());
                    // Every '-' inside the start and end times becomes '/', so the '-' that joins
                    // them is the only one left and marks where the range splits.
                    intent.putExtra("date", upDownTasks2.get(position - 1).getStartTime().replace("-", "/") + "-" + upDownTasks2.get(position - 1).getEndTime().replace("-", "/"));
                    intent.putExtra("type", "1");
                    intent.putExtra("areaList", upDownTasks2.get(position - 1).getAreaList().toString());
                    intent.putExtra("uploadpointnum", upDownTasks2.get(position - 1).getUploadNums());
                    startActivity(intent);
                    // The hosting activity is finished once the detail screen starts. Point rows,
                    // below, leave it open.
                    getActivity().finish();
                }
            }
        });
        publicRefreshLV2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view, the last one the footer view
                if (pointInformation_list2 != null && pointInformation_list2.size() > 0 && position > 0 && position <= pointInformation_list2.size()) {
                    Log.e("dasdasdas", pointInformation_list2.get(position - 1).getCommunity_name());
                    Intent intent = new Intent(getActivity(), TaskFeedBackActivity.class);
                    intent.putExtra("title_name", pointInformation_list2.get(position - 1).getAll_name());
                    intent.putExtra("type", pointInformation_list2.get(position - 1).getType());
                    // The location is city, area and community joined by '/'.
                    intent.putExtra("community_name", pointInformation_list2.get(position - 1).getCity_name() + "/" + pointInformation_list2.get(position - 1).getArea_name() + "/" + pointInformation_list2.get(position - 1).getCommunity_name());
                    intent.putExtra("end_time", pointInformation_list2.get(position - 1).getReq_time().replace("-", "/"));
                    intent.putExtra("ad_point_name", pointInformation_list2.get(position - 1).getAd_point_name());
                    intent.putExtra("door_size", pointInformation_list2.get(position - 1).getDoor_size());
                    intent.putExtra("paiqi_date", pointInformation_list2.get(position - 1).getStart_date() + "-" + pointInformation_list2.get(position - 1).getEnd_date());
                    intent.putExtra("addr", pointInformation_list2.get(position - 1).getAddr());
                    intent.putExtra("id", pointInformation_list2.get(position - 1).getId());
                    // The tapped row's image list must hold at least two entries; List.get throws
                    // IndexOutOfBoundsException for a missing index.
                    intent.putExtra("tu1", pointInformation_list2.get(position - 1).getImgArr().get(0));
                    intent.putExtra("tu2", pointInformation_list2.get(position - 1).getImgArr().get(1));
                    intent.putExtra("prison1", "");
                    intent.putExtra("prison2", "");
                    intent.putExtra("type2", "1");
                    intent.putExtra("water_name", pointInformation_list2.get(position - 1).getCommunity_name());
                    startActivity(intent);
                }
            }
        });

        serch_content2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Point search gets the city and the task type last set by onClickMain.
                // overridePendingTransition(0, 0) turns off the transition animation.
                Intent intent = new Intent(getActivity(), SearchPositionActivity.class);
                intent.putExtra("cityId", cityId);
                intent.putExtra("type", task_type);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        });
        area_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight moves to the tapped area, and its id becomes regionalID for this
                // request and later point requests.
                adapter_area.setSelectIndex(position);
                adapter_area.notifyDataSetChanged();
                regionalID = arealist2.get(position).getId();
                // The list is emptied before the request so rows from the previous area are not
                // mixed with the new ones, and its paging starts again at page 0.
                pointInformation_list2.clear();
                pointListAdapter.notifyDataSetChanged();
                num2 = 0;
                // The request is queued straight from the main thread, because getPositionList
                // only builds and enqueues the call.
                if (HomeActivity.updown_task == 1) {
                    getPositionList(0, 1);
                } else if (HomeActivity.updown_task == 2) {
                    getPositionList(0, 2);
                }
            }
        });

    }

    /**
     * Each sort button sets updown, tells HomeActivity, restyles both buttons and posts code 1 or
     * 2 so the handler swaps the visible list. The order header's search entry opens
     * SearchOrderActivity with the city id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sort_byOrder:
                updown = 1;
                HomeActivity.showUpDownChoice(1);
                // The strip is hidden with the order list because only point requests send an
                // area.
                area_list.setVisibility(View.GONE);
                sort_byOrder.setBackgroundResource(R.mipmap.left_bt_press);
                sort_byPoint.setBackgroundResource(R.mipmap.right_bt);
                sort_byOrder_tx.setTextColor(getResources().getColor(R.color.white));
                sort_byPoint_tx.setTextColor(getResources().getColor(R.color.text_blue));
                Message message = new Message();
                message.what = 1;
                // Switching lists only changes visibility: both lists keep their rows, and no
                // request is sent.
                handler.sendMessage(message);
                break;

            case R.id.sort_byPoint:
                updown = 2;
                HomeActivity.showUpDownChoice(2);
                area_list.setVisibility(View.VISIBLE);
                sort_byOrder.setBackgroundResource(R.mipmap.left_btn);
                sort_byPoint.setBackgroundResource(R.mipmap.right_bt_press);
                sort_byOrder_tx.setTextColor(getResources().getColor(R.color.text_blue));
                sort_byPoint_tx.setTextColor(getResources().getColor(R.color.white));
                Message message2 = new Message();
                message2.what = 2;
                handler.sendMessage(message2);
                break;
            case R.id.serch_content:
                Intent intent = new Intent(getActivity(), SearchOrderActivity.class);
                intent.putExtra("cityId", cityId);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);

                break;
        }
    }

    /**
     * Message codes: 1/2 show the order or the point list. 3/4 take a page (obj, page number
     * arg1) into the order or the point rows and redraw. 5 reloads the first order page. 6–8 end the order list's refresh or load-more, and
     * 9–11 do the same for the point list. Of each group, the first follows data received, the
     * second an empty page or error code, and the third a network failure or a reply that cannot be
     * read (an order reply that is not a JSON object counts as an empty page); these two carry the
     * page number in arg1. 12 rebuilds the area strip.
     */
    private Handler handler = new Handler() {
        // A Handler built without a Looper uses the looper of the thread that constructs the
        // fragment, so messages posted from OkHttp's threads are handled there.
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

                case 3://刷新按单子接界面
                    // Rows change here, on the main thread, with the redraw: a layout between a
                    // change on OkHttp's thread and its redraw makes the ListView throw.
                    if (msg.arg1 == 0) {
                        upDownTasks2.clear();
                    }
                    upDownTasks2.addAll((List<UpDownTask>) msg.obj);
                    upDownTaskHangListAdapter.notifyDataSetChanged();
                    break;
                case 4://刷新按点位接界面
                    // Same as code 3 for the point rows: page 0 replaces them and a later page is
                    // appended. Example: arg1 2 adds page 2 after the rows of pages 0 and 1.
                    if (msg.arg1 == 0) {
                        pointInformation_list2.clear();
                    }
                    pointInformation_list2.addAll((List<PointInformation>) msg.obj);
                    pointListAdapter.notifyDataSetChanged();
                    break;

                case 5:
                    // getOrderList only queues its request, so calling it here does not block the
                    // main thread.
                    getOrderList(0);
                    break;
                // The finish code passed is SUCCEED after data arrived, 2 for a load-more that
                // returned nothing, and FAIL after a network failure or an unreadable reply. A
                // refresh that returned nothing still ends with SUCCEED.
                case 6:
                    switch (pullType) {
                        case 1:
                            publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                case 7:
                    // An empty first page (arg1 0) or an error code on it clears the rows of before.
                    if (msg.arg1 == 0) {
                        upDownTasks2.clear();
                        upDownTaskHangListAdapter.notifyDataSetChanged();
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
                case 8:
                    // A failed load-more's page (arg1) is asked again by the next one.
                    if (msg.arg1 > 0) {
                        // Example: a load-more raised num to 4 and page 4 failed, so num goes back
                        // to 3 and the next load-more asks for page 4 again. A refresh carries 0,
                        // which leaves num as it is.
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
                // Codes 9 to 11 mirror 6 to 8 for the point list, using pullType2 and num2.
                case 9:
                    switch (pullType2) {
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL2.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                            break;
                    }
                    break;
                case 10:
                    // An empty or error-coded page 0 clears the point rows, as code 7 does for the
                    // order rows.
                    if (msg.arg1 == 0) {
                        pointInformation_list2.clear();
                        pointListAdapter.notifyDataSetChanged();
                    }
                    switch (pullType2) {
                        case 1:
                            publicRefreshRL2.refreshFinish(PullToRefreshLayout.SUCCEED);
                            break;
                        case 2:
                            publicRefreshRL2.loadmoreFinish(2);
                            break;
                    }
                    break;
                case 11:
                    if (msg.arg1 > 0) {
                        // Steps num2 back by one so that the next load-more requests the failed
                        // page again.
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

                case 12:
                    // A new adapter is built over arealist2 each time the areas arrive, and the
                    // highlight index is set to 0, the entry getArea puts first.
                    adapter_area = new HorizontalListViewAdapter(getActivity(), arealist2);
                    area_list.setAdapter(adapter_area);
                    adapter_area.notifyDataSetChanged();
                    adapter_area.setSelectIndex(0);
                    break;
            }
        }
    };
    @Override
    public void onPause() {
        super.onPause();

        Log.e("activity", "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.e("activity", "onPause");
    }

    /**
     * Each resume writes shoyePosition "0" to the qlgc preferences, resets both page counters and
     * queues page 0 of both lists plus the area list. Replies to page 0 replace the rows rather
     * than append to them.
     */
    @Override
    public void onResume() {
        super.onResume();

        sharedPreferences = getActivity().getSharedPreferences("qlgc", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString("shoyePosition", "0");
        // commit writes the preference synchronously, before the loads start.
        editor.commit();
        num = 0;
        num2 = 0;
        // Each load runs on a new thread, but the call only enqueues with OkHttp, so the thread
        // ends once the request is queued and the reply arrives on OkHttp's thread.
        Runnable networkTask2 = new Runnable() {
            @Override
            public void run() {
                getOrderList(0);
            }
        };
        new Thread(networkTask2).start();

        Runnable networkTask1 = new Runnable() {
            @Override
            public void run() {
                // The point list is loaded only when HomeActivity.updown_task is 1 or 2, with that
                // value as the type.
                if (HomeActivity.updown_task == 1) {
                    getPositionList(0, 1);
                } else if (HomeActivity.updown_task == 2) {
                    getPositionList(0, 2);
                }
            }
        };
        new Thread(networkTask1).start();

        /**
         * 获取全部区域
         */
        Runnable networkTask3 = new Runnable() {
            @Override
            public void run() {
                getArea();
            }
        };
        new Thread(networkTask3).start();

    }

    /**
     * Posts a form with rowNum, cityId, areaId and type and queues it. The reply becomes handler
     * messages: 4 with the page, then one of 9, 10 or 11, with the page number in arg1. The num
     * parameter hides the order list's field of the same name, so every num in here is the
     * requested page.
     */
    private void getPositionList(final int num, final int type) {
        Log.e("position", "position_url:" + position_url + "num:" + num + "cityId:" + cityId + "areaId:" + regionalID);
        // An empty area id is sent as "0", the same id getArea gives its locally made first entry,
        // and the change is kept in regionalID.
        if (regionalID.equals("")) {
            regionalID = "0";
        }
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("rowNum", num + "")
                .add("cityId", cityId + "")
                .add("areaId", regionalID + "")
                .add("type", type + "")
                .build();
        Request request = new Request.Builder()
                .url(position_url)
                .post(formBody)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                Message message = new Message();
                message.what = 11;
                message.arg1 = num;
                handler.sendMessage(message);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = null;

                try {
                    jsonObject = JsonUtil.getJSONObject(response.body().string());
                    if (jsonObject != null) {
                        // Only code 0 is read as data; any other code ends the gesture as an empty
                        // page, through code 10.
                        if (jsonObject.getInt("code") == 0) {
                            String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                            pointInformation_list = JsonUtil.getObjectListFromJSONArray(result, PointInformation.class);
                            if (pointInformation_list != null && pointInformation_list.size() > 0) {
                                // A page with rows allows another load-more. The rows go first (4)
                                // and the finish (9) after; messages from one thread are handled
                                // in the order sent, so the list is filled before the gesture
                                // ends.
                                isHasMore2 = 1;
                                Message message = new Message();
                                message.what = 4;
                                message.arg1 = num;
                                message.obj = pointInformation_list;
                                handler.sendMessage(message);
                                Message message2 = new Message();
                                message2.what = 9;
                                handler.sendMessage(message2);
                            } else {
                                // On page 0, code 4 is sent with arg1 left at 0, so the handler
                                // clears the rows; an empty later page leaves them. Code 10 then
                                // ends the gesture, with finish code 2 for a load-more.
                                if (num == 0) {
                                    Message message = new Message();
                                    message.what = 4;
                                    message.obj = pointInformation_list;
                                    handler.sendMessage(message);
                                }
                                Log.e("position", "进来了，没数据了");
                                isHasMore2 = 0;
                                Message message2 = new Message();
                                message2.what = 10;
                                message2.arg1 = num;
                                handler.sendMessage(message2);

                            }

                        } else {
                            // An error code also stops load-more, and on page 0 it clears the rows
                            // through code 10.
                            isHasMore2 = 0;
                            Message message2 = new Message();
                            message2.what = 10;
                            message2.arg1 = num;
                            handler.sendMessage(message2);
                        }

                    } else {
                        // A body that is not a JSON object ends the refresh or load-more as failed.
                        Message message2 = new Message();
                        message2.what = 11;
                        message2.arg1 = num;
                        handler.sendMessage(message2);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // So does a reply without a readable code.
                    Message message2 = new Message();
                    message2.what = 11;
                    message2.arg1 = num;
                    handler.sendMessage(message2);

                }

            }
        });
    }

    /**
     * Same paging rules as the point list, with only rowNum and cityId sent. An empty first page
     * clears the rows, as an error code on it does.
     */
    private void getOrderList(final int num) {
        // num here is the parameter, which hides the field num. It is the page sent as rowNum and
        // passed back in arg1.
        OkHttpClient mOkHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("rowNum", num + "")
                .add("cityId", cityId + "")
                .build();
        Request request = new Request.Builder()
                .url(order_url)
                .post(formBody)
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = 8;
                message.arg1 = num;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = null;

                try {
                    jsonObject = JsonUtil.getJSONObject(response.body().string());
                    if (jsonObject != null) {
                        if (jsonObject.getInt("code") == 0) {
                            String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                            upDownTasks = JsonUtil.getObjectListFromJSONArray(result, UpDownTask.class);
                            if (upDownTasks != null && upDownTasks.size() > 0) {
                                // Rows go first (code 3), then the finish (code 6), which carries
                                // no page number.
                                isHasMore = 1;
                                Message message = new Message();
                                message.what = 3;
                                message.arg1 = num;
                                message.obj = upDownTasks;
                                handler.sendMessage(message);
                                Message message2 = new Message();
                                message2.what = 6;
                                handler.sendMessage(message2);

                            } else {
                                // An empty page stops load-more, and code 7 ends the gesture,
                                // clearing the rows if it was page 0.
                                isHasMore = 0;
                                Message message2 = new Message();
                                message2.what = 7;
                                message2.arg1 = num;
                                handler.sendMessage(message2);

                            }
                        } else {
                            isHasMore = 0;
                            Message message2 = new Message();
                            message2.what = 7;
                            message2.arg1 = num;
                            handler.sendMessage(message2);
                        }
                    } else {
                        isHasMore = 0;
                        Message message2 = new Message();
                        message2.what = 7;
                        message2.arg1 = num;
                        handler.sendMessage(message2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without a readable code ends the refresh or load-more as failed.
                    Message message2 = new Message();
                    message2.what = 8;
                    message2.arg1 = num;
                    handler.sendMessage(message2);

                }

            }
        });
    }

    /**
     * GETs the city's areas by appending cityId to a URL that ends in '?'. Only a JSON object with
     * code 0 changes anything: arealist2 is rebuilt and code 12 rebuilds the strip. A failure,
     * another code or an unreadable reply sends no message, so the strip keeps what it had.
     */
    private void getArea() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(getArea_url + "cityId=" + cityId)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = null;

                try {
                    jsonObject = JsonUtil.getJSONObject(response.body().string());
                    // getInt throws JSONException when code is missing or not a number, and the
                    // catch below sends nothing.
                    if (jsonObject != null && jsonObject.getInt("code") == 0) {
                        String result = JsonUtil.getJSONValueByKey(jsonObject, "data");
                        arealist = JsonUtil.getObjectListFromJSONArray(result, Area.class);
                        arealist2.clear();
                        // The first entry is made here with id 0, so the strip starts with it even
                        // when the server's list is empty or null.
                        area = new Area();
                        area.setName("全区");
                        area.setId(0);
                        arealist2.add(area);
                        if (arealist != null && arealist.size() > 0) {
                            arealist2.addAll(arealist);
                        }
                        Message message = new Message();
                        message.what = 12;
                        handler.sendMessage(message);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        });
    }

    /**
     * HomeActivity calls this after onCreateView registers the fragment through setClickMain. The
     * type is kept for point search, and page 0 of the point list is requested with it, so the
     * reply replaces the rows.
     */
    @Override
    public void onClickMain(int taskType) {
        task_type = taskType;

        getPositionList(0, taskType);
    }
}
