/*
 * Shows a task id taken from the Intent. The back button and the hardware back key both call
 * goBack. When type is "1", goBack reopens OrderTaskDetailListActivity with taskId as its
 * "orderId" extra, then finishes.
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
 * 工单新增点位页面
 */
public class NewOrderPointDetailActivity extends Activity implements View.OnClickListener {
    private RelativeLayout back; // 返回
    private TextView task_id;
    private String taskId, type; // type "1" 来自工单点位列表（列表已关闭）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order_point_detail);
        initView();
        setListens();
    }

    private void initView() {
        back = findViewById(R.id.back);
        task_id = findViewById(R.id.task_id);

        Intent intent = getIntent();
        // Kept in a field, not only displayed, because goBack sends it back to the list screen.
        taskId = intent.getStringExtra("taskId");
        type = intent.getStringExtra("type");
        task_id.setText(taskId);
    }

    private void setListens() {
        back.setOnClickListener(this);
    }

    /**
     * 返回：从工单点位列表进入时列表已关闭，重新打开该工单的列表
     */
    private void goBack() {
        if ("1".equals(type)) {
            Intent intent = new Intent(this, OrderTaskDetailListActivity.class);
            // The value read under "taskId" is sent on under the key "orderId".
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
