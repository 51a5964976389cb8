/*
 * Handles a tap on a thumbnail in the selected strip. It removes the thumbnail, unchecks and drops
 * the matching grid selection, refreshes the grid and updates the confirm count.
 */
package app.camera;

import android.view.View;

import java.util.ArrayList;

import net.galnorex.gwl.app.ChoicePicActivity;

public final class SelectedPicRemover implements View.OnClickListener {

	private final ChoicePicActivity activity;

	public SelectedPicRemover(ChoicePicActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.selectedImageLayout.removeView(v);
		PhotoGridAdapter adapter = activity.adapter;
		String path = v.getTag().toString();
		// 取消网格中对应图片的选中状态
		for (PhotoGridAdapter.PhotoTag tag : (ArrayList<PhotoGridAdapter.PhotoTag>) adapter.selected) {
			if (tag.path.equals(path)) {
				tag.checkBox.setChecked(false);
				adapter.selected.remove(tag);
				adapter.notifyDataSetChanged();
				break;
			}
		}
		activity.confirmButton.setText("已选择(" + activity.selectedImageLayout.getChildCount() + ")张");
	}
}
