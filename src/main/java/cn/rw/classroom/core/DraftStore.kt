/*
 * Keeps text drafts in private SharedPreferences, under keys built from the student, assignment
 * and stage ids, and also keeps the last invite code. A blank save deletes the key, so load
 * returns null for both missing and blank drafts.
 */
package cn.rw.classroom.core

import android.content.Context

/** Local drafts, keyed by student, assignment and stage. */
class DraftStore(context: Context) {
    private val prefs = context.getSharedPreferences("zzx.drafts", Context.MODE_PRIVATE)
    private fun key(studentId: String, assignmentId: String, stageKey: String) =
        "zzx.draft.$studentId.$assignmentId.$stageKey"

    fun load(studentId: String, assignmentId: String, stageKey: String): String? =
        prefs.getString(key(studentId, assignmentId, stageKey), null)?.takeIf { it.isNotEmpty() }

    fun save(studentId: String, assignmentId: String, stageKey: String, text: String) {
        val k = key(studentId, assignmentId, stageKey)
        if (text.isBlank()) prefs.edit().remove(k).apply() else prefs.edit().putString(k, text).apply()
    }

    fun clear(studentId: String, assignmentId: String, stageKey: String) {
        prefs.edit().remove(key(studentId, assignmentId, stageKey)).apply()
    }

    fun clearStudent(studentId: String) {
        // The trailing dot keeps clearing student "1" from matching keys for student "12".
        val prefix = "zzx.draft.$studentId."
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * Stored uppercased, so reading it back after setting "ab1" gives "AB1". It returns an empty
     * string when nothing has been saved.
     */
    var lastInviteCode: String
        get() = prefs.getString("zzx.lastInviteCode", "").orEmpty()
        set(value) =
            prefs.edit().putString("zzx.lastInviteCode", value.uppercase()).apply()
}
