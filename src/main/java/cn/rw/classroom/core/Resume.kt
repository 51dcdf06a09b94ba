/*
 * Assignment id and title, together with its classroom name and invite code.
 */
package cn.rw.classroom.core

data class Resume(
    val assignmentId: String,
    val title: String,
    val classroomName: String,
    val inviteCode: String,
)
