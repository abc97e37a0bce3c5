// Stand-in for recyclerview-v7's DiffUtil: a longest-common-subsequence diff of two lists, dispatched as removals, insertions and changes.
package android.support.v7.util;

import android.support.v7.widget.RecyclerView;

public class DiffUtil {

	public static abstract class Callback {

		public abstract int getOldListSize();

		public abstract int getNewListSize();

		public abstract boolean areItemsTheSame(int oldItemPosition, int newItemPosition);

		public abstract boolean areContentsTheSame(int oldItemPosition, int newItemPosition);
	}

	/**
	 * Unlike DiffUtil, no moves are detected: a moved item is reported as removed and inserted.
	 * The table also holds (old + 1) × (new + 1) ints.
	 */
	public static DiffResult calculateDiff(Callback cb) {
		final int oldSize = cb.getOldListSize();
		final int newSize = cb.getNewListSize();
		// lcs[i][j]: length of the longest run of same items in old[i..] and new[j..].
		final int[][] lcs = new int[oldSize + 1][newSize + 1];
		for (int i = oldSize - 1; i >= 0; i--) {
			for (int j = newSize - 1; j >= 0; j--) {
				lcs[i][j] = cb.areItemsTheSame(i, j) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}
		return new DiffResult(cb, lcs, oldSize, newSize);
	}

	public static class DiffResult {

		private final Callback mCallback;
		private final int[][] mLcs;
		private final int mOldSize;
		private final int mNewSize;

		DiffResult(Callback callback, int[][] lcs, int oldSize, int newSize) {
			mCallback = callback;
			mLcs = lcs;
			mOldSize = oldSize;
			mNewSize = newSize;
		}

		// Walks the matched pairs from the end, so each update's position still counts the untouched old items before it.
		public void dispatchUpdatesTo(RecyclerView.Adapter adapter) {
			final int[] matchedOld = new int[mLcs[0][0] + 2];
			final int[] matchedNew = new int[matchedOld.length];
			int count = 0;
			matchedOld[count] = -1;
			matchedNew[count++] = -1;
			for (int i = 0, j = 0; i < mOldSize && j < mNewSize; ) {
				if (mCallback.areItemsTheSame(i, j) && mLcs[i][j] == mLcs[i + 1][j + 1] + 1) {
					matchedOld[count] = i++;
					matchedNew[count++] = j++;
				} else if (mLcs[i + 1][j] >= mLcs[i][j + 1]) {
					i++;
				} else {
					j++;
				}
			}
			int oldEnd = mOldSize;
			int newEnd = mNewSize;
			for (int k = count - 1; k >= 0; k--) {
				final int oldPos = matchedOld[k];
				final int newPos = matchedNew[k];
				if (oldEnd - oldPos - 1 > 0) {
					adapter.notifyItemRangeRemoved(oldPos + 1, oldEnd - oldPos - 1);
				}
				if (newEnd - newPos - 1 > 0) {
					adapter.notifyItemRangeInserted(oldPos + 1, newEnd - newPos - 1);
				}
				if (oldPos >= 0 && !mCallback.areContentsTheSame(oldPos, newPos)) {
					adapter.notifyItemChanged(oldPos);
				}
				oldEnd = oldPos;
				newEnd = newPos;
			}
		}
	}
}
