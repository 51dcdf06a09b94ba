/*
 * Robolectric unit tests for the helpers beneath the screens: invite-code extraction from scanned
 * text, the DTO parser's defaults and error messages, the per-student draft store and the per-host
 * cookie jar. Each test builds its object directly and checks its output, with no UI and no
 * server. DraftStore and CookieJar take the application context from the getter below.
 */
package cn.rw.classroom.core

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the jobs: QR code parsing, DTO defaults, local drafts and the cookie jar. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    /**
     * A getter, not a stored value, so each access reads the Robolectric application of the test
     * that is running.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test fun qrCodeParserFindsTheInviteCode() {
        // The inviteCode query parameter wins: "sci4b2" is upper-cased to "SCI4B2" and the "#top"
        // fragment is ignored.
        assertEquals("SCI4B2", QrCodeParser.extract("https://classroom.example/join?inviteCode=sci4b2#top"))
        // When both c and code are present, the test expects the value of c ("ab" → "AB"), not
        // that of code.
        assertEquals("AB", QrCodeParser.extract("https://x.example/?c=ab&code=xy"))
        // Unrelated parameters such as from are skipped, and the value is percent-decoded ("a%20b"
        // → "A B").
        assertEquals("A B", QrCodeParser.extract("https://x.example/?from=poster&invite=a%20b"))
        // A malformed escape is kept as raw text and only upper-cased.
        assertEquals("%ZZ", QrCodeParser.extract("https://x.example/?invite=%zz"))
        // Plain text is trimmed and loses its hyphens and spaces: "  ab-12 cd " → "AB12CD".
        assertEquals("AB12CD", QrCodeParser.extract("  ab-12 cd "))
        // A URL without a known parameter comes back whole, only upper-cased.
        assertEquals("HTTPS://X.EXAMPLE/CLASSROOM-JOIN", QrCodeParser.extract("https://x.example/classroom-join"))
    }

    @Test fun dtoParserFallsBackToDefaults() {
        val roster = DtoParser.roster("""{"students":[{"id":"s1"}]}""")
        // A missing classroom object turns into empty strings, not null.
        assertEquals(RosterClassroom("", "", ""), roster.classroom)
        assertEquals(listOf(RosterStudent("s1", "")), roster.students)
        // A null content becomes "", an empty media URL is dropped, and the flags default to
        // false.
        val board = DtoParser.board("""{"stages":[{"key":"plan","content":null,"mediaUrls":["u",""]}]}""")
        assertEquals(0, board.doneCount)
        assertEquals(BoardStage("plan", "", "", false, false, false, "", "", listOf("u")), board.stages.single())
        // An explicit empty newBadges array parses to null, as does the missing xpGain.
        val submit = DtoParser.submitBoard("""{"ok":true,"newBadges":[]}""")
        assertNull(submit.xpGain)
        assertNull(submit.newBadges)
        // Absent optional fields stay null (summary, closedAt, hasMedia), while countdownMinutes
        // falls back to 0.
        val console = DtoParser.console("""{"matrix":{"rows":[{"studentId":"s1","cells":[{"stageKey":"plan","state":"todo"}]}]}}""")
        assertNull(console.matrix.summary)
        assertEquals(0, console.lesson.countdownMinutes)
        assertNull(console.lesson.closedAt)
        assertNull(console.matrix.rows.single().cells.single().hasMedia)
        assertNull(DtoParser.teacherHome("{}").resume)
        // A body that is not JSON gives the generic message with the HTTP status; a JSON error
        // field is shown as it is.
        assertEquals("请求失败 (502)", DtoParser.errorMessage("<html>bad gateway</html>", 502))
        assertEquals("密码不对", DtoParser.errorMessage("""{"error":"密码不对"}""", 403))
    }

    @Test fun draftStoreKeepsDraftsPerStudentAndTheLastCode() {
        // Drafts are keyed by student, assignment and stage, so the second save with the same
        // assignment and stage does not overwrite the first.
        val drafts = DraftStore(context)
        drafts.save("s1", "a1", "plan", "草稿")
        drafts.save("s2", "a1", "plan", "别人的")
        drafts.lastInviteCode = "sci4b2"
        assertEquals("草稿", drafts.load("s1", "a1", "plan"))
        // Saving whitespace only removes the draft.
        drafts.save("s1", "a1", "plan", "   ")
        assertNull(drafts.load("s1", "a1", "plan"))
        drafts.save("s1", "a1", "share", "留着")
        // clearStudent removes only that student's drafts; the other student's draft and
        // lastInviteCode survive, and the code reads back upper-cased.
        drafts.clearStudent("s1")
        assertNull(drafts.load("s1", "a1", "share"))
        assertEquals("别人的", drafts.load("s2", "a1", "plan"))
        assertEquals("SCI4B2", drafts.lastInviteCode)
    }

    /**
     * Never opens a socket: it only reports a status line under the null key and the given
     * Set-Cookie values under a lower-case header name.
     */
    private class FakeConnection(url: String, private val setCookies: List<String> = emptyList()) : HttpURLConnection(URL(url)) {
        override fun getHeaderFields() = mapOf<String?, List<String>>(null to listOf("HTTP/1.1 200"), "set-cookie" to setCookies)
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
    }

    @Test fun cookieJarKeepsSessionsPerHost() {
        val jar = CookieJar(context)
        // Attributes such as Path and HttpOnly are dropped; only name=value pairs are kept.
        jar.capture(FakeConnection("http://127.0.0.1:1/a", listOf("sid=abc; Path=/; HttpOnly", "theme=light")))
        jar.capture(FakeConnection("http://127.0.0.1:1/b", listOf("sid=def; Path=/")))
        // The port differs but the host matches, so both cookies are sent, sid with its newer
        // value: "sid=def; theme=light".
        val sameHost = FakeConnection("http://127.0.0.1:2/c").also { jar.applyTo(it) }
        assertEquals("sid=def; theme=light", sameHost.getRequestProperty("Cookie"))
        val otherHost = FakeConnection("http://localhost:1/c").also { jar.applyTo(it) }
        assertNull(otherHost.getRequestProperty("Cookie"))
        // An empty value with Max-Age=0 deletes sid and leaves theme alone.
        jar.capture(FakeConnection("http://127.0.0.1:1/logout", listOf("sid=; Max-Age=0")))
        assertEquals("theme=light", FakeConnection("http://127.0.0.1:1/").also { jar.applyTo(it) }.getRequestProperty("Cookie"))
        // hasSession is still true while only the theme cookie remains; clear empties the jar.
        assertTrue(jar.hasSession())
        jar.clear()
        assertFalse(jar.hasSession())
    }
}
