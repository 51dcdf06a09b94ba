/*
 * Praises one student with the given kind, then deselects them; if praise throws, the selection
 * stays.
 */
package cn.rw.classroom.features.teacher

import androidx.compose.runtime.MutableState

import cn.rw.classroom.core.AppState
import cn.rw.classroom.core.praise

suspend fun praiseAndClear(
    app: AppState,
    sid: String,
    kind: String,
    selectedStudentId: MutableState<String?>,
) {
    app.praise(sid, kind)
    selectedStudentId.value = null
}
