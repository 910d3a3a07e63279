/*
 * Routes each HTTP request by method and path to asset-backed HTML pages, the child-facing quiz
 * API or the password-gated admin API, and returns null when nothing matches. Quiz handlers pull
 * questions from the repository, grade answers here or through the AI client, and let the rule
 * engine decide unlocks. Admin handlers read and write string rules, questions, reviews, events
 * and device state through the same repository. Any exception thrown while handling, such as a
 * malformed JSON body, becomes a JSON error response instead of escaping to the server.
 */
package com.beldalix.app.core.http

import android.content.Context
import com.beldalix.app.core.AiClient
import com.beldalix.app.core.Db
import com.beldalix.app.core.GroupResult
import com.beldalix.app.core.Jsons
import com.beldalix.app.core.Question
import com.beldalix.app.core.Repository
import com.beldalix.app.core.RuleEngine
import org.json.JSONArray
import org.json.JSONObject

/** Serves pages from assets and the JSON API. */
class ApiRouter(private val context: Context) : Router {

    /**
     * The repository and the rule engine share one database handle, so rules written by admin
     * endpoints are seen by the engine on its next call.
     */
    private val repo = Repository(Db.get(context))
    private val engine = RuleEngine(context, repo)

    /**
     * The stored password is read on every call, so a change takes effect on the next request; the
     * literal is only the fallback used while no admin_password rule exists.
     */
    private fun authOk(req: Request) = req.token == repo.getRule("admin_password", "123456")

    /**
     * A null result means either no route matched or the requested asset could not be read.
     */
    override fun route(req: Request): Response? = try {
        when {
            // Pages
            req.method == "GET" && (req.path == "/" || req.path == "/quiz") -> {
                Assets.read(context, "web/quiz.html")?.let { Response.bytes(200, "text/html", it) }
            }
            req.method == "GET" && req.path == "/lock" -> {
                Assets.read(context, "web/lock.html")?.let { Response.bytes(200, "text/html", it) }
            }
            // Every GET path starting with /admin serves the admin page except the exact login
            // path, and the pages themselves need no token because access control sits on the API
            // routes.
            req.method == "GET" && req.path.startsWith("/admin") -> {
                if (req.path == "/admin/login") {
                    Assets.read(context, "web/admin-login.html")?.let { Response.bytes(200, "text/html", it) }
                } else {
                    Assets.read(context, "web/admin.html")?.let { Response.bytes(200, "text/html", it) }
                }
            }
            req.method == "GET" && req.path.startsWith("/asset/") -> {
                val name = req.path.removePrefix("/asset/")
                // The MIME type is worked out from the full request path, while the file is read
                // from the web folder under the stripped name.
                Assets.read(context, "web/$name")?.let { Response.bytes(200, Assets.mime(req.path), it) }
            }

            // Quiz API
            req.method == "GET" && req.path == "/api/v1/state" ->
                Response.json(engine.state().toString())

            req.method == "GET" && req.path == "/api/v1/quiz" -> {
                // With noinput=1, blank and subjective questions are dropped, leaving only types
                // that can be answered without typing; the group may then be shorter than what the
                // engine drew.
                val noInput = req.param("noinput") == "1"
                val group = engine.drawGroup().let { qs ->
                    if (noInput) qs.filter { it.type != "blank" && it.type != "subjective" } else qs
                }
                val arr = JSONArray(); group.forEach { arr.put(it.toJson()) }
                Response.json(arr.toString())
            }

            req.method == "POST" && req.path == "/api/v1/answer" -> answerApi(req)

            req.method == "POST" && req.path == "/api/v1/group_finish" -> finishApi(req)

            // Admin API
            req.method == "GET" && req.path == "/api/v1/login" ->
                if (authOk(req)) Response.json("{\"ok\":true}")
                else Response(401, "application/json", "{\"error\":\"密码错误\"}".toByteArray())

            (req.method == "GET" || req.method == "POST") && req.path == "/api/v1/rules" -> {
                // GET returns every rule as one flat JSON object, and POST upserts each key in the
                // body as a string; keys not in the body stay unchanged.
                if (!authOk(req)) return401()
                else if (req.method == "GET") {
                    Response.json(JSONObject(repo.allRules()).toString())
                } else {
                    val obj = JSONObject(req.body)
                    obj.keys().forEach { k -> repo.setRule(k, obj.optString(k)) }
                    Response.json("{\"ok\":true}")
                }
            }

            req.method == "GET" && req.path == "/api/v1/questions" -> {
                if (!authOk(req)) return401()
                else {
                    val arr = JSONArray(); repo.allQuestions().forEach { arr.put(it.toJson()) }
                    Response.json(arr.toString())
                }
            }

            // Add question(s) — single object or {"questions":[...]} batch.
            req.method == "POST" && req.path == "/api/v1/questions" ->
                if (!authOk(req)) return401()
                else {
                    val body = JSONObject(req.body)
                    val list = if (body.has("questions")) {
                        val a = body.optJSONArray("questions")
                        // If "questions" is present but not an array, nothing is added and the
                        // reply reports 0 added and 0 skipped.
                        if (a == null) emptyList() else (0 until a.length()).map { Jsons.questionFromJson(a.getJSONObject(it)) }
                    } else {
                        listOf(Jsons.questionFromJson(body))
                    }
                    val added = repo.addQuestions(list)
                    // Skipped is the count the repository declined, for example 5 submitted and 3
                    // added gives skipped 2.
                    Response.json("{\"ok\":true,\"added\":$added,\"skipped\":${list.size - added}}")
                }

            req.method == "DELETE" && req.path.startsWith("/api/v1/questions/") -> {
                if (!authOk(req)) return401()
                else {
                    // A non-numeric last segment becomes id 0, and the reply is ok in either case.
                    val id = req.path.substringAfterLast('/').toLongOrNull()
                    repo.deleteQuestion(id ?: 0L)
                    Response.json("{\"ok\":true}")
                }
            }

            req.method == "POST" && req.path == "/api/v1/lock" -> {
                if (!authOk(req)) return401()
                else { engine.revokeUnlock(); Response.json("{\"ok\":true}") }
            }

            req.method == "GET" && req.path == "/api/v1/questions/export" -> {
                if (!authOk(req)) return401()
                else {
                    val arr = JSONArray(); repo.allQuestions().forEach { arr.put(it.toJson()) }
                    // The export wraps the same array as the question list with a millisecond
                    // timestamp, so the JSON array is placed directly into the text.
                    Response.json("{\"questions\":$arr,\"exportedAt\":${System.currentTimeMillis()}}")
                }
            }

            // AI: generate questions from a prompt
            req.method == "POST" && req.path == "/api/v1/ai/generate" -> aiGenerate(req)

            // AI: connectivity test
            req.method == "POST" && req.path == "/api/v1/ai/test" -> aiTest(req)

            // Parent review: list + grade
            req.method == "GET" && req.path == "/api/v1/reviews" ->
                if (!authOk(req)) return401()
                else Response.json(repo.listReviews(req.param("status")))

            // parentGrade does its own token check, so this prefix route is gated like the others.
            req.method == "POST" && req.path.startsWith("/api/v1/reviews/") -> parentGrade(req)

            // Parent bypass: grant a temporary pass
            req.method == "POST" && req.path == "/api/v1/bypass" -> {
                if (!authOk(req)) return401()
                else {
                    // Minutes default to 5 and are clamped to 1..60, so a request for 90 grants
                    // 60, which is now plus 3,600,000 ms.
                    val minutes = JSONObject(req.body).optInt("minutes", 5).coerceIn(1, 60)
                    // This shared timestamp is also what the device status route reports as
                    // bypassUntil.
                    com.beldalix.app.core.LockGate.bypassUntil =
                        System.currentTimeMillis() + minutes * 60_000L
                    repo.logEvent("bypass", "家长临时放行 $minutes 分钟")
                    Response.json("{\"ok\":true,\"minutes\":$minutes}")
                }
            }

            // Toggle launcher icon hidden
            req.method == "POST" && req.path == "/api/v1/device/hide_launcher" -> {
                if (!authOk(req)) return401()
                else {
                    val hide = JSONObject(req.body).optBoolean("hidden", false)
                    com.beldalix.app.core.LauncherIcon.setHidden(context, hide)
                    // The rule records the requested state alongside the launcher change so it
                    // persists in the rule store.
                    repo.setRule("hide_launcher", if (hide) "1" else "0")
                    repo.logEvent("device", "launcher icon ${if (hide) "hidden" else "restored"}")
                    Response.json("{\"ok\":true,\"hidden\":$hide}")
                }
            }

            // Device/permission status panel
            req.method == "GET" && req.path == "/api/v1/device/status" -> {
                if (!authOk(req)) return401()
                else {
                    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as android.app.admin.DevicePolicyManager
                    val admin = android.content.ComponentName(context, com.beldalix.app.core.AdminReceiver::class.java)
                    val active = dpm.isAdminActive(admin)
                    val body = JSONObject()
                        .put("adminActive", active)
                        .put("launcherHidden", com.beldalix.app.core.LauncherIcon.isHidden(context))
                        .put("blockSettings", repo.getRule("set_block_settings", "1") == "1")
                        .put("bypassUntil", com.beldalix.app.core.LockGate.bypassUntil)
                    Response.json(body.toString())
                }
            }

            // Open the device admin activity on the device
            req.method == "POST" && req.path == "/api/v1/device/launch_admin" -> {
                if (!authOk(req)) return401()
                else {
                    // FLAG_ACTIVITY_NEW_TASK is needed because this context is not an Activity,
                    // and Android rejects startActivity from such a context without it.
                    val i = android.content.Intent(
                        context, com.beldalix.app.core.DeviceAdminActivity::class.java
                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(i)
                    Response.json("{\"ok\":true}")
                }
            }

            // Cloud linking: server URL + per-device id/key, generated on first read.
            req.method == "GET" && req.path == "/api/v1/cloud" -> {
                if (!authOk(req)) return401()
                else {
                    // The key and device id are created before the read below, so the reply never
                    // carries them empty; the key is a random UUID with its dashes removed (32 hex
                    // characters).
                    if (repo.getRule("cloud_device_key", "").isEmpty())
                        repo.setRule("cloud_device_key", java.util.UUID.randomUUID().toString().replace("-", ""))
                    if (repo.getRule("cloud_device_id", "").isEmpty())
                        // The device id falls back to "unknown" when the platform returns no
                        // android_id, and once stored it is never regenerated.
                        repo.setRule("cloud_device_id", android.provider.Settings.Secure.getString(
                            context.contentResolver, "android_id") ?: "unknown")
                    val body = JSONObject()
                        .put("url", repo.getRule("cloud_url", ""))
                        .put("enabled", repo.getRule("cloud_enabled", "0") == "1")
                        .put("deviceId", repo.getRule("cloud_device_id", ""))
                        .put("deviceKey", repo.getRule("cloud_device_key", ""))
                    Response.json(body.toString())
                }
            }
            req.method == "POST" && req.path == "/api/v1/cloud" -> {
                if (!authOk(req)) return401()
                else {
                    val obj = JSONObject(req.body)
                    // URL and enabled are always overwritten, so a body missing them clears the
                    // URL and disables cloud linking.
                    repo.setRule("cloud_url", obj.optString("url").trim())
                    repo.setRule("cloud_enabled", if (obj.optBoolean("enabled")) "1" else "0")
                    // Regenerating replaces only the key; the device id stays the same.
                    if (obj.optBoolean("regenerate")) {
                        val k = java.util.UUID.randomUUID().toString().replace("-", "")
                        repo.setRule("cloud_device_key", k)
                    }
                    Response.json("{\"ok\":true}")
                }
            }

            // Recent event log, last N days
            req.method == "GET" && req.path == "/api/v1/events" -> {
                if (!authOk(req)) return401()
                else {
                    // Missing or non-numeric days fall back to 7, which gives a window of
                    // 604,800,000 ms; multiplying by a Long literal keeps the product in Long.
                    val days = req.param("days").toIntOrNull() ?: 7
                    val from = System.currentTimeMillis() - days * 86_400_000L
                    Response.json(repo.eventsSince(from))
                }
            }

            else -> null
        }
    } catch (e: Exception) {
        Response.jsonError("server error: ${e.message}")
    }

    private fun return401() =
        Response(401, "application/json", "{\"error\":\"未授权\"}".toByteArray())

    /** Parent manually grades a pending subjective answer: {score, feedback}. */
    private fun parentGrade(req: Request): Response {
        if (!authOk(req)) return return401()
        val id = req.path.substringAfterLast('/').toLongOrNull()
            ?: return Response.jsonError("无效的批改 ID")
        val obj = JSONObject(req.body)
        // Score defaults to 60 and is clamped to 0..100; with the default threshold of 60, a score
        // of 59 fails and 60 passes.
        val score = obj.optInt("score", 60).coerceIn(0, 100)
        val feedback = obj.optString("feedback", "")
        val passScore = repo.getRuleInt("grade_pass_score", 60)
        val passed = score >= passScore
        repo.gradeReview(id, score, if (passed) "对" else "错", feedback, "parent")
        // Credit the grade to the question's stats.
        repo.reviewById(id)?.let { repo.recordAnswer(it.first, passed) }
        return Response.json("{\"ok\":true,\"passed\":$passed}")
    }

    private fun aiGenerate(req: Request): Response {
        if (!authOk(req)) return return401()
        val obj = JSONObject(req.body)
        val prompt = obj.optString("prompt").trim()
        // Count defaults to 10 and is clamped to 1..30 before the prompt is checked.
        val count = obj.optInt("count", 10).coerceIn(1, 30)
        if (prompt.isEmpty()) return Response.jsonError("请填写出题要求")
        // fromRules gives null when the AI service is not configured, and a null from
        // generateQuestions means generation failed.
        val ai = AiClient.fromRules(repo) ?: return Response.jsonError("请先在「AI 服务」配置 API Key")
        val generated = ai.generateQuestions(prompt, count)
            ?: return Response.jsonError("AI 生成失败，请检查 API Key 与网络")
        val added = repo.addQuestions(generated)
        // The reply lists every generated question, including any the repository did not add.
        val arr = JSONArray(); generated.forEach { arr.put(it.toJson()) }
        return Response.json(
            JSONObject()
                .put("ok", true)
                .put("generated", generated.size)
                .put("added", added)
                .put("questions", arr)
                .toString()
        )
    }

    private fun aiTest(req: Request): Response {
        if (!authOk(req)) return return401()
        val ai = AiClient.fromRules(repo) ?: return Response.jsonError("请先配置 AI 服务")
        val ms = ai.testConnection()
        // A negative latency is the client's signal that the connection test failed.
        return if (ms >= 0) Response.json("{\"ok\":true,\"latencyMs\":$ms}")
        else Response.jsonError("连接失败，请检查 API Key / 网络 / 模型名")
    }

    /** Returns (and records) the result, side-effects included. */
    private fun answerApi(req: Request): Response {
        val obj = JSONObject(req.body)
        val qid = obj.optLong("id")
        // Questions are found by scanning the full list; a missing id reads as 0 and normally
        // yields the not-found error.
        val q = repo.allQuestions().firstOrNull { it.id == qid }
            ?: return Response.jsonError("题目不存在")
        val user = obj.optString("answer").trim()

        if (q.type == "subjective") {
            // The review row is created before any AI attempt, so if AI grading is off or returns
            // null the answer stays pending for the parent.
            val reviewId = repo.addReview(q.id, q.stem, user)
            // AI auto-grading: grade immediately if enabled, else
            // hand to the parent. Threshold (grade_pass_score) decides pass/fail.
            if (repo.getRule("ai_grade_enabled", "0") == "1") {
                val ai = AiClient.fromRules(repo)
                val g = ai?.gradeSubjective(q.stem, q.answer, repo.getRule("grade_rubric", ""), user)
                if (g != null) {
                    val passScore = repo.getRuleInt("grade_pass_score", 60)
                    val passed = g.score >= passScore
                    repo.gradeReview(reviewId, g.score, if (passed) "对" else "错", g.feedback, "ai")
                    repo.recordAnswer(q, passed)
                    // The log detail is pipe-separated as question id, grader and score, with the
                    // same id-first form used for pending and objective answers.
                    repo.logEvent("answer", "${q.id}|ai|${g.score}")
                    return Response.json(
                        JSONObject()
                            .put("correct", passed).put("graded", true)
                            .put("score", g.score).put("answer", q.answer)
                            .put("analysis", g.feedback).put("cheer", engine.cheer())
                            .toString()
                    )
                }
            }
            // Await grading — not recorded as an answer yet.
            repo.logEvent("answer", "${q.id}|pending_review")
            return Response.json(
                JSONObject()
                    .put("correct", false).put("graded", false).put("pending", true)
                    .put("answer", "").put("analysis", "已提交，请等待家长或 AI 批改。")
                    .put("cheer", engine.cheer()).toString()
            )
        }

        val correct = checkAnswer(q, user)
        repo.recordAnswer(q, correct)
        repo.logEvent("answer", "${q.id}|${if (correct) "correct" else "wrong"}")
        return Response.json(
            JSONObject()
                .put("correct", correct).put("graded", true)
                .put("answer", q.answer)
                .put("analysis", q.analysis)
                .put("cheer", engine.cheer())
                .toString()
        )
    }

    /**
     * Counts and stars come from the client as sent, and missing fields read as 0; the engine
     * alone decides pass and minutes.
     */
    private fun finishApi(req: Request): Response {
        val obj = JSONObject(req.body)
        val correct = obj.optInt("correct")
        val total = obj.optInt("total")
        val stars = obj.optInt("stars")
        val result = GroupResult(total, correct, stars)
        val passed = engine.passed(result)
        val minutes = engine.unlockMinutes(result, passed)
        // Unlock minutes are returned even on failure, but an unlock is granted and logged only
        // when the group passed.
        if (passed) {
            engine.grantUnlock(minutes)
            repo.logEvent("group_pass", "$correct/$total")
            repo.logEvent("unlock", "$minutes")
        }
        return Response.json(
            JSONObject()
                .put("passed", passed)
                .put("unlockMinutes", minutes)
                .toString()
        )
    }

    /**
     * Judge accepts the stored mark itself or true/false mapped to the two marks; multi splits on
     * ASCII or full-width commas, trims and sorts, so "B, A" matches "A,B"; other types compare
     * case-insensitively, so "a" matches "A".
     */
    private fun checkAnswer(q: Question, user: String): Boolean = when (q.type) {
        "judge" -> user == q.answer || (user == "true" && q.answer == "对") || (user == "false" && q.answer == "错")
        "multi" -> q.answer.split(Regex("[,，]")).map { it.trim() }.sorted() ==
            user.split(Regex("[,，]")).map { it.trim() }.sorted()
        "blank", "subjective" -> normalize(user) == normalize(q.answer)
        else -> user.equals(q.answer, ignoreCase = true)
    }

    /**
     * Removes all whitespace, turns full-width commas into ASCII commas and lowercases, so " A， b
     * " becomes "a,b".
     */
    private fun normalize(s: String) =
        s.replace(Regex("\\s+"), "").replace('，', ',').lowercase()
}
