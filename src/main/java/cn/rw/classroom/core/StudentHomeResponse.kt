/*
 * Bundles one StudentSessionInfo with a list of StudentAssignment values.
 */
package cn.rw.classroom.core

data class StudentHomeResponse(
    val student: StudentSessionInfo,
    val assignments: List<StudentAssignment>,
)
