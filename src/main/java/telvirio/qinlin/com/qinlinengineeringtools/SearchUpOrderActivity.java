/*
 * Searches the user's order tasks by name against the server and shows the matches in a paged
 * pull-to-refresh list. A keyboard search, a pull-down or onResume requests page 0, and a pull-up
 * requests the next page. getUpOrderList posts the query with OkHttp and parses the reply on a
 * background thread. It reports each outcome as a Handler message code, and the handler updates
 * listup2 and finishes the refresh or load-more indicator on the main thread. The page counter
 * num, the gesture flag pullType and the isHasMore flag are shared between the listeners, the
 * network callbacks and the handler. Tapping a row fetches that task's details and opens the
 * detail screen.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.NoOrderAdapter;

import android.annotation.SuppressLint;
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

import bean.NoOrder;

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
 * 订单搜索页面
 * 
 *
 */

public class SearchUpOrderActivity extends Activity implements View.OnClickListener {
	private LinearLayout header_main;// 最外侧界面父view
	private RelativeLayout location_re;// 顶部定位view
	private RelativeLayout re1;
	private TextView title;// 标题
	private RelativeLayout search_door;// 搜索父view
	private EditText search_door_et;// 搜索输入框
	private ImageButton search_bt, delete;// 搜索按钮
	private TextView cancel;
	private PullToRefreshLayout publicRefreshRL;// 列表刷新;
	private PullableListView publicRefreshLV;// 列表

	private SharedPreferences sharedPreferences;
	private String regionalName, regionalID, userId;
	private int cityId;
	private List<NoOrder> listup, listdetail;
	/**
	 * Backing list for the adapter; it is only cleared or appended inside handleMessage, and item
	 * clicks read it by position.
	 */
	private List<NoOrder> listup2 = new ArrayList<NoOrder>();
	private NoOrderAdapter noOrderAdapter;
	/**
	 * Built once from MainActivity.base when the activity is constructed; both the list request
	 * and the detail request post to it.
	 */
	private String noorder_url = "http://"+MainActivity.base+".qinlinkeji.com/server/NoOrderTaskController/getTaskList";
	/**
	 * Page index sent as rowNum. It is 0 for a new search, load-more increments it, and a failed
	 * load-more rolls it back.
	 */
	private int num = 0;
	/**
	 * Keyboard search and onResume leave this unchanged, so after them the handler finishes
	 * whichever indicator the last gesture set, or none while it is still -1.
	 */
	private int pullType = -1; // 下拉刷新上拉加载标记
	/**
	 * Written from the network callback thread: 1 after a non-empty page, 0 after an empty page or
	 * a non-zero code. It starts at -1, so a pull-up before any results fetches nothing.
	 */
	private int isHasMore = -1;// 判断是否还有更多数据
	private RequestBody formBody;

	/**
	 * Created during construction on the main thread, so it runs on the main looper; this is where
	 * network results are allowed to touch views and listup2.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: // 更新页面ui
				// 在主线程换列表内容：第0页(arg1)先清空，之后的页加在后面
				if (msg.arg1 == 0) {
					listup2.clear();
				}
				// msg.obj is the page parsed in getUpOrderList; arg1 is the page number that
				// request asked for.
				listup2.addAll((List<NoOrder>) msg.obj);
				noOrderAdapter.notifyDataSetChanged();
				switch (pullType) {
				case 1: // 下拉刷新
					publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED); // 设置刷新状态，成功、失败
					break;
				case 2: // 上拉加载
					publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					break;
				}
				break;
			// Sent for an empty query from both pull-down and keyboard search; it always finishes
			// the pull-down indicator as failed, whatever pullType is.
			case 2:
				Toast.makeText(SearchUpOrderActivity.this, "请输入搜索的内容！",
						Toast.LENGTH_SHORT).show();
				publicRefreshRL.refreshFinish(PullToRefreshLayout.FAIL);
				break;
			// A page after the first came back empty: the list keeps its earlier pages, and the
			// toast quotes the query text captured when the reply arrived.
			case 3:
				Toast.makeText(SearchUpOrderActivity.this,
						"找不到任何与“" + msg.obj + "”匹配的内容", Toast.LENGTH_SHORT)
						.show();
				switch (pullType) {
				case 1:
					publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
					break;
				case 2:
					publicRefreshRL.loadmoreFinish(2);
					break;
				}
				break;
			// 4 comes from onFailure and 11 from an unreadable body. Example: pulling up from num
			// 2 requests page 3; if that fails, arg1 is 3, num goes back to 2, and the next
			// pull-up asks for page 3 again. A page-0 failure leaves num alone.
			case 4:
			case 11: // 返回的不是预期的JSON，同请求失败
				Toast.makeText(SearchUpOrderActivity.this, msg.obj + "",
						Toast.LENGTH_SHORT).show();
				// 加载更多失败(arg1为失败的页)：页数退回，下次上拉重新请求这一页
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
			// The server answered with a non-zero code; its msg text is shown, and isHasMore is
			// already 0, so further pull-ups do nothing.
			case 5:
				Toast.makeText(SearchUpOrderActivity.this, msg.obj + "",
						Toast.LENGTH_SHORT).show();
				switch (pullType) {
				case 1:
					publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
					break;
				case 2:
					publicRefreshRL.loadmoreFinish(2);
					break;
				}
				break;
			// The first page was empty, so earlier results are removed and a fresh adapter is
			// bound; the toast reads the query from the field at this moment.
			case 6:
				switch (pullType) {
				case 1:
					publicRefreshRL.refreshFinish(PullToRefreshLayout.SUCCEED);
					break;
				case 2:
					publicRefreshRL.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					break;
				}

				Toast.makeText(SearchUpOrderActivity.this,
						"找不到任何与“" + search_door_et.getText().toString() + "”匹配的内容", Toast.LENGTH_SHORT)
						.show();
				listup2.clear();
				noOrderAdapter = new NoOrderAdapter(listup2, SearchUpOrderActivity.this);
				publicRefreshLV.setAdapter(noOrderAdapter);
				noOrderAdapter.notifyDataSetChanged();
				break;
			case 12: // 获取订单明细失败
				Toast.makeText(SearchUpOrderActivity.this, msg.obj + "",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * The translucent status bar is set only on KitKat or later and only if the flag is not
	 * already present. requestWindowFeature must come before setContentView, or the framework
	 * throws.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int version = Build.VERSION.SDK_INT;
		Window window = getWindow();
		WindowManager.LayoutParams winParams = window.getAttributes();
		if (version >= Build.VERSION_CODES.KITKAT) {
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			if ((winParams.flags & bits) == 0) {
				winParams.flags |= bits;
				window.setAttributes(winParams);
			}
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);

		sharedPreferences = this.getSharedPreferences("qlgc", MODE_PRIVATE);
		cityId = sharedPreferences.getInt("cityId", 0);
		// These keys match what SelectionAreaActivity writes when its position extra is 1.
		regionalName = sharedPreferences.getString("regionalName1", "");
		regionalID = sharedPreferences.getString("regionalID1", "");

		initView(); // 初始化ui控件
		setListens(); // 设置监听

		// Sent as creatorId with every request; it is read before any user event can start one.
		userId = getIntent().getStringExtra("userId");
	}

	/**
	 * 设置监听
	 */
	private void setListens() {
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// 设置监听
		publicRefreshRL.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
				// num and pullType are set on the main thread before the worker starts. The
				// empty-query check runs on the worker, and the handler reports it.
				num = 0;
				pullType = 1;
				Runnable networkTask2 = new Runnable() {
					@Override
					public void run() {
						if (!search_door_et.getText().toString().equals("")) {
							// getUpOrderList only builds and enqueues the call, so this thread
							// ends almost at once.
							getUpOrderList(0);
						} else {
							Message message = new Message();
							message.what = 2;
							handler.sendMessage(message);
						}
					}
				};
				new Thread(networkTask2).start(); // 开启新线程执行操作

			}

			@Override
			public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
				pullType = 2;
				if (isHasMore == 1) {
					// Incremented here on the main thread; the runnable reads the field when it
					// runs.
					num = num + 1;
					Runnable networkTask2 = new Runnable() {
						@Override
						public void run() {
							getUpOrderList(num);
						}
					};
					new Thread(networkTask2).start(); // 开启新线程执行操作
				} else {
					// With no more data known, the indicator is finished at once without a
					// request.
					publicRefreshRL.loadmoreFinish(2);
				}
			}
		});

		// 给列表条目添加点击监听事件
		publicRefreshLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The position indexes listup2, the same list the adapter draws from.
				getOneOrderDetailList(listup2.get(position).getName(), listup2.get(position).getId());
			}
		});
	}

	/**
	 * 初始化布局中的组件
	 */
	private void initView() {
		header_main = findViewById(R.id.header_main);
		search_door = findViewById(R.id.search_door);// 搜索父view
		search_door_et = findViewById(R.id.search_door_et);// 搜索输入框
		search_bt = findViewById(R.id.search_bt);// 搜索按钮
		title = findViewById(R.id.title);// 标题
		cancel = findViewById(R.id.cancel);
		delete = findViewById(R.id.delete);
		publicRefreshRL = findViewById(R.id.find1Rl);
		publicRefreshLV = findViewById(R.id.find1Lv);

		// 提示可以搜索的字段
		search_door_et.setHint("订单名称");
		// 设置获取焦点
		search_door_et.setFocusable(true);
		search_door_et.setFocusableInTouchMode(true);
		search_door_et.requestFocus();
		// 打开软键盘
		InputMethodManager inputMethodManager = (InputMethodManager) search_door_et
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(search_door_et, 0);

		// The adapter holds the listup2 reference, so the handler's clear and addAll become
		// visible after notifyDataSetChanged.
		noOrderAdapter = new NoOrderAdapter(listup2, this);
		publicRefreshLV.setAdapter(noOrderAdapter);

		search_door_et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action is consumed (true); other actions return false so the
				// default editor handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
					}
					// 点击搜索的时候隐藏软键盘
					if (!search_door_et.getText().toString().equals("")) {
						num = 0; // 新的搜索从第0页开始
						getUpOrderList(0);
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
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the clear button only while the box has text; the delete click empties the
				// box and so hides it again.
				if (search_door_et.getText().toString().equals("")
						|| search_door_et.getText().toString().equals("")) {
					delete.setVisibility(View.GONE);
				} else {
					delete.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * The parameter shadows the field num. The callbacks capture this parameter, so each message
	 * reports the page this request asked for even if the field changes meanwhile.
	 */
	private void getUpOrderList(int num) {
		OkHttpClient mOkHttpClient = new OkHttpClient();
		RequestBody formBody = new FormBody.Builder()
				.add("taskType", "1")
				.add("creatorId", userId)
				.add("taskName", "" + search_door_et.getText().toString())
				.add("rowNum", "" + num).add("isPhone", "1").build();
		Request request = new Request.Builder().url(noorder_url)
				.post(formBody).build();
		// Callbacks run on OkHttp's threads, so results go to the UI only through handler
		// messages.
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Message message = new Message();
				message.what = 4;
				message.arg1 = num;
				message.obj = "网络异常，请求超时~";
				handler.sendMessage(message);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				JSONObject jsonObject;
				try {
					jsonObject = JsonUtil.getJSONObject(response.body().string());
					// A null or empty JSON object is handled like a network failure (code 11),
					// including the page rollback.
					if (jsonObject == null || jsonObject.toString().equals("")) {
						Message message = new Message();
						message.what = 11;
						message.arg1 = num;
						message.obj = "网络异常，请求超时~";
						handler.sendMessage(message);
					} else if (jsonObject.getInt("code") == 0) {
						String result = JsonUtil.getJSONValueByKey(jsonObject,"data");
						// The listup field is overwritten by every reply; the handler receives
						// this list as msg.obj.
						listup = JsonUtil.getObjectListFromJSONArray(result, NoOrder.class);
						if (listup != null && listup.size() > 0) {
							isHasMore = 1;

							Message message = new Message();
							message.what = 1;
							message.arg1 = num;
							message.obj = listup;
							handler.sendMessage(message);
						} else {
							isHasMore = 0;
							// An empty first page clears the list (6); an empty later page keeps
							// what is shown (3).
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
						message.obj = jsonObject.getString("msg");
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = new Message();
					message.what = 11;
					message.arg1 = num;
					message.obj = "网络异常，请求超时~";
					handler.sendMessage(message);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.delete: // 清除搜索内容
			search_door_et.setText("");
			break;
		case R.id.cancel: // 取消按钮
			// overridePendingTransition(0, 0) right after finish removes the closing animation.
			finish();
			overridePendingTransition(0, 0);
			break;
		}
	}

	/**
	 * Posts creatorId and taskId to the list URL. With code 0 and a non-empty list it opens the
	 * detail screen from the first element. Every error path sends code 12, which only shows a
	 * toast, and an empty list does nothing.
	 */
	private void getOneOrderDetailList(String taskName, String taskId) {
		OkHttpClient mOkHttpClient = new OkHttpClient();
		RequestBody formBody = new FormBody.Builder()
				.add("creatorId", userId)
				.add("taskId", taskId)
				.add("isPhone", "1").build();
		Request request = new Request.Builder().url(noorder_url).post(formBody).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						Message message = new Message();
						message.what = 12;
						message.obj = "网络异常，请求超时~";
						handler.sendMessage(message);
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						try {
							JSONObject jsonObject = JsonUtil.getJSONObject(response.body().string());
							if (jsonObject == null || jsonObject.toString().equals("")) {
								Message message = new Message();
								message.what = 12;
								message.obj = "网络异常，请求超时~";
								handler.sendMessage(message);
							} else if (jsonObject.getInt("code") == 0) {
								String result = JsonUtil.getJSONValueByKey(jsonObject,"data");
								listdetail = JsonUtil.getObjectListFromJSONArray(result, NoOrder.class);
								if (listdetail != null && listdetail.size() > 0) {
									Intent intent = new Intent(SearchUpOrderActivity.this,OrderTaskDetailListActivity.class);
									intent.putExtra("orderId", listdetail.get(0).getId());
									intent.putExtra("orderName", listdetail.get(0).getName());
									intent.putExtra("putCity", listdetail.get(0).getCreatorCity());
									intent.putExtra("pointNums", listdetail.get(0).getPointNum());
									// photo "0" and type "1" are fixed values; the other extras
									// come from the first returned record.
									intent.putExtra("photo", "0");
									intent.putExtra("communityCount", listdetail.get(0).getCommunityCount());
									intent.putExtra("uploadNum", listdetail.get(0).getUploadNum());
									intent.putExtra("type", "1");
									startActivity(intent);
								}
							} else {
								Message message = new Message();
								message.what = 12;
								message.obj = jsonObject.getString("msg");
								handler.sendMessage(message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Message message = new Message();
							message.what = 12;
							message.obj = "网络异常，请求超时~";
							handler.sendMessage(message);
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Returning to this screen, for example from the detail screen, reloads page 0 for the
		// current text; on first start the box is empty, so nothing is sent.
		num = 0;
		if (!search_door_et.getText().toString().equals("")) {
			getUpOrderList(0);
		}
	}
}
