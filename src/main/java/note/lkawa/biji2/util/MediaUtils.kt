/*
 * Deletes MediaStore audio rows whose stored file path equals path; a null context throws.
 */
package note.lkawa.biji2.util

import android.content.Context
import android.provider.MediaStore.Audio.Media

object MediaUtils {
    fun deleteAudio(context: Context?, path: String?) {
        context!!.contentResolver.delete(Media.EXTERNAL_CONTENT_URI, Media.DATA + "=?", arrayOf(path))
    }
}
