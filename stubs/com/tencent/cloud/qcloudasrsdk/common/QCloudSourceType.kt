// Stand-in for a cloud speech service's client (see recognizer/QCloudFileRecognizer.kt).
package com.tencent.cloud.qcloudasrsdk.common

enum class QCloudSourceType { QCloudSourceTypeData }
