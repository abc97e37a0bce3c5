// Stand-in for BaseRecyclerViewAdapterHelper's BaseQuickAdapter: rows inflated from one layout and bound by convert, with an optional header row and item listeners.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

	public static final int HEADER_VIEW = 0x00000111;

	protected int mLayoutResId;
	protected List<T> mData;
	private LinearLayout mHeaderLayout;
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	private OnItemChildClickListener mOnItemChildClickListener;

	public BaseQuickAdapter(int layoutResId, List<T> data) {
		mData = data == null ? new ArrayList<T>() : data;
		mLayoutResId = layoutResId;
	}

	public BaseQuickAdapter(int layoutResId) {
		this(layoutResId, null);
	}

	protected abstract void convert(K helper, T item);

	public List<T> getData() {
		return mData;
	}

	public T getItem(int position) {
		return position >= 0 && position < mData.size() ? mData.get(position) : null;
	}

	public int getHeaderLayoutCount() {
		return mHeaderLayout == null || mHeaderLayout.getChildCount() == 0 ? 0 : 1;
	}

	// All header views share one row, the first.
	public void setHeaderView(View header) {
		if (getHeaderLayoutCount() == 0) {
			if (mHeaderLayout == null) {
				mHeaderLayout = new LinearLayout(header.getContext());
				mHeaderLayout.setOrientation(LinearLayout.VERTICAL);
				mHeaderLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			mHeaderLayout.addView(header);
			notifyItemInserted(0);
		} else {
			mHeaderLayout.removeViewAt(0);
			mHeaderLayout.addView(header, 0);
		}
	}

	public void removeHeaderView(View header) {
		if (getHeaderLayoutCount() == 0) {
			return;
		}
		mHeaderLayout.removeView(header);
		if (mHeaderLayout.getChildCount() == 0) {
			notifyItemRemoved(0);
		}
	}

	@Override
	public int getItemCount() {
		return getHeaderLayoutCount() + mData.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Only header and data rows exist; the library's footer, empty and load-more rows have no
		// type here.
		return position < getHeaderLayoutCount() ? HEADER_VIEW : 0;
	}

	@Override
	public K onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == HEADER_VIEW) {
			if (mHeaderLayout.getParent() != null) {
				((ViewGroup) mHeaderLayout.getParent()).removeView(mHeaderLayout);
			}
			return createBaseViewHolder(mHeaderLayout);
		}
		// Each item row gets click and long-click handlers that look the listeners up at click
		// time, so listeners set later still work; the library attaches them only when set before
		// the row is made.
		final K holder = createBaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(mLayoutResId, parent, false));
		holder.setAdapter(this);
		// Listeners get the data position, which leaves out the header row.
		holder.itemView.setOnClickListener(v -> {
			if (mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(this, v, holder.getLayoutPosition() - getHeaderLayoutCount());
			}
		});
		holder.itemView.setOnLongClickListener(v -> mOnItemLongClickListener != null
				&& mOnItemLongClickListener.onItemLongClick(this, v, holder.getLayoutPosition() - getHeaderLayoutCount()));
		return holder;
	}

	@SuppressWarnings("unchecked")
	protected K createBaseViewHolder(View view) {
		// Always a plain BaseViewHolder, where the library first tries to build the adapter's own
		// holder subclass by reflection.
		return (K) new BaseViewHolder(view);
	}

	@Override
	public void onBindViewHolder(K holder, int position) {
		if (holder.getItemViewType() != HEADER_VIEW) {
			convert(holder, mData.get(position - getHeaderLayoutCount()));
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	public void setOnItemChildClickListener(OnItemChildClickListener listener) {
		mOnItemChildClickListener = listener;
	}

	public final OnItemChildClickListener getOnItemChildClickListener() {
		return mOnItemChildClickListener;
	}

	public interface OnItemClickListener {
		void onItemClick(BaseQuickAdapter adapter, View view, int position);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
	}

	public interface OnItemChildClickListener {
		void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
	}
}
