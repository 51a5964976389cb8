/*
 * Shows the camera preview with a viewfinder frame. The take button asks for one JPEG, and the
 * close button leaves without setting a result.
 */
package net.galnorex.gwl.app;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;

import net.galnorex.gwl.app.barcode.ViewfinderView;

/**
 * Takes one photo through the framed preview; the JPEG bytes go to the shared params for request 129.
 */
public class TradActivity extends Activity implements Camera.PictureCallback {

    public CameraPreview preview;
    /**
     * Stays true while a picture is pending, so repeated taps do not call takePicture a second
     * time.
     */
    public boolean taking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trad);
        preview = (CameraPreview) findViewById(R.id.trad_preview);
        preview.setViewfinder((ViewfinderView) findViewById(R.id.trad_frame));
    }

    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.trad_take:
                if (!taking && preview.camera != null) {
                    taking = true;
                    try {
                        preview.camera.takePicture(null, null, this);
                    } catch (RuntimeException e) {
                        taking = false;
                    }
                }
                break;
            case R.id.trad_close:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // params must be set before this screen opens, or this line throws NullPointerException.
        MyApplication.getInstance().params.payload = data;
        setResult(RESULT_OK);
        finish();
    }
}
