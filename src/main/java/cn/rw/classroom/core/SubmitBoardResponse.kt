/*
 * Every field is nullable, so callers must handle any of them being absent.
 */
package cn.rw.classroom.core

data class SubmitBoardResponse(
    val ok: Boolean?,
    val assignmentId: String?,
    val stageKey: String?,
    val xpGain: Int?,
    val newBadges: List<String>?,
    val error: String?,
)
