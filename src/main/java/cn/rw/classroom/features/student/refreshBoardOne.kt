/*
 * Suspending wrapper that only delegates to core refreshBoard on the given AppState.
 */
package cn.rw.classroom.features.student

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.refreshBoard

internal suspend fun refreshBoardOne(app: AppState) {
    app.refreshBoard()
}
