/*
 * Gathers the app's screen and settings launches in one object. Each method builds an Intent,
 * either for one of the app's own activities or from AndroidUtil's intent builders, and hands it
 * to AndroidUtil.startActivitySafely. Methods that target a single app carry its package name, as
 * the "_pkg" extra or inside the intent itself.
 */
package co.jalvanor.notimo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.jalvanor.util.AndroidUtil

object AppNavigator {
    fun openAccessGuide(ctx: Context) {
        val intent = Intent(ctx, AccessGuideActivity::class.java)
        AndroidUtil.startActivitySafely(ctx, intent)
    }

    fun openAppMessageList(ctx: Context, pkg: String) {
        // The package travels under the "_pkg" extra key, the same key the conversation list
        // launch below uses.
        val intent = Intent(ctx, AppMessageListActivity::class.java).putExtra("_pkg", pkg)
        AndroidUtil.startActivitySafely(ctx, intent)
    }

    fun openAppConversationList(ctx: Context, pkg: String) {
        val intent = Intent(ctx, AppConversationListActivity::class.java).putExtra("_pkg", pkg)
        AndroidUtil.startActivitySafely(ctx, intent)
    }

    fun openMutedApps(ctx: Context) {
        val intent = Intent(ctx, MutedAppsActivity::class.java)
        AndroidUtil.startActivitySafely(ctx, intent)
    }

    /**
     * Builds the same intent as openMutedApps.
     */
    fun openMutedAppsScreen(ctx: Context) {
        val intent = Intent(ctx, MutedAppsActivity::class.java)
        AndroidUtil.startActivitySafely(ctx, intent)
    }

    fun openNotificationAccessSettings(ctx: Context) {
        // CLEAR_TASK clears any existing task the settings activity would join before it starts;
        // Android honours it only when FLAG_ACTIVITY_NEW_TASK is also set.
        val intent = AndroidUtil.createNotificationAccessSettingsIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        AndroidUtil.startActivitySafely(ctx, intent)
    }

    fun openAppSettings(ctx: Context, pkg: String) {
        val intent = AndroidUtil.createAppSettingsIntent(pkg)
        AndroidUtil.startActivitySafely(ctx, intent)
    }

    fun openMarketPage(ctx: Context, pkg: String) {
        val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=${pkg}"))
        AndroidUtil.startActivitySafely(ctx, intent)
    }
}
