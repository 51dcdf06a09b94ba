/*
 * Pairs a room with its list of assignment summaries as one value.
 */
package cn.rw.classroom.core

data class ClassroomBundle(val room: Room, val assignments: List<AssignmentBrief>)
