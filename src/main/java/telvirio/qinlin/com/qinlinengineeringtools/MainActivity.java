/*
 * Login screen. Tapping the login layout starts a worker thread. That thread sends the phone
 * number and password as URL-encoded query parameters in a GET to login_url. The OkHttp callback
 * parses the reply, and on code 0 it saves cityName, cityId and id in the private preferences file
 * "qlgc", where NewTaskActivity later reads "id". Every result reaches the UI thread through
 * handler: what 1 opens HomeActivity and closes this screen, and what 2 shows msg.obj as a toast.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import bean.Login;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonUtil;

/**
 * 登录页面
 */

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Public and static because NewTaskActivity builds its URL from it too, so changing it moves
     * both endpoints.
     */
    public static String base = "ad";  //  服务器
    /**
     * Ends with "?" so login() can append the parameters directly. It is set once at class load,
     * after base, so reassigning base later leaves it unchanged.
     */
    public static String login_url = "http://" + base + ".server.example/server/login/phoneAccount?";
    private RelativeLayout login;    //登陆
    private EditText phone_et, pwd_et;   //手机号、密码
    private Login login_bean;  //解析登陆需要的数据
    /**
     * Written on the OkHttp callback thread from the parsed reply, then copied to preferences.
     */
    private String cityName, id;
    private int cityId;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Created on the main thread with the activity, so messages posted from network threads run
     * here, where toasts and starting activities are allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Toast.makeText(MainActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(MainActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 2:
                    // The "" prefix turns obj into text, so a missing obj shows as "null" rather
                    // than throwing.
                    Toast.makeText(MainActivity.this, "" + msg.obj, Toast.LENGTH_SHORT).show();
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
        // The translucent status bar needs KitKat or later, and the flag is added only when it is
        // not already set.
        if (sdkint >= Build.VERSION_CODES.KITKAT) {
            int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((winParams.flags & bits) == 0) {
                winParams.flags |= bits;
                window.setAttributes(winParams);
            }
        }

        // Must come before setContentView, because Android refuses window features once content is
        // added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // initView must run first, since setListens attaches to the views it finds.
        initView();
        setListens();
    }

    private void setListens() {
        login.setOnClickListener(this);
    }

    private void initView() {
        login = findViewById(R.id.login); //  登陆
        phone_et = findViewById(R.id.phone_et);  //  手机号
        pwd_et = findViewById(R.id.pwd_et);   //  密码
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:  //登录
                // Runs login() off the main thread. login() only builds and enqueues the call, so
                // the response arrives on OkHttp's own thread.
                Runnable networkTask2 = new Runnable() {
                    @Override
                    public void run() {
                        login();
                    }
                };
                new Thread(networkTask2).start();
                break;
        }
    }

    private void login() {
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // 查询参数需编码，避免特殊字符破坏请求
        String account;
        String pwd;
        try {
            // Encoding keeps special characters from breaking the query, e.g. "a&b" becomes
            // "a%26b" and "a b" becomes "a+b".
            account = URLEncoder.encode(phone_et.getText().toString(), "UTF-8");
            pwd = URLEncoder.encode(pwd_et.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        final Request request = new Request.Builder()
                .url(login_url + "account=" + account + "&pwd=" + pwd)
                .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure or timeout gives what 2 with fixed text.
                Message msg = new Message();
                msg.what = 2;
                msg.obj = "网络异常，请求超时~";
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() reads the whole body once. A null result from JsonUtil is handled
                    // below as a server error.
                    JSONObject jsonObject = JsonUtil.getJSONObject(response.body().string());
                    if (jsonObject != null) {
                        // Code 0 means success. Any other code shows the server's own msg text.
                        if (jsonObject.getInt("code") == 0) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                            login_bean = JsonUtil.JSONStrToObject(jsonObject1, Login.class);
                            cityName = login_bean.getCityName();
                            cityId = login_bean.getCityId();
                            id = login_bean.getId();
                            // These keys are the shared state the other screens read;
                            // NewTaskActivity takes "id" as the task creator.
                            sharedPreferences = getSharedPreferences("qlgc", Context.MODE_PRIVATE);
                            editor = sharedPreferences.edit();
                            editor.putString("cityName", cityName);
                            editor.putInt("cityId", cityId);
                            editor.putString("id", id);
                            // commit writes synchronously and finishes before the success message
                            // is sent, so HomeActivity starts only after the values are stored.
                            editor.commit();
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 2;
                            msg.obj = jsonObject.getString("msg");
                            handler.sendMessage(msg);
                        }
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = "服务器异常";
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 回复缺少code、msg或data：同服务器异常
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = "服务器异常";
                    handler.sendMessage(msg);
                }
            }
        });
    }
}
