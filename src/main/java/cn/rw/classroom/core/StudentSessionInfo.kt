/*
 * Identifies a student by id, name and classroom, where schoolId may be null.
 */
package cn.rw.classroom.core

data class StudentSessionInfo(
    val id: String,
    val name: String,
    val classroomId: String,
    val schoolId: String?,
)
