// Stand-in for recyclerview-v7's LinearLayoutManager: RecyclerView stacks its rows vertically itself.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}
}
