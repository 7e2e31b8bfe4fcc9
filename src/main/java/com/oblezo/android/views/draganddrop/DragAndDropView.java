package com.oblezo.android.views.draganddrop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.Cyvarel.android.uc.R;

/**
 * A list whose rows are moved by dragging their handle (the view with the id given by the
 * draganddropicon attribute). While a row is dragged it is drawn under the finger on the
 * dragndrop_background colour, its own place is left empty and the row under the finger grows to
 * expanded_height; on release the DropListener is told from where to where it moved. With
 * remove_mode 1, a row released on the right quarter of the list goes to the RemoveListener instead.
 */
public class DragAndDropView extends ListView {
	public static final int REMOVE_NONE = 0;
	public static final int REMOVE_SLIDE_RIGHT = 1;

	public interface DropListener {
		void dropView(int from, int to);
	}

	public interface RemoveListener {
		void removeView(int which);
	}

	private final int normalHeight;
	private final int expandedHeight;
	private final int handleId;
	private final int removeMode;
	private final Paint background = new Paint();

	private DropListener dropListener;
	private RemoveListener removeListener;

	private Bitmap dragBitmap = null;
	private int dragFrom = AdapterView.INVALID_POSITION;
	private int dragTo = AdapterView.INVALID_POSITION;
	private int dragX;
	private int dragY;
	private int grabOffset;

	public DragAndDropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragAndDropView);
		normalHeight = a.getDimensionPixelSize(R.styleable.DragAndDropView_normal_height, ViewGroup.LayoutParams.WRAP_CONTENT);
		expandedHeight = a.getDimensionPixelSize(R.styleable.DragAndDropView_expanded_height, normalHeight);
		handleId = a.getResourceId(R.styleable.DragAndDropView_draganddropicon, R.id.draganddropicon);
		background.setColor(a.getColor(R.styleable.DragAndDropView_dragndrop_background, 0x00000000));
		removeMode = a.getInt(R.styleable.DragAndDropView_remove_mode, REMOVE_NONE);
		a.recycle();
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		dragX = (int) ev.getX();
		dragY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragTo = targetPosition();
			layoutRows();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			int to = targetPosition();
			stopDrag();
			if (removeMode == REMOVE_SLIDE_RIGHT && dragX > getWidth() * 3 / 4) {
				if (removeListener != null) {
					removeListener.removeView(from);
				}
			} else if (dropListener != null && to != AdapterView.INVALID_POSITION) {
				dropListener.dropView(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			int top = dragY - grabOffset;
			canvas.drawRect(0, top, dragBitmap.getWidth(), top + dragBitmap.getHeight(), background);
			canvas.drawBitmap(dragBitmap, 0, top, null);
		}
	}

	/**
	 * Starts a drag when the touch is on the handle of a row.
	 */
	private boolean startDrag(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == AdapterView.INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(pos - getFirstVisiblePosition());
		View handle = row.findViewById(handleId);
		if (handle == null || x < handle.getLeft() || x > handle.getRight()) {
			return false;
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(row.getWidth(), 1), Math.max(row.getHeight(), 1), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(bitmap));
		dragBitmap = bitmap;
		dragFrom = pos;
		dragTo = pos;
		dragX = x;
		dragY = y;
		grabOffset = y - row.getTop();
		layoutRows();
		return true;
	}

	private void stopDrag() {
		dragBitmap = null;
		dragFrom = AdapterView.INVALID_POSITION;
		dragTo = AdapterView.INVALID_POSITION;
		layoutRows();
		invalidate();
	}

	/**
	 * The row under the finger; above the first row gives 0, below the last gives the last.
	 */
	private int targetPosition() {
		int pos = pointToPosition(getWidth() / 2, dragY);
		if (pos != AdapterView.INVALID_POSITION || getCount() == 0) {
			return pos;
		}
		if (dragY >= 0) {
			for (int i = 0; i < getChildCount(); i++) {
				if (dragY < getChildAt(i).getBottom()) {
					return getFirstVisiblePosition() + i;
				}
			}
		}
		return dragY < 0 ? 0 : getCount() - 1;
	}

	/**
	 * Gives every visible row its normal height, the drop target its expanded height, and hides
	 * the dragged row.
	 */
	private void layoutRows() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int pos = getFirstVisiblePosition() + i;
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp != null) {
				lp.height = (pos == dragTo && pos != dragFrom) ? expandedHeight : normalHeight;
				child.setLayoutParams(lp);
			}
			child.setVisibility(pos == dragFrom ? View.INVISIBLE : View.VISIBLE);
		}
	}
}
