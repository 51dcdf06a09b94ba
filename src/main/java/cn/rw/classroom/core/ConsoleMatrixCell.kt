package cn.rw.classroom.core

/**
 * One stage's result for one student; state is a free-form string.
 */
data class ConsoleMatrixCell(
    /** 进度档名称。*/
    val stageKey: String,
    val state: String,
    /** 提交时间，未提交时为 null。*/
    val submittedAt: String?,
    /** 该档点位是否带媒体，可为 null。*/
    val hasMedia: Boolean?,
)
