/*
 * Shows a door point's details, all of which arrive as String extras on the Intent; this screen
 * loads nothing. onCreate inflates the layout, initView binds the TextViews and copies each extra
 * into its view, and setListens wires the back button. The back button and the hardware back key
 * both go through goBack. goBack reopens HomeActivity first when type is "1", then finishes.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 门禁安装点位详情页面
 */
public class DoorOperationActivity extends Activity implements View.OnClickListener {
    private RelativeLayout back; // 返回
    private TextView com_name, area_name, address, ad_point_name, ad_point_type, ad_point_size,
            ad_point_view_size, ad_point_code, door_id, community_id, ad_point_id, user_id, city_id;
    /**
     * Compared with "1".equals, so a missing extra (null) makes goBack just finish.
     */
    private String type; // "1" 来自首页（首页已关闭），"2" 来自搜索

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_operation);
        initView();
        setListens();
    }

    private void initView() {
        back = findViewById(R.id.back);
        com_name = findViewById(R.id.com_name);
        area_name = findViewById(R.id.area_name);
        address = findViewById(R.id.address);
        ad_point_name = findViewById(R.id.ad_point_name);
        ad_point_type = findViewById(R.id.ad_point_type);
        ad_point_size = findViewById(R.id.ad_point_size);
        ad_point_view_size = findViewById(R.id.ad_point_view_size);
        ad_point_code = findViewById(R.id.ad_point_code);
        door_id = findViewById(R.id.door_id);
        community_id = findViewById(R.id.community_id);
        ad_point_id = findViewById(R.id.ad_point_id);
        user_id = findViewById(R.id.user_id);
        city_id = findViewById(R.id.city_id);

        // Every value is read with getStringExtra, so an extra stored under another type, such as
        // an int, reads as null. setText then shows an empty field.
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        com_name.setText(intent.getStringExtra("comName"));
        area_name.setText(intent.getStringExtra("areaName"));
        address.setText(intent.getStringExtra("address"));
        ad_point_name.setText(intent.getStringExtra("adPointName"));
        ad_point_type.setText(intent.getStringExtra("adPointType"));
        ad_point_size.setText(intent.getStringExtra("adPointSize"));
        ad_point_view_size.setText(intent.getStringExtra("adPointViewSize"));
        ad_point_code.setText(intent.getStringExtra("adPointCode"));
        // The key names mix styles ("id", "userID", "cityId") and are case-sensitive, so the
        // screen that opens this one must use exactly these keys.
        door_id.setText(intent.getStringExtra("id"));
        community_id.setText(intent.getStringExtra("communityId"));
        ad_point_id.setText(intent.getStringExtra("adPointId"));
        user_id.setText(intent.getStringExtra("userID"));
        city_id.setText(intent.getStringExtra("cityId"));
    }

    private void setListens() {
        back.setOnClickListener(this);
    }

    /**
     * 返回：从首页进入时首页已关闭，重新打开首页
     */
    private void goBack() {
        // For example, type "1" starts HomeActivity before finishing, while "2" or null only
        // finishes.
        if ("1".equals(type)) {
            Intent intent = new Intent(this, HomeActivity.class);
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
            // the home page.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
