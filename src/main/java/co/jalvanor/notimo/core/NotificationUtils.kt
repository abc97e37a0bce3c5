/*
 * Turns posted notifications into plain text. getTitle and getBody read the notification extras in
 * a fixed fallback order, and getNotificationKey hashes package, title and body into a stable id.
 * When the extras hold no body, the first non-empty setText values are read by reflection from the
 * notification's RemoteViews.
 */
package co.jalvanor.notimo.core

import android.app.Notification
import android.os.Build
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.widget.RemoteViews
import co.jalvanor.notimo.AppContext
import co.jalvanor.notimo.R
import co.jalvanor.util.AndroidUtil
import co.jalvanor.util.ReflectionUtils
import java.util.ArrayList
import java.util.UUID

/**
 * Flags are stored as integers; only the value 1 maps to true, so any other read or archived value
 * becomes false.
 */
fun NotificationEntity.buildRecord(muted: Boolean): NotificationData {
    return NotificationData(packageName, title, description, timestamp, uuid, read == 1, archived == 1, muted)
}

// This method retrieve notification's title
fun StatusBarNotification.getTitle(): String {
    // Prefers the expanded title, then the regular title, then the app's label for the package.
    var title: CharSequence? = notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG)
    if (TextUtils.isEmpty(title)) {
        title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)
    }
    if (TextUtils.isEmpty(title)) {
        title = AndroidUtil.getAppName(AppContext.getAppContext(), packageName)
    }
    // WhatsApp titles are rewritten: a non-blank conversation title wins, then a parenthesised
    // suffix is cut, so "Alice (3 messages)" becomes "Alice".
    if (title != null && packageName == "com.whatsapp") {
        val conversationTitle: CharSequence =
            notification.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)?.trim() ?: ""
        if (conversationTitle.isNotEmpty()) {
            title = conversationTitle
        }
        if(title.contains("(") && title.contains(")")){
            title = title.subSequence(0,title.indexOf("(")).toString().trim()
        }
        val style = notification.extras.getString(Notification.EXTRA_TEMPLATE)
        if (style != null) {
            // For big-text posts the part after the first @ is kept, so "Bob @ Family" yields
            // "Family".
            if (style.contains("BigTextStyle") && title.contains("@")) {
                val titleSplited = title.split("@")
                if (titleSplited.size > 1) {
                    title = titleSplited[1].trim()
                }
            }
        }
    }
    return title!!.toString()
}

// This method retrieve notification's message
fun StatusBarNotification.getBody(): String {
    // EXTRA_BIG_TEXT is read only on Lollipop and later; older releases start from EXTRA_TEXT.
    var text: CharSequence? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
    } else null
    if (TextUtils.isEmpty(text)) {
        text = notification.extras.getCharSequence(Notification.EXTRA_TEXT)
    }
    if (TextUtils.isEmpty(text) && notification.contentView != null) {
        // from contentView
        val views = notification.contentView
        val lines = getTextLines(views)
        if (lines.isNotEmpty()) {
            text = lines[0]
            // At most two lines are joined with a newline, matching the limit in getTextLines.
            if (lines.size > 1) {
                text = lines[0] + "\n" + lines[1]
            }
        }
    }
    // A string resource fills any body still empty after the other sources.
    if (TextUtils.isEmpty(text)) {
        text = AppContext.getAppContext().getString(R.string.noti_default_des)
    }
    return text.toString()
}

fun StatusBarNotification.getNotificationKey(): String {
    // Identical package, title and body always give the same name-based UUID, so reposts of the
    // same content share one key.
    val key = "${this.packageName}|${this.getTitle()}|${this.getBody()}"
    return UUID.nameUUIDFromBytes(key.toByteArray()).toString()
}

/**
 * Reads the private action list of the RemoteViews; a reflection failure returns whatever lines
 * were gathered before it.
 */
private fun getTextLines(views: RemoteViews): List<String> {
    val lines = ArrayList<String>()
    try {
        val actions: List<*> = ReflectionUtils.getFieldValue(views, "mActions") as List<*>? ?: return lines
        for (action in actions) {
            if (lines.size >= 2) {
                break
            }
            // Newer releases name the action fields mMethodName, mViewId and mValue.
            val methodName = ReflectionUtils.getFieldValue(action, "methodName") ?: ReflectionUtils.getFieldValue(action, "mMethodName")
            if ("setText" != methodName) {
                continue
            }
            try {
                // actions without a view id are skipped through the failing cast
                (ReflectionUtils.getFieldValue(action, "viewId") ?: ReflectionUtils.getFieldValue(action, "mViewId")) as Int
                val value = (ReflectionUtils.getFieldValue(action, "value") ?: ReflectionUtils.getFieldValue(action, "mValue")) as String
                // Empty values and values that are exactly a 24-hour time such as "09:45" are
                // skipped; "9:45" or "24:00" do not match and are kept.
                if (TextUtils.isEmpty(value) || value.matches("([01][0-9]|[2][0-3]):[0-5][0-9]\$".toRegex())) {
                    continue
                }
                lines.add(value)
            } catch (ignore: Exception) {
                ignore.printStackTrace()
            }
        }
    } catch (ignore: Exception) {
        ignore.printStackTrace()
    }
    return lines
}
