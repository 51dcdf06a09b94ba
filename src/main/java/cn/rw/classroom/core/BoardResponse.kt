/*
 * Immutable snapshot that bundles one student's assignment, progress count, praises and per-stage
 * board entries.
 */
package cn.rw.classroom.core

data class BoardResponse(
    val assignment: StudentAssignment,
    val student: StudentRef,
    val currentKey: String,
    val doneCount: Int,
    val praises: List<BoardPraise>,
    val stages: List<BoardStage>,
) {
    data class StudentRef(val id: String, val name: String)
}
