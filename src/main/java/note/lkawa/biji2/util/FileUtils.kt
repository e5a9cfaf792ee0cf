/*
 * Sends text through the system share chooser as plain text and deletes a file by path; a null
 * context or path throws.
 */
package note.lkawa.biji2.util

import android.content.Context
import android.content.Intent
import java.io.File

object FileUtils {
    fun shareString(context: Context?, text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        context!!.startActivity(Intent.createChooser(send, null))
    }

    fun delFile(path: String?) {
        File(path!!).delete()
    }
}
