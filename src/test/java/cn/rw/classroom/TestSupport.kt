package cn.rw.classroom

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import cn.rw.classroom.core.ApiEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts stubs/server.js on a free port for one test; [call] speaks to it as another client would. */
class StubServer : ExternalResource() {
    private lateinit var process: Process
    lateinit var url: String
        private set

    override fun before() {
        process = ProcessBuilder("node", File("stubs/server.js").absolutePath, "0").redirectErrorStream(true).start()
        val line = process.inputStream.bufferedReader().readLine() ?: error("stub did not start")
        url = line.substringAfter("listening on ").trim()
    }

    public override fun after() {
        process.destroy()
    }

    /** Holds every answer until [resume]: the server process is stopped, so a request stays on its way. */
    fun pause() = signal("STOP")

    fun resume() = signal("CONT")

    private fun signal(name: String) = check(ProcessBuilder("sh", "-c", "kill -$name ${process.pid()}").start().waitFor() == 0)

    /** One request; [cookie] holds this client's session. Returns status and JSON body. */
    fun call(method: String, path: String, body: Map<String, Any?>? = null, cookie: StringBuilder = StringBuilder()): Pair<Int, JSONObject> {
        val conn = URL("$url/$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (cookie.isNotEmpty()) conn.setRequestProperty("Cookie", cookie.toString())
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(JSONObject(body).toString().toByteArray()) }
        }
        val code = conn.responseCode
        conn.getHeaderField("Set-Cookie")?.let { cookie.setLength(0); cookie.append(it.substringBefore(';')) }
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream).bufferedReader().readText()
        return code to JSONObject(text)
    }

    /** A student's own device: logs in and submits one stage (multipart, as the app sends it). */
    fun studentSubmits(name: String, stageKey: String, content: String, password: String? = null) {
        val cookie = StringBuilder()
        call("POST", "api/classroom/student-login", mapOf("inviteCode" to "SCI4B2", "name" to name, "password" to password), cookie)
        val conn = URL("$url/api/classroom/board-submit").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Cookie", cookie.toString())
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0")
        val parts = mapOf("assignmentId" to "a1", "stageKey" to stageKey, "content" to content).entries
            .joinToString("") { "--b0\r\nContent-Disposition: form-data; name=\"${it.key}\"\r\n\r\n${it.value}\r\n" }
        conn.outputStream.use { it.write("$parts--b0--\r\n".toByteArray()) }
        check(conn.responseCode == 200) { conn.errorStream.bufferedReader().readText() }
    }

    /** A teacher's session, as the teacher's own device would hold it. */
    fun teacher(email: String = "teacher@school.example", password: String = "teach123") = StringBuilder().also {
        call("POST", "api/auth/login", mapOf("email" to email, "password" to password), it)
    }
}

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val AppRule.app get() = activity.app

fun AppRule.pointAt(stub: StubServer) = ApiEnvironment.setBaseUrl(activity, stub.url)

fun AppRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.waitForText(text: String, timeoutMs: Long = 10_000) = waitFor(hasText(text, substring = true), timeoutMs)

fun AppRule.waitForTag(tag: String, timeoutMs: Long = 10_000) = waitFor(hasTestTag(tag), timeoutMs)

fun SemanticsNodeInteractionsProvider.exists(text: String) =
    onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Lets the app's own pollers (main looper) run [seconds] of time. */
fun AppRule.passTime(seconds: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    waitForIdle()
}

/** Role picker → class code → roster. */
fun AppRule.openRoster(code: String = "SCI4B2") {
    onNodeWithTag("role.student").performClick()
    onNodeWithTag("student.entry.code").performTextReplacement(code)
    onNodeWithTag("student.entry.next").performClick()
    waitForTag("screen.studentRoster")
}

/** Role picker → teacher login with email and password. */
fun AppRule.loginTeacher(email: String = "teacher@school.example", password: String = "teach123") {
    onNodeWithTag("role.teacher").performClick()
    onNodeWithTag("teacher.login.email").performTextReplacement(email)
    onNodeWithTag("teacher.login.password").performTextReplacement(password)
    onNodeWithTag("teacher.login.submit").performClick()
}

/** … → tap the name (and give the password) → the board. */
fun AppRule.openBoard(name: String = "张小明", password: String? = null) {
    openRoster()
    onNodeWithTag("student.roster.$name").performClick()
    if (password != null) {
        waitForTag("student.roster.password")
        onNodeWithTag("student.roster.password").performTextReplacement(password)
        onNodeWithTag("student.roster.confirm").performClick()
    }
    waitForTag("student.board.editor")
}
