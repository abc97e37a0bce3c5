// Stand-in for appcompat-v7's AppCompatActivity: a support-v4 FragmentActivity over the framework action bar that drives its own Lifecycle.
package android.support.v7.app;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity implements LifecycleOwner {

	private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);
	private ActionBar mActionBar;

	@Override
	public Lifecycle getLifecycle() {
		return mLifecycleRegistry;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
	}

	@Override
	protected void onPause() {
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
		super.onPause();
	}

	@Override
	protected void onStop() {
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		super.onDestroy();
	}

	/**
	 * The bar comes from the framework getActionBar, not from appcompat's own decor, so it is null
	 * wherever the framework window shows none.
	 */
	public ActionBar getSupportActionBar() {
		final android.app.ActionBar bar = getActionBar();
		if (bar == null) {
			return null;
		}
		// A new toolbar gives the window a new framework bar, so the wrapper follows it.
		if (mActionBar == null || mActionBar.mBar != bar) {
			mActionBar = new ActionBar(bar);
		}
		return mActionBar;
	}

	/**
	 * Takes a framework Toolbar, not appcompat's Toolbar, and hands it to setActionBar.
	 */
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
		final ActionMode[] wrapper = new ActionMode[1];
		final android.view.ActionMode mode = startActionMode(new android.view.ActionMode.Callback() {
			// The framework calls back before startActionMode returns, so the wrapper is made on first use.
			private ActionMode wrap(android.view.ActionMode m) {
				if (wrapper[0] == null) {
					wrapper[0] = new ActionMode(m);
				}
				return wrapper[0];
			}

			@Override
			public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) {
				return callback.onCreateActionMode(wrap(m), menu);
			}

			@Override
			public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) {
				return callback.onPrepareActionMode(wrap(m), menu);
			}

			@Override
			public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) {
				return callback.onActionItemClicked(wrap(m), item);
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode m) {
				callback.onDestroyActionMode(wrap(m));
			}
		});
		return mode == null ? null : wrapper[0];
	}
}
