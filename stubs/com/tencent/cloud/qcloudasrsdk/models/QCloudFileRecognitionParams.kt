// Stand-in for a cloud speech service's client (see recognizer/QCloudFileRecognizer.kt).
package com.tencent.cloud.qcloudasrsdk.models

import com.tencent.cloud.qcloudasrsdk.common.QCloudSourceType

/**
 * Plain mutable request fields; defaultRequestParams returns a fresh instance.
 */
class QCloudFileRecognitionParams {
    var data: ByteArray? = null
    var sourceType = QCloudSourceType.QCloudSourceTypeData
    var filterDirty = 0
    var filterModal = 0
    var convertNumMode = 0
    var hotwordId = ""

    companion object {
        fun defaultRequestParams(): Any = QCloudFileRecognitionParams()
    }
}
