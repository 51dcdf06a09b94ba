/*
 * Plain value holding one stage's text, edit and completion flags, redo reason and media links.
 */
package cn.rw.classroom.core

data class BoardStage(
    val key: String,
    val title: String,
    val hint: String,
    val canEdit: Boolean,
    val done: Boolean,
    val redo: Boolean,
    val redoReason: String,
    val content: String,
    val mediaUrls: List<String>,
)
