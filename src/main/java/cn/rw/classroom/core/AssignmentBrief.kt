/*
 * Summary of one assignment: id, title and optional publish time.
 */
package cn.rw.classroom.core

data class AssignmentBrief(val id: String, val title: String, val publishedAt: String?)
