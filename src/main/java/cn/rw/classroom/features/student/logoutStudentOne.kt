/*
 * Suspending wrapper that only delegates to core logoutStudent on the given AppState.
 */
package cn.rw.classroom.features.student

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.logoutStudent

internal suspend fun logoutStudentOne(app: AppState) {
    app.logoutStudent()
}
