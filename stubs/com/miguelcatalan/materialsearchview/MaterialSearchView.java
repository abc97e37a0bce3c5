// Stand-in for MaterialSearchView: a hidden search field that its menu item opens, reporting typed and submitted queries.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

public class MaterialSearchView extends FrameLayout {

	private final EditText mSearchSrcTextView;
	private OnQueryTextListener mOnQueryChangeListener;
	private boolean mIsSearchOpen;

	public MaterialSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSearchSrcTextView = new EditText(context);
		mSearchSrcTextView.setSingleLine(true);
		mSearchSrcTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		addView(mSearchSrcTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.WHITE);
		setVisibility(GONE);
		mSearchSrcTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mOnQueryChangeListener != null) {
					mOnQueryChangeListener.onQueryTextChange(s.toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// A submit that the listener leaves unhandled closes the search.
		mSearchSrcTextView.setOnEditorActionListener((v, actionId, event) -> {
			final String query = v.getText().toString();
			// Unlike the library, which ignores a blank submit, this asks the listener about an
			// empty or blank query too, and may close the search on it.
			if (mOnQueryChangeListener == null || !mOnQueryChangeListener.onQueryTextSubmit(query)) {
				closeSearch();
			}
			return true;
		});
	}

	public void setHint(CharSequence hint) {
		mSearchSrcTextView.setHint(hint);
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryChangeListener = listener;
	}

	public void setMenuItem(MenuItem menuItem) {
		menuItem.setOnMenuItemClickListener(item -> {
			showSearch();
			return true;
		});
	}

	public boolean isSearchOpen() {
		return mIsSearchOpen;
	}

	public void showSearch() {
		if (mIsSearchOpen) {
			return;
		}
		mSearchSrcTextView.setText(null);
		// The field is shown at once here, where the library's showSearch animates the reveal by
		// default.
		setVisibility(VISIBLE);
		mSearchSrcTextView.requestFocus();
		mIsSearchOpen = true;
	}

	public void closeSearch() {
		if (!mIsSearchOpen) {
			return;
		}
		mSearchSrcTextView.setText(null);
		clearFocus();
		setVisibility(GONE);
		mIsSearchOpen = false;
	}

	public interface OnQueryTextListener {

		boolean onQueryTextSubmit(String query);

		boolean onQueryTextChange(String newText);
	}
}
