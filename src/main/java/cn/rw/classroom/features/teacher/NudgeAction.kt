/*
 * Suspending wrapper that hands a nudge to the app state.
 */
package cn.rw.classroom.features.teacher

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.nudge

suspend fun nudgeAction(app: AppState) {
    app.nudge()
}
