/*
 * Stores the board minutes, read from Compose state at call time, under the given key.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.runtime.MutableIntState

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.setLessonBoard

suspend fun saveBoardMinutes(app: AppState, key: String, boardMinutes: MutableIntState) {
    app.setLessonBoard(key, boardMinutes.intValue)
}
