/*
 * Pairs one RosterClassroom with its list of RosterStudent entries.
 */
package cn.rw.classroom.core

data class RosterResponse(
    val classroom: RosterClassroom,
    val students: List<RosterStudent>,
)
