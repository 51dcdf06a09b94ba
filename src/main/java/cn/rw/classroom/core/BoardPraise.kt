/*
 * One praise entry on the board, with its kind, note and creation time.
 */
package cn.rw.classroom.core

data class BoardPraise(val id: String, val kind: String, val note: String, val createdAt: String)
