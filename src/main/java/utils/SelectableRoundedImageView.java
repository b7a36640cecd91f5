/*
 * Clips an ImageView's drawing to a rounded rectangle whose corners each take their own radius.
 * setCornerRadiiDP turns dp into pixels and invalidates; onDraw rebuilds the path at the current
 * size on every draw, so a resize needs no extra call.
 */
package utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可设置四个角圆角的 ImageView，绘制时按圆角路径裁剪。
 */
public class SelectableRoundedImageView extends ImageView {

    /** 圆角半径(px)，顺序为 Path.addRoundRect 的 左上、右上、右下、左下，每角 x、y 各一个 */
    private float[] radii = new float[8];

    private Path path = new Path();

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置四个角的圆角半径，单位 dp
     */
    public void setCornerRadiiDP(float leftTop, float rightTop, float leftBottom, float rightBottom) {
        // Example: 8 dp at density 2.0 gives 16 px, written to both the x and y slot of that
        // corner.
        float density = getResources().getDisplayMetrics().density;
        radii[0] = radii[1] = leftTop * density;
        radii[2] = radii[3] = rightTop * density;
        // The arguments give left-bottom before right-bottom, but the array wants right-bottom in
        // slots 4 and 5, so the order is swapped here.
        radii[4] = radii[5] = rightBottom * density;
        radii[6] = radii[7] = leftBottom * density;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
        // Saving and restoring keeps the clip from reaching anything drawn on the canvas after
        // this view.
        int save = canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
