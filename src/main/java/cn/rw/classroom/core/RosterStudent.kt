package cn.rw.classroom.core

/** One name on a classroom's roster. */
data class RosterStudent(val id: String, val name: String)
