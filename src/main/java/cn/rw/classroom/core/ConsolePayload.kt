/*
 * Groups the data one console view carries: references to the assignment and classroom, the stage
 * order, the progress matrix, the lesson and praise records.
 */
package cn.rw.classroom.core

data class ConsolePayload(
    val assignment: AssignmentRef,
    val classroom: ClassroomRef,
    val stageOrder: List<String>,
    val matrix: ConsoleMatrix,
    val lesson: ConsoleLesson,
    val praises: List<ConsolePraise>,
) {
    data class AssignmentRef(
        val id: String,
        val title: String,
    )

    data class ClassroomRef(
        val id: String,
        val name: String,
        val inviteCode: String,
    )
}
