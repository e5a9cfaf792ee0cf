/*
 * Records microphone audio to a WAV file and, once recording ends, sends the whole file to a cloud
 * file recognizer and shows the returned text, which the user can then copy or share. Tapping the
 * record button first shows a video ad, and closing the ad posts record(). After the permission
 * check, record() either starts the recorder or stops the running one. The recorder's status
 * listener sets startRecord, drives the once-per-second duration timer and feeds the wave view,
 * and a successful save hands savePath to toText(), whose result comes back through
 * recognizeResult.
 */
package note.lkawa.biji2.fragment

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.AudioFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType
import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizer
import com.tencent.cloud.qcloudasrsdk.recognizer.QCloudFileRecognizerListener

import java.io.FileInputStream

import note.lkawa.biji2.App
import note.lkawa.biji2.R
import note.lkawa.biji2.ad.AdConfig
import note.lkawa.biji2.ad.AdFragment
import note.lkawa.biji2.util.FileUtils
import note.lkawa.biji2.util.ImageUtils
import note.lkawa.biji2.util.MediaUtils
import note.lkawa.biji2.util.MyPermissionsUtils
import note.lkawa.biji2.view.WaveView

import tech.oom.idealrecorder.IdealRecorder
import tech.oom.idealrecorder.StatusListener

class YuyinFragment : AdFragment(), QCloudFileRecognizerListener {
    /**
     * Bound to the main looper, so the runnable can update views directly.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling duration ticker posted by onStartRecording; it re-posts itself only while
     * startRecord is true, and the first tick after a stop resets startTime instead of
     * rescheduling.
     */
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            // Rounds up to the next whole second of uptime, e.g. now=12345 gives next=13000, so
            // later ticks fall on second boundaries whenever the first post ran.
            val next = now + (1000 - now % 1000)
            if (startRecord) {
                handler.postAtTime(this, next)
                // The first tick of a recording sets the start, so the display begins at 00:00:00.
                if (startTime == 0L) {
                    startTime = now
                }
                // E.g. 3725 s elapsed gives 1 h, 2 min, 5 s, shown as 01:02:05.
                val totalSeconds = (now - startTime) / 1000
                val hours = totalSeconds / 60 / 60
                val minutes = totalSeconds / 60 % 60
                val seconds = totalSeconds % 60

                requireView().findViewById<TextView>(R.id.tv_sound_record_duration).text =
                    String.format("%02d:%02d:%02d", hours, minutes, seconds)
            } else {
                startTime = 0
            }
        }
    }

    /**
     * Uptime in ms of the first tick of the current recording; 0 means not yet set.
     */
    private var startTime: Long = 0

    /**
     * WAV path of the latest recording, set in record() and read by the save callbacks and
     * toText().
     */
    private var savePath: String? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_sound_record
    }

    override fun init() {

    }


    override fun initKotlinWidget() {
        super.initKotlinWidget()
        requireView().findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("录音转文字")
        requireView().findViewById<QMUITopBarLayout>(R.id.topBar).setSubTitle("非实时转文字，录音结束后会自动转成文字");
        requireView().findViewById<QMUITopBarLayout>(R.id.topBar).addLeftImageButton(R.mipmap.fuzhi_icon, R.id.qmui_topbar_item_left_back).setOnClickListener { v: View? ->
            fuzhiText()
        }

        idealRecorder = IdealRecorder.getInstance()
        // 22050 Hz, mono, 16-bit PCM from the microphone.
        recordConfig = IdealRecorder.RecordConfig(
            MediaRecorder.AudioSource.MIC, 22050,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        requireView().findViewById<TextView>(R.id.daochu).setOnClickListener { v: View? ->

            daochuText()
        }
        // Recording is toggled only after the ad: showVideoAd(), then fragmentAdClose() runs
        // record().
        requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_sound_record)
            .setOnClickListener { v: View? ->
                showVideoAd()
            }


    }
    override fun fragmentAdClose() {
        super.fragmentAdClose()
        // Posted, so record() runs on a later pass of the main loop rather than inside the
        // ad-close callback.
        requireView().findViewById<TextView>(R.id.daochu).post { record() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The timer, the recording and its callbacks end with the view.
        handler.removeCallbacks(runnable)
        idealRecorder.setStatusListener(null)
        idealRecorder.stop()
    }

    private fun daochuText() {

        // Empty text shows a toast instead of sharing; fuzhiText follows the same rule for
        // copying.
        if (requireView().findViewById<TextView>(R.id.ed_to_text).text
                .isNotEmpty()
        ) {
            FileUtils.shareString(
                context,
                requireView().findViewById<TextView>(R.id.ed_to_text).text.toString()
            )
        } else {
            Toast.makeText(context, "没有可分享的内容！", Toast.LENGTH_SHORT).show()
        }
    }

    private fun fuzhiText() {

        if (requireView().findViewById<TextView>(R.id.ed_to_text).text
                .isNotEmpty()
        ) {
            (context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText(
                    "Label",
                    requireView().findViewById<TextView>(R.id.ed_to_text).text
                )
            )
            Toast.makeText(context, "复制成功！", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "没有可以复制的内容！", Toast.LENGTH_SHORT).show()
        }
    }

    private fun record() {


        // One entry point for both start and stop; startRecord picks which.
        MyPermissionsUtils.requestPermissionsTurn(
            requireActivity(),
            object : MyPermissionsUtils.HavePermissionListener {
                override fun havePermission() {
                    if (startRecord) {
                        // startRecord is not cleared here, only in onStopRecording.
                        idealRecorder.stop()
                    } else {
                        Toast.makeText(
                            context,
                            "开始录音，非实时转文字，录音结束之后会自动转成文字",
                            Toast.LENGTH_SHORT
                        ).show()
                        // Each start builds a new path under the app's audio folder, replacing the
                        // previous savePath.
                        savePath =
                            App.getContext().getAudioPath() + "/record_" + ImageUtils.getTimeStamp() + ".wav"
                        idealRecorder.setRecordFilePath(
                            savePath
                        )
                        idealRecorder.setRecordConfig(recordConfig)
                            .setMaxRecordTime(Int.MAX_VALUE).setVolumeInterval(200)
                        // A fresh listener is set on every start; onDestroyView clears it.
                        idealRecorder.setStatusListener(getStatusListener())
                        idealRecorder.start()

                    }
                }
            },
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MANAGE_EXTERNAL_STORAGE
        )
    }

    /**
     * Written only by the listener callbacks, so it follows the recorder's reported state rather
     * than the tap.
     */
    private var startRecord: Boolean = false
    private var recordSuccess: Int = 0


    private fun getStatusListener(): StatusListener {
        return object : StatusListener {
            override fun onStartRecording() {
                startRecord = true
                handler.post(runnable)
                requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_sound_record)
                    .setImageResource(R.mipmap.pause_icon)
            }

            override fun onStopRecording() {
                startRecord = false
                requireView().findViewById<QMUIAlphaImageButton>(R.id.ib_sound_record)
                    .setImageResource(R.mipmap.start_icon)
            }

            override fun onRecordData(data: ShortArray, length: Int) {
                var i = 0
                // Sends only every 60th sample to the wave view, e.g. length 1200 gives 20 points
                // (indices 0 to 1140).
                while (i < length) {
                    requireView().findViewById<WaveView>(R.id.wave_view).addData(data[i])
                    i += 60
                }
            }

            /**
             * On failure the file is removed from the media store and from disk, and no
             * recognition runs.
             */
            override fun onFileSaveFailed(error: String?) {
                recordSuccess = 1

                MediaUtils.deleteAudio(context, savePath)
                FileUtils.delFile(savePath)

                Toast.makeText(context, "录音保存失败！", Toast.LENGTH_SHORT).show()
            }

            override fun onFileSaveSuccess(fileUri: String?) {
                recordSuccess = 2
                // The saved file is registered with the system media before being sent for
                // recognition.
                ImageUtils.refreshSystemMedia(context, savePath)
                toText()
                Log.d("TAG", "onFileSaveSuccess: $savePath")
            }
        }
    }

    // 腾讯云汇识别
    private fun toText() {
        // Recognition runs only when the ad app id is "1" or ads are disabled; otherwise the
        // method returns before the loading indicator is shown.
        if ("1" != AdConfig.getAdAppId() && !AdConfig.adDisable) {
            return;
        }
        showLoading("");
        val fileRecognizer = QCloudFileRecognizer(
            "YOUR_APP_ID",
            "YOUR_SECRET_ID",
            "YOUR_SECRET_KEY"
        )
        fileRecognizer.setCallback(this)


        // The whole WAV is read into memory with one read call, sized by available().
        val fi = FileInputStream(savePath)
        val datas = ByteArray(fi.available())
        fi.read(datas)
        fi.close()


        val requestParams: QCloudFileRecognitionParams =
            QCloudFileRecognitionParams.defaultRequestParams() as QCloudFileRecognitionParams
        requestParams.data = datas
        // Marks the request as in-memory data, matching the bytes set on the line above.
        requestParams.sourceType = QCloudSourceType.QCloudSourceTypeData
        requestParams.filterDirty =  2
        requestParams.filterModal = 0;
        requestParams.convertNumMode = 1
        requestParams.hotwordId = ""

        fileRecognizer.recognize(requestParams)

    }

    private lateinit var idealRecorder: IdealRecorder

    private lateinit var recordConfig: IdealRecorder.RecordConfig

    /**
     * Invoked through setCallback(this) in toText(); it prints every argument before checking the
     * view.
     */
    override fun recognizeResult(
        recognizer: QCloudFileRecognizer?,
        requestId: Long,
        result: String?,
        status: Int,
        exception: Exception?
    ) {
        println("recognizer=$recognizer")
        println("requestId=$requestId")
        println("result=$result")
        println("status=$status")
        println("exception=$exception")
        // Dropped once the view is gone.
        view ?: return
        // Only status 2 (success) and 3 (failure) are handled; any other status leaves the loading
        // indicator showing.
        when (status) {
            2 -> {
                // 识别成功

                hideLoading()
                // Keeps the text after the first "]"; with no "]" indexOf returns -1, so
                // substring(0) keeps the whole result.
                requireView().findViewById<TextView>(R.id.ed_to_text).text =  result!!.substring(result.indexOf("]")+1)
            }
            3 -> {
                hideLoading()
                showErrorTip(requireView().findViewById<QMUITopBarLayout>(R.id.topBar), "转文字失败了！")
            }
        }
    }

}
