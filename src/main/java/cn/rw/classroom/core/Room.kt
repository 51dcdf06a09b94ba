/*
 * Value of id, name and invite code, compared field by field.
 */
package cn.rw.classroom.core

data class Room(
    val id: String,
    val name: String,
    val inviteCode: String
)
