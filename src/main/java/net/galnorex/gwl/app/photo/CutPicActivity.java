/*
 * Shows a source image under a CutPicView overlay and returns where the chosen band starts, as a
 * fraction of the displayed image height. onCreate reads the uri, target size w/h (default
 * 800x600) and an optional base64 image b from app-wide params; if b is given, its decoded
 * dimensions replace w and h. Loading waits for window focus, when the views have sizes.
 * CutPicView reads getDisplayedHeight and getCutViewHeight to set its limits.
 */
package net.galnorex.gwl.app.photo;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.R;

import app.media.BaseWebActivity;

public class CutPicActivity extends BaseWebActivity {

    public ImageView sourceImage;
    public CutPicView cutView;

    public String imageUri;
    public int targetWidth;
    public int targetHeight;
    public String base64Image;

    @TargetApi(13)
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cutpic);
        setTitle("照片裁剪");        //child title

        sourceImage = (ImageView) findViewById(R.id.cutpic_source);
        cutView = (CutPicView) findViewById(R.id.cutView);

        imageUri = MyApplication.instance.params.getValue("uri");
        if(!imageUri.startsWith("http")){
            imageUri = "file://" + imageUri;
        }

        targetWidth = MyApplication.instance.params.getIntOrDefault("w", 800);
        targetHeight = MyApplication.instance.params.getIntOrDefault("h", 600);

        base64Image = MyApplication.instance.params.getValue("b");
        if(!base64Image.isEmpty()){
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode allocates no bitmap and only fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
            byte[] data = Base64.decode(base64Image, Base64.NO_WRAP);
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            targetWidth = options.outWidth;
            targetHeight = options.outHeight;
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This runs on every focus change, so the image is decoded or loaded again each time.
        if(!base64Image.isEmpty()){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight, sourceImage.getWidth(), sourceImage.getHeight());
            options.inJustDecodeBounds = false;
            byte[] data = Base64.decode(base64Image, Base64.NO_WRAP);
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            sourceImage.setImageBitmap(bm);
        }else {
            ImageSize targetSize = new ImageSize(sourceImage.getWidth(), sourceImage.getHeight());

            ImageLoader.getInstance().loadImage(imageUri, targetSize, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                    sourceImage.setImageBitmap(bitmap);
                }
            });
        }

        // The band is resized only when the image fills the view's full height: view height times
        // w/h times 600/800, e.g. 810 * 800 / 600 * 600 / 800 = 810.
        if(getDisplayedHeight() == sourceImage.getHeight()){
            int newRectHeight = sourceImage.getHeight() * targetWidth / targetHeight * 600 / 800;
            cutView.setRectHeight(newRectHeight);
        }
    }

    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight, int imgWidth, int imgHeight) {
        // Raw height and width of image
        final int height = reqHeight;
        final int width = reqWidth;
        int inSampleSize = 1;

        // Example: requested 4000x3000 into a 1000x750 view halves to 2000x1500. Since 2000 > 1000
        // and 1500 > 750, the size becomes 2, then 1000 > 1000 fails, so 2 is returned. Sizes not
        // larger than the view give 1.
        if (height > imgHeight || width > imgWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > imgHeight)
                    && ((halfWidth / inSampleSize) > imgWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public void clickHandler(View view){

        if(view.getId() == R.id.cutFinishBtn){       //裁剪图片
            Intent intent=new Intent();
            // The ratio is carried as the intent's action string, e.g. a band 200 px below the
            // image top over 810 px displayed gives "0.24691358".
            float uriRate =cutView.getCutHeight()*1.0f/getDisplayedHeight();      //图片在父容器内
            intent.setAction(String.valueOf(uriRate));

            setResult(RESULT_OK,intent);
            finish();
        }
    }

    public final int getCutViewHeight(){
        return cutView.getHeight();
    }

    public final int getDisplayedHeight(){
        // 设置图片后，图片有自适应的大小
        int possibleCutH = targetHeight * sourceImage.getWidth() / targetWidth;
        return Math.min(possibleCutH, sourceImage.getHeight());
    }

}
