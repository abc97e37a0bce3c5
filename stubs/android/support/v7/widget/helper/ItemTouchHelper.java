// Stand-in for recyclerview-v7's ItemTouchHelper: horizontal swipe of RecyclerView rows, reported to a Callback past its threshold (no drag).
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

	public static final int LEFT = 1 << 2;
	public static final int RIGHT = 1 << 3;
	public static final int START = LEFT << 2;
	public static final int END = RIGHT << 2;
	public static final int ACTION_STATE_IDLE = 0;
	public static final int ACTION_STATE_SWIPE = 1;

	private final Callback mCallback;
	private RecyclerView mRecyclerView;
	private RecyclerView.ViewHolder mPressed;
	private RecyclerView.ViewHolder mSelected;
	private float mDownX;
	private float mDownY;
	private float mDx;

	public ItemTouchHelper(Callback callback) {
		mCallback = callback;
	}

	public void attachToRecyclerView(RecyclerView recyclerView) {
		mRecyclerView = recyclerView;
		recyclerView.addItemDecoration(this);
		recyclerView.addOnItemTouchListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = e.getX();
				mDownY = e.getY();
				final View child = rv.findChildViewUnder(mDownX, mDownY);
				mPressed = child == null || !mCallback.isItemViewSwipeEnabled() ? null : rv.getChildViewHolder(child);
				return false;
			case MotionEvent.ACTION_MOVE:
				if (mSelected == null && mPressed != null) {
					final float dx = e.getX() - mDownX;
					final float slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
					if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(e.getY() - mDownY) && allowed(mPressed, dx)) {
						mSelected = mPressed;
						mDx = dx;
						mCallback.onSelectedChanged(mSelected, ACTION_STATE_SWIPE);
						rv.invalidate();
					}
				}
				return mSelected != null;
			default:
				if (mSelected == null) {
					mPressed = null;
				}
				return mSelected != null;
		}
	}

	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		if (mSelected == null) {
			return;
		}
		final RecyclerView.ViewHolder holder = mSelected;
		final int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			final float dx = e.getX() - mDownX;
			mDx = allowed(holder, dx) ? dx : 0;
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// Only distance counts: a fast fling short of the threshold, which ItemTouchHelper
			// accepts as a swipe, is not one here.
			final boolean swiped = action == MotionEvent.ACTION_UP
					&& Math.abs(mDx) >= rv.getWidth() * mCallback.getSwipeThreshold(holder);
			mSelected = null;
			mPressed = null;
			mCallback.onSelectedChanged(null, ACTION_STATE_IDLE);
			mCallback.clearView(rv, holder);
			// onSwiped follows the release at once, without the animation ItemTouchHelper plays
			// before it.
			if (swiped) {
				mCallback.onSwiped(holder, direction(holder, mDx));
			}
		}
		rv.invalidate();
	}

	// START and END are taken left to right.
	private int swipeFlags(RecyclerView.ViewHolder holder) {
		return (mCallback.getMovementFlags(mRecyclerView, holder) >> 8) & 0xff;
	}

	private boolean allowed(RecyclerView.ViewHolder holder, float dx) {
		return (swipeFlags(holder) & (dx > 0 ? RIGHT | END : LEFT | START)) != 0;
	}

	private int direction(RecyclerView.ViewHolder holder, float dx) {
		final int flags = swipeFlags(holder);
		if (dx > 0) {
			return (flags & RIGHT) != 0 ? RIGHT : END;
		}
		return (flags & LEFT) != 0 ? LEFT : START;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent) {
		if (mSelected != null) {
			mCallback.onChildDraw(c, parent, mSelected, mDx, 0, ACTION_STATE_SWIPE, true);
		}
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent) {
		if (mSelected != null) {
			mCallback.onChildDrawOver(c, parent, mSelected, mDx, 0, ACTION_STATE_SWIPE, true);
		}
	}

	public static abstract class Callback {

		private static final ItemTouchUIUtil sUICallback = new ItemTouchUIUtilImpl.ElevationImpl();

		public static ItemTouchUIUtil getDefaultUIUtil() {
			return sUICallback;
		}

		// Swipe directions sit in the second byte, drag directions in the third.
		public static int makeMovementFlags(int dragFlags, int swipeFlags) {
			// The first byte, which ItemTouchHelper fills with both sets of directions, stays
			// empty here.
			return swipeFlags << 8 | dragFlags << 16;
		}

		public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

		public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

		public boolean isItemViewSwipeEnabled() {
			return true;
		}

		public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
			return .5f;
		}

		/**
		 * Empty here, while ItemTouchHelper's default passes the selected row's view to the UI
		 * util.
		 */
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		}

		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			sUICallback.clearView(viewHolder.itemView);
		}

		public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
			sUICallback.onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
		}

		public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		}
	}
}
