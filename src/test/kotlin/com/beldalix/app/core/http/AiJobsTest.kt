/*
 * Exercises the AI routes end to end against a real loopback chat server. setUp starts a com.sun
 * HttpServer on a free port and points the ai_base_url rule at it. Its chat-completions handler
 * always answers with the current reply field as the assistant message, so each test sets reply
 * before calling ApiRouter. The server is stopped after each test.
 */
package com.beldalix.app.core.http

import com.beldalix.app.call
import com.beldalix.app.core.Db
import com.beldalix.app.core.Repository
import com.beldalix.app.core.Question
import com.beldalix.app.freshApp
import com.beldalix.app.obj
import com.beldalix.app.text
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AI jobs through ApiRouter, with a tiny in-test chat server standing in for the provider. */
@RunWith(RobolectricTestRunner::class)
class AiJobsTest {
    private lateinit var api: ApiRouter
    private lateinit var repo: Repository
    private lateinit var provider: HttpServer
    private var reply = ""

    @Before
    fun setUp() {
        val context = freshApp()
        api = ApiRouter(context)
        repo = Repository(Db.get(context))
        // Port 0 lets the OS pick a free port, which is read back through address.port.
        provider = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The handler reads the request body fully before answering, then wraps reply in a
            // choices, message, content envelope.
            createContext("/v1/chat/completions") { ex ->
                ex.requestBody.readBytes()
                val body = JSONObject().put("choices", JSONArray().put(JSONObject().put("message",
                    JSONObject().put("role", "assistant").put("content", reply)))).toString().toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // A local provider, so no API key is needed here; the remote case is checked later.
        repo.setRule("ai_provider", "本地 Ollama")
        // The base URL ends in /v1 and the handler sits at /v1/chat/completions, so the router's
        // request must append chat/completions to it.
        repo.setRule("ai_base_url", "http://127.0.0.1:${provider.address.port}/v1")
    }

    @After
    fun tearDown() = provider.stop(0)

    @Test
    fun generateAddsQuestionsOrReportsBadReply() {
        val before = repo.allQuestions().size
        // Two well-formed items, one with options and one without, and both count as added.
        reply = """[{"type":"judge","stem":"2+2=4","answer":"对","stars":2},{"type":"single","stem":"1+2=?","options":["2","3","4","5"],"answer":"B"}]"""
        val r = api.call("POST", "/api/v1/ai/generate", """{"prompt":"数学","count":2}""")
        assertEquals(2, r.obj.getInt("added"))
        assertEquals(before + 2, JSONArray(api.call("GET", "/api/v1/questions").text).length())

        // A reply that is not a JSON array fails the whole call with 400.
        reply = "抱歉，我不会"
        val bad = api.call("POST", "/api/v1/ai/generate", """{"prompt":"数学","count":2}""")
        assertEquals(400, bad.status)
        assertTrue(bad.obj.getString("error").contains("AI 生成失败"))
    }

    @Test
    fun connectionTestAnswersLatencyAndNeedsAKeyForRemoteProviders() {
        reply = "ok"
        assertTrue(api.call("POST", "/api/v1/ai/test").obj.getInt("latencyMs") >= 0)

        // A remote provider with no base URL and no stored key. The test call reports missing
        // configuration, and generate names the API key.
        repo.setRule("ai_provider", "DeepSeek")
        repo.setRule("ai_base_url", "")
        val test = api.call("POST", "/api/v1/ai/test")
        assertEquals(400, test.status)
        assertEquals("请先配置 AI 服务", test.obj.getString("error"))
        assertTrue(api.call("POST", "/api/v1/ai/generate", """{"prompt":"数学"}""").obj.getString("error").contains("API Key"))
    }

    @Test
    fun subjectiveAnswerIsGradedByAiOnlyWhenEnabled() {
        val id = repo.addQuestion(Question(type = "subjective", subject = "语文", stars = 1, stem = "描述春天",
            options = emptyList(), answer = "万物复苏", analysis = ""))
        reply = """{"score":75,"verdict":"对","feedback":"不错"}"""

        // Without ai_grade_enabled, the answer is stored for review and left ungraded.
        val pending = api.call("POST", "/api/v1/answer", """{"id":$id,"answer":"花开了"}""").obj
        assertTrue(pending.getBoolean("pending"))
        assertFalse(pending.getBoolean("graded"))

        repo.setRule("ai_grade_enabled", "1")
        // With grading on, the server's score of 75 and its 对 verdict come back as graded and
        // correct.
        val graded = api.call("POST", "/api/v1/answer", """{"id":$id,"answer":"万物复苏"}""").obj
        assertTrue(graded.getBoolean("graded"))
        assertTrue(graded.getBoolean("correct"))
        assertEquals(75, graded.getInt("score"))
        val reviews = JSONArray(api.call("GET", "/api/v1/reviews").text)
        // Each review is read as status/grader: the first is still pending with an empty grader,
        // and the second was graded by ai.
        val statuses = (0 until reviews.length()).map { reviews.getJSONObject(it).let { r -> r.getString("status") + "/" + r.getString("grader") } }
        assertEquals(listOf("pending/", "graded/ai"), statuses)
    }
}
