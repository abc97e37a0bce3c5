// Stand-in for appcompat-v7's AlertDialog: its Builder builds the framework AlertDialog.
package android.support.v7.app;

import android.content.Context;

public final class AlertDialog {

	private AlertDialog() {
	}

	/**
	 * create() here gives a framework AlertDialog, not appcompat's.
	 */
	public static class Builder extends android.app.AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
