package com.zenlevik.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zenlevik.appstore.hualong.R;

/**
 * A grid of equal cells, mCountX by mCountY. Each child sits at the cell (and span) given by its
 * LayoutParams. Launcher pages and the hotseat row are CellLayouts.
 */
public class CellLayout extends ViewGroup {

	// Added to the cell size of every CellLayout constructed while it is set (see setExtraSize).
	private static int sExtraWidth = 0;
	private static int sExtraHeight = 0;

	private int mCellWidth;
	private int mCellHeight;
	private int mWidthGap;
	private int mHeightGap;

	// Set by setGridSize; until then the grid has no cells.
	private int mCountX;
	private int mCountY;

	private boolean mCenterContent = true;

	public CellLayout(Context context) {
		this(context, null);
	}

	public CellLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CellLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Resources res = context.getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CellLayout, defStyle, 0);

		mCellWidth = a.getDimensionPixelSize(R.styleable.CellLayout_cellWidth,
				res.getDimensionPixelSize(R.dimen.workspace_cell_width)) + sExtraWidth;
		mCellHeight = a.getDimensionPixelSize(R.styleable.CellLayout_cellHeight,
				res.getDimensionPixelSize(R.dimen.workspace_cell_height)) + sExtraHeight;
		mWidthGap = a.getDimensionPixelSize(R.styleable.CellLayout_widthGap,
				res.getDimensionPixelSize(R.dimen.workspace_width_gap));
		mHeightGap = a.getDimensionPixelSize(R.styleable.CellLayout_heightGap,
				res.getDimensionPixelSize(R.dimen.workspace_height_gap));

		a.recycle();
	}

	/**
	 * Extra pixels for each cell's width and height, read by the constructor. It is static: set it
	 * just before inflating a CellLayout and reset it to 0 afterwards.
	 */
	public static void setExtraSize(int extraWidth, int extraHeight) {
		sExtraWidth = extraWidth;
		sExtraHeight = extraHeight;
	}

	/**
	 * Width of numCells workspace cells and the gaps between them, without extra size.
	 */
	public static int widthInPortrait(Resources res, int numCells) {
		int cellWidth = res.getDimensionPixelSize(R.dimen.workspace_cell_width);
		int widthGap = res.getDimensionPixelSize(R.dimen.workspace_width_gap);
		return numCells * cellWidth + Math.max(0, numCells - 1) * widthGap;
	}

	/**
	 * Height of numCells workspace rows and the gaps between them, without extra size.
	 */
	public static int heightInLandscape(Resources res, int numCells) {
		int cellHeight = res.getDimensionPixelSize(R.dimen.workspace_cell_height);
		int heightGap = res.getDimensionPixelSize(R.dimen.workspace_height_gap);
		return numCells * cellHeight + Math.max(0, numCells - 1) * heightGap;
	}

	public void setGridSize(int x, int y) {
		mCountX = x;
		mCountY = y;
		requestLayout();
	}

	/**
	 * When true, the grid is centered horizontally in the space left over by the cells.
	 */
	public void setCenterContent(boolean center) {
		mCenterContent = center;
		requestLayout();
	}

	public void setCellWidth(int width) {
		mCellWidth = width;
		requestLayout();
	}

	public int getCellHeight() {
		return mCellHeight;
	}

	public int getCountY() {
		return mCountY;
	}

	public int getItemCount() {
		return getChildCount();
	}

	public View getItemAt(int index) {
		return getChildAt(index);
	}

	public int getShortCutCount() {
		return getChildCount();
	}

	/**
	 * Adds child at the cell in lp, with childId as its view id. A cell outside the grid adds
	 * nothing and returns false. Cells are not tracked as occupied (each child's place comes from
	 * its LayoutParams), so markCells changes nothing.
	 */
	public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams lp,
			boolean markCells) {
		if (lp.cellX < 0 || lp.cellX > mCountX - 1 || lp.cellY < 0 || lp.cellY > mCountY - 1) {
			return false;
		}

		child.setId(childId);
		addView(child, index, lp);
		return true;
	}

	private int gridWidth() {
		return mCountX * mCellWidth + Math.max(0, mCountX - 1) * mWidthGap;
	}

	private int gridHeight() {
		return mCountY * mCellHeight + Math.max(0, mCountY - 1) * mHeightGap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(gridWidth() + getPaddingLeft() + getPaddingRight(),
				widthMeasureSpec);
		int height = resolveSize(gridHeight() + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childWidth = lp.cellHSpan * mCellWidth + (lp.cellHSpan - 1) * mWidthGap
					- lp.leftMargin - lp.rightMargin;
			int childHeight = lp.cellVSpan * mCellHeight + (lp.cellVSpan - 1) * mHeightGap
					- lp.topMargin - lp.bottomMargin;
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, childWidth), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY));
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offsetX = 0;
		if (mCenterContent) {
			int freeWidth = (r - l) - getPaddingLeft() - getPaddingRight() - gridWidth();
			offsetX = Math.max(0, freeWidth / 2);
		}

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int left = getPaddingLeft() + offsetX + lp.cellX * (mCellWidth + mWidthGap)
					+ lp.leftMargin;
			int top = getPaddingTop() + lp.cellY * (mCellHeight + mHeightGap) + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(),
					top + child.getMeasuredHeight());
		}
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(0, 0, 1, 1);
	}

	/**
	 * Position of a child in the grid: its top-left cell and how many cells it spans.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public int cellX;
		public int cellY;
		public int cellHSpan = 1;
		public int cellVSpan = 1;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
			super(MATCH_PARENT, MATCH_PARENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.cellHSpan = cellHSpan;
			this.cellVSpan = cellVSpan;
		}
	}
}
