// Stand-in for a cloud speech client: it answers a WAV file with its length and peak, else status 3.
package com.tencent.cloud.qcloudasrsdk.recognizer

import android.os.Handler
import android.os.Looper
import com.tencent.cloud.qcloudasrsdk.models.QCloudFileRecognitionParams
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.abs

interface QCloudFileRecognizerListener {
    fun recognizeResult(recognizer: QCloudFileRecognizer?, requestId: Long, result: String?, status: Int, exception: Exception?)
}

/**
 * This stub never contacts a server and ignores appId, secretId and secretKey, which the real
 * client uses to sign its requests to the cloud speech service.
 */
class QCloudFileRecognizer(appId: String, secretId: String, secretKey: String) {
    private lateinit var listener: QCloudFileRecognizerListener

    fun setCallback(listener: QCloudFileRecognizerListener) { this.listener = listener }

    fun recognize(params: QCloudFileRecognitionParams) {
        val requestId = ++requests
        thread {
            val result = runCatching { describe(params.data!!) }
            Handler(Looper.getMainLooper()).post {
                val status = if (result.isSuccess) 2 else 3
                listener.recognizeResult(this, requestId, result.getOrNull(), status, result.exceptionOrNull() as Exception?)
            }
        }
    }

    private fun describe(wav: ByteArray): String {
        val bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        require(wav.size >= 44 && String(wav, 0, 4) + String(wav, 8, 4) == "RIFFWAVE")
        val dataSize = minOf(bytes.getInt(40), wav.size - 44)
        val seconds = dataSize.toDouble() / bytes.getInt(28)
        val peak = (44 until 43 + dataSize step 2).maxOfOrNull { abs(bytes.getShort(it).toInt()) } ?: 0
        return String.format(Locale.US, "[0:%.3f]  录音 %.3f 秒，峰值 %d", seconds, seconds, peak)
    }
}

private var requests = 0L
