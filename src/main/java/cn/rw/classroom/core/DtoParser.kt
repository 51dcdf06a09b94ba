/*
 * Turns raw server JSON strings into the app's response models, with one public function per
 * response shape. Each function wraps the text in a JSONObject, reaches nested objects with obj or
 * objN and arrays with items, and reads fields through the helpers in DtoParserHelpers. A missing
 * or JSON-null field therefore becomes "", null, 0 or an empty list instead of raising an error.
 * Malformed JSON text still throws from the JSONObject constructor, except in errorMessage, which
 * catches it. The functions keep no state between calls.
 */
package cn.rw.classroom.core

import org.json.JSONObject

/** 解析服务端 JSON 为模型。 */
object DtoParser {

    // ── 花名册 ──────────────────────────────────────────────
    fun roster(raw: String): RosterResponse {
        val root = JSONObject(raw)
        // obj returns an empty JSONObject when "classroom" is absent, so the three classroom
        // fields come out as "" instead of throwing.
        val c = obj(root, "classroom")
        val classroom = RosterClassroom(str(c, "id"), str(c, "name"), str(c, "inviteCode"))
        // A missing "students" key, or one that is not an array, gives an empty list. Every
        // element must be an object, because items calls getJSONObject.
        val students = root.optJSONArray("students")?.let { items(it) {
            RosterStudent(str(it, "id"), str(it, "name"))
        } } ?: emptyList()
        return RosterResponse(classroom, students)
    }

    // ── 学生登录/首页 ────────────────────────────────────────
    fun studentLogin(raw: String): StudentLoginResponse {
        val root = JSONObject(raw)
        // A response without "student", such as one carrying only "error", still yields a non-null
        // StudentSessionInfo: id, name and classroomId are blank and schoolId is null.
        val s = obj(root, "student")
        // ok is null when the key is absent or JSON null, which keeps "not reported" apart from an
        // explicit false.
        return StudentLoginResponse(
            ok = boolN(root, "ok"),
            student = StudentSessionInfo(str(s, "id"), str(s, "name"), str(s, "classroomId"), strN(s, "schoolId")),
            error = strN(root, "error"),
        )
    }

    fun studentHome(raw: String): StudentHomeResponse {
        val root = JSONObject(raw)
        val s = obj(root, "student")
        val student = StudentSessionInfo(str(s, "id"), str(s, "name"), str(s, "classroomId"), strN(s, "schoolId"))
        // Student home and the board both use the shared assignment mapper, so suggestedHours and
        // publishedAt are null when absent or empty.
        val assignments = root.optJSONArray("assignments")?.let { items(it) { a -> assignment(a) } } ?: emptyList()
        return StudentHomeResponse(student, assignments)
    }

    // ── 任务板 ──────────────────────────────────────────────
    fun board(raw: String): BoardResponse {
        val root = JSONObject(raw)
        val st = obj(root, "student")
        val a = obj(root, "assignment")
        // doneCount falls back to 0, and praises and stages fall back to empty lists. currentKey
        // becomes "" rather than null when missing.
        return BoardResponse(
            student = BoardResponse.StudentRef(str(st, "id"), str(st, "name")),
            assignment = assignment(a),
            currentKey = str(root, "currentKey"),
            doneCount = root.optInt("doneCount", 0),
            praises = root.optJSONArray("praises")?.let { items(it) { p -> boardPraise(p) } } ?: emptyList(),
            stages = root.optJSONArray("stages")?.let { items(it) { s -> boardStage(s) } } ?: emptyList(),
        )
    }

    fun submitBoard(raw: String): SubmitBoardResponse {
        val root = JSONObject(raw)
        // xpGain is null rather than 0 when absent. newBadges is null when the array is missing or
        // holds only empty strings: strings drops empties, and ifEmpty turns the remaining empty
        // list into null.
        return SubmitBoardResponse(
            ok = boolN(root, "ok"),
            assignmentId = strN(root, "assignmentId"),
            stageKey = strN(root, "stageKey"),
            xpGain = intN(root, "xpGain"),
            newBadges = strings(root, "newBadges").ifEmpty { null },
            error = strN(root, "error"),
        )
    }

    // ── 教师首页 ─────────────────────────────────────────────
    fun teacherHome(raw: String): TeacherHomeResponse {
        val root = JSONObject(raw)
        val t = obj(root, "teacher")
        // objN yields null for a missing or non-object "resume", so the whole Resume is null. obj
        // would instead produce a Resume with blank fields.
        val resume = objN(root, "resume")?.let {
            Resume(str(it, "assignmentId"), str(it, "title"), str(it, "classroomName"), str(it, "inviteCode"))
        }
        // Each classroom entry nests a "room" object and its own "assignments" array. A missing
        // room still gives a Room with blank fields, and a missing array gives no briefs.
        val bundles = root.optJSONArray("classrooms")?.let { items(it) { c ->
            val room = obj(c, "room")
            val assignments = c.optJSONArray("assignments")?.let { items(it) { a ->
                AssignmentBrief(str(a, "id"), str(a, "title"), strN(a, "publishedAt"))
            } } ?: emptyList()
            ClassroomBundle(Room(str(room, "id"), str(room, "name"), str(room, "inviteCode")), assignments)
        } } ?: emptyList()
        return TeacherHomeResponse(
            TeacherInfo(str(t, "id"), str(t, "name"), str(t, "schoolId"), str(t, "schoolName")),
            resume, bundles,
        )
    }

    // ── 教师控制台 ──────────────────────────────────────────
    fun console(raw: String): ConsolePayload {
        val root = JSONObject(raw)
        // assignment, classroom and matrix all fall back to empty objects, so a payload without
        // "matrix" yields a matrix with no rows.
        val a = obj(root, "assignment"); val cl = obj(root, "classroom"); val m = obj(root, "matrix")
        // With objN the whole ConsoleMatrixSummary is null when "summary" is absent. When it is
        // present, each count inside is separately null if missing.
        val summary = objN(m, "summary")
        // Cells keep the server's array order within each row. Row doneCount and lesson
        // countdownMinutes default to 0, while nudgeCount stays null when absent.
        return ConsolePayload(
            assignment = ConsolePayload.AssignmentRef(str(a, "id"), str(a, "title")),
            classroom = ConsolePayload.ClassroomRef(str(cl, "id"), str(cl, "name"), str(cl, "inviteCode")),
            stageOrder = strings(root, "stageOrder"),
            matrix = ConsoleMatrix(
                rows = m.optJSONArray("rows")?.let { items(it) { r ->
                    ConsoleMatrixRow(
                        str(r, "studentId"), str(r, "name"),
                        r.optJSONArray("cells")?.let { items(it) { c ->
                            ConsoleMatrixCell(str(c, "stageKey"), str(c, "state"), strN(c, "submittedAt"), boolN(c, "hasMedia"))
                        } } ?: emptyList(),
                        r.optInt("doneCount", 0),
                    )
                } } ?: emptyList(),
                summary = summary?.let { ConsoleMatrixSummary(intN(it, "closedCount"), intN(it, "inProgressCount"), intN(it, "redoStudentCount")) },
            ),
            lesson = obj(root, "lesson").let { l ->
                ConsoleLesson(
                    assignmentId = str(l, "assignmentId"), schoolId = strN(l, "schoolId"), castToken = str(l, "castToken"),
                    currentStageKey = str(l, "currentStageKey"), stageStartedAt = strN(l, "stageStartedAt"),
                    countdownMinutes = l.optInt("countdownMinutes", 0), closedAt = strN(l, "closedAt"),
                    castUrl = str(l, "castUrl"), nudgeCount = intN(l, "nudgeCount"), nudgeAt = strN(l, "nudgeAt"),
                    updatedAt = strN(l, "updatedAt"),
                )
            },
            praises = root.optJSONArray("praises")?.let { items(it) { p ->
                ConsolePraise(str(p, "id"), strN(p, "assignmentId"), str(p, "studentId"), str(p, "kind"), strN(p, "note"), strN(p, "createdAt"))
            } } ?: emptyList(),
        )
    }

    // ── 学生脉搏 ────────────────────────────────────────────
    fun pulse(raw: String): StudentPulseResponse {
        val root = JSONObject(raw)
        // Pulse reuses boardPraise, so a praise here has blank strings, not nulls, for a missing
        // note or createdAt.
        return StudentPulseResponse(
            resets = root.optJSONArray("resets")?.let { items(it) { r -> PulseReset(str(r, "stageKey"), str(r, "reason"), strN(r, "createdAt")) } } ?: emptyList(),
            praises = root.optJSONArray("praises")?.let { items(it) { p -> boardPraise(p) } } ?: emptyList(),
            doneCount = root.optInt("doneCount", 0),
        )
    }

    /** 错误体 {error} 提取用户可读消息。 */
    fun errorMessage(raw: String, code: Int): String =
        runCatching { strN(JSONObject(raw), "error") }.getOrNull() ?: "请求失败 ($code)"
}
