/*
 * Lists the areas of the city stored under cityId in the "qlgc" preferences and lets the user pick
 * one. The list is fetched again on every onResume. The OkHttp callback parses the reply and hands
 * the list to a Handler, which replaces the list and its adapter on the main thread. Picking an
 * area stores its id and name under keys suffixed with the "position" extra, then opens
 * HomeActivity and finishes. Cancel, the all-areas row and the back key open HomeActivity without
 * writing anything.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import adapter.AreaListAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bean.Area;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonUtil;

/**
 * 区域选择列表页面
 * 
 *
 */

public class SelectionAreaActivity extends Activity implements View.OnClickListener{
	private TextView canle;//取消按钮
	private ListView region_listv;//区域列表
	private LinearLayout all_qu;
    private SharedPreferences sharedPreferences;//缓存类
    private SharedPreferences.Editor editor;//缓存类
    private int cityId; 
	/**
	 * Replaced, not mutated, by the handler; item clicks index into whichever list was bound last.
	 */
	private List<Area> list=new ArrayList<Area>();//区域集合
	private AreaListAdapter area_adapter;//区域数据适配器
    /**
     * Suffix for the stored preference keys; it defaults to 0 if the extra is absent.
     */
    private int position_city;
	/**
	 * Ends in '?', so getArea only appends the cityId parameter.
	 */
	private String getArea_url="http://"+MainActivity.base+".qinlinkeji.com/server/doorInstall/areaList?";
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int version =Build.VERSION.SDK_INT;  
        Window window =getWindow();  
        WindowManager.LayoutParams winParams=window.getAttributes();  
        if (version >=Build.VERSION_CODES.KITKAT) {  
            final int bits =WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;  
            if ((winParams.flags & bits) == 0) {  
                winParams.flags |=bits;  
                window.setAttributes(winParams);  
            }   
        } 
		setContentView(R.layout.activity_selection_area);
		sharedPreferences = this.getSharedPreferences("qlgc", MODE_PRIVATE);
        // Defaults to 0 when no city is stored; the request still sends that value.
        cityId = sharedPreferences.getInt("cityId", 0); 
		initView();
		setListers();
		position_city = this.getIntent().getIntExtra("position", 0);
	}

	/**
	 * 设置监听事件
	 */
	private void setListers() {
		 canle.setOnClickListener(this);
		 all_qu.setOnClickListener(this);
	}

	/**
	 * 初始化组件
	 */
	private void initView() {
		canle=findViewById(R.id.canle);
		region_listv=findViewById(R.id.region_listv);
		all_qu=findViewById(R.id.all_qu);
		
		region_listv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				sharedPreferences=getSharedPreferences("qlgc", Context.MODE_PRIVATE);
            	editor=sharedPreferences.edit();
        		// Example: with position 1 this writes regionalID1 and regionalName1, the keys
        		// SearchUpOrderActivity reads.
        		editor.putString("regionalID"+position_city, list.get(position).getId());
        		editor.putString("regionalName"+position_city, list.get(position).getName());
        		// commit writes synchronously, so the values are stored before HomeActivity starts
        		// and reads them.
        		editor.commit();
        		Intent mIntent=new Intent(SelectionAreaActivity.this,HomeActivity.class);
				startActivity(mIntent);
        		finish();
			}
			
		});
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.canle://取消按钮
			Intent mIntent=new Intent(SelectionAreaActivity.this,HomeActivity.class);
			startActivity(mIntent);
			finish();
			break;
		// Nothing is written here, so any region stored earlier under these keys stays in place.
		case R.id.all_qu://全部区域
			Intent mIntent2=new Intent(SelectionAreaActivity.this,HomeActivity.class);
			startActivity(mIntent2);
			finish();
			break;
		}
	}
	
	/**
	 * 每次页面滑动到前台后执行该方法
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getArea();
	}
	/**
	 * 获取当前城市所有的区域
	 */
	private void getArea() {
		OkHttpClient mOkHttpClient = new OkHttpClient();
		// A plain GET with cityId in the query string.
		Request request = new Request.Builder().url(getArea_url+"cityId="+cityId).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(
				new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						// Only a network failure shows a toast; a non-zero code or bad JSON leaves
						// the old list in place silently.
						Message message= new Message();
						message.what=2;
						handler.sendMessage(message);
					}
					@Override
					public void onResponse(Call call, Response response) throws IOException {
					        JSONObject jsonObject;
							try {
								jsonObject = JsonUtil.getJSONObject(response.body().string());
								// 回复不是JSON（如网关的错误页）时同code不为0，不更新列表
								if( jsonObject != null && jsonObject.getInt("code")==0){
									String result=JsonUtil.getJSONValueByKey(jsonObject, "data");
									Message message= new Message();
									message.what=1;
									// 区域集合在主线程里换，与点击时读它的是同一线程
									message.obj=JsonUtil.getObjectListFromJSONArray(result, Area.class);
									handler.sendMessage(message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
		        });
		
	}
	/**
	 * 按下键盘地返回键时执行方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     
	 //按返回键执行的代码
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	
	        	Intent intent =new Intent(SelectionAreaActivity.this,HomeActivity.class);
				startActivity(intent);
				finish();
	        }
	        return super.onKeyDown(keyCode, event);
	}
	/**
	 * 处理页面显示（handler）
	 */
	private Handler handler=new Handler(){
		 public void handleMessage(Message msg){
			 super.handleMessage(msg);
			 switch (msg.what) {
			 case 1:
				 list=(List<Area>) msg.obj;
				 // A new adapter is bound on every reply. The all-areas row is shown only when at
				 // least one area came back.
				 area_adapter=new AreaListAdapter(list, SelectionAreaActivity.this);
	        	 region_listv.setAdapter(area_adapter);
	        	 area_adapter.notifyDataSetChanged();
				    if(list.size()>0){
				    	all_qu.setVisibility(View.VISIBLE);
				    }else{
				    	all_qu.setVisibility(View.GONE);
				    }
				break;
			 case 2:
				 Toast.makeText(SelectionAreaActivity.this, "网络异常，请求超时~", Toast.LENGTH_SHORT).show();
				 break;
			}
		 }
	};


}
