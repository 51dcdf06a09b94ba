/*
 * Small org.json accessors that DtoParser uses to turn missing or JSON-null fields into defaults,
 * along with shared mappers for assignment, board stage and praise objects. The defaults are ""
 * for str, null for the N variants, false for bool, an empty object for obj and an empty list for
 * arrays. strN builds on str, so a nullable string is null when it is missing, null or empty.
 */
package cn.rw.classroom.core

import org.json.JSONArray
import org.json.JSONObject

// org.json 的小工具:缺字段给安全默认值。

internal fun str(json: JSONObject, k: String) = if (json.isNull(k)) "" else json.optString(k, "")
/**
 * An empty value counts the same as a missing one, e.g. {"error":""} gives null.
 */
internal fun strN(json: JSONObject, k: String) = str(json, k).ifEmpty { null }
/**
 * optInt converts a numeric string such as "3" to 3, but a present non-numeric value gives 0, not
 * null.
 */
internal fun intN(json: JSONObject, k: String) = if (json.isNull(k) || !json.has(k)) null else json.optInt(k)
internal fun boolN(json: JSONObject, k: String) = if (json.isNull(k) || !json.has(k)) null else json.optBoolean(k)
private fun bool(json: JSONObject, k: String) = json.optBoolean(k, false)
internal fun obj(json: JSONObject, k: String) = json.optJSONObject(k) ?: JSONObject()
internal fun objN(json: JSONObject, k: String) = json.optJSONObject(k)

internal fun strings(json: JSONObject, k: String): List<String> {
    val arr = json.optJSONArray(k) ?: return emptyList()
    // Empty entries are dropped, e.g. ["a",""] gives ["a"].
    return (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotEmpty() }
}

/**
 * Unlike the field helpers, getJSONObject throws when an element is not an object, so one bad
 * element fails the whole parse.
 */
internal inline fun <T> items(arr: JSONArray, f: (JSONObject) -> T): List<T> =
    (0 until arr.length()).map { f(arr.getJSONObject(it)) }

internal fun assignment(j: JSONObject) =
    StudentAssignment(str(j, "id"), str(j, "title"), strN(j, "suggestedHours"), strN(j, "publishedAt"))

/**
 * The flags fall back to false through bool, so a stage missing canEdit or done reads as not
 * editable and not done.
 */
internal fun boardStage(j: JSONObject) = BoardStage(
    key = str(j, "key"), title = str(j, "title"), hint = str(j, "hint"),
    canEdit = bool(j, "canEdit"), done = bool(j, "done"),
    redo = bool(j, "redo"), redoReason = str(j, "redoReason"),
    content = str(j, "content"), mediaUrls = strings(j, "mediaUrls"),
)

internal fun boardPraise(j: JSONObject) =
    BoardPraise(str(j, "id"), str(j, "kind"), str(j, "note"), str(j, "createdAt"))
