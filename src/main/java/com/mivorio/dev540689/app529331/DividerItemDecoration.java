/*
 * Draws list and grid dividers for a RecyclerView, using the theme's listDivider drawable. Each
 * call to getItemOffsets or onDraw first refreshes a cached span count, orientation and reverse
 * flag from the layout manager. getItemOffsets then reserves space along item edges, and onDraw
 * paints the drawable into that space. The two methods must agree on which edges get a divider, or
 * dividers overlap item content. The bounds, layout state and span info objects are shared scratch
 * state, overwritten for every child, so instances are not meant for concurrent use.
 */
package com.mivorio.dev540689.app529331;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Holds the single theme attribute the constructor reads, so index 0 of the resulting
     * TypedArray is listDivider.
     */
    private static final int[] dividerAttrs;
    /**
     * Reused for every child: getDecoratedBoundsWithMargins overwrites it before each read, so no
     * value carries over from one child to the next.
     */
    private final Rect bounds;
    private Drawable divider;
    /**
     * When true, the first-row edge divider is drawn even while only some items have views
     * attached; it defaults to false.
     */
    private boolean drawLast;
    /**
     * When true, getItemOffsets reserves no space at all; onDraw does not check it.
     */
    private boolean disabled;
    /**
     * Created lazily by the first onDraw or getItemOffsets call, then refilled on every later call
     * so that span-count, orientation or reverse changes take effect.
     */
    private LayoutState layoutState;
    /**
     * Scratch holder that fillSpanInfo overwrites for whichever child is being drawn.
     */
    private final SpanInfo spanInfo;

    /**
     * Snapshot of the layout manager's span count, orientation and reverse flag; all three are
     * filled by populateLayoutState.
     */
    static final class LayoutState {
        public int spanCount;
        public int orientation;
        public boolean reverseLayout;

        /**
         * Filled right away, so callers never see the default zeros; it throws the same exception
         * as populateLayoutState for an unsupported layout manager.
         */
        public LayoutState(RecyclerView recyclerView) {
            DividerItemDecoration.populateLayoutState(recyclerView, this);
        }
    }

    /**
     * Both values are -1 until fillSpanInfo runs for the first time.
     */
    static final class SpanInfo {
        public int spanIndex = -1;
        public int spanSize = -1;

        public SpanInfo() {
        }
    }

    static {
        dividerAttrs = new int[]{android.R.attr.listDivider};
    }

    /**
     * Resolves the divider drawable once from the context theme; the TypedArray is recycled as
     * soon as the drawable has been read.
     */
    public DividerItemDecoration(Context context) {
        this.bounds = new Rect();
        this.spanInfo = new SpanInfo();
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(dividerAttrs);
        this.divider = obtainStyledAttributes.getDrawable(0);
        obtainStyledAttributes.recycle();
    }

    /**
     * Does nothing without a layout manager; otherwise it picks one of four drawing paths by
     * orientation and reverse flag, and wraps each path in save/restore so the canvas state is
     * left unchanged.
     */
    @Override
    public final void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        if (recyclerView.getLayoutManager() != null) {
            if (this.layoutState == null) {
                this.layoutState = new LayoutState(recyclerView);
            } else {
                populateLayoutState(recyclerView, this.layoutState);
            }
            LayoutState layoutState = this.layoutState;
            int spanCount = layoutState.spanCount;
            int orientation = layoutState.orientation;
            boolean reverseLayout = layoutState.reverseLayout;
            // 1 is the vertical orientation constant shared by the linear, grid and staggered
            // layout managers.
            if (orientation == 1) {
                // In a reversed vertical list the main divider sits at the top of each child, in
                // the space that getItemOffsets reserves through outRect.top.
                if (reverseLayout) {
                    canvas.save();
                    int childCount = recyclerView.getChildCount();
                    int itemCount = state.getItemCount();
                    // true when every item has a child view attached
                    boolean allItemsVisible = childCount >= state.getItemCount();
                    for (int i = 0; i < childCount; i++) {
                        View childAt = recyclerView.getChildAt(i);
                        int childAdapterPosition = recyclerView.getChildAdapterPosition(childAt);
                        recyclerView.getDecoratedBoundsWithMargins(childAt, this.bounds);
                        // Translation is added so dividers follow items while they animate or are
                        // being swiped.
                        int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(childAt));
                        int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(childAt));
                        int top = this.bounds.top + Math.round(ViewCompat.getTranslationY(childAt));
                        int bottom = this.divider.getIntrinsicHeight() + top;
                        // Children in the last group of positions get no divider, unless every
                        // item is attached.
                        if (allItemsVisible || !isLastInRow(childAdapterPosition, spanCount, itemCount)) {
                            this.divider.setBounds(left, top, right, bottom);
                            this.divider.draw(canvas);
                        }
                        // First-row items also get a divider along their opposite (bottom) edge
                        // when all items are attached or drawLast is set.
                        if ((allItemsVisible || this.drawLast) && isFirstRow(childAdapterPosition, spanCount)) {
                            int edgeBottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(childAt));
                            int edgeTop = edgeBottom - this.divider.getIntrinsicHeight();
                            this.divider.setBounds(left, edgeTop, right, edgeBottom);
                            this.divider.draw(canvas);
                        }
                        fillSpanInfo(recyclerView, childAt, this.spanInfo);
                        // A vertical divider is drawn at the right edge unless the child's span
                        // reaches the last column.
                        if (!isLastSpanInRow(this.spanInfo.spanIndex, this.spanInfo.spanSize, spanCount)) {
                            int sideTop = this.bounds.top + Math.round(ViewCompat.getTranslationY(childAt));
                            int sideBottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(childAt));
                            int sideLeft = right - this.divider.getIntrinsicWidth();
                            this.divider.setBounds(sideLeft, sideTop, right, sideBottom);
                            this.divider.draw(canvas);
                        }
                    }
                    canvas.restore();
                    return;
                }
                // Normal vertical order: each divider is drawn at the bottom of its child, inside
                // the outRect.bottom space.
                canvas.save();
                int childCount = recyclerView.getChildCount();
                int itemCount = state.getItemCount();
                // true when every item has a child view attached
                boolean allItemsVisible = childCount >= state.getItemCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = recyclerView.getChildAt(i);
                    int childAdapterPosition = recyclerView.getChildAdapterPosition(childAt);
                    recyclerView.getDecoratedBoundsWithMargins(childAt, this.bounds);
                    int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(childAt));
                    int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(childAt));
                    int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(childAt));
                    int top = bottom - this.divider.getIntrinsicHeight();
                    if (allItemsVisible || !isLastInRow(childAdapterPosition, spanCount, itemCount)) {
                        this.divider.setBounds(left, top, right, bottom);
                        this.divider.draw(canvas);
                    }
                    // Here the extra first-row divider goes along the top edge.
                    if ((allItemsVisible || this.drawLast) && isFirstRow(childAdapterPosition, spanCount)) {
                        int edgeTop = this.bounds.top + Math.round(ViewCompat.getTranslationY(childAt));
                        int edgeBottom = this.divider.getIntrinsicHeight() + edgeTop;
                        this.divider.setBounds(left, edgeTop, right, edgeBottom);
                        this.divider.draw(canvas);
                    }
                    fillSpanInfo(recyclerView, childAt, this.spanInfo);
                    // Example with 3 columns: spanIndex 1 and spanSize 1 give 2, so a side divider
                    // is drawn; spanIndex 2 gives 3, so it is skipped.
                    if (!isLastSpanInRow(this.spanInfo.spanIndex, this.spanInfo.spanSize, spanCount)) {
                        int sideTop = this.bounds.top + Math.round(ViewCompat.getTranslationY(childAt));
                        int sideBottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(childAt));
                        int sideLeft = right - this.divider.getIntrinsicWidth();
                        this.divider.setBounds(sideLeft, sideTop, right, sideBottom);
                        this.divider.draw(canvas);
                    }
                }
                canvas.restore();
                return;
            } else if (reverseLayout) {
                canvas.save();
                int childCount = recyclerView.getChildCount();
                int itemCount = state.getItemCount();
                state.getItemCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = recyclerView.getChildAt(i);
                    recyclerView.getDecoratedBoundsWithMargins(childAt, this.bounds);
                    int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(childAt));
                    int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(childAt));
                    int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(childAt));
                    int top = bottom - this.divider.getIntrinsicHeight();
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                    // The left-side divider is skipped for items in the last group of positions.
                    if (!isLastInRow(recyclerView.getChildAdapterPosition(childAt), spanCount, itemCount)) {
                        int sideTop = this.bounds.top + Math.round(ViewCompat.getTranslationY(childAt));
                        int sideBottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(childAt));
                        int sideRight = this.divider.getIntrinsicWidth() + left;
                        this.divider.setBounds(left, sideTop, sideRight, sideBottom);
                        this.divider.draw(canvas);
                    }
                }
                canvas.restore();
                return;
            } else {
                canvas.save();
                int childCount = recyclerView.getChildCount();
                int itemCount = state.getItemCount();
                state.getItemCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = recyclerView.getChildAt(i);
                    int childAdapterPosition = recyclerView.getChildAdapterPosition(childAt);
                    recyclerView.getDecoratedBoundsWithMargins(childAt, this.bounds);
                    int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(childAt));
                    int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(childAt));
                    int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(childAt));
                    int top = bottom - this.divider.getIntrinsicHeight();
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(canvas);
                    if (!isLastInRow(childAdapterPosition, spanCount, itemCount)) {
                        int sideTop = this.bounds.top + Math.round(ViewCompat.getTranslationY(childAt));
                        int sideBottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(childAt));
                        int sideLeft = right - this.divider.getIntrinsicWidth();
                        this.divider.setBounds(sideLeft, sideTop, right, sideBottom);
                        this.divider.draw(canvas);
                    }
                }
                canvas.restore();
                return;
            }
        }
    }

    /**
     * Integer division finds the first position of the final group of spanCount items. Example: 8
     * items and 3 spans give (7 / 3) * 3 = 6, so positions 6 and 7 return true. With a linear
     * manager (span 1) and 5 items, only position 4 does.
     */
    private static boolean isLastInRow(int position, int spanCount, int itemCount) {
        return position >= ((itemCount - 1) / spanCount) * spanCount;
    }

    /**
     * Reserves divider space per item. Vertical layouts always reserve the divider's width on the
     * right, plus its height at the bottom (or at the top when reversed). Horizontal layouts
     * always reserve the height at the bottom, plus the width on the right (or left when
     * reversed), except for the last group of positions.
     */
    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int right = 0;
        // All four sides are zeroed so no stale values stay in the reused rect.
        if (this.disabled) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        parent.getLayoutManager();
        int adapterPosition = parent.getChildAdapterPosition(view);
        int itemCount = state.getItemCount();
        if (layoutState == null) {
            layoutState = new LayoutState(parent);
        } else {
            populateLayoutState(parent, layoutState);
        }
        int spanCount = layoutState.spanCount;
        int orientation = layoutState.orientation;
        boolean reverseLayout = layoutState.reverseLayout;
        if (orientation == 1) {
            fillSpanInfo(parent, view, spanInfo);
            // The reversed vertical path returns early and sets all four sides itself.
            if (reverseLayout) {
                outRect.left = 0;
                outRect.top = divider.getIntrinsicHeight();
                outRect.right = divider.getIntrinsicWidth();
                outRect.bottom = 0;
                return;
            }
            outRect.left = 0;
            outRect.top = 0;
            right = divider.getIntrinsicWidth();
        } else {
            if (reverseLayout) {
                // Reversed horizontal lists place the side gap on the left, where onDraw paints
                // it.
                outRect.left = isLastInRow(adapterPosition, spanCount, itemCount) ? 0 : divider.getIntrinsicWidth();
                outRect.right = 0;
                outRect.top = 0;
                outRect.bottom = divider.getIntrinsicHeight();
                return;
            }
            outRect.left = 0;
            outRect.top = 0;
            if (!isLastInRow(adapterPosition, spanCount, itemCount)) {
                right = divider.getIntrinsicWidth();
            }
        }
        outRect.right = right;
        outRect.bottom = divider.getIntrinsicHeight();
    }

    /**
     * GridLayoutManager is tested before LinearLayoutManager because it extends it; in the other
     * order, grids would be read as a single span.
     */
    private static void populateLayoutState(RecyclerView recyclerView, LayoutState layoutState) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        LinearLayoutManager linearLayoutManager;
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            layoutState.spanCount = gridLayoutManager.getSpanCount();
            layoutState.orientation = gridLayoutManager.getOrientation();
            layoutState.reverseLayout = gridLayoutManager.getReverseLayout();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            layoutState.spanCount = staggeredGridLayoutManager.getSpanCount();
            layoutState.orientation = staggeredGridLayoutManager.getOrientation();
            layoutState.reverseLayout = staggeredGridLayoutManager.getReverseLayout();
        } else if (layoutManager instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager) layoutManager;
            layoutState.spanCount = 1;
            layoutState.orientation = linearLayoutManager.getOrientation();
            layoutState.reverseLayout = linearLayoutManager.getReverseLayout();
        } else {
            // A null layout manager also lands here, since instanceof is false for null.
            throw new UnsupportedOperationException("Incompatible layout manager.");
        }
    }

    /**
     * Reads the child's span position from its layout params; the casts rely on the params type
     * that the matching layout manager assigns.
     */
    private static void fillSpanInfo(RecyclerView recyclerView, View view, SpanInfo spanInfo) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            spanInfo.spanIndex = layoutParams.getSpanIndex();
            spanInfo.spanSize = layoutParams.getSpanSize();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            StaggeredGridLayoutManager.LayoutParams staggeredLayoutParams = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            spanInfo.spanIndex = staggeredLayoutParams.getSpanIndex();
            // A full-span staggered item counts as covering every span. With 3 spans, isFullSpan
            // gives size 3, so index 0 plus 3 equals 3 and the item counts as reaching the last
            // column.
            spanInfo.spanSize = staggeredLayoutParams.isFullSpan() ? staggeredGridLayoutManager.getSpanCount() : 1;
        } else if (layoutManager instanceof LinearLayoutManager) {
            spanInfo.spanIndex = 0;
            spanInfo.spanSize = 1;
        } else {
            throw new UnsupportedOperationException("Incompatible layout manager.");
        }
    }

    /**
     * The first spanCount adapter positions form the first row; with 3 spans, positions 0 to 2
     * return true.
     */
    private static boolean isFirstRow(int position, int spanCount) {
        return position < spanCount;
    }

    /**
     * True when the item's span ends exactly at the last column; for example, index 1 and size 2
     * in a 3-span grid.
     */
    private static boolean isLastSpanInRow(int spanIndex, int spanSize, int spanCount) {
        return spanIndex + spanSize == spanCount;
    }
}
