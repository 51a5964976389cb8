/*
 * Image picker screen that queries MediaStore for image paths with their width and height, using
 * external storage and falling back to internal storage when that yields nothing. It shows the
 * paths in a grid through PhotoGridAdapter. The confirm button reads paths from the tags of the
 * children in selectedImageLayout, builds a result string and checks the count against the maximum
 * read from the shared app params. It then writes the count and string back to those params and
 * finishes with RESULT_OK.
 */
package net.galnorex.gwl.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import app.camera.PhotoGridAdapter;

import app.media.BaseWebActivity;

public class ChoicePicActivity extends BaseWebActivity
{
    public Button confirmButton;
    public GridView gridView;

    /**
     * -1 means no required count; a positive value is shown in the title and enforced on confirm.
     */
    public int maxCount = -1;

    /**
     * Maps each image path to its "width#height" string, filled from the query results.
     */
    public HashMap imageInfo;

    public RelativeLayout contentLayout;

    public LinearLayout selectedImageLayout;

    public PhotoGridAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_pic);

        // Show the 'up' action ("<" at the top-left); it closes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gridView = (GridView) findViewById(R.id.gridView1);

        // Collect image paths and their "width#height" sizes
        if (imageInfo == null)
            imageInfo = new HashMap<>();
        String[] columns = new String[]
                { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.WIDTH,
                        MediaStore.Images.ImageColumns.HEIGHT };
        // Selection and sort order come from the shared params under keys "s" and "o"; the
        // selection arguments array is empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                MyApplication.instance.params.getValue("s"), new String[]
                { }, MyApplication.instance.params.getValue("o"));
        ArrayList<String> imageList = new ArrayList<>();
        try
        {
            while (cursor.moveToNext())
            {
                String image = cursor.getString(0);
                imageList.add(image);
                imageInfo.put(image, cursor.getString(1) + "#" + cursor.getString(2));
            }
            // An exception, such as one from a null cursor, is printed, and the grid gets whatever
            // was read before it.
            cursor.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Internal storage is queried only when external storage gave no images.
        if (imageList.isEmpty())
        {
            cursor = getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, columns,
                    MyApplication.instance.params.getValue("s"), new String[]
                    { }, MyApplication.instance.params.getValue("o"));

            try
            {
                while (cursor.moveToNext())
                {
                    String image = cursor.getString(0);
                    imageList.add(image);
                    imageInfo.put(image, cursor.getString(1) + "#" + cursor.getString(2));
                }
                cursor.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Create the adapter and set it to display the data:
        adapter = new PhotoGridAdapter(ChoicePicActivity.this, imageList);
        gridView.setAdapter(adapter);

        contentLayout = (RelativeLayout) findViewById(R.id.relativeLayout2);
        selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);

        confirmButton = (Button) findViewById(R.id.chooseSellCar2Btn);

        // 获取最大选择数量
        maxCount = MyApplication.instance.params.getIntOrDefault("max", -1);

        // Titles read "choose one photo" or "choose N photos"; a zero or negative maxCount leaves
        // the title unchanged.
        if (maxCount == 1)
            this.setTitle("选择一张照片");
        else if (maxCount > 0)
            this.setTitle("选择" + maxCount + "张照片");
    }

    @Override
    public void clickHandler(View view)
    {
        if (view.getId() == R.id.chooseSellCar2Btn)
        {
            Intent resultIntent = new Intent();
            StringBuilder strRet = new StringBuilder();
            int num = 0;
            for (int i = 0; i < selectedImageLayout.getChildCount(); i++)
            {
                String imgPath = selectedImageLayout.getChildAt(i).getTag().toString();
                // Paths with no recorded size are skipped and not counted.
                String imgSize = (String) imageInfo.get(imgPath);

                if (imgPath == null || imgSize == null)
                {
                    continue;
                }
                num++;
                // Entries are joined by "$", each as width#height#path, e.g.
                // "1080#1920#/a.jpg$720#1280#/b.jpg".
                if (strRet.length() > 0)
                {
                    strRet.append("$");
                }
                strRet.append(imgSize);
                strRet.append("#");
                strRet.append(imgPath);
            }
            // When a count is required, any other number of usable selections shows an alert and
            // keeps the activity open.
            if (maxCount > 0 && num != maxCount)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChoicePicActivity.this);
                builder.setCancelable(false).setMessage("请选择" + maxCount + "张照片").setTitle("提示")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("确定", new CancelListener()).create().show();
                return;
            }
            // The result travels through the shared params under "num" and "ret"; the returned
            // Intent carries no extras.
            MyApplication.instance.params.put("num", String.valueOf(num));
            MyApplication.instance.params.put("ret", strRet.toString());
            ChoicePicActivity.this.setResult(RESULT_OK, resultIntent);
            ChoicePicActivity.this.finish();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The Up button closes this activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
