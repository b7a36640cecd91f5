/*
 * Shows a patrol point's id and a city id taken from the Intent. Unlike the other detail screens,
 * it has no goBack: the back button only finishes. The hardware back key keeps the default
 * behaviour, which also finishes.
 */
package telvirio.qinlin.com.qinlinengineeringtools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 巡查点位详情页面
 */
public class PatrolPointDetailActivity extends Activity implements View.OnClickListener {
    private RelativeLayout back; // 返回
    private TextView point_id, city_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_point_detail);
        initView();
        setListens();
    }

    private void initView() {
        back = findViewById(R.id.back);
        point_id = findViewById(R.id.point_id);
        city_id = findViewById(R.id.city_id);

        // The id arrives as a String, but cityId is read as an int and turned into text by
        // appending "". When cityId is absent, the default 0 is shown as "0" rather than an empty
        // field.
        Intent intent = getIntent();
        point_id.setText(intent.getStringExtra("id"));
        // 搜索页传入int型cityId，巡查列表不传
        city_id.setText(intent.getIntExtra("cityId", 0) + "");
    }

    private void setListens() {
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: // 返回，打开本页的页面都还在
                finish();
                break;
        }
    }
}
