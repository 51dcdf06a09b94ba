/*
 * Same fields as Room but a separate type, so never equal to one.
 */
package cn.rw.classroom.core

data class RosterClassroom(
    val id: String,
    val name: String,
    val inviteCode: String,
)
