/*
 * Robolectric tests that start the manifest's launcher activity, take the YuyinFragment it shows
 * and drive it by tapping view ids, checking toasts, clipboard, started intents, icons, dialogs
 * and files in the audio folder. The recorder and recognizer stubs work on background threads and
 * post to the main looper, so tests pump that looper until the expected state appears.
 */
package note.lkawa.biji2

import android.Manifest.permission.*
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.*
import android.widget.*
import androidx.fragment.app.FragmentActivity
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import note.lkawa.biji2.fragment.YuyinFragment
import note.lkawa.biji2.view.WaveView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class YuyinFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<FragmentActivity>, launch).setup().get()
    /**
     * Captured once, so after activity.recreate() it still points at the old, detached fragment.
     */
    private val fragment = activity.supportFragmentManager.fragments[0] as YuyinFragment
    private val text = activity.findViewById<EditText>(R.id.ed_to_text)
    /**
     * Samples the fake microphone handed over; zero until its first read.
     */
    private var fed = 0

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    private fun tap(id: Int) = view<View>(id).performClick()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun icon() = shadowOf(view<ImageButton>(R.id.ib_sound_record).drawable).createdFromResId

    /**
     * Up to 500 rounds of idling the main looper and sleeping 10 ms while done() is false, about
     * five seconds for background threads to post back.
     */
    private fun idleUntil(done: () -> Boolean) {
        for (i in 1..500) if (!done()) shadowOf(getMainLooper()).idle().also { Thread.sleep(10) }
        assertTrue(done())
    }

    /** The microphone gives one buffer of 1000s, then silence. */
    private fun record() {
        // Only the first read returns data; later reads return 0, which the recorder stub skips,
        // so recording runs on until stopped.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(array: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                if (fed > 0) return 0
                array.fill(1000, offset, offset + size)
                fed = size
                return size
            }
        })
        shadowOf(app).grantPermissions(RECORD_AUDIO, MANAGE_EXTERNAL_STORAGE)
        tap(R.id.ib_sound_record)
        idleUntil { view<WaveView>(R.id.wave_view).samples.isNotEmpty() }
    }

    @Test
    fun opensOnTheRecordToTextScreen() {
        val topBar = view<QMUITopBarLayout>(R.id.topBar)
        assertEquals("录音转文字", topBar.topBar.title)
        assertEquals("非实时转文字，录音结束后会自动转成文字", topBar.subTitleView!!.text.toString())
    }

    @Test
    fun copiesTheTextOrSaysThereIsNone() {
        tap(R.id.qmui_topbar_item_left_back)
        assertEquals("没有可以复制的内容！", toast())
        text.setText("你好")
        tap(R.id.qmui_topbar_item_left_back)
        assertEquals("复制成功！", toast())
        assertEquals("你好", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun sharesTheTextOrSaysThereIsNone() {
        tap(R.id.daochu)
        assertEquals("没有可分享的内容！", toast())
        text.setText("你好")
        tap(R.id.daochu)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("你好", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun recordsAWavFileAndTurnsItIntoText() {
        record()
        assertTrue(toast().startsWith("开始录音"))
        assertEquals(R.mipmap.pause_icon, icon())
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("00:00:02", view<TextView>(R.id.tv_sound_record_duration).text)

        tap(R.id.ib_sound_record)
        idleUntil { text.text.isNotEmpty() }
        assertEquals(R.mipmap.start_icon, icon())
        // One file, named by the ImageUtils.getTimeStamp pattern.
        assertTrue(File(app.getAudioPath()).list()!!.single().matches(Regex("record_\\d{8}_\\d{6}\\.wav")))
        // The stub's answer minus its bracketed time prefix; each sample is two data bytes divided
        // by the header's byte rate, so fed / 22050 holds at a byte rate of 44100: 1024 samples
        // give 2048 / 44100 = 0.046 s.
        assertEquals(String.format("  录音 %.3f 秒，峰值 1000", fed / 22050.0), text.text.toString())
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading is QMUITipDialog && !loading.isShowing)
    }

    @Test
    fun leavingWhileRecordingSavesItAndDropsLateResults() {
        record()
        // Recreating mid-recording discards this fragment while the recorder thread runs; the file
        // must still be written.
        activity.recreate()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        idleUntil { File(app.getAudioPath()).list()!!.isNotEmpty() }
        // A late success result to the detached fragment; the test passes if it throws nothing.
        fragment.recognizeResult(null, 1, "]", 2, null)
    }

    @Test
    fun showsTheErrorTipWhenRecognitionFails() {
        text.setText("旧的")
        // Status 3 is the recognizer stub's failure code.
        fragment.recognizeResult(null, 1, null, 3, null)
        val tip = ShadowDialog.getLatestDialog()
        assertTrue(tip.isShowing && "转文字失败了！" in shadowOf(tip.window!!.decorView as ViewGroup).innerText())
        assertEquals("旧的", text.text.toString())
    }

    @Test
    fun removesARecordingThatCannotBeSaved() {
        // A plain file named audio makes getAudioPath's mkdirs() fail unnoticed, so the recorder
        // stub's FileOutputStream throws and posts onFileSaveFailed.
        File(app.filesDir, "audio").writeText("")
        record()
        tap(R.id.ib_sound_record)
        idleUntil { toast() == "录音保存失败！" }
        assertTrue(app.filesDir.walk().none { it.name.endsWith(".wav") })
    }
}
