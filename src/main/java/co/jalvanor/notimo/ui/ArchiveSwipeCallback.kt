/*
 * Paints the background of a list row while it is being swiped: a solid blue fill plus an archive
 * icon at the edge the row moves away from. The class is abstract, so subclasses supply the swipe
 * callbacks not defined here; clearView and onItemSwipeStart do nothing.
 */
package co.jalvanor.notimo.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import co.jalvanor.notimo.R
import co.jalvanor.util.AndroidUtil
import com.chad.library.adapter.base.listener.OnItemSwipeListener

abstract class ArchiveSwipeCallback(context: Context) : OnItemSwipeListener {

    /**
     * The !! makes construction throw if the drawable cannot be loaded.
     */
    private val archiveIcon: Drawable = ContextCompat.getDrawable(context, R.drawable.ic_archive_white_24dp)!!
    private val iconWidth = archiveIcon.intrinsicWidth
    private val iconHeight = archiveIcon.intrinsicHeight

    override fun clearView(viewHolder: RecyclerView.ViewHolder, pos: Int) {
    }

    override fun onItemSwipeMoving(canvas: Canvas, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, isActive: Boolean) {
        val itemView = viewHolder.itemView
        canvas.drawColor(ContextCompat.getColor(itemView.context, R.color.notimo_blue_600))

        // Centers the icon in the row's height: a 72 px row with a 24 px icon gives top 24 and
        // bottom 48.
        val top = (itemView.bottom - itemView.top - iconHeight) / 2
        val bottom = top + iconHeight
        val left: Int
        // A positive dX is a swipe to the right, so the icon sits inset from the left edge by
        // AndroidUtil.dpToPx.
        if (dX > 0) {
            left = AndroidUtil.dpToPx(viewHolder.itemView.context)
        } else {
            // A negative dX makes -dX positive. With left 0, dX -300, an inset of 16 and width 24,
            // the icon's left edge is 0 + 300 - 16 - 24 = 260.
            left = itemView.left - dX.toInt() - AndroidUtil.dpToPx(viewHolder.itemView.context) - iconWidth
        }
        val right = left + iconHeight

        archiveIcon.setBounds(left, top, right, bottom)
        archiveIcon.draw(canvas)
    }

    override fun onItemSwipeStart(holder: RecyclerView.ViewHolder, pos: Int) {
    }
}
