// Stand-in for appcompat-v7's ActionMode: wraps the framework action mode that AppCompatActivity starts.
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Unlike appcompat's abstract ActionMode, this concrete class forwards each call to one framework
 * action mode.
 */
public class ActionMode {

	private final android.view.ActionMode mMode;

	public ActionMode(android.view.ActionMode mode) {
		mMode = mode;
	}

	public CharSequence getTitle() {
		return mMode.getTitle();
	}

	public void setTitle(CharSequence title) {
		mMode.setTitle(title);
	}

	public CharSequence getSubtitle() {
		return mMode.getSubtitle();
	}

	public void setSubtitle(CharSequence subtitle) {
		mMode.setSubtitle(subtitle);
	}

	public Menu getMenu() {
		return mMode.getMenu();
	}

	public MenuInflater getMenuInflater() {
		return mMode.getMenuInflater();
	}

	public void finish() {
		mMode.finish();
	}

	public interface Callback {

		boolean onCreateActionMode(ActionMode mode, Menu menu);

		boolean onPrepareActionMode(ActionMode mode, Menu menu);

		boolean onActionItemClicked(ActionMode mode, MenuItem item);

		void onDestroyActionMode(ActionMode mode);
	}
}
