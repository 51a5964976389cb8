/*
 * Backs a photo-picking grid in which each cell shows a thumbnail of one image path and a
 * checkbox. Tapping a cell toggles its checkbox, adds or removes a matching thumbnail in the
 * ChoicePicActivity's selected strip, and updates the confirm button's count. Selection state
 * lives in the selected list of PhotoTag objects, which getView consults to restore checkboxes on
 * recycled cells. SelectedPicRemover undoes a selection from the strip side, so both classes must
 * keep the strip, the selected list and the checkboxes in step.
 */
package app.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.util.ScriptBuilder;
import net.galnorex.gwl.app.ChoicePicActivity;
import net.galnorex.gwl.app.R;

public final class PhotoGridAdapter extends BaseAdapter {
    public List<String> paths;
    public Context context;
    /** 选择的图片集合 */
    public ArrayList selected;
    /** 图片显示配置 */
    public DisplayImageOptions displayOptions;

    /**
     * 图片集Grid控件适配器，显示所有图片路径集合的ImageView
     * @param context 上下文对象
     * @param paths 图片绝对路径集合
     */
    public PhotoGridAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths;
        selected = new ArrayList();
        //设置通用显示配置
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Stub, empty and error drawables cover loading, a missing URI and a failed decode. Images
        // are cached in memory and on disk.
        int loading = R.drawable.ic_stub;
        builder.showImageOnLoading(loading);
        int empty = R.drawable.ic_empty;
        builder.showImageForEmptyUri(empty);
        int error = R.drawable.ic_error;
        builder.showImageOnFail(error);
        builder.cacheInMemory(true).cacheOnDisk(true);
        displayOptions = builder.build();
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only missing views are inflated. Recycled ones are rebound below with a fresh tag and
        // click listener, so nothing from a previous position carries over.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.imgsitem, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.imageView1);
        CheckBox checkBox = convertView.findViewById(R.id.checkBox1);
        StringBuilder uriBuilder = ScriptBuilder.newBuilder("file://");
        uriBuilder.append(paths.get(position));
        String imageUri = uriBuilder.toString();
        //显示小图
        ImageLoader.getInstance().displayImage(imageUri, imageView, displayOptions);

        // A new tag is created on each bind. Because PhotoTag compares by path, contains and
        // remove on selected still find the entry stored from an earlier bind.
        PhotoTag tag = new PhotoTag();
        tag.checkBox = checkBox;
        tag.path = paths.get(position);
        convertView.setTag(tag);

        //点击图片
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //根据控件的Tag获取PhotoTag实例，包含当前点击的的图片路径和CheckBox控件
                PhotoTag photoTag = (PhotoTag) v.getTag();
                //改变Checked标记
                photoTag.checkBox.setChecked(!photoTag.checkBox.isChecked());
                // This is read after the toggle, so true means the image has just been selected.
                boolean isChecked = photoTag.checkBox.isChecked();
                // The adapter's context has to be a ChoicePicActivity, otherwise this cast throws.
                ChoicePicActivity activity = (ChoicePicActivity) context;
                String path = photoTag.path;
                Objects.requireNonNull(activity);
                //添加或者删除被选择的图片添加到已选择的LinearLayout中
                //已经选择了，则需要删除
                if (!isChecked) {
                    // Strip thumbnails carry their path as their tag, so the first one with this
                    // path is removed.
                    for (int i = 0; i < activity.selectedImageLayout.getChildCount(); i++) {
                        if (path.equals(activity.selectedImageLayout.getChildAt(i).getTag())) {
                            activity.selectedImageLayout.removeViewAt(i);
                            break;
                        }
                    }
                }
                //是否没选择，新增一个ImageView则需要新增
                else {
                    // Thumbnails are square and 5 pixels smaller than the content layout's
                    // measured height, for example 100x100 for a height of 105, with a 5 pixel gap
                    // on the left.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            activity.contentLayout.getMeasuredHeight() - 5,
                            activity.contentLayout.getMeasuredHeight() - 5);
                    params.leftMargin = 5;
                    ImageView imageView = new ImageView(activity);
                    imageView.setLayoutParams(params);
                    String imageUri = ScriptBuilder.concat("file://", path);
                    //显示小图
                    ImageLoader.getInstance().displayImage(imageUri, imageView);
                    //删除图片
                    imageView.setOnClickListener(new SelectedPicRemover(activity));
                    imageView.setTag(path);
                    activity.selectedImageLayout.addView(imageView);
                }
                // The count comes from the strip's children, not from selected.
                activity.confirmButton.setText("已选择(" + activity.selectedImageLayout.getChildCount() + ")张");
                //选中则加入选择列表
                if (isChecked) {
                    selected.add(photoTag);
                }
                //去除
                else {
                    selected.remove(photoTag);
                }
            }
        });
        // This runs after the listener and tag are set, so a recycled cell shows the checked state
        // of its current path.
        tag.checkBox.setChecked(selected.contains(tag));
        return convertView;
    }

    /**
     * Equality and hash use only path, so path must be set before a tag is compared or stored in a
     * hash-based collection.
     */
    public final class PhotoTag {
        public CheckBox checkBox;
        public String path;

        @Override
        public boolean equals( Object o ) {
            if (o instanceof PhotoTag) {
                return path.equals(((PhotoTag) o).path);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
