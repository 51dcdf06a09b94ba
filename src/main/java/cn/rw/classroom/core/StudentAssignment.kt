/*
 * Holds an assignment id and title, with optional hours and publish time as strings.
 */
package cn.rw.classroom.core

data class StudentAssignment(
    val id: String,
    val title: String,
    val suggestedHours: String?,
    val publishedAt: String?,
)
