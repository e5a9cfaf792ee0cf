/*
 * Keeps a sliding window of incoming 16-bit samples and redraws after each one; Short.MAX_VALUE
 * reaches the top edge.
 */
package note.lkawa.biji2.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Draws the latest samples, one a pixel column. */
class WaveView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    val samples = ArrayDeque<Short>()
    private val paint = Paint()

    fun addData(sample: Short) {
        samples.addLast(sample)
        // Width is 0 before layout, so one sample stays; at width 300 the newest 300 do.
        while (samples.size > maxOf(width, 1)) samples.removeFirst()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val middle = height / 2f
        samples.forEachIndexed { x, sample ->
            canvas.drawLine(x.toFloat(), middle, x.toFloat(), middle - sample * middle / Short.MAX_VALUE, paint)
        }
    }
}
