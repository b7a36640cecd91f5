/*
 * Shows one point's feedback details and four photos, all taken from Intent extras. onCreate
 * initialises Universal Image Loader before initView, because initView calls displayImage for tu1,
 * tu2, prison1 and prison2. Each of those uses the URI string from the extra of the same name. The
 * "type" extra is turned into a label, and back only finishes.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 上下刊点位反馈页面：显示列表传来的点位信息和照片
 */
public class TaskFeedBackActivity extends Activity implements View.OnClickListener {
    private RelativeLayout back; // 返回
    private TextView title, task_type, community_name, end_time, ad_point_name, door_size, paiqi_date,
            addr, point_id, user_id, water_name;
    private ImageView tu1, tu2, prison1, prison2; // 关键照片、监播照片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_feedback);

        // 初始化universal image loader（已初始化时不会重复）
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        ImageLoader.getInstance().init(config);

        initView();
        setListens();
    }

    private void initView() {
        back = findViewById(R.id.back);
        title = findViewById(R.id.title);
        task_type = findViewById(R.id.task_type);
        community_name = findViewById(R.id.community_name);
        end_time = findViewById(R.id.end_time);
        ad_point_name = findViewById(R.id.ad_point_name);
        door_size = findViewById(R.id.door_size);
        paiqi_date = findViewById(R.id.paiqi_date);
        addr = findViewById(R.id.addr);
        point_id = findViewById(R.id.point_id);
        user_id = findViewById(R.id.user_id);
        water_name = findViewById(R.id.water_name);
        tu1 = findViewById(R.id.tu1);
        tu2 = findViewById(R.id.tu2);
        prison1 = findViewById(R.id.prison1);
        prison2 = findViewById(R.id.prison2);

        Intent intent = getIntent();
        // Every text value comes from getStringExtra, so a missing key leaves its field empty.
        title.setText(intent.getStringExtra("title_name"));
        // "1" 上刊，"2" 下刊
        String type = intent.getStringExtra("type");
        // Any other value is shown unchanged, for example "3" appears as 3, and a missing extra
        // (null) leaves the field empty.
        if ("1".equals(type)) {
            task_type.setText("上刊");
        } else if ("2".equals(type)) {
            task_type.setText("下刊");
        } else {
            task_type.setText(type);
        }
        community_name.setText(intent.getStringExtra("community_name"));
        end_time.setText(intent.getStringExtra("end_time"));
        ad_point_name.setText(intent.getStringExtra("ad_point_name"));
        door_size.setText(intent.getStringExtra("door_size"));
        paiqi_date.setText(intent.getStringExtra("paiqi_date"));
        addr.setText(intent.getStringExtra("addr"));
        point_id.setText(intent.getStringExtra("id"));
        // The key is lowercase "userid", unlike "userID" in DoorOperationActivity. Keys are
        // case-sensitive, so the screen that opens this one must use this exact spelling.
        user_id.setText(intent.getStringExtra("userid"));
        water_name.setText(intent.getStringExtra("water_name"));

        // Each call loads asynchronously into its own ImageView, so the four photos appear after
        // the screen is shown and in no fixed order.
        ImageLoader.getInstance().displayImage(intent.getStringExtra("tu1"), tu1);
        ImageLoader.getInstance().displayImage(intent.getStringExtra("tu2"), tu2);
        ImageLoader.getInstance().displayImage(intent.getStringExtra("prison1"), prison1);
        ImageLoader.getInstance().displayImage(intent.getStringExtra("prison2"), prison2);
    }

    private void setListens() {
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: // 返回，打开本页的列表都还在
                // Only finishes; the screen that opened this one is not restarted.
                finish();
                break;
        }
    }
}
