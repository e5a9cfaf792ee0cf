/*
 * Keeps the Application for getContext() from onCreate on, and returns filesDir/audio, creating it
 * if missing.
 */
package note.lkawa.biji2

import android.app.Application
import java.io.File

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
    }

    fun getAudioPath(): String = File(filesDir, "audio").apply { mkdirs() }.path

    companion object {
        private lateinit var app: App

        fun getContext(): App = app
    }
}
