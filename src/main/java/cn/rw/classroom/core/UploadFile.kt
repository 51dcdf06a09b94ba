package cn.rw.classroom.core

/** 一个待上传文件。 */
data class UploadFile(
    val name: String,
    val filename: String,    // 上传的文件名
    val mime: String,        // Content-Type
    val data: ByteArray,
)
