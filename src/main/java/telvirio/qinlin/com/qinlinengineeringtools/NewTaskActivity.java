/*
 * Form screen for registering a new order task. The user types a name and a point count and picks
 * a type, 上刊 or 下刊, from a full-screen popup. Submit checks the fields on the UI thread, shows the
 * progress layout, and posts taskType, creatorId, taskName and pointNum as a form to newtask_url
 * through OkHttp. creatorId is the "id" that MainActivity saved in the "qlgc" preferences at
 * login. Clicks and network callbacks reach the UI only through handler codes: 1 type chosen, 2
 * network or parse error, 3 missing name, 4 server reply, 5 validation text in obj.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NewTaskActivity extends Activity implements View.OnClickListener {
    /**
     * Built for each activity instance from MainActivity.base, so it follows the same server as
     * login.
     */
    private String newtask_url = "http://" + MainActivity.base + ".server.example/server/NoOrderTaskController/addTask";
    /**
     * Kept because the popup needs a view of this window as its anchor in showAtLocation.
     */
    private View parentView;
    private RelativeLayout back;  //返回
    private RelativeLayout task_type;//订单类型
    private EditText ordername,  //订单名称
            point_number;//点位数量
    private TextView type, //请选择订单类型
            submit,  //提交
            published_tv,  //上刊
            under_tv;  //下刊
    private LinearLayout published,  //上刊布局
            cancel_lin,  //取消
            under,  //下刊布局
            llProgressPublish; //负责订单提交进度显示
    /**
     * Built once in initView and reused for every type choice.
     */
    private PopupWindow popup_type;  //订单类型——弹出框
    private SharedPreferences sharedPreferences;
    private String userID;  //获取用户id
    /**
     * 1 for 上刊, 2 for 下刊. It stays 0 until a type is picked, and it keeps the last value between
     * submits.
     */
    private int taskType;  //订单类型

    /**
     * Created on the main thread, so the codes handled here can touch views and show toasts even
     * when posted from OkHttp's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The chosen label goes into type, and newTask() reads that text back to
                    // derive taskType, so these strings must match the checks there.
                    type.setText("" + msg.obj);
                    popup_type.dismiss();
                    break;
                case 2:
                    // Hides the progress layout that submit showed, so the form can be used again.
                    llProgressPublish.setVisibility(View.GONE);
                    Toast.makeText(NewTaskActivity.this, "网络异常，请求超时~", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(NewTaskActivity.this, "请输入订单名称", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    llProgressPublish.setVisibility(View.GONE);
                    Toast.makeText(NewTaskActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
                    // Only the exact text "添加成功" closes the screen. Any other server message, even
                    // with code 0, leaves the form open.
                    if (msg.obj.toString().equals("添加成功")) {
                        finish();
                    }
                    break;
                case 5:
                    Toast.makeText(NewTaskActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int sdkint = Build.VERSION.SDK_INT;
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if (sdkint >= Build.VERSION_CODES.KITKAT) {
            int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((winParams.flags & bits) == 0) {
                winParams.flags |= bits;
                window.setAttributes(winParams);
            }
        }

        // Inflated by hand to keep a reference in parentView.
        parentView = getLayoutInflater().inflate(R.layout.activity_newtask, null);
        setContentView(parentView);
        initView();
        setListener();
        sharedPreferences = getSharedPreferences("qlgc", Context.MODE_PRIVATE);
        // Falls back to "" when login stored no id, and that empty value is then sent as
        // creatorId.
        userID = sharedPreferences.getString("id", "");
    }

    private void setListener() {
        back.setOnClickListener(this);
        task_type.setOnClickListener(this);
        submit.setOnClickListener(this);
    }

    private void initView() {
        back = findViewById(R.id.back);   //  返回
        ordername = findViewById(R.id.ordername);  //  订单名称
        point_number = findViewById(R.id.point_number);   //  点位数量
        task_type = findViewById(R.id.task_type); //订单类型
        type = findViewById(R.id.type);    //  请选择订单类型
        llProgressPublish = findViewById(R.id.llProgressPublish);   //  订单提交--进度条
        submit = findViewById(R.id.submit);

//        订单类型选择框
        popup_type = new PopupWindow(this);
        // Reuses the pop_photo layout, with its two rows relabelled as the type choices.
        View view = getLayoutInflater().inflate(R.layout.pop_photo, null);

        // photograph_lin serves as 上刊 and select_phone_album_lin as 下刊.
        published = view.findViewById(R.id.photograph_lin);
        cancel_lin = view.findViewById(R.id.cancel_lin);
        under = view.findViewById(R.id.select_phone_album_lin);
        published_tv = view.findViewById(R.id.photograph);
        under_tv = view.findViewById(R.id.textView);
        published_tv.setText("上刊");
        under_tv.setText("下刊");

        // 设置SelectPicPopupWindow弹出窗体的宽
        popup_type.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // 设置SelectPicPopupWindow弹出窗体的高
        popup_type.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // 设置SelectPicPopupWindow弹出窗体的背景
        popup_type.setBackgroundDrawable(new BitmapDrawable());
        // 设置SelectPicPopupWindow弹出窗体可点击
        popup_type.setFocusable(true);
        // Outside touches do not dismiss it, and the popup fills the screen. It closes only
        // through a choice or the cancel row.
        popup_type.setOutsideTouchable(false);
        popup_type.setContentView(view);
        // Goes through handler code 1, which sets the label and dismisses the popup in one place.
        published.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = "上刊";
                handler.sendMessage(msg);
            }
        });
        under.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 1;
                msg.obj = "下刊";
                handler.sendMessage(msg);
            }
        });

        cancel_lin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup_type.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:  //返回
                finish();
                break;
            case R.id.submit:  //提交 （信息是否齐全的判断）
                // Checks run in order: empty name, then empty count, then the exact strings "0",
                // "00" and "000". The first failing check shows its toast and nothing is sent.
                if (ordername.getText().toString().equals("")) {
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                } else if (point_number.getText().toString().equals("")) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = "请输入点位数量";
                    handler.sendMessage(msg);
                } else if (point_number.getText().toString().equals("0")) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = "点位数量不能为0";
                    handler.sendMessage(msg);
                }else if (point_number.getText().toString().equals("00")) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = "点位数量不能为0";
                    handler.sendMessage(msg);
                }
                else if (point_number.getText().toString().equals("000")) {
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = "点位数量不能为0";
                    handler.sendMessage(msg);
                } else {
                    // Shown before the request. Each reply path in newTask's callback hides it
                    // again through code 2 or 4.
                    llProgressPublish.setVisibility(View.VISIBLE);   //提交任务的动画
                    newTask();
                }
                break;
            case R.id.task_type:
                // Closes the keyboard first so it does not cover the popup's choices.
                hideInputWindow(NewTaskActivity.this);   //主动关闭键盘
                startTypeLayout();  //订单类型
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes on back, and super still receives the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {   //设置按返回键
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 弹出的订单类型选择界面
    private void startTypeLayout() {
        //从屏幕上部弹出对话框
        popup_type.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
    }

    //==============================提交登记的订单任务=====================================================
    private void newTask() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // If no type was chosen, the label matches neither string and taskType keeps its earlier
        // value.
        if (type.getText().toString().equals("上刊")) {
            taskType = 1;
        } else if (type.getText().toString().equals("下刊")) {
            taskType = 2;
        }
        // pointNum is sent exactly as typed, without parsing. FormBody encodes each value.
        RequestBody formBody = new FormBody.Builder()
                .add("taskType", "" + taskType)
                .add("creatorId", userID)
                .add("taskName", ordername.getText().toString())
                .add("pointNum", point_number.getText().toString())
                .build();
        final Request request = new Request.Builder()
                .url(newtask_url)
                .post(formBody)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Code 2 hides the progress layout and shows the fixed timeout text.
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Throws JSONException if the body is not a JSON object, which the catch below
                    // handles.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // Both branches send code 4 with the server's msg. The handler decides by the
                    // text whether to close the screen.
                    if (jsonObject.getInt("code") == 0) {
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = jsonObject.getString("msg");
                        handler.sendMessage(msg); //提交任务的动画关闭——提交界面隐藏
                    } else {
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = jsonObject.getString("msg");
                        handler.sendMessage(msg); //提交任务的动画关闭——提交界面隐藏
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 不是JSON对象（如网关的错误页）、缺少code或msg：同网络异常，关掉提交动画
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    //强制隐藏输入法键盘
    public void hideInputWindow(Activity activity) {
        // Each step can be null: there is no decor before the content is set, and no token while
        // the view is unattached. The keyboard is hidden only when all three exist.
        if (activity != null) {
            View focusView = activity.getWindow().peekDecorView();
            if (focusView != null) {
                IBinder binder = focusView.getWindowToken();
                if (binder != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                    // Flags 0 hides the keyboard however it was opened.
                    imm.hideSoftInputFromWindow(binder, 0);
                }
            }
        }
    }
}
