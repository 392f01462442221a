/*
 * Gives each list item a top gap of topSpacing, except the first item, which gets 1 pixel.
 */
package com.syvono.app.huawei2.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView条目顶部间距
 */
public class TopSpaceDecoration extends RecyclerView.ItemDecoration {

	private final int topSpacing;

	public TopSpaceDecoration(int topSpacing) {
		this.topSpacing = topSpacing;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		final int position = parent.getChildLayoutPosition(view);
		// For example, with topSpacing 16, position 0 gets 1 and position 5 gets 16.
		outRect.top = position == 0 ? 1 : topSpacing;

	}
}
