/*
 * Turns an image file into an InputStream of image bytes for upload, optionally stamping text
 * watermarks on it. Both path-based methods first read only the image bounds and derive a
 * subsample factor from a 720x1280 target box. They then decode the bitmap and hand it to
 * getStreamFromQualityCompress, which re-encodes it as JPEG at falling quality until it fits a
 * kilobyte threshold. The plain path returns the raw file unchanged when it is already under the
 * threshold. Both path-based methods return null when the file does not exist.
 */
package utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import telvirio.qinlin.com.qinlinengineeringtools.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UploadPictureHelper {
    /**
     * Static switch read by Log; while it is false every Log call in this class does nothing,
     * including those inside the if(true) blocks.
     */
    private static boolean isShowLog = false;
    public static void Log(String msg){
        if(isShowLog){
            Log.e("UploadPictureHelper",msg);
        }
    }

    //尺寸压缩
    public static InputStream getBitmapFromSizeCompress(String filePath, int sizeThreshold) {
        // Returns the file itself when its size in whole kilobytes is at or below sizeThreshold,
        // otherwise a quality-compressed JPEG of the subsampled bitmap.
        InputStream is = null;
        File file = new File(filePath);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode fills outWidth and outHeight without allocating pixels; the flag
            // is cleared on the next line so the later decode with the same options yields a
            // bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inJustDecodeBounds = false;
            int w = options.outWidth;
            int h = options.outHeight;

            float hh = 1280f;// 这里设置高度为
            float ww =720f;// 这里设置宽度为
            int model = 1;//压缩模式，强制压缩到指定宽高：model = 2   （可以能对图片拉伸变型）
                            //等比压缩：model = 1     （可以保证图片宽高比例不变）
            int be = 1;//be=1表示不缩放
            // A portrait example: 1500x4000 takes the height branch and gives (int)(4000 / 1280) =
            // 3, while 1080x2400 gives 1 and is decoded at full size.
            if (model == 1) {
                // Square images go by their width. For example, 3000x2000 gives 3000 / 720 = 4.16,
                // truncated to 4.
                if (w >= h && w > ww) {
                    // 如果宽度大的话根据宽度固定大小缩放
                    be = (int) (w / ww);
                } else if (w < h && h > hh) {
                    // 如果高度高的话根据高度固定大小缩放
                    be = (int) (h / hh);
                }
            } else if (model == 2) {
                if (h > hh || w > ww) {
                    int heightRatio = Math.round( h / hh);
                    int widthRatio = Math.round( h / ww);
                    if (heightRatio < widthRatio) {
                        be = heightRatio;
                    } else {
                        be = widthRatio;
                    }
                }
            }
            // Keeps inSampleSize at least 1, which means a full-size decode.
            if (be <= 0) {
                be = 1;
            }

           if(true){//log
               Log("原图片路径-->"+filePath);
               Log("原图片大小-->"+file.length()/1024+"KB");
               Log("原图片宽度-->"+w);
               Log("原图片高度-->"+h);
               Log("尺寸缩放比例-->"+be);
               Log("                                                                                                                                                               ");
           }

            // The factor is applied on the second decode; 4 decodes a 3000x2000 image at about
            // 750x500.
            options.inSampleSize = be;

            //缩放后还要经过质量压缩
            if(file.length()/1024 <= sizeThreshold){//直接读取
                // The size is compared in whole kilobytes through integer division, so a 200.9 KB
                // file counts as 200. On this branch the original bytes are returned with no
                // resizing or re-encoding, and the caller must close the FileInputStream.
                try {
                    return new FileInputStream(filePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            //需要重新压缩
            is = getStreamFromQualityCompress(BitmapFactory.decodeFile(filePath, options),sizeThreshold);


        }
        // Null when the file does not exist or the decode yields no bitmap, since
        // getStreamFromQualityCompress returns null for a null bitmap.
        return is;
    }

    //尺寸压缩，同时添加水印
    public static InputStream getWaterMarkBitmapFromSizeCompress(String filePath, int sizeThreshold, Context context, String content, String code, String time) {
        // Same bounds and subsample steps as getBitmapFromSizeCompress, but the image is always
        // decoded and re-encoded here because the watermark has to be drawn onto its pixels.
        InputStream is = null;
        File file = new File(filePath);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inJustDecodeBounds = false;
            int w = options.outWidth;
            int h = options.outHeight;

            float hh = 1280f;// 这里设置高度为
            float ww =720f;// 这里设置宽度为
            int model = 1;//压缩模式，强制压缩到指定宽高：model = 2   （可以能对图片拉伸变型）
            //等比压缩：model = 1     （可以保证图片宽高比例不变）
            int be = 1;//be=1表示不缩放
            if (model == 1) {
                if (w >= h && w > ww) {
                    // 如果宽度大的话根据宽度固定大小缩放
                    be = (int) (w / ww);
                } else if (w < h && h > hh) {
                    // 如果高度高的话根据高度固定大小缩放
                    be = (int) (h / hh);
                }
            } else if (model == 2) {
                if (h > hh || w > ww) {
                    int heightRatio = Math.round( h / hh);
                    int widthRatio = Math.round( h / ww);
                    if (heightRatio < widthRatio) {
                        be = heightRatio;
                    } else {
                        be = widthRatio;
                    }
                }
            }
            if (be <= 0) {
                be = 1;
            }

            if(true){//log
                Log("原图片路径-->"+filePath);
                Log("原图片大小-->"+file.length()/1024+"KB");
                Log("原图片宽度-->"+w);
                Log("原图片高度-->"+h);
                Log("尺寸缩放比例-->"+be);
                Log("                                                                                                                                                               ");
            }

            options.inSampleSize = be;

            //缩放后还要经过质量压缩
            if(file.length()/1024 <= sizeThreshold){//不缩放，原尺寸读取，同样要加水印
                // A file already under the threshold is decoded at full size, so only the
                // watermark and the quality loop change it.
                options.inSampleSize = 1;
            }

            //原图片加上背景图和文字
            Bitmap bitReaded = BitmapFactory.decodeFile(filePath, options);

            // The layers are chained: each ImageWaterMarkUtil call takes the previous result. The
            // content text with the background resource goes on first, then code, then time.
            Bitmap waterBitmap= BitmapFactory.decodeResource(context.getResources(), R.mipmap.img_water_background2x);
            Bitmap watermarkBitmap1 = ImageWaterMarkUtil.drawBitmapTextToLeftTop(context,bitReaded,waterBitmap, content, 15, Color.WHITE, 10, 15,0,10);
            //drawText水印从上向下
            Bitmap watermarkBitmap2 = ImageWaterMarkUtil.drawTextToLeftTop(context, watermarkBitmap1, code, 13, Color.WHITE, 10, 35);
            Bitmap watermarkBitmap3 = ImageWaterMarkUtil.drawTextToLeftTop(context, watermarkBitmap2, time, 13,  Color.WHITE, 10, 50);

            is = getStreamFromQualityCompress(watermarkBitmap3,sizeThreshold);


        }
        return is;
    }



    //质量压缩
    public static InputStream getStreamFromQualityCompress( Bitmap bitmap,int sizeThreshold){

        // Consumes the bitmap: it is recycled after encoding, so callers must not use it
        // afterwards.
        if(bitmap!=null){

            if(true){//log
                Log("由路径获取Bitmap,大小-->"+bitmap.getByteCount()/1024+"KB");
                Log("由路径获取Bitmap,宽度-->"+bitmap.getWidth());
                Log("由路径获取Bitmap,高度-->"+bitmap.getHeight());
            }
            int currentOptions = 100;
            int optionsStep = 10;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // The first pass at quality 100 gives the baseline size that the loop compares
                // against.
                bitmap.compress(Bitmap.CompressFormat.JPEG,100, stream);
                Log("原始图片一次( 尺寸压缩 )之后大小->"+stream.toByteArray().length/1024+"KB");
                // The step is 10 by default and 15 when the quality-100 encode is over 600 KB;
                // with 15 the loop tries 85, 70, 55, 40, 25, 10.
                int optionsStepTemp = optionsStep;
                //大于600KB时加大每次降低的质量
                if(stream.toByteArray().length /1024> 600){
                    optionsStepTemp = 15;
                }
                // Each pass lowers the quality and re-encodes the bitmap into the reset stream, so
                // the stream holds only the latest attempt. The loop ends once that attempt is at
                // or below sizeThreshold KB.
                while(stream.toByteArray().length /1024> sizeThreshold){
                    currentOptions -= optionsStepTemp;
                    // When the step would take quality below zero, one final encode at quality 35
                    // is kept and the loop ends without checking its size, so the result can stay
                    // above the threshold.
                    if(currentOptions<0){
                        currentOptions = 35;
                        stream.reset();

                        bitmap.compress(Bitmap.CompressFormat.JPEG,currentOptions, stream);
                        break;
                    }
                    // Reset before each encode; without it the new JPEG would be appended to the
                    // previous one and the size check would count both.
                    stream.reset();

                    bitmap.compress(Bitmap.CompressFormat.JPEG,currentOptions, stream);

                    Log("原始图片二次( 质量压缩)过程大小@@->"+stream.toByteArray().length/1024+"KB");

                }
                Log("原始图片二次( 质量压缩)之后大小->"+stream.toByteArray().length/1024+"KB");
                if(true){//log
                    Log("                                                                                                                                                               ");
                }


                // The bytes are copied out before the stream is closed, so the returned
                // ByteArrayInputStream does not depend on the output stream.
                byte[] bb = stream.toByteArray();
                try{
                    if(null != stream){
                        stream.close();
                        stream = null;
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }


                //销毁bitmap
                if (bitmap != null) {
                    // Frees the pixel memory of the bitmap passed in, whether it came from a
                    // decode here or from the caller.
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }


                //由原始的byte数组，得到输入流
                return new ByteArrayInputStream(bb);
        }

        // Reached only for a null bitmap, for example when the decode in a caller failed.
        return null;
    }



}
