/*
 * Lets the user keep or discard a photo that is already written to a file. onCreate reads the path
 * and a rotation from the starting intent and decodes the file. It keeps the bitmap that
 * CameraUtils.rotateBitmap returns for that rotation in upright, and both the screen and
 * writeUpright use it. OK rewrites the file only for a nonzero rotation and reports RESULT_OK; any
 * other click deletes the file and reports RESULT_CANCELED, and both paths finish the screen.
 */
package net.galnorex.gwl.app.camera2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.idl.face.platform.ui.utils.CameraUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.galnorex.gwl.app.R;

import camerarecord.CameraRecordConstants;

/**
 * Shows the photo just taken, upright. OK keeps it (turned upright in its file), cancel deletes it.
 */
public class Camera2RecordFinishActivity extends Activity implements View.OnClickListener {
    public String picturePath;
    public int rotation;
    public Bitmap upright;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2_record_finish);
        picturePath = getIntent().getStringExtra(CameraRecordConstants.picPathExtraKey);
        // Without the extra the rotation is 0, so OK then leaves the file as it is.
        rotation = getIntent().getIntExtra("rotation", 0);
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        // A missing or undecodable file gives null; upright then stays null, the image stays empty
        // and writeUpright writes nothing.
        if (bitmap != null) {
            upright = CameraUtils.rotateBitmap(bitmap, rotation);
            ((ImageView) findViewById(R.id.record_finish_image)).setImageBitmap(upright);
        }
        findViewById(R.id.record_finish_ok).setOnClickListener(this);
        findViewById(R.id.record_finish_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.record_finish_ok) {
            // With rotation 0 the file already matches what is shown, so it is not re-encoded.
            if (rotation != 0) {
                writeUpright();
            }
            setResult(RESULT_OK);
        } else {
            new File(picturePath).delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The capture sets no JPEG orientation, so the file gets the upright picture that is shown.
     */
    public void writeUpright() {
        // Reached when the file could not be decoded; the file is then kept as it was.
        if (upright == null) {
            return;
        }
        try {
            FileOutputStream output = new FileOutputStream(picturePath);
            upright.compress(Bitmap.CompressFormat.JPEG, 100, output);
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
