/*
 * Static helpers for bytes and bitmaps. appendSignature tags a byte stream with an MD5 over
 * signKey and the stream's contents. drawWatermark paints a timestamp and optional corner images
 * onto a copy of a bitmap. readFileBytes loads a whole file into memory. decodeScaledBitmap
 * decodes a file to a size that fits a target box. The static initializer fills the lookup maps
 * once, when the class loads.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.R;

public final class ImageUtils {
    /**
     * Keys are Characters and values are Integers; the static block maps '0' to '9' to their own
     * digit value and selected letters to small integers.
     */
    public static HashMap charValueMap = new HashMap();
    public static final int[] checkWeights = {1, 3, 9, 27, 19, 26, 16, 17, 20, 29, 25, 13, 8, 24, 10, 30, 28};
    public static HashMap digitWeightMap = new HashMap();
    
    /**
     * Writes a trailer after baos's current contents, made of clientId, an MD5 hex string and the
     * signature suffix. The digest covers signKey encoded as UTF-8, then the existing bytes, then
     * signKey encoded as ISO-8859-1.
     */
    public static void appendSignature(ByteArrayOutputStream baos) {
        MyApplication app = MyApplication.instance;
        byte[] rawData = baos.toByteArray();
        MessageDigest digest;
        String md5 = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(app.signKey.getBytes("UTF-8"));
            digest.update(rawData);
            digest.update(app.signKey.getBytes("ISO-8859-1"));
            byte[] md5Bytes = digest.digest();
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so a digest
            // whose first byte is 0x0A yields 31 hex characters instead of 32.
            BigInteger bi = new BigInteger(1, md5Bytes);
            md5 = bi.toString(16);
        } catch (Exception e) {
            // does nothing
        }
        // If hashing threw, md5 is still null and the text null is written in its place.
        try {
            baos.write(("gwl" + MyApplication.instance.clientId + "_" + md5 + "_" + MyApplication.instance.getSignatureSuffix()).getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns a new ARGB_8888 bitmap with the source drawn into it unchanged. position is checked
     * only for the letters r and b. r puts the text waterIn pixels from the right edge instead of
     * the left. b puts the baseline waterFoot above the bottom instead of waterFoot plus the text
     * height below the top.
     */
    public static Bitmap drawWatermark(Bitmap bitmap, boolean isDate, boolean isSelect, int waterIn, int waterFoot, String timeFormat, int fontSize, String position, int opacity, String fontColor) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        String dateStr = new SimpleDateFormat(timeFormat).format(new Date());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(Color.parseColor(fontColor));
        int percent = opacity / 100 * 255;
        // Maps opacity 0 to 100 onto alpha 0 to 255 in floating point; for example, opacity 40
        // gives 102.
        paint.setAlpha((int) (opacity * 1.0 / 100 * 255));
        paint.setTextSkewX(0.05F);//设置斜体
        int x = waterIn;
        int y;
        Rect rec = new Rect();
        // Measures only the first trim().length() characters, so whitespace around the formatted
        // date shortens the measured width.
        paint.getTextBounds(dateStr, 0, dateStr.trim().length(), rec);//测量文字的宽度和高度
        int recWidth = rec.width();
        int recHeight = rec.height();
        int dateStrLength = dateStr.length();
        float[] pos = new float[dateStrLength * 2];
        if (position.contains("r")) {
            x = width - recWidth - waterIn;
        }
        if (position.contains("b")) {
            y = height - waterFoot;
        } else {
            y = waterFoot + recHeight;
        }
        // drawPosText needs an x,y pair for each character: even slots hold x and odd slots hold
        // the shared baseline. Because i is twice the character index, characters sit fontSize/2.2
        // apart. With fontSize 22 and x 10, they land at 10, 20, 30 and so on.
        for (int i = 0; i < pos.length; i++) {
            if (i % 2 == 0) {
                pos[i] = fontSize / 4.4F * i + x;
            } else {
                pos[i] = y;
            }
        }
        if (isDate) {
            canvas.drawPosText(dateStr, pos, paint);//加入日期
        }
        if (isSelect) {
            // The drawable is drawn unscaled at the top-left corner and again flush with the
            // bottom-right corner.
            Bitmap water = BitmapFactory.decodeResource(MyApplication.instance.getResources(), R.drawable.water);
            canvas.drawBitmap(water, 0, 0, null);
            canvas.drawBitmap(water, width - water.getWidth(), height - water.getHeight(), null);
        }
        canvas.save();
        canvas.restore();
        return result;
    }
    
    /**
     * Reads the whole file through a 1024-byte buffer and returns null if opening or reading
     * throws IOException.
     */
    public static byte[] readFileBytes(File file) {
        FileInputStream fis;
        ByteArrayOutputStream baos;
        try {
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int read;
            while (true) {
                read = fis.read(buffer);
                if (read == -1) break;
                baos.write(buffer, 0, read);
            }
            fis.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return baos.toByteArray();
    }
    
    /**
     * Decodes to a size that fits inside w by h while keeping the source aspect ratio; the first
     * pass reads only the dimensions. The two scale factors are compared as integers times 10000,
     * and the smaller one decides. Example: a 4000x3000 source into 800x800 gives 2000 for width
     * and 2666 for height, so dstW is 800 and dstH is 3000*2000/10000 = 600. When the factors are
     * equal, w and h are kept.
     */
    public static Bitmap decodeScaledBitmap(String filePath, int w, int h) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int srcW = options.outWidth;
        int srcH = options.outHeight;
        int dstW = w;
        int dstH = h;
        int mul = 10000;
        if (h * mul / srcH > w * mul / srcW) {
            dstW = w;
            dstH = srcH * (w * mul / srcW) / mul;
        } else if (h * mul / srcH < w * mul / srcW) {
            dstH = h;
            dstW = srcW * (h * mul / srcH) / mul;
        }
        int widthRatio = options.outWidth / dstW;
        int heightRatio = options.outHeight / dstH;
        // 用它们计算 inSampleSize
        options.inSampleSize = (int) Math.floor(options.outWidth / dstW);
        // inSampleSize came from integer division, for example 4000/800 = 5, so this decode is
        // subsampled; createScaledBitmap then makes it exactly dstW by dstH.
        options.inJustDecodeBounds = false;
        return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(filePath, options), dstW, dstH, true);
    }
    
    static {
        // Runs once, when the class is first loaded.
        for (int i = 0; i < 10; i++) {
            charValueMap.put(String.valueOf(i).charAt(0), i);
        }
        charValueMap.put('a', 1);
        charValueMap.put('b', 2);
        charValueMap.put('c', 3);
        charValueMap.put('d', 4);
        charValueMap.put('e', 5);
        charValueMap.put('f', 6);
        charValueMap.put('g', 7);
        charValueMap.put('h', 8);
        
        charValueMap.put('j', 1);
        charValueMap.put('k', 2);
        charValueMap.put('l', 3);
        charValueMap.put('m', 4);
        charValueMap.put('n', 5);
        
        charValueMap.put('p', 7);
        
        charValueMap.put('r', 9);
        charValueMap.put('s', 2);
        charValueMap.put('t', 3);
        charValueMap.put('u', 4);
        charValueMap.put('v', 5);
        charValueMap.put('w', 6);
        charValueMap.put('x', 7);
        charValueMap.put('y', 8);
        charValueMap.put('z', 9);
        
        charValueMap.put('A', 10);
        charValueMap.put('B', 11);
        charValueMap.put('C', 12);
        charValueMap.put('D', 13);
        charValueMap.put('E', 14);
        charValueMap.put('F', 15);
        charValueMap.put('G', 16);
        charValueMap.put('H', 17);
        
        charValueMap.put('J', 18);
        charValueMap.put('K', 19);
        charValueMap.put('L', 20);
        charValueMap.put('M', 21);
        charValueMap.put('N', 22);
        
        charValueMap.put('P', 23);
        charValueMap.put('Q', 24);
        charValueMap.put('R', 25);
        
        charValueMap.put('T', 26);
        charValueMap.put('U', 27);
        
        charValueMap.put('W', 28);
        charValueMap.put('X', 29);
        charValueMap.put('Y', 30);
        
        digitWeightMap.put(1, 8);
        digitWeightMap.put(2, 7);
        digitWeightMap.put(3, 6);
        digitWeightMap.put(4, 5);
        digitWeightMap.put(5, 4);
        digitWeightMap.put(6, 3);
        digitWeightMap.put(7, 2);
        digitWeightMap.put(8, 10);
        digitWeightMap.put(10, 9);
        digitWeightMap.put(11, 8);
        digitWeightMap.put(12, 7);
        digitWeightMap.put(13, 6);
        digitWeightMap.put(14, 5);
        digitWeightMap.put(15, 4);
        digitWeightMap.put(16, 3);
        digitWeightMap.put(17, 2);
    }
}
