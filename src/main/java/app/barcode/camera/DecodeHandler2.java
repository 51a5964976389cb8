/*
 * Runs on the decode thread and handles preview frames (message 1) and quit (message 5). For each
 * frame it takes the preview-space framing rectangle and rotates the NV21 data in portrait. It
 * then either decodes with ZXing, filtering by resultPattern, or in mode 4 uploads a throttled
 * JPEG crop to an HTTP service and wraps any non-empty reply as a Result. The outcome goes to
 * activity.decodeHandler as message 3 with the Result, or message 2 when there is none. After
 * quit, running stays false and later messages are ignored.
 */
package app.barcode.camera;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.media.Http;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

import net.galnorex.gwl.app.barcode.BarcodeActivity;

public final class DecodeHandler2 extends Handler {

    public final BarcodeActivity activity;
    /**
     * Cleared by the quit message so frames still queued are dropped.
     */
    public boolean running = true;

    public DecodeHandler2(BarcodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        if (!running) {
            return; // 如果相机已关
        }
        switch(message.what){

            case 1: { //preview frame
                byte[] frame = (byte[])message.obj;

                CameraManager2 cameraManager = activity.cameraManager;
                // Null while no camera is open; then nothing is decoded and message 2 is sent.
                Rect rect = cameraManager.getFramingRectInPreview();
                Result result = null;

                if (rect != null) {
                    CameraConfigManager configManager = cameraManager.configManager;
                    Point screenResolution = configManager.screenResolution;
                    Point cameraResolution = configManager.cameraResolution;
                    boolean isVertical = screenResolution.x < screenResolution.y;
                    int dataWidth = isVertical ? Math.min(cameraResolution.x, cameraResolution.y) : Math.max(cameraResolution.x, cameraResolution.y);
                    int dataHeight = isVertical ? Math.max(cameraResolution.x, cameraResolution.y) : Math.min(cameraResolution.x, cameraResolution.y);

                    byte[] data;
                    if (isVertical) {
                        // 竖屏时将NV21预览数据顺时针旋转90度
                        int previewWidth = cameraResolution.x;
                        int previewHeight = cameraResolution.y;
                        int frameSize = previewWidth * previewHeight;
                        int index = frameSize * 3 / 2;
                        data = new byte[index];
                        int pos = 0;
                        for (int col = 0; col < previewWidth; col++) {
                            for (int row = previewHeight - 1; row >= 0; row--) {
                                data[pos] = frame[row * previewWidth + col];
                                pos++;
                            }
                        }
                        // Fills the interleaved chroma plane from the end backwards, walking
                        // source columns in pairs from the right; each pair keeps its original
                        // byte order.
                        index--;
                        for (int col = previewWidth - 1; col > 0; col -= 2) {
                            for (int row = 0; row < previewHeight / 2; row++) {
                                int offset = row * previewWidth + frameSize;
                                data[index] = frame[offset + col];
                                index--;
                                data[index] = frame[col - 1 + offset];
                                index--;
                            }
                        }
                    } else {
                        data = frame;
                    }

                    if (cameraManager.mode != 4) {
                        // Reads only the luma bytes inside the rectangle of the dataWidth x
                        // dataHeight buffer; false means no horizontal mirroring.
                        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, rect.left, rect.top, rect.width(), rect.height(), false);
                        BinaryBitmap in = new BinaryBitmap(new HybridBinarizer(source));
                        Result ret = null;

                        try {
                            ret = cameraManager.multiFormatReader.decodeWithState(in);

                        } catch (ReaderException re) {
                            re.printStackTrace();
                        } finally {
                            // Resets the reader after every attempt so its state does not carry
                            // over to the next frame.
                            cameraManager.multiFormatReader.reset();
                        }

                        if (ret != null) {
                            String resultPattern = cameraManager.resultPattern;
                            //验证识别结果
                            if (resultPattern == null || resultPattern.isEmpty() || Pattern.matches(cameraManager.resultPattern, ret.getText())) {
                                result = ret;
                            }
                        }
                    } else if (System.currentTimeMillis() - cameraManager.lastUploadTime > cameraManager.uploadInterval) {
                        cameraManager.lastUploadTime = System.currentTimeMillis();
                        int previousCount = cameraManager.uploadCount;
                        int count = previousCount + 1;
                        cameraManager.uploadCount = count;
                        if (previousCount > 5) {
                            cameraManager.uploadInterval = 2000;
                        }
                        if (count > 10) {
                            cameraManager.uploadInterval = 3000;
                        }
                        if (count > 20) {
                            cameraManager.uploadInterval = 10000;
                        }

                        Point previewSize = cameraManager.configManager.cameraResolution;
                        // Width and height are swapped to match the buffer rotated in portrait only.
                        int previewWidth = isVertical ? previewSize.y : previewSize.x;
                        int previewHeight = isVertical ? previewSize.x : previewSize.y;

                        // 将扫码框内图像压缩为JPEG后提交识别
                        YuvImage newImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        newImage.compressToJpeg(rect, 80, stream);
                        // NO_WRAP keeps the Base64 on one line with no line breaks.
                        String imageBase64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("zp", imageBase64);

                        // The HTTP call runs on this thread, so no other message is handled until
                        // it returns.
                        String text = Http.postText("tymocr", "cx", Http.buildQuery(params)).asString();

                        if (!text.isEmpty()) {
                            // Only the text is known, so the Result has no raw bytes, points or
                            // format.
                            result = new Result(text, null, null, null);
                        }
                    }
                }

                DecodeHandler handler = activity.decodeHandler;
                if(result != null){
                    // Without a decode handler on the activity, the result is dropped and nothing
                    // is sent.
                    if(handler==null) return;
                    Message.obtain(handler, 3, result).sendToTarget();
                }

                else{
                    if(handler==null) return;
                    Message.obtain(handler, 2).sendToTarget();
                }

            }
            break;

            case 5:{ //quit
                running = false;
                // Stops this thread's looper, which ends DecodeThread.run.
                Looper.myLooper().quit();
            }
            break;
        }
    }

}
