// Stand-in for BaseRecyclerViewAdapterHelper's ItemDragAndSwipeCallback: the ItemTouchHelper.Callback that hands a BaseItemDraggableAdapter's swipes to it.
package com.chad.library.adapter.base.callback;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;

public class ItemDragAndSwipeCallback extends ItemTouchHelper.Callback {

	private final BaseItemDraggableAdapter mAdapter;
	private int mSwipeMoveFlags = ItemTouchHelper.END;

	public ItemDragAndSwipeCallback(BaseItemDraggableAdapter adapter) {
		mAdapter = adapter;
	}

	public void setSwipeMoveFlags(int swipeMoveFlags) {
		mSwipeMoveFlags = swipeMoveFlags;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return mAdapter.isItemSwipeEnable();
	}

	// The header row does not move.
	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		// Drag is never offered here, unlike the library's callback, which also gives drag flags,
		// and only header rows are held still, where the library also holds its footer, loading
		// and empty rows.
		return makeMovementFlags(0, viewHolder.getItemViewType() == BaseQuickAdapter.HEADER_VIEW ? 0 : mSwipeMoveFlags);
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
			mAdapter.onItemSwipeStart(viewHolder);
		}
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		mAdapter.onItemSwipeClear(viewHolder);
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		mAdapter.onItemSwiped(viewHolder);
	}

	// The listener paints the strip the row uncovers, with the canvas origin at the strip's top left.
	@Override
	public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
			return;
		}
		final View itemView = viewHolder.itemView;
		final float left = dX > 0 ? itemView.getLeft() : itemView.getRight() + dX;
		c.save();
		c.clipRect(left, itemView.getTop(), left + Math.abs(dX), itemView.getBottom());
		c.translate(left, itemView.getTop());
		mAdapter.onItemSwiping(c, viewHolder, dX, dY, isCurrentlyActive);
		c.restore();
	}
}
