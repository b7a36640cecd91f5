/*
 * Both public methods copy src into a mutable ARGB_8888 bitmap, because a Canvas can draw only
 * into a mutable bitmap, and then draw onto that copy. drawText is the shared final step that
 * places the text. drawBitmapTextToLeftTop draws its background before calling drawText, so the
 * text lands on top of the background.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 图片水印：在图片左上角画背景图和文字，都返回新的图片，原图不变。
 * 文字大小按 sp、边距和背景位置按 dp 换算成像素。
 */
public class ImageWaterMarkUtil {

    /**
     * 在左上角先画背景图(bgLeft, bgTop)，再画文字(paddingLeft, paddingTop 为文字顶部)
     */
    public static Bitmap drawBitmapTextToLeftTop(Context context, Bitmap src, Bitmap background, String text,
                                                 int size, int color, int paddingLeft, int paddingTop,
                                                 int bgLeft, int bgTop) {
        float density = context.getResources().getDisplayMetrics().density;
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // The background is drawn at its own pixel size and is not scaled. Only its position is
        // converted, for example bgLeft 10 at density 2 gives x = 20px.
        canvas.drawBitmap(background, bgLeft * density, bgTop * density, null);
        drawText(context, canvas, text, size, color, paddingLeft, paddingTop);
        return result;
    }

    /**
     * 在左上角画文字(paddingLeft, paddingTop 为文字顶部)
     */
    public static Bitmap drawTextToLeftTop(Context context, Bitmap src, String text, int size, int color,
                                           int paddingLeft, int paddingTop) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        drawText(context, new Canvas(result), text, size, color, paddingLeft, paddingTop);
        return result;
    }

    private static void drawText(Context context, Canvas canvas, String text, int size, int color,
                                 int paddingLeft, int paddingTop) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // For example, size 14 at scaledDensity 3 gives 42px text. If the ascent is -39px,
        // paddingTop 5 at density 3 puts the baseline at 15 + 39 = 54px.
        paint.setTextSize(size * context.getResources().getDisplayMetrics().scaledDensity);
        // drawText 的 y 是基线，顶部往下一个 ascent 才是基线
        canvas.drawText(text, paddingLeft * density, paddingTop * density - paint.ascent(), paint);
    }
}
