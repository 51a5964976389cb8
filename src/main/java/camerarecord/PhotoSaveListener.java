/*
 * Writes each image from an ImageReader to a timestamped .jpg file in the application temp
 * directory. It records the path on the activity and in the application params under "uri". It
 * then sends the activity's handler a message with what 0 carrying the path, the value
 * RecordResultHandler acts on.
 */
package camerarecord;

import android.media.Image;
import android.media.ImageReader;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.camera2.Camera2RecordActivity;

import app.util.ScriptBuilder;

public final class PhotoSaveListener implements ImageReader.OnImageAvailableListener {
    public final Camera2RecordActivity activity;

    public PhotoSaveListener(Camera2RecordActivity camera2RecordActivity) {
        this.activity = camera2RecordActivity;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireNextImage();
        // All remaining bytes of the first plane are copied into an array sized to fit them.
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        // The name has one-second resolution, so two images saved in the same second share a name
        // and the later write replaces the earlier file.
        String fileName = ScriptBuilder.concat("IMG_", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), ".jpg");
        File imgFile = new File(MyApplication.instance.getTempDir(), fileName);
        // The path is stored on the activity and in params before the write, so both hold it
        // even if the write fails.
        this.activity.picturePath = imgFile.getAbsolutePath();
        MyApplication.instance.params.put("uri", this.activity.picturePath);
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(this.activity.picturePath);
            output.write(data, 0, data.length);
            Message message = new Message();
            message.what = 0;
            message.obj = this.activity.picturePath;
            // The message is sent only after the write succeeded; an IOException prints its trace
            // and sends nothing.
            this.activity.handler.sendMessage(message);
            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        } catch (Throwable th) {
            // Any other throwable closes the stream and is rethrown, leaving the method before
            // image.close().
            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            throw th;
        }
        // Closing the image returns its buffer to the reader so further images can be acquired.
        image.close();
    }
}
