package co.jalvanor.notimo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import java.io.File

/**
 * The start, not a test: Robolectric, the host here, creates EasyApp from the manifest and starts
 * the launcher activity as a device would; the texts on screen are printed and the window is
 * written to target/start.png. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Throws unless the manifest declares a launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // Built with the launch intent, so the activity sees the same action and categories as a
        // real launch.
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // About a second in all, with the main looper run in between, so background loads can post
        // their results before the texts are read.
        repeat(5) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
        val root = activity.window.decorView
        println("== ${type.simpleName} of ${context.javaClass.simpleName}")
        printTexts(root)
        // A window never shown on a screen may measure 0 by 0; createBitmap rejects a zero width
        // or height, so each side is kept at 1 or more.
        root.layout(0, 0, root.width.coerceAtLeast(1), root.height.coerceAtLeast(1))
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png")
        // Creates target/ when it is missing; the path is relative to the working directory.
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== window written to ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        // A hidden view hides its whole subtree.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
