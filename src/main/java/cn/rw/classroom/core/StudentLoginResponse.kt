/*
 * Student info is always present, while the ok flag and error text may be null.
 */
package cn.rw.classroom.core

data class StudentLoginResponse(
    val ok: Boolean?,
    val student: StudentSessionInfo,
    val error: String?,
)
