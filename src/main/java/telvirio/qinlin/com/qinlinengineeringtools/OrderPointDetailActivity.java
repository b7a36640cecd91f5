/*
 * Shows one order point's text fields and two photos, all passed as Intent extras. The photos are
 * loaded by Universal Image Loader from the URI strings in "photo_close" and "photo_prospect".
 * onCreate initialises the loader before initView, because displayImage needs an initialised
 * ImageLoader. The back button and the hardware back key both go through goBack. goBack reopens
 * OrderTaskDetailListActivity for taskId when type is "1", then finishes.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 工单点位详情页面：近景、远景照片和点位信息
 */
public class OrderPointDetailActivity extends Activity implements View.OnClickListener {
    private RelativeLayout back; // 返回
    private ImageView photo_close, photo_prospect; // 近景照片、远景照片
    private TextView area_name, door_name, asset_number, point_id, task_id;
    private String taskId, type; // type "1" 来自工单点位列表（列表已关闭），"2" 来自搜索

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_point_detail);

        // 初始化universal image loader（已初始化时不会重复）
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // The lowered thread priority keeps image decoding from competing with the UI thread. LIFO
        // loads the most recently requested image first, and only one size of each image is kept
        // in memory.
        ImageLoader.getInstance().init(config);

        initView();
        setListens();
    }

    private void initView() {
        back = findViewById(R.id.back);
        photo_close = findViewById(R.id.photo_close);
        photo_prospect = findViewById(R.id.photo_prospect);
        area_name = findViewById(R.id.area_name);
        door_name = findViewById(R.id.door_name);
        asset_number = findViewById(R.id.asset_number);
        point_id = findViewById(R.id.point_id);
        task_id = findViewById(R.id.task_id);

        Intent intent = getIntent();
        // Stored for goBack, which sends it on as "orderId".
        taskId = intent.getStringExtra("taskId");
        type = intent.getStringExtra("type");
        area_name.setText(intent.getStringExtra("area_name"));
        door_name.setText(intent.getStringExtra("door_name"));
        asset_number.setText(intent.getStringExtra("asset_number"));
        point_id.setText(intent.getStringExtra("id"));
        task_id.setText(taskId);
        // Each displayImage call loads its image asynchronously, so the photos appear after the
        // text fields.
        ImageLoader.getInstance().displayImage(intent.getStringExtra("photo_close"), photo_close);
        ImageLoader.getInstance().displayImage(intent.getStringExtra("photo_prospect"), photo_prospect);
    }

    private void setListens() {
        back.setOnClickListener(this);
    }

    /**
     * 返回：从工单点位列表进入时列表已关闭，重新打开该工单的列表
     */
    private void goBack() {
        // A null or "2" type only finishes.
        if ("1".equals(type)) {
            Intent intent = new Intent(this, OrderTaskDetailListActivity.class);
            intent.putExtra("orderId", taskId);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;
        }
    }

    // 物理返回键与返回按钮相同
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            // Returning true skips the default back handling, which would finish without reopening
            // the list.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
