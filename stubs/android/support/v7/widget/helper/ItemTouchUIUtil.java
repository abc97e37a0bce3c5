// Stand-in for recyclerview-v7's ItemTouchUIUtil: how ItemTouchHelper moves and resets a swiped row.
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public interface ItemTouchUIUtil {

	void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive);

	void clearView(View view);
}
