package cn.rw.classroom.ui

/**
 * Motion timing tokens.
 *
 * Compose durations:
 *  - [MicroMs]: short feedback animations
 *  - [TransitionMs]: layout and content transitions
 */
object Motion {
    const val MicroMs = 150
    const val TransitionMs = 250
    /**
     * Visible and debounce values are Long milliseconds, while the durations above stay Int.
     */
    const val CelebrationVisibleMs = 2_200L
    const val ToastVisibleMs = 2_400L
    const val DraftDebounceMs = 400L
    const val FeedbackBudgetMs = 100
}
