package cn.rw.classroom.core

/**
 * Counts summarizing the whole matrix; each count may be null.
 */
data class ConsoleMatrixSummary(
    val closedCount: Int?,
    val inProgressCount: Int?,
    val redoStudentCount: Int?,
)
