// Stand-in for BaseRecyclerViewAdapterHelper's BaseViewHolder: a row holder whose chosen child views report clicks to the adapter's child click listener.
package com.chad.library.adapter.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BaseViewHolder extends RecyclerView.ViewHolder {

	private BaseQuickAdapter adapter;

	public BaseViewHolder(View view) {
		super(view);
	}

	void setAdapter(BaseQuickAdapter adapter) {
		this.adapter = adapter;
	}

	public BaseViewHolder addOnClickListener(int viewId) {
		final View view = itemView.findViewById(viewId);
		if (view != null) {
			view.setOnClickListener(v -> {
				if (adapter.getOnItemChildClickListener() != null) {
					adapter.getOnItemChildClickListener().onItemChildClick(adapter, v, getLayoutPosition() - adapter.getHeaderLayoutCount());
				}
			});
		}
		return this;
	}
}
