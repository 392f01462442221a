/*
 * Adds horizontal gaps around RecyclerView items: the outer edges get the full spacing and each
 * inner edge gets half, rounded to the nearest pixel. For example, spacing 15 gives 15 at both
 * ends and 8 + 8 = 16 between neighbours.
 */
package com.syvono.app.huawei2.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final float spacing;

    public SpacingDecoration(float spacing){
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int pos = parent.getChildLayoutPosition(view);
        outRect.left = (int) ((pos == 0 ? spacing : spacing / 2) + 0.5f);
        outRect.right = (int) ((pos == state.getItemCount() - 1 ? spacing : spacing / 2) + 0.5f);
    }
}
