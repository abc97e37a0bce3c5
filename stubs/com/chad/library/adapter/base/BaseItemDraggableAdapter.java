// Stand-in for BaseRecyclerViewAdapterHelper's BaseItemDraggableAdapter: a BaseQuickAdapter whose rows can be swiped, reported to an OnItemSwipeListener (no drag).
package com.chad.library.adapter.base;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import com.chad.library.adapter.base.listener.OnItemSwipeListener;
import java.util.List;

public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

	private boolean itemSwipeEnabled;
	private OnItemSwipeListener mOnItemSwipeListener;

	public BaseItemDraggableAdapter(int layoutResId, List<T> data) {
		super(layoutResId, data);
	}

	public void enableSwipeItem() {
		itemSwipeEnabled = true;
	}

	public void disableSwipeItem() {
		itemSwipeEnabled = false;
	}

	public boolean isItemSwipeEnable() {
		return itemSwipeEnabled;
	}

	public void setOnItemSwipeListener(OnItemSwipeListener listener) {
		mOnItemSwipeListener = listener;
	}

	// The listener gets the data position, which leaves out the header row.
	private int dataPosition(RecyclerView.ViewHolder viewHolder) {
		return viewHolder.getAdapterPosition() - getHeaderLayoutCount();
	}

	public void onItemSwipeStart(RecyclerView.ViewHolder viewHolder) {
		if (mOnItemSwipeListener != null && itemSwipeEnabled) {
			mOnItemSwipeListener.onItemSwipeStart(viewHolder, dataPosition(viewHolder));
		}
	}

	public void onItemSwipeClear(RecyclerView.ViewHolder viewHolder) {
		if (mOnItemSwipeListener != null && itemSwipeEnabled) {
			mOnItemSwipeListener.clearView(viewHolder, dataPosition(viewHolder));
		}
	}

	/**
	 * Only reports the swipe; the library's adapter also removes the item from its data and
	 * notifies the removal before calling the listener.
	 */
	public void onItemSwiped(RecyclerView.ViewHolder viewHolder) {
		if (mOnItemSwipeListener != null && itemSwipeEnabled) {
			mOnItemSwipeListener.onItemSwiped(viewHolder, dataPosition(viewHolder));
		}
	}

	public void onItemSwiping(Canvas canvas, RecyclerView.ViewHolder viewHolder, float dX, float dY, boolean isCurrentlyActive) {
		if (mOnItemSwipeListener != null && itemSwipeEnabled) {
			mOnItemSwipeListener.onItemSwipeMoving(canvas, viewHolder, dX, dY, isCurrentlyActive);
		}
	}
}
