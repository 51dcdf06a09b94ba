/*
 * Suspending wrapper that calls the app state's cast toggle.
 */
package cn.rw.classroom.features.teacher

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.toggleCast

suspend fun toggleCastAction(app: AppState) {
    app.toggleCast()
}
