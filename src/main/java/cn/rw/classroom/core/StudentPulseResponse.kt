/*
 * Groups PulseReset and BoardPraise lists with a non-null doneCount integer.
 */
package cn.rw.classroom.core

data class StudentPulseResponse(
    val resets: List<PulseReset>,
    val praises: List<BoardPraise>,
    val doneCount: Int,
)
