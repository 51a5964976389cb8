/*
 * Runs one numbered native command for a web host activity off the main thread. The commands cover
 * image post-processing (fitting, cropping, watermarking and Base64 encoding), cache clearing,
 * server calls, network and version checks, and passing on scanner results. onPreExecute may
 * request a permission and shows a progress dialog. doInBackground branches on command, reading
 * its options from the application-wide ResponseParams and writing its results back into it.
 * onPostExecute dismisses the dialog and then either hands the outcome to the host or shows
 * errorMessage as a toast; 1 means success and 0 failure.
 */
package app.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.galnorex.gwl.app.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import codec.StringCodec;
import app.media.BaseWebActivity;
import app.media.Http;
import app.media.ImageUtils;
import app.media.PermissionHelper;
import app.media.ResponseParams;
import app.sync.CacheCleaner;

/**
 * The result type is the success flag: doInBackground returns 1 or 0, and onPostExecute forwards
 * only positive values to the host.
 */
public final class NativeTask extends AsyncTask<Object, Object, Integer> {
    /**
     * The activity that owns the dialog and the toast and that receives the result through
     * handleNativeCommand; the task keeps it for its whole run.
     */
    public BaseWebActivity host;
    /**
     * Selects the branch in all three lifecycle methods; a value that no branch of doInBackground
     * matches ends at the final return 0.
     */
    public int command;
    /**
     * Stays null for the silent commands 126, 128, 132 and 134, which is why onPostExecute checks
     * it before cancelling.
     */
    public ProgressDialog progressDialog;
    /**
     * Shown as a toast when the result is 0, and branches overwrite it with a specific message
     * before failing. Command 111 also stores its Base64 output here on success, so the host
     * receives that image through this field.
     */
    public String errorMessage = "未知错误！";

    public NativeTask(BaseWebActivity host, int command) {
        this.host = host;
        this.command = command;
    }

    /**
     * Runs on the UI thread before the background work, so the dialog is already visible while
     * doInBackground runs.
     */
    @Override
    public void onPreExecute() {
        // When no IMEI is known and the application does not mark it as optional, permission
        // request 1 is issued; the code then goes on to the dialog step whatever the outcome.
        if (MyApplication.instance.getImei().isEmpty() && !MyApplication.instance.imeiOptional) {
            PermissionHelper.requestPermission(1);
        }
        // Commands 132, 134, 126 and 128 run without a dialog; every other command gets one, and
        // command 133 uses a different message from the rest.
        if (this.command != 132 && this.command != 134 && this.command != 126 && this.command != 128) {
            String msg;
            if (this.command == 133) {
                msg = "检测中";
            } else {
                msg = "处理中";
            }
            this.progressDialog = ProgressDialog.show(this.host, "", msg, false);
        }
    }

    /**
     * Runs on a worker thread. Command 134 is tried first. Every command except 132 and 133 is
     * then matched against the individual branches, while 132 and 133 share the network-check
     * branch at the bottom. A branch that ends without returning falls to the final return 0.
     */
    @Override
    public Integer doInBackground(Object... objects) {
        if (this.command == 134) {
            // An empty number is sent when no shared params exist, so the update call still runs.
            String phone = "";
            if (MyApplication.getInstance().params != null) {
                phone = MyApplication.getInstance().params.getValue("sjhm");
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("sjhm", phone);
            // A reply starting with "ok" carries session data after that two-character prefix. Any
            // other reply is ignored, and the command reports success either way.
            String ret = Http.postText("app", "update", Http.buildQuery(params)).asString();
            if (ret.startsWith("ok")) {
                MyApplication.getInstance().saveSession(ret.substring(2));
                MyApplication.getInstance().messageNeedsReload = true;
                MyApplication.getInstance().homeNeedsReload = true;
            }
            return 1;
        } else if (this.command != 132 && this.command != 133) {
            if (this.command == 130) {
                try {
                    // objects[0] and objects[1] are the two arguments to Http.postForm and the
                    // reply is discarded. An exception drops out to the final return 0, leaving
                    // the default error message.
                    Http.postForm(objects[0].toString(), objects[1].toString()).asString();
                    return 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.command == 111) {
                try {
                    // Takes a photo named by "filename" from the temp directory and checks its
                    // resolution against the requested box. It then fits the photo into that box
                    // keeping the aspect ratio, watermarks it and stores the JPEG as Base64 in
                    // "b". Without options the box is 800 by 600 at JPEG quality 90.
                    ResponseParams params = MyApplication.getInstance().params;
                    int width = params.getIntOrDefault("w", 800);
                    int height = params.getIntOrDefault("h", 600);
                    int quality = params.getIntOrDefault("q", 90);

                    File tempDir = new File(String.valueOf(MyApplication.getInstance().getTempDir()));
                    // "filename" comes from the shared params, so the resolved path is confined by
                    // isInsideDir before any decoding; a name such as "../x" resolves outside the
                    // directory and fails with the compression error message.
                    File bitmapFile = new File(tempDir, params.getValue("filename"));
                    if (!isInsideDir(tempDir, bitmapFile)) {
                        this.errorMessage = "图片压缩保存出错！";
                        return 0;
                    }
                    String imagePath = bitmapFile.getPath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    int w = options.outWidth;
                    int h = options.outHeight;
                    // Landscape photos must be at least width by height, and portrait or square
                    // photos at least height by width. With the defaults, a 640 by 480 photo is
                    // rejected, while 3000 by 4000 passes because 3000 is at least 600 and 4000 at
                    // least 800.
                    if (w > h) {
                        if (w < width || h < height) {
                            this.errorMessage = "请把相机的照片分辨率适当调大！";
                            return 0;
                        }
                    } else if (w < height || h < width) {
                        this.errorMessage = "请把相机的照片分辨率适当调大！";
                        return 0;
                    }

                    // portrait photos swap the target width and height
                    if (w <= h) {
                        int portraitWidth = height;
                        height = width;
                        width = portraitWidth;
                    }
                    // Multiplying by 10000 before dividing by the photo size keeps four decimal
                    // digits in the integer quotients. For example, 4000 by 2000 into 800 by 600
                    // gives heightRatio 6000000 / 2000 = 3000 and widthRatio 8000000 / 4000 =
                    // 2000.
                    int scaledHeight = height * 10000;
                    int scaledWidth = width * 10000;

                    // ratios are compared on integer quotients scaled by 10000
                    float heightRatio = scaledHeight / h;
                    float widthRatio = scaledWidth / w;
                    // The smaller ratio wins and the other side is recomputed from it, so the
                    // result fits inside the box. Continuing the example, heightRatio is larger,
                    // so height becomes 2000 × 2000 / 10000 = 400 and the output is 800 by 400.
                    // Equal ratios leave the box unchanged.
                    if (heightRatio > widthRatio) {
                        height = h * (scaledWidth / w) / 10000;
                    } else if (heightRatio < widthRatio) {
                        width = w * (scaledHeight / h) / 10000;
                    }
                    // The fitted size is written back over "w" and "h" so the caller sees the
                    // actual output dimensions.
                    params.put("w", String.valueOf(width));
                    params.put("h", String.valueOf(height));
                    int scaleW = options.outWidth / width;
                    int scaleH = options.outHeight / height;
                    // Subsampling by the whole-number quotient of the widths lowers the decoded
                    // size before createScaledBitmap makes the exact resize; 4000 wide into 800
                    // gives 5.
                    options.inSampleSize = (int) Math.floor((double) (options.outWidth / width));
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(bitmapFile.getPath(), options), width, height, true);
                    // "d" and "s" switch the date and the mark on when they equal 1; the remaining
                    // keys are passed to ImageUtils.drawWatermark with the defaults shown.
                    boolean adddate = 1 == params.getInt("d");
                    boolean addmark = 1 == params.getInt("s");
                    String dateFormat = params.getOrDefault("p", "yyyy-MM-dd HH:mm:ss");
                    int markFontSize = params.getIntOrDefault("ws", 22);
                    Bitmap savedBitmap = ImageUtils.drawWatermark(bitmap, adddate, addmark, params.getIntOrDefault("wos", 0), params.getIntOrDefault("hos", 0), dateFormat, markFontSize, params.getOrDefault("loc", "rb"), params.getIntOrDefault("al", 100), params.getOrDefault("co", "#FA9B28"));
                    // drawWatermark may return either its input or a new bitmap. The input is
                    // recycled only when a new bitmap came back, so the bitmap still in use is
                    // never freed early.
                    if (savedBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    savedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    // With the mark on, ImageUtils.appendSignature works on the JPEG bytes after
                    // compression, so the signature becomes part of the encoded output.
                    if (addmark) {
                        ImageUtils.appendSignature(out);
                    }
                    // "pssj" gets the first 14 characters of the application timestamp.
                    params.put("pssj", MyApplication.getInstance().getTimestamp().substring(0, 14));
                    // The same Base64 text goes into "b" and into errorMessage, and onPostExecute
                    // passes errorMessage to the host.
                    this.errorMessage = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                    params.put("b", this.errorMessage);
                    savedBitmap.recycle();
                    OutputStream bos = new BufferedOutputStream(new FileOutputStream(bitmapFile));
                    out.writeTo(bos);
                    bos.close();
                    bitmapFile.delete();
                    return 1;
                } catch (Exception e) {
                    // Any exception in the steps above, including a failed canonical path lookup,
                    // reports the compression error and returns 0.
                    this.errorMessage = "图片压缩保存出错！";
                    e.printStackTrace();
                    return 0;
                }
            } else if (this.command == 122) {
                try {
                    // Uses the same fit-and-watermark steps as command 111, but reads the image
                    // from the path in "uri". No minimum resolution is enforced, no signature is
                    // appended and the source file is left in place.
                    ResponseParams params = MyApplication.getInstance().params;
                    String imagePath = params.getValue("uri");
                    int width = params.getIntOrDefault("w", 800);
                    int height = params.getIntOrDefault("h", 600);
                    int quality = params.getIntOrDefault("q", 90);

                    File bitmapFile = new File(imagePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    int w = options.outWidth;
                    int h = options.outHeight;

                    // portrait photos swap the target width and height
                    if (w <= h) {
                        int portraitWidth = height;
                        height = width;
                        width = portraitWidth;
                    }
                    int scaledHeight = height * 10000;
                    int scaledWidth = width * 10000;

                    // As above, the integer quotients decide which side is recomputed. A 3000 by
                    // 4000 portrait swaps the box to 600 by 800, both ratios come out as 2000, and
                    // the size is kept.
                    float heightRatio = scaledHeight / h;
                    float widthRatio = scaledWidth / w;
                    if (heightRatio > widthRatio) {
                        height = h * (scaledWidth / w) / 10000;
                    } else if (heightRatio < widthRatio) {
                        width = w * (scaledHeight / h) / 10000;
                    }
                    params.put("w", String.valueOf(width));
                    params.put("h", String.valueOf(height));
                    int scaleW = options.outWidth / width;
                    int scaleH = options.outHeight / height;
                    options.inSampleSize = (int) Math.floor((double) (options.outWidth / width));
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(bitmapFile.getPath(), options), width, height, true);
                    boolean addDate = 1 == params.getInt("d");
                    boolean addMark = 1 == params.getInt("s");
                    String dateFormat = params.getOrDefault("p", "yyyy-MM-dd HH:mm:ss");
                    int markFontSize = params.getIntOrDefault("ws", 22);
                    Bitmap watermarkedBitmap = ImageUtils.drawWatermark(bitmap, addDate, addMark, params.getIntOrDefault("wos", 0), params.getIntOrDefault("hos", 0), dateFormat, markFontSize, params.getOrDefault("loc", "rb"), params.getIntOrDefault("al", 100), params.getOrDefault("co", "#FA9B28"));
                    if (watermarkedBitmap != bitmap) {
                        bitmap.recycle();
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    params.put("b", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                    watermarkedBitmap.recycle();
                    return 1;
                } catch (Exception e) {
                    this.errorMessage = "图片压缩保存出错！";
                    e.printStackTrace();
                    return 0;
                }
            } else if (this.command == 123) {
                try {
                    // Crops a horizontal band out of an image given either as Base64 in "b" or,
                    // when "b" is empty, as a file at "uri"; the band's offset comes from the
                    // intent action.
                    ResponseParams params = MyApplication.getInstance().params;
                    String imagePath = params.getValue("uri");
                    String imageData = params.getValue("b");
                    int quality = params.getIntOrDefault("q", 90);

                    Intent data = (Intent) objects[0];
                    // The action string is read as a fraction of the scaled image height; an
                    // unparsable or null action leaves 0, which keeps the top of the image. The
                    // raw action is also echoed into "cutHeightPercent".
                    float cutHeightPercent = 0.0f;
                    try {
                        cutHeightPercent = Float.parseFloat(data.getAction());
                    } catch (Exception e) {
                    }
                    params.put("cutHeightPercent", data.getAction());

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, options);
                    // Bounds are read from the same source that is decoded below, so w and h
                    // describe the actual input.
                    if (imageData.isEmpty()) {
                        BitmapFactory.decodeFile(imagePath, options);
                    } else {
                        byte[] decode = Base64.decode(imageData, Base64.NO_WRAP);
                        BitmapFactory.decodeByteArray(decode, 0, decode.length, options);
                    }
                    int w = options.outWidth;
                    int h = options.outHeight;
                    // "dw" sets the output width and defaults to the source width; height keeps
                    // the aspect ratio, so 1600 by 1200 with dw 800 gives 600.
                    int width = params.getIntOrDefault("dw", w);
                    int height = (h * width) / w;

                    // The band is at most width × 600 / 800 tall and never taller than the source
                    // height; with dw 800 and a 1200-high source it is 600 high.
                    int outputHeight = options.outHeight;
                    int standardHeight = (width * 600) / 800;
                    if (standardHeight <= outputHeight) {
                        outputHeight = standardHeight;
                    }

                    BitmapFactory.Options outputOptions = new BitmapFactory.Options();
                    params.put("w", String.valueOf(width));
                    params.put("h", String.valueOf(outputHeight));
                    // The subsample factor is the integer quotient of the source and output
                    // widths, 2 for 1600 into 800.
                    outputOptions.inSampleSize = (int) Math.floor((double) (w / width));
                    outputOptions.inJustDecodeBounds = false;
                    Bitmap decoded;
                    if (imageData.isEmpty()) {
                        decoded = BitmapFactory.decodeFile(imagePath, outputOptions);
                    } else {
                        byte[] decode = Base64.decode(imageData, Base64.NO_WRAP);
                        decoded = BitmapFactory.decodeByteArray(decode, 0, decode.length, outputOptions);
                    }
                    Bitmap bmp = Bitmap.createScaledBitmap(decoded, width, height, true);
                    Bitmap canvasBitmap = Bitmap.createBitmap(width, outputHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(canvasBitmap);
                    // Drawing at a negative y shifts the scaled image up by height ×
                    // cutHeightPercent, so the canvas keeps the rows starting there. With height
                    // 600 and 0.25, the band starts 150 pixels down.
                    canvas.drawBitmap(bmp, 0.0f, -(((float) height) * cutHeightPercent), null);
                    canvas.save();
                    canvas.restore();

                    boolean addDate = 1 == params.getInt("d");
                    boolean addMark = 1 == params.getInt("s");
                    String dateFormat = params.getOrDefault("p", "yyyy-MM-dd HH:mm:ss");
                    int markFontSize = params.getIntOrDefault("ws", 22);
                    // The watermark goes onto the cropped canvas, so its position is measured
                    // within the band rather than the full image.
                    Bitmap watermarkedBitmap = ImageUtils.drawWatermark(canvasBitmap, addDate, addMark, params.getIntOrDefault("wos", 0), params.getIntOrDefault("hos", 0), dateFormat, markFontSize, params.getOrDefault("loc", "rb"), params.getIntOrDefault("al", 100), params.getOrDefault("co", "#FA9B28"));
                    if (watermarkedBitmap != canvasBitmap) {
                        canvasBitmap.recycle();
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    params.put("b", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                    watermarkedBitmap.recycle();
                    // bmp is the scaled copy, and it is recycled only after the canvas has been
                    // drawn and compressed.
                    bmp.recycle();
                    return 1;
                } catch (Exception e) {
                    this.errorMessage = "图片压缩保存出错！";
                    e.printStackTrace();
                    return 0;
                }
            } else if (this.command == 124) {
                // Clears the application cache and data through CacheCleaner and drops the two
                // WebView databases. It then deletes the webcache and webviewCache directories and
                // the temp directory through CacheCleaner.deleteFiles, and always returns 1.
                CacheCleaner.clearCache(this.host);
                CacheCleaner.clearData(this.host);
                this.host.deleteDatabase("webview.db");
                this.host.deleteDatabase("webviewCache.db");
                new File(this.host.getFilesDir().getAbsolutePath() + "/webcache").getAbsolutePath();
                new File(this.host.getCacheDir().getAbsolutePath() + "/webviewCache").getAbsolutePath();
                CacheCleaner.deleteFiles(this.host.getFilesDir().getAbsolutePath() + "/webcache");
                CacheCleaner.deleteFiles(this.host.getCacheDir().getAbsolutePath() + "/webviewCache");
                CacheCleaner.deleteFiles(MyApplication.getInstance().getTempDir());
                return 1;
            } else if (this.command == 125) {
                // A generic server call. "act" and "cz" name the target passed to Http.postText,
                // and all the shared params are sent as the query. The reply text is stored in
                // "ret", so this branch needs the shared params to exist.
                String ret = Http.postText(MyApplication.getInstance().params.getValue("act"), MyApplication.getInstance().params.getValue("cz"), MyApplication.getInstance().params.toQuery()).asString();
                MyApplication.getInstance().params.put("ret", ret);
                return 1;
            } else if (this.command == 127) {
                try {
                    // Packs the result of the face capture. Each entry of the "images" extra is a
                    // "type$path" string; its file is scaled, watermarked and encoded into a JSON
                    // array stored under "faces".
                    Intent data = (Intent) objects[0];
                    ResponseParams params = MyApplication.getInstance().params;
                    params.toString();
                    // A null intent fails with its own error message before any image is read.
                    if (data == null) {
                        this.errorMessage = "人像检测失败";
                        return 0;
                    }
                    ArrayList<?> array = (ArrayList) data.getSerializableExtra("images");
                    JSONArray jArray = new JSONArray();
                    String pssj = MyApplication.getInstance().getTimestamp().substring(0, 14);
                    Iterator it = array.iterator();
                    String firstImage = "";
                    int firstW = 0;
                    int firstH = 0;
                    while (it.hasNext()) {
                        // Splitting with limit 2 keeps any further '$' inside the path. An entry
                        // without '$' throws on parts[1] and ends in the catch.
                        String[] parts = ((String) it.next()).split("\\$", 2);
                        File f = new File(parts[1]);
                        // A missing or empty file aborts the whole batch with 0, keeping whatever
                        // error message is already set.
                        if (!f.exists() || f.length() == 0) {
                            return 0;
                        }
                        int quality = params.getIntOrDefault("q", 90);
                        int width = params.getIntOrDefault("w", 800);
                        // Height defaults to the width, so without "h" both limits passed to
                        // decodeScaledBitmap are w.
                        int height = params.getIntOrDefault("h", width);
                        boolean adddate = 1 == params.getInt("d");
                        boolean addmark = 1 == params.getInt("s");
                        Bitmap bitmap = ImageUtils.decodeScaledBitmap(parts[1], width, height);
                        JSONObject jimage = new JSONObject();
                        jimage.put("w", String.valueOf(bitmap.getWidth()));
                        jimage.put("h", String.valueOf(bitmap.getHeight()));
                        // Only the entry typed "bestImage0" feeds the top-level "b", "w" and "h";
                        // if there is no such entry they stay empty and 0.
                        if ("bestImage0".equals(parts[0])) {
                            firstW = bitmap.getWidth();
                            firstH = bitmap.getHeight();
                        }
                        String dateFormat = params.getOrDefault("p", "yyyy-MM-dd HH:mm:ss");
                        int markFontSize = params.getIntOrDefault("ws", 22);
                        Bitmap savedBitmap = ImageUtils.drawWatermark(bitmap, adddate, addmark, params.getIntOrDefault("wos", 0), params.getIntOrDefault("hos", 0), dateFormat, markFontSize, params.getOrDefault("loc", "rb"), params.getIntOrDefault("al", 100), params.getOrDefault("co", "#FA9B28"));
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        savedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        bitmap.recycle();
                        savedBitmap.recycle();
                        jimage.put("type", parts[0]);
                        jimage.put("pssj", pssj);
                        jimage.put("data", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                        jArray.put(jimage);
                        // The ternary keeps the earlier value for other types, so a later
                        // "bestImage0" entry would replace an earlier one.
                        firstImage = "bestImage0".equals(parts[0]) ? jimage.optString("data") : firstImage;
                    }
                    params.put("pssj", pssj);
                    params.put("b", firstImage);
                    params.put("w", String.valueOf(firstW));
                    params.put("h", String.valueOf(firstH));
                    params.put("faces", jArray.toString());
                    // A recording is attached only when recordTime is positive and the file
                    // exists. Files of 2097152 bytes (2 MiB) or more are left out, but the file is
                    // deleted either way.
                    int recordTime = data.getIntExtra("recordTime", 0);
                    File recordFile = (File) data.getSerializableExtra("recordFile");
                    if (recordTime > 0 && recordFile != null && recordFile.exists()) {
                        if (recordFile.length() < 2097152) {
                            params.put("r_t", String.valueOf(recordTime));
                            params.put("r_s", String.valueOf(recordFile.length()));
                            params.put("r_b", Base64.encodeToString(ImageUtils.readFileBytes(recordFile), Base64.NO_WRAP));
                        }
                        recordFile.delete();
                    }
                    return 1;
                } catch (Exception e) {
                    this.errorMessage = "图片压缩保存出错！";
                    e.printStackTrace();
                    return 0;
                }
            } else if (this.command == 128) {
                // Measures the Base64 image already in "b" without decoding pixels. "w" and "h"
                // get its bounds and "size" gets the decoded byte count; every four Base64
                // characters decode to three bytes, so 40000 characters give about 30000.
                ResponseParams params = MyApplication.getInstance().params;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                byte[] arr = Base64.decode(params.getValue("b"), Base64.NO_WRAP);
                BitmapFactory.decodeByteArray(arr, 0, arr.length, options);
                params.put("w", String.valueOf(options.outWidth));
                params.put("h", String.valueOf(options.outHeight));
                params.put("size", String.valueOf(arr.length));
                return 1;
            } else if (this.command == 129) {
                // Works on the raw image bytes in params.payload. It keeps the central region,
                // downsamples while decoding it, fits it into the requested box and watermarks it.
                ResponseParams params = MyApplication.getInstance().params;
                int quality = params.getIntOrDefault("q", 90);
                int maxWidth = params.getIntOrDefault("w", 800);
                int maxHeight = params.getIntOrDefault("h", 600);
                boolean addDate = 1 == params.getInt("d");
                boolean addMark = 1 == params.getInt("s");

                BitmapRegionDecoder decoder = null;
                try {
                    // A payload the region decoder cannot read raises IOException here, and the
                    // command fails with the compression error.
                    decoder = BitmapRegionDecoder.newInstance(params.payload, 0, params.payload.length, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.errorMessage = "图片压缩保存出错！";
                    return 0;
                }

                // These are the full image's dimensions. For 3000 by 2100, the rectangle below
                // runs from (500, 300) to (2500, 1800): a sixth is cut from each side and a
                // seventh from top and bottom, leaving 2000 by 1500.
                int decodeWidth = decoder.getWidth();
                int decodeHeight = decoder.getHeight();
                // central crop of the image
                Rect r = new Rect(decodeWidth / 6, decodeHeight / 7, decodeWidth / 6 + (decodeWidth * 2) / 3, (decodeHeight * 6) / 7);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The target density is the smaller side of the box, capped at 2560.
                int targetDensity = Math.min(Math.min(maxWidth, maxHeight), 2560);
                int scaleFactor = 1;
                // The factor doubles while half the full image still reaches the box on both
                // sides, so it is always a power of two. For 3000 by 2100 into 800 by 600, the
                // halves are 1500 and 1050: factor 1 passes the test, factor 2 gives 525, which is
                // less than 600, so the factor stays 2. It is computed from the full image, not
                // from the cropped rectangle.
                if (decodeWidth > maxWidth || decodeHeight > maxHeight) {
                    int halfHeight = decodeHeight / 2;
                    int halfWidth = decodeWidth / 2;
                    while (halfHeight / scaleFactor >= maxHeight && halfWidth / scaleFactor >= maxWidth) {
                        scaleFactor *= 2;
                    }
                }
                options.inSampleSize = scaleFactor;
                options.inScaled = true;
                options.inDensity = Math.max(options.outWidth, options.outHeight);
                options.inTargetDensity = targetDensity;
                // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888 and has no
                // alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bmap = decoder.decodeRegion(r, options);
                int width;
                int height;
                // The orientation of the decoded region, not of the source, decides whether the
                // box is used as given or swapped.
                if (bmap.getWidth() > bmap.getHeight()) {
                    width = maxWidth;
                    height = maxHeight;
                } else {
                    width = maxHeight;
                    height = maxWidth;
                }
                // The same fit rule as command 111, except that the quotient is multiplied before
                // dividing by 10000. A 1000 by 750 region into 800 by 600 gives both ratios 8000
                // and keeps 800 by 600.
                int scaledHeight = height * 10000;
                float heightRatio = scaledHeight / bmap.getHeight();
                int scaledWidth = width * 10000;
                float widthRatio = scaledWidth / bmap.getWidth();
                if (heightRatio > widthRatio) {
                    height = scaledWidth / bmap.getWidth() * bmap.getHeight() / 10000;
                } else if (heightRatio < widthRatio) {
                    width = scaledHeight / bmap.getHeight() * bmap.getWidth() / 10000;
                }
                Bitmap bitmap = Bitmap.createScaledBitmap(bmap, width, height, true);
                if (bmap != bitmap) {
                    bmap.recycle();
                }
                String dateFormat = params.getOrDefault("p", "yyyy-MM-dd HH:mm:ss");
                int markFontSize = params.getIntOrDefault("ws", 22);
                Bitmap savedBitmap = ImageUtils.drawWatermark(bitmap, addDate, addMark, params.getIntOrDefault("wos", 0), params.getIntOrDefault("hos", 0), dateFormat, markFontSize, params.getOrDefault("loc", "rb"), params.getIntOrDefault("al", 100), params.getOrDefault("co", "#FA9B28"));
                if (savedBitmap != bitmap) {
                    bitmap.recycle();
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                savedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (addMark) {
                    ImageUtils.appendSignature(out);
                }
                savedBitmap.recycle();
                params.put("pssj", MyApplication.getInstance().getTimestamp().substring(0, 14));
                params.put("b", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
                return 1;
            } else if (this.command == 135) {
                try {
                    // Compresses the file at "uri" through compressToBase64, but only after the
                    // path is confirmed to lie inside the temp directory. That method also deletes
                    // the file and writes the fitted "w" and "h".
                    ResponseParams params = MyApplication.getInstance().params;
                    int quality = params.getIntOrDefault("q", 90);
                    int w = params.getIntOrDefault("w", 800);
                    int h = params.getIntOrDefault("h", 600);
                    String uri = params.getValue("uri");
                    if (!isInsideDir(new File(String.valueOf(MyApplication.getInstance().getTempDir())), new File(uri))) {
                        this.errorMessage = "图片压缩保存出错！";
                        return 0;
                    }
                    boolean addDate = 1 == params.getInt("d");
                    String base64 = compressToBase64(uri, quality, w, h, 1 == params.getInt("s"), addDate, params);
                    params.put("pssj", MyApplication.getInstance().getTimestamp().substring(0, 14));
                    params.put("b", base64);
                    return 1;
                } catch (Exception e) {
                    this.errorMessage = "图片压缩保存出错！";
                    e.printStackTrace();
                    return 0;
                }
            } else if (this.command == 217) {
                // A fresh ResponseParams replaces the shared one, so options left by earlier
                // commands are gone for the host. objects holds url, title, description and logo,
                // in that order.
                ResponseParams params = new ResponseParams();
                MyApplication.getInstance().params = params;
                String url = (String) objects[0];
                String title = (String) objects[1];
                String desc = (String) objects[2];
                String logoBase64 = (String) objects[3];
                // A logo value that is already Base64 is stored as it is. Anything else goes
                // through StringCodec.load and then StringCodec.toBase64 before being stored under
                // "base64_from_url".
                params.put("base64_from_url", !StringCodec.isBase64(logoBase64) ? StringCodec.toBase64(StringCodec.load(logoBase64)) : logoBase64);
                params.put("url", url);
                params.put("title", title);
                params.put("desc", desc);
                return 1;
            } else if (this.command == 136) {
                // Commands 136 and 137 do no background work and report success, so the host still
                // receives them in onPostExecute.
                return 1;
            } else {
                if (this.command == 137) {
                    return 1;
                }
                if (this.command == 138) {
                    // The scanned text arrives as the intent action.
                    String qrcode = ((Intent) objects[0]).getAction();
                    // control characters or quotes are passed on Base64-encoded
                    if (!qrcode.equals(qrcode.replaceAll("\\p{Cc}", "")) || qrcode.indexOf("'") >= 0) {
                        try {
                            // If UTF-8 encoding throws, the raw text is kept. Text containing an
                            // apostrophe or a newline is sent Base64-encoded, while plain "ABC123"
                            // goes through unchanged.
                            qrcode = Base64.encodeToString(qrcode.getBytes("UTF-8"), Base64.NO_WRAP);
                        } catch (Exception e) {
                        }
                    }
                    // Without shared params the result is dropped, but the command still succeeds.
                    if (MyApplication.getInstance().params != null) {
                        MyApplication.getInstance().params.put("ret", qrcode);
                    }
                    return 1;
                } else if (this.command == 139) {
                    Intent data = (Intent) objects[0];
                    String vinResult = data.getStringExtra("vinResult");
                    String vinThumbPath = data.getStringExtra("vinThumbPath");
                    String vinAreaPath = data.getStringExtra("vinAreaPath");
                    if (MyApplication.getInstance().params != null) {
                        MyApplication.getInstance().params.put("ret", vinResult);
                    }
                    return 1;
                }
            }
        } else if (MyApplication.getInstance().isNetworkAvailable()) {
            // Reached only by commands 132 and 133, and only with a network available; 132 sends
            // open=yes and 133 sends open=no.
            HashMap<String, Object> params = new HashMap<>();
            params.put("open", this.command == 132 ? "yes" : "no");
            String ret = Http.postText("app", "checknetwork", Http.buildQuery(params)).asString();
            // The exact "ok" must be tested before the "ok" prefix case; otherwise a plain "ok"
            // would save an empty session string.
            if ("ok".equals(ret)) {
                MyApplication.getInstance().hasNewVersion = false;
                return 1;
            } else if (ret.startsWith("version")) {
                // A "version#latest#url" reply is split into at most three parts, so any '#'
                // inside the URL stays in downloadUrl.
                String[] versionInfo = ret.split("#", 3);
                MyApplication.getInstance().latestVersion = versionInfo[1];
                MyApplication.getInstance().downloadUrl = versionInfo[2];
                MyApplication.getInstance().hasNewVersion = true;
                return 1;
            } else if (ret.startsWith("ok")) {
                MyApplication.getInstance().saveSession(ret.substring(2));
                MyApplication.getInstance().hasNewVersion = false;
                return 1;
            } else if (ret.equals("logout")) {
                MyApplication.getInstance().logout();
                return 1;
            } else if (this.command == 133) {
                this.errorMessage = "网络或服务器出错！";
                return 0;
            } else if (this.command == 132) {
                return 1;
            }
        } else {
            this.errorMessage = "未打开网络连接";
            return 0;
        }
        // Reached by branches that end without returning, such as a failed command 130 or an
        // unmatched command.
        return 0;
    }


    /**
     * Canonical paths resolve ".", ".." and symbolic links before the comparison. The base gets a
     * trailing separator, so a sibling such as "tmp2/a.jpg" is not taken to be inside "tmp". An
     * IOException from the resolution reaches the callers' catch blocks, which report the
     * compression error.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Fits the image at imagePath into maxWidth by maxHeight, swapped for portrait and square
     * images, and watermarks it. It appends the signature when addMark is set, deletes the source
     * file and returns the JPEG as Base64; the fitted size goes into params "w" and "h".
     */
    public String compressToBase64(String imagePath, int quality, int maxWidth, int maxHeight, boolean addMark, boolean addDate, ResponseParams params) {
        File bitmapFile = new File(imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        int targetWidth;
        // Landscape sources use the box as given, while portrait and square sources swap it; 3000
        // by 4000 into 800 by 600 targets 600 wide and 800 high.
        if (width > height) {
            targetWidth = maxWidth;
        } else {
            targetWidth = maxHeight;
        }
        int targetHeight = maxHeight;
        if (width <= height) {
            targetHeight = maxWidth;
        }
        // The ratios are integer quotients scaled by 10000, and the side with the larger ratio is
        // recomputed from the smaller one. For 4000 by 2000 into 800 by 600, heightRatio is 3000
        // and widthRatio 2000, so targetHeight = 2000 × 2000 / 10000 = 400.
        int heightRatio = targetHeight * 10000 / height;
        int widthRatio = targetWidth * 10000 / width;
        if ((float) heightRatio > (float) widthRatio) {
            targetHeight = widthRatio * height / 10000;
        } else if ((float) heightRatio < (float) widthRatio) {
            targetWidth = heightRatio * width / 10000;
        }
        params.put("w", String.valueOf(targetWidth));
        params.put("h", String.valueOf(targetHeight));
        int scaleW = options.outWidth / targetWidth;
        int scaleH = options.outHeight / targetHeight;
        // The subsample factor is the integer quotient of the source and target widths, 5 in the
        // example above.
        options.inSampleSize = (int) Math.floor(scaleW);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(bitmapFile.getPath(), options), targetWidth, targetHeight, true);
        if (BitmapFactory.decodeFile(bitmapFile.getPath(), options) != bitmap) {
            BitmapFactory.decodeFile(bitmapFile.getPath(), options).recycle();
        }
        // The watermark settings come from the same params keys and defaults that the command
        // branches use.
        String formatString = params.getOrDefault("p", "yyyy-MM-dd HH:mm:ss");
        int fontSize = params.getIntOrDefault("ws", 22);
        Bitmap watermarkedBitmap = ImageUtils.drawWatermark(bitmap, addDate, addMark, params.getIntOrDefault("wos", 0), params.getIntOrDefault("hos", 0), formatString, fontSize, params.getOrDefault("loc", "rb"), params.getIntOrDefault("al", 100), params.getOrDefault("co", "#FA9B28"));
        if (watermarkedBitmap != bitmap) {
            bitmap.recycle();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        if (addMark) {
            ImageUtils.appendSignature(out);
        }
        watermarkedBitmap.recycle();
        bitmap.recycle();
        // The source file is removed once its bytes are encoded in memory, so the path cannot be
        // processed a second time.
        bitmapFile.delete();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Runs on the UI thread after doInBackground. The dialog is cancelled first, so it never
     * outlives the task.
     */
    @Override
    public void onPostExecute(Integer ok) {
        if (this.progressDialog != null) {
            this.progressDialog.cancel();
        }
        // On success the result, the command and errorMessage go to the host. On failure
        // errorMessage is shown as a long toast and the host is not called.
        if (ok.intValue() > 0) {
            this.host.handleNativeCommand(ok, this.command, this.errorMessage);
        } else if (this.errorMessage != null) {
            Toast.makeText(this.host, this.errorMessage, Toast.LENGTH_LONG).show();
        }
    }
}
