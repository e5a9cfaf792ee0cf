/*
 * Formats the current time as eight date digits, an underscore and six time digits, and asks the
 * media scanner to index a path.
 */
package note.lkawa.biji2.util

import android.content.Context
import android.media.MediaScannerConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImageUtils {
    fun getTimeStamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    fun refreshSystemMedia(context: Context?, path: String?) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }
}
