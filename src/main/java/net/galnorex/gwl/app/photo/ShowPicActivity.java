/*
 * Shows one image for preview and reports the user's choice through the application-wide params
 * store rather than through intent extras. onCreate reads "uri", "b" and "invisible" from that
 * store and hides the buttons named in "invisible". It then either downloads the image with
 * ImageLoader when the uri starts with "http", or decodes the Base64 payload in "b", and fits the
 * image on screen with an image matrix. clickHandler turns the buttons into results: close,
 * delete, first, a quarter-turn rotation preview, and saving a rotated JPEG.
 */
package net.galnorex.gwl.app.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import views.ViewClicks;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.R;

import app.media.BaseWebActivity;
import app.media.ImageZoomListener;

public class ShowPicActivity extends BaseWebActivity {
    /**
     * Counts the quarter turns applied by the rotate button; only its value modulo 4 matters when
     * saving.
     */
    public int rotation = 0;
    /**
     * Size of the decoded bitmap, set once decoding finishes; the rotation pivots and the bounds
     * of the saved bitmap read these values.
     */
    public int imageWidth, imageHeight;
    public ShowPicActivity self;
    public ImageView imageView;
    public String imageUri, imageData;

    @Override
    public void clickHandler(View source) {
        switch(source.getId()) {
            case R.id.showpic_btn1: {
                finish();
                break;
            }
            case R.id.showpic_btn2: {
                // Each result sets "gn" in the shared params and returns RESULT_OK with an intent
                // that carries no extras, so the caller must read the params.
                MyApplication.instance.params.put("gn", "del");
                Intent intent = new Intent(this, MainActivity.class);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.showpic_btn3: {
                Matrix m = imageView.getImageMatrix();
                Matrix m1 = new Matrix();
                m1.set(m);
                // Pre-rotating composes the turn in image coordinates around the bitmap center, on
                // top of the current fit-to-screen transform; only the display changes here.
                m1.preRotate(90, imageWidth / 2, imageHeight / 2);
                imageView.setImageMatrix(m1);
                rotation++;
                break;
            }
            case R.id.showpic_btn4: {
                MyApplication.instance.params.put("gn", "first");
                Intent intent = new Intent(this, MainActivity.class);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.showpic_btn5: {
                // Whole turns leave the image unchanged, so 4 or 8 presses close the screen
                // without a result. Five presses rotate by 450 degrees, which is the same as one
                // quarter turn.
                if(rotation % 4 != 0) {
                    Matrix m = new Matrix();
                    m.setRotate(rotation * 90, imageWidth / 2, imageHeight / 2);
                    // An odd number of quarter turns swaps the sides, so an 800x600 bitmap comes
                    // back as 600x800, and those sizes are written to "w" and "h".
                    Bitmap tmpBitmap = Bitmap.createBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap(), 0, 0, imageWidth, imageHeight, m, true);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                    MyApplication.instance.params.put("gn", "rotate");
                    MyApplication.instance.params.put("w", tmpBitmap.getWidth() + "");
                    MyApplication.instance.params.put("h", tmpBitmap.getHeight() + "");
                    MyApplication.instance.params.put("b", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
                    // The rotated copy is released once its JPEG bytes have been captured.
                    tmpBitmap.recycle();
                    Intent intent = new Intent(this, MainActivity.class);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
                break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        self = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_editor_activity);
        setTitle("照片预览");
        imageView = findViewById(R.id.cutpic_source);
        final TextView infoView = findViewById(R.id.picinfo_tv);
        imageView.setOnTouchListener(new ImageZoomListener());

        String uri = MyApplication.instance.params.getValue("uri");
        try {
            // If decoding fails, the raw value is kept.
            uri = URLDecoder.decode(uri, "UTF-8");
        } catch(Exception e) {
        }
        imageUri = uri;
        imageData = MyApplication.instance.params.getValue("b");
        // "invisible" is a '#'-separated list, and unknown names are ignored; for example,
        // "delete#rotate" hides the delete and rotate buttons.
        String[] invisibles = MyApplication.instance.params.getValue("invisible").split("#");
        for(int i = 0; i < invisibles.length; i++) {
            switch(invisibles[i]) {
                case "delete": {
                    ViewClicks.hide(self, R.id.showpic_btn2);
                    break;
                }
                case "first": {
                    ViewClicks.hide(self, R.id.showpic_btn4);
                    break;
                }
                case "rotate": {
                    ViewClicks.hide(self, R.id.showpic_btn3);
                    break;
                }
            }
        }
        // Subtracted from the display height, so the fit below uses only the remaining height.
        final int statusBarHeight = getIntent().getIntExtra("statusBarHeight", 0);
        try {
            if(imageUri.startsWith("http")) {
                // Loading is asynchronous, so the view stays empty and the size fields stay 0
                // until onLoadingComplete runs.
                ImageLoader.getInstance().loadImage(imageUri, new SimpleImageLoadingListener() {
                    @Override
                    public final void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The downloaded bitmap is re-encoded as PNG and decoded again so that
                        // options reports its size; the KB shown is the size of that PNG, not of
                        // the download.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        byte[] buffer = bos.toByteArray();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        Bitmap bi = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                        imageView.setImageBitmap(bi);
                        imageWidth = options.outWidth;
                        imageHeight = options.outHeight;
                        Matrix m = imageView.getImageMatrix();
                        Display display = getWindowManager().getDefaultDisplay();
                        int dw = display.getWidth(), dh = display.getHeight() - statusBarHeight;
                        float sw = dw / (float) options.outWidth, sh = dh / (float) options.outHeight;
                        // The smaller ratio fits the whole image. In a 1080x1860 area, a 2160x1080
                        // image gives ratios of 0.5 and 1.72, so 0.5 is used. The translate shifts
                        // it by -540, and halving it about its center x of 1080 spans 540..1620,
                        // which lands at 0..1080.
                        float ratio = sw < sh ? sw : sh;
                        m.setTranslate((dw - options.outWidth) / 2, (dh - options.outHeight) / 3);
                        m.preScale(ratio, ratio, imageWidth / 2, imageHeight / 2);
                        imageView.setImageMatrix(m);
                        infoView.setText(imageWidth + "*" + imageHeight + "\n" + buffer.length / 1024 + "KB");
                    }
                });
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                int len = 0;
                // An empty payload skips decoding and leaves len at 0, so the info line shows 0KB.
                if(!imageData.isEmpty()) {
                    byte[] buffer = Base64.decode(imageData, Base64.NO_WRAP);
                    len = buffer.length;
                    Bitmap bi = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
                    imageView.setImageBitmap(bi);
                }
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                Matrix m = imageView.getImageMatrix();
                Display display = getWindowManager().getDefaultDisplay();
                int dw = display.getWidth(), dh = display.getHeight() - statusBarHeight;
                float sw = dw / (float) options.outWidth, sh = dh / (float) options.outHeight;
                float ratio = sw < sh ? sw : sh;
                m.setTranslate((dw - options.outWidth) / 2, (dh - options.outHeight) / 3);
                m.preScale(ratio, ratio, imageWidth / 2, imageHeight / 2);
                imageView.setImageMatrix(m);
                infoView.setText(imageWidth + "*" + imageHeight + "\n" + len / 1024 + "KB");
            }
        } catch(Exception e) {
            // Failures while decoding or laying out the image are only logged.
            e.printStackTrace();
        }
    }
}
