/*
 * Moves a RecyclerView item during a drag or swipe by translating its view, and resets it when the
 * gesture ends. Base only sets and clears the X and Y translation. ElevationImpl also raises the
 * active item above its siblings in onDraw and restores the saved elevation in clearView. A view
 * tag carries the saved elevation between those two calls, so clearView restores it only after an
 * onDraw of the same view has stored it.
 */
package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;

final class ItemTouchUIUtilImpl {

	static class Base implements ItemTouchUIUtil {

		Base() {
			super();
		}

		@Override
		public void clearView(final View view) {
			view.setTranslationX(0.0F);
			view.setTranslationY(0.0F);
		}

		@Override
		public void onDraw(final Canvas c, final RecyclerView recyclerView, final View view, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
			view.setTranslationX(dX);
			view.setTranslationY(dY);
		}

	}

	static final class ElevationImpl extends Base {

		ElevationImpl() {
			super();
		}

		@Override
		public final void onDraw(final Canvas c, final RecyclerView recyclerView, final View view, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
			if (isCurrentlyActive) {
				// Lift the active item above all its siblings once, remembering its own elevation.
				if (view.getTag(R.id.item_touch_helper_previous_elevation) == null) {
					final Float originalElevation = view.getElevation();
					float maxElevation = 0.0F;
					final int childCount = recyclerView.getChildCount();
					for (int i = 0; i < childCount; ++i) {
						final View child = recyclerView.getChildAt(i);
						if (child != view) {
							final float elevation = child.getElevation();
							if (elevation > maxElevation) {
								maxElevation = elevation;
							}
						}
					}
					// Example: siblings at elevations 2 and 4 give 1 + 4 = 5, so the active view
					// draws above both; the saved value is the view's elevation from before this
					// change.
					view.setElevation(1.0F + maxElevation);
					view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
				}
			}
			super.onDraw(c, recyclerView, view, dX, dY, actionState, isCurrentlyActive);
		}

		@Override
		public final void clearView(final View view) {
			final Object tag = view.getTag(R.id.item_touch_helper_previous_elevation);
			if (tag != null && tag instanceof Float) {
				view.setElevation((float)tag);
			}
			// Clearing the tag lets the next gesture on this view save a fresh elevation instead
			// of skipping the lift.
			view.setTag(R.id.item_touch_helper_previous_elevation, null);
			super.clearView(view);
		}
	}

}
