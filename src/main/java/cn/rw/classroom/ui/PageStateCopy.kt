/*
 * Bundles a title, message, action label and callback, each defaulting to empty.
 */
package cn.rw.classroom.ui

data class PageStateCopy(
    val title: String = "",
    val message: String = "",
    val actionLabel: String = "",
    val onAction: () -> Unit = {}
)
