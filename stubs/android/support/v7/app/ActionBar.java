// Stand-in for appcompat-v7's ActionBar: forwards to the window's framework action bar.
package android.support.v7.app;

import android.view.View;

/**
 * Unlike appcompat's abstract ActionBar, this wraps one framework bar and forwards each call to
 * it.
 */
public class ActionBar {

	final android.app.ActionBar mBar;

	ActionBar(android.app.ActionBar bar) {
		mBar = bar;
	}

	public CharSequence getTitle() {
		return mBar.getTitle();
	}

	public void setTitle(CharSequence title) {
		mBar.setTitle(title);
	}

	public void setTitle(int resId) {
		mBar.setTitle(resId);
	}

	public View getCustomView() {
		return mBar.getCustomView();
	}

	public void setCustomView(View view) {
		mBar.setCustomView(view);
	}

	public void setCustomView(int resId) {
		mBar.setCustomView(resId);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		mBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		mBar.setDisplayShowTitleEnabled(showTitle);
	}
}
