// Stand-in for recyclerview-v7's RecyclerView: a vertically scrolling ViewGroup that keeps one child row per adapter item, without recycling.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

	public static final int NO_POSITION = -1;

	// One holder per adapter position; null until its row is created.
	private final List<ViewHolder> mHolders = new ArrayList<>();
	private final List<ItemDecoration> mItemDecorations = new ArrayList<>();
	private final AdapterDataObserver mObserver = new RowsObserver();
	private final int mTouchSlop;
	private Adapter mAdapter;
	private LayoutManager mLayout;
	private OnItemTouchListener mItemTouchListener;
	private boolean mItemTouchActive;
	private boolean mStructureChanged;
	private boolean mScrolling;
	private float mDownY;
	private float mLastY;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterAdapterDataObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerAdapterDataObserver(mObserver);
		}
		mObserver.onChanged();
	}

	public LayoutManager getLayoutManager() {
		return mLayout;
	}

	/**
	 * Only stores the manager, which lays out nothing here; rows are always stacked top to bottom,
	 * while RecyclerView hands layout to its manager.
	 */
	public void setLayoutManager(LayoutManager layout) {
		mLayout = layout;
	}

	public void addItemDecoration(ItemDecoration decor) {
		mItemDecorations.add(decor);
		invalidate();
	}

	/**
	 * Keeps just the last listener and replaces any earlier one, while RecyclerView keeps a list
	 * of them.
	 */
	public void addOnItemTouchListener(OnItemTouchListener listener) {
		mItemTouchListener = listener;
	}

	/**
	 * A view that is no row gives null here, while RecyclerView throws for a view with another
	 * parent.
	 */
	public ViewHolder getChildViewHolder(View child) {
		for (ViewHolder holder : mHolders) {
			if (holder != null && holder.itemView == child) {
				return holder;
			}
		}
		return null;
	}

	public View findChildViewUnder(float x, float y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y + getScrollY() >= child.getTop() && y + getScrollY() < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	private void renumber() {
		for (int i = 0; i < mHolders.size(); i++) {
			if (mHolders.get(i) != null) {
				mHolders.get(i).mPosition = i;
			}
		}
		mStructureChanged = true;
		requestLayout();
	}

	// Rows are created and bound at layout, once the adapter's notifications have all arrived, as their positions then match its data.
	private void fill() {
		if (mHolders.size() != mAdapter.getItemCount()) {
			mObserver.onChanged();
		}
		for (int i = 0; i < mHolders.size(); i++) {
			ViewHolder holder = mHolders.get(i);
			final int type = mAdapter.getItemViewType(i);
			if (holder == null || (holder.mNeedsBind && holder.mItemViewType != type)) {
				if (holder != null) {
					holder.mPosition = NO_POSITION;
				}
				holder = mAdapter.onCreateViewHolder(this, type);
				holder.mItemViewType = type;
				holder.mPosition = i;
				holder.mNeedsBind = true;
				mHolders.set(i, holder);
				mStructureChanged = true;
			}
			if (holder.mNeedsBind) {
				holder.mNeedsBind = false;
				mAdapter.onBindViewHolder(holder, i);
			}
		}
		if (mStructureChanged) {
			mStructureChanged = false;
			removeAllViewsInLayout();
			for (ViewHolder holder : mHolders) {
				// A view shared by two holders is shown once.
				if (holder.itemView.getParent() == null) {
					final LayoutParams params = holder.itemView.getLayoutParams();
					addViewInLayout(holder.itemView, -1, params != null ? params : generateDefaultLayoutParams(), true);
				}
			}
		}
	}

	private class RowsObserver extends AdapterDataObserver {

		@Override
		public void onChanged() {
			for (ViewHolder holder : mHolders) {
				if (holder != null) {
					holder.mPosition = NO_POSITION;
				}
			}
			mHolders.clear();
			onItemRangeInserted(0, mAdapter == null ? 0 : mAdapter.getItemCount());
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			for (int i = positionStart; i < positionStart + itemCount; i++) {
				if (mHolders.get(i) != null) {
					mHolders.get(i).mNeedsBind = true;
				}
			}
			requestLayout();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			for (int i = 0; i < itemCount; i++) {
				mHolders.add(positionStart, null);
			}
			renumber();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			for (int i = 0; i < itemCount; i++) {
				final ViewHolder holder = mHolders.remove(positionStart);
				if (holder != null) {
					holder.mPosition = NO_POSITION;
				}
			}
			renumber();
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			for (int i = 0; i < itemCount; i++) {
				mHolders.add(toPosition + i, mHolders.remove(fromPosition + i));
			}
			renumber();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mAdapter != null) {
			fill();
		}
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
		int height = getPaddingTop() + getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height += child.getMeasuredHeight();
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			top += child.getMeasuredHeight();
		}
		scrollBy(0, 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (ItemDecoration decor : mItemDecorations) {
			decor.onDraw(canvas, this);
		}
		super.dispatchDraw(canvas);
		for (ItemDecoration decor : mItemDecorations) {
			decor.onDrawOver(canvas, this);
		}
	}

	// Scrolls stay between the first row at the top and the last row at the bottom.
	@Override
	public void scrollBy(int x, int y) {
		// The x argument is ignored and the view's own scroll offset moves, while RecyclerView
		// offsets its children and ignores scrollTo.
		final int contentHeight = getChildCount() == 0 ? 0 : getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom();
		final int maxScroll = Math.max(0, contentHeight - getHeight());
		scrollTo(0, Math.max(0, Math.min(maxScroll, getScrollY() + y)));
	}

	// The item touch listener is offered each gesture first; a vertical drag that it leaves scrolls the rows.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (mItemTouchListener != null && mItemTouchListener.onInterceptTouchEvent(this, e)) {
			mItemTouchActive = true;
			return true;
		}
		return trackScroll(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!mItemTouchActive && mItemTouchListener != null && mItemTouchListener.onInterceptTouchEvent(this, e)) {
			mItemTouchActive = true;
		}
		if (mItemTouchActive) {
			mItemTouchListener.onTouchEvent(this, e);
		} else if (trackScroll(e) && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			scrollBy(0, (int) (mLastY - e.getY()));
		}
		mLastY = e.getY();
		final int action = e.getActionMasked();
		// Release ends the scroll where it stands; there is no fling as in RecyclerView.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mItemTouchActive = false;
			mScrolling = false;
		}
		return true;
	}

	private boolean trackScroll(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = e.getY();
			mLastY = mDownY;
			mScrolling = false;
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !mScrolling) {
			mScrolling = Math.abs(e.getY() - mDownY) > mTouchSlop;
		}
		return mScrolling;
	}

	public static abstract class Adapter<VH extends ViewHolder> {

		private final List<AdapterDataObserver> mObservers = new ArrayList<>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * A second registration of one observer adds it again, without the IllegalStateException
		 * that RecyclerView's observable throws.
		 */
		public void registerAdapterDataObserver(AdapterDataObserver observer) {
			mObservers.add(observer);
		}

		public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
			mObservers.remove(observer);
		}

		public final void notifyDataSetChanged() {
			for (AdapterDataObserver observer : mObservers) {
				observer.onChanged();
			}
		}

		public final void notifyItemChanged(int position) {
			notifyItemRangeChanged(position, 1);
		}

		public final void notifyItemRangeChanged(int positionStart, int itemCount) {
			for (AdapterDataObserver observer : mObservers) {
				observer.onItemRangeChanged(positionStart, itemCount);
			}
		}

		public final void notifyItemInserted(int position) {
			notifyItemRangeInserted(position, 1);
		}

		public final void notifyItemRangeInserted(int positionStart, int itemCount) {
			for (AdapterDataObserver observer : mObservers) {
				observer.onItemRangeInserted(positionStart, itemCount);
			}
		}

		public final void notifyItemRemoved(int position) {
			notifyItemRangeRemoved(position, 1);
		}

		public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
			for (AdapterDataObserver observer : mObservers) {
				observer.onItemRangeRemoved(positionStart, itemCount);
			}
		}

		public final void notifyItemMoved(int fromPosition, int toPosition) {
			for (AdapterDataObserver observer : mObservers) {
				observer.onItemRangeMoved(fromPosition, toPosition, 1);
			}
		}
	}

	public static abstract class AdapterDataObserver {

		public void onChanged() {
		}

		public void onItemRangeChanged(int positionStart, int itemCount) {
		}

		public void onItemRangeInserted(int positionStart, int itemCount) {
		}

		public void onItemRangeRemoved(int positionStart, int itemCount) {
		}

		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
		}
	}

	public static abstract class ViewHolder {

		public final View itemView;
		int mPosition = NO_POSITION;
		int mItemViewType;
		boolean mNeedsBind;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return mPosition;
		}

		/**
		 * Always equals getAdapterPosition here, as positions are renumbered at each notification;
		 * in RecyclerView the two can differ until the next layout.
		 */
		public final int getLayoutPosition() {
			return mPosition;
		}

		public final int getItemViewType() {
			return mItemViewType;
		}
	}

	public static abstract class LayoutManager {
	}

	public static abstract class ItemDecoration {

		public void onDraw(Canvas c, RecyclerView parent) {
		}

		public void onDrawOver(Canvas c, RecyclerView parent) {
		}
	}

	public interface OnItemTouchListener {

		boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

		void onTouchEvent(RecyclerView rv, MotionEvent e);
	}
}
