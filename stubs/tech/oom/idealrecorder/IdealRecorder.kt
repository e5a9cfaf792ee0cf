// Stand-in for a recorder library that no registry serves: records 16-bit PCM to a WAV file on its own thread.
package tech.oom.idealrecorder

import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * start runs capture on a new thread until stop clears the volatile flag, posting every listener
 * callback to the main looper and buffering samples as little-endian 16-bit PCM; afterwards it
 * writes a 44-byte WAV header plus that data to the path. setRecordConfig must precede start; a
 * null path reports onFileSaveFailed.
 */
interface StatusListener {
    fun onStartRecording()
    fun onRecordData(data: ShortArray, length: Int)
    fun onStopRecording()
    fun onFileSaveSuccess(fileUri: String?)
    fun onFileSaveFailed(error: String?)
}

class IdealRecorder private constructor() {
    class RecordConfig(val audioSource: Int, val sampleRate: Int, val channelConfig: Int, val audioFormat: Int)

    private var path: String? = null
    private lateinit var config: RecordConfig
    private var listener: StatusListener? = null

    @Volatile private var recording = false

    fun setRecordFilePath(path: String?) { this.path = path }

    fun setRecordConfig(config: RecordConfig) = apply { this.config = config }

    fun setMaxRecordTime(maxRecordTime: Int) = this // the app asks for no limit

    fun setVolumeInterval(interval: Int) {} // no volume is reported

    fun setStatusListener(listener: StatusListener?) { this.listener = listener }

    fun stop() { recording = false }

    fun start() {
        val path = path
        val main = Handler(Looper.getMainLooper())
        recording = true
        thread {
            val size = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat)
            val audio = AudioRecord(config.audioSource, config.sampleRate, config.channelConfig, config.audioFormat, size)
            val buffer = ShortArray(size / 2)
            val pcm = ByteArrayOutputStream()
            audio.startRecording()
            main.post { listener?.onStartRecording() }
            while (recording) {
                val count = audio.read(buffer, 0, buffer.size)
                if (count <= 0) continue
                val data = buffer.copyOf(count)
                main.post { listener?.onRecordData(data, count) }
                data.forEach { pcm.write(it.toInt()); pcm.write(it.toInt() shr 8) }
            }
            audio.release()
            main.post { listener?.onStopRecording() }
            val channels = Integer.bitCount(config.channelConfig)
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
                .putInt(36 + pcm.size()).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
                .putInt(config.sampleRate).putInt(config.sampleRate * channels * 2).putShort((channels * 2).toShort())
                .putShort(16).put("data".toByteArray()).putInt(pcm.size())
            try {
                FileOutputStream(path!!).use { it.write(header.array()); pcm.writeTo(it) }
                main.post { listener?.onFileSaveSuccess(path) }
            } catch (e: Exception) {
                main.post { listener?.onFileSaveFailed(e.message) }
            }
        }
    }

    companion object {
        private val instance = IdealRecorder()

        fun getInstance() = instance
    }
}
