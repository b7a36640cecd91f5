package telvirio.qinlin.com.qinlinengineeringtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import utils.UploadPictureHelper;

/** Photos for upload: scaled by the size rule, then JPEG quality steps until they fit the threshold (KB). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPictureHelperTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void sizeCompressScalesAndStepsQualityDownToTheThreshold() throws Exception {
        // landscape 1500 wide: 1500 / 720 gives a sample size of 2
        File wide = photo(1500, 1000, 0x000000, 256);
        byte[] fitted = read(UploadPictureHelper.getBitmapFromSizeCompress(wide.getPath(), 200));
        assertTrue(fitted.length / 1024 <= 200);
        assertSize(fitted, 750, 500);

        // portrait 2600 high: 2600 / 1280 gives 2; 1 KB is out of reach, so the last step is quality 35
        File tall = photo(1000, 2600, 0x000000, 256);
        byte[] last = read(UploadPictureHelper.getBitmapFromSizeCompress(tall.getPath(), 1));
        assertSize(last, 500, 1300);
        BitmapFactory.Options half = new BitmapFactory.Options();
        half.inSampleSize = 2;
        ByteArrayOutputStream q35 = new ByteArrayOutputStream();
        BitmapFactory.decodeFile(tall.getPath(), half).compress(Bitmap.CompressFormat.JPEG, 35, q35);
        assertArrayEquals(q35.toByteArray(), last);

        // within the threshold: the file itself; a missing file: null
        File small = photo(100, 100, 0x000000, 256);
        assertArrayEquals(Files.readAllBytes(small.toPath()),
                read(UploadPictureHelper.getBitmapFromSizeCompress(small.getPath(), 200)));
        assertNull(UploadPictureHelper.getBitmapFromSizeCompress(new File(dir.getRoot(), "none.jpg").getPath(), 200));
    }

    @Test
    public void waterMarkDrawsBackgroundAndThreeTextsAtTheLeftTop() throws Exception {
        // orange with noise, no white anywhere; 1500 wide, so the result is 750 x 500
        File source = photo(1500, 1000, 0xC07828, 40);
        byte[] marked = read(UploadPictureHelper.getWaterMarkBitmapFromSizeCompress(source.getPath(), 300,
                RuntimeEnvironment.getApplication(), "Block 1 East Gate", "SZ0001", "2024-06-01 10:00"));
        assertTrue(marked.length / 1024 <= 300);
        Bitmap result = BitmapFactory.decodeByteArray(marked, 0, marked.length);
        assertEquals(750, result.getWidth());
        // the grey half-transparent background (200 x 60 at 0, 10) darkens the orange
        assertTrue(Color.red(result.getPixel(190, 65)) < 150);
        assertTrue(Color.red(result.getPixel(300, 65)) > 150);
        // white text in each line's band: content (top 15), code (top 35), time (top 50)
        for (int[] band : new int[][]{{18, 29}, {38, 47}, {53, 62}}) {
            assertTrue("no text at " + band[0], hasWhite(result, band[0], band[1]));
        }

        // a photo already within the threshold keeps its size and gets the watermark too
        File small = photo(400, 300, 0xC07828, 40);
        marked = read(UploadPictureHelper.getWaterMarkBitmapFromSizeCompress(small.getPath(), 300,
                RuntimeEnvironment.getApplication(), "Block 1 East Gate", "SZ0001", "2024-06-01 10:00"));
        result = BitmapFactory.decodeByteArray(marked, 0, marked.length);
        assertEquals(400, result.getWidth());
        assertTrue(Color.red(result.getPixel(190, 65)) < 150 && hasWhite(result, 18, 29));
    }

    /** A JPEG (quality 100) of the given size: base colour plus seeded noise of the given range per channel. */
    private File photo(int w, int h, int base, int noise) throws Exception {
        Random random = new Random(w * h);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                c |= Math.min(255, (base >> shift & 0xFF) + random.nextInt(noise)) << shift;
            }
            pixels[i] = c;
        }
        File file = new File(dir.getRoot(), w + "x" + h + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void assertSize(byte[] jpeg, int w, int h) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(w + "x" + h, bounds.outWidth + "x" + bounds.outHeight);
    }

    private static boolean hasWhite(Bitmap bitmap, int top, int bottom) {
        for (int y = top; y <= bottom; y++) {
            for (int x = 10; x < 190; x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200) {
                    return true;
                }
            }
        }
        return false;
    }
}
