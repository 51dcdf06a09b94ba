package cn.rw.classroom.core

/**
 * One praise for a student; assignment, note and time may be null.
 */
data class ConsolePraise(
    val id: String,
    val assignmentId: String?,
    val studentId: String,
    val kind: String,
    val note: String?,
    val createdAt: String?,
)
