/*
 * Draws a drawable line between the items of a RecyclerView that uses a LinearLayoutManager.
 * getItemOffsets reserves room for the line before every item except the first, along the list's
 * orientation. onDrawOver then paints the line over the children after they are drawn, reusing one
 * Drawable by resetting its bounds for each child. Both paths call getOrientation, which throws
 * for any other layout manager.
 */
package eu.jaltador.heating.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.jaltador.heating.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Loaded once in the constructor and shared by every child; a null value turns off both the
     * offsets and the drawing.
     */
    private Drawable divider;

    public DividerItemDecoration(Context context) {
        divider = context.getResources().getDrawable(R.drawable.line_divider);
    }

    /**
     * Returns LinearLayoutManager.VERTICAL or HORIZONTAL; a GridLayoutManager also passes the
     * check because it extends LinearLayoutManager.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return linearLayoutManager.getOrientation();
        } else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // No gap is reserved when there is no divider or when parent.getChildAdapterPosition(view) is below 1.
        if (divider == null || parent.getChildAdapterPosition(view) < 1) {
            return;
        }

        // In a vertical list the gap goes above the item, so the item at adapter position 1 gets
        // the divider's intrinsic height as its top offset; horizontal lists use the width on the
        // left.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialization needed to avoid compiler error
        int left = 0, right = 0, top = 0, bottom = 0;
        int size;
        // Only the cross-axis edges are fixed here, spanning the parent minus its padding; the
        // main-axis edges are filled per child in the loop.
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = divider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // The divider starts just under the child's bottom margin and is size pixels tall;
                // a child ending at 200 with margin 8 and a 2 px drawable gets bounds from 208 to
                // 210.
                top = child.getBottom() + params.bottomMargin;
                bottom = top + size;
            } else { //horizontal
                left = child.getRight() - params.leftMargin;
                right = left + size;
            }
            divider.setBounds(left, top, right, bottom);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // don't draw the divider below the last item
                if (i + 1 < childCount) {
                    divider.draw(c);
                }
            } else {
                divider.draw(c);
            }
        }
    }
}
