/*
 * Spaces grid items. Inner side edges get half the spacing each, so two neighbours add up to one
 * full gap. Outer edges get none, and every item gets the full spacing on top.
 */
package com.syvono.app.huawei2.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpaceDecoration extends RecyclerView.ItemDecoration {
	private final int spanCount;
	private final int spacing;

	public GridSpaceDecoration(int spanCount, int spacing) {
		this.spanCount = spanCount;
		this.spacing = spacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		final int position = parent.getChildLayoutPosition(view);
		// The column is position modulo spanCount; for example, with spanCount 3 and spacing 20,
		// position 3 is column 0 (left 0, right 10) and position 4 is column 1 (left 10, right
		// 10).
		if (position % spanCount == 0) {
			// 最左边的第一个
			outRect.left = 0;
		} else {
			outRect.left = spacing / 2;
		}

		if (position % spanCount == spanCount - 1) {
			// 最右边的最后一个
			outRect.right = 0;
		} else {
			outRect.right = spacing / 2;
		}

		// Applies to every row, the first one included.
		outRect.top = spacing;
	}
}
