package cn.rw.classroom.ui

/**
 * The nine page statuses a page can be in.
 */
enum class PageState {
    /**
     * Declaration order fixes ordinals, so appending new states keeps existing ordinals stable.
     */
    CONTENT, EMPTY, LOADING, OFFLINE, ERROR, NO_PERMISSION, LIST_END, ZERO, FEEDBACK
}
