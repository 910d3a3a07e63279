/*
 * Sends one system and user prompt pair per call as a POST to an OpenAI-style chat completions
 * endpoint, and turns the reply text into a question list, a grade, or a latency figure. chat is
 * the only network path. generateQuestions and gradeSubjective strip code fences from the reply
 * and cut out the outermost JSON array or object before parsing it. fromRules builds the client
 * from stored rules, falling back to a preset. Network, status and parse failures become null or
 * -1 instead of exceptions.
 */
package com.beldalix.app.core

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI 兼容协议 AI 客户端（纯 HttpURLConnection，无第三方依赖）。
 * DeepSeek/通义/智谱/Kimi/硅基/本地 Ollama … 全是同一套 /chat/completions 协议，
 * 换 baseUrl+model 即可。
 */
class AiClient(private val baseUrl: String, private val apiKey: String, private val model: String) {

    /**
     * score is clamped to 0..100 when built from a reply.
     */
    data class Grade(val score: Int, val verdict: String, val feedback: String)

    companion object {
        /**
         * linkedMapOf keeps insertion order, so iterating shows presets in the declared order.
         * Each value is a base URL paired with a default model.
         */
        val PRESETS: Map<String, Pair<String, String>> = linkedMapOf(
            "DeepSeek" to ("https://api.deepseek.com/v1" to "deepseek-chat"),
            "通义千问" to ("https://dashscope.aliyuncs.com/compatible-mode/v1" to "qwen-plus"),
            "智谱" to ("https://open.bigmodel.cn/api/paas/v4" to "glm-4-flash"),
            "Kimi" to ("https://api.moonshot.cn/v1" to "moonshot-v1-8k"),
            "硅基流动" to ("https://api.siliconflow.cn/v1" to "deepseek-ai/DeepSeek-V3"),
            "本地 Ollama" to ("http://127.0.0.1:11434/v1" to "qwen2.5:7b")
        )

        fun fromRules(repo: Repository): AiClient? {
            val provider = repo.getRule("ai_provider", "DeepSeek")
            // An unknown stored provider falls back to the default preset rather than returning
            // null.
            val preset = PRESETS[provider] ?: PRESETS["DeepSeek"]!!
            // An empty stored base URL or model means the preset value is used, so overriding only
            // one of them is allowed.
            val baseUrl = repo.getRule("ai_base_url", "").ifEmpty { preset.first }
            val model = repo.getRule("ai_model", "").ifEmpty { preset.second }
            val apiKey = repo.getRule("ai_api_key", "")
            // Only a base URL on loopback over http may have an empty key. For example, the local
            // preset with no key still gets a client, but any other preset returns null.
            if (apiKey.isEmpty() && !baseUrl.startsWith("http://127.0.0.1")) return null   // 没填 key 且不是本地模型 = 未配置
            return AiClient(baseUrl, apiKey, model)
        }
    }

    /** 连通性测试，返回延迟毫秒；失败返回 -1 */
    fun testConnection(): Int {
        val t0 = System.currentTimeMillis()
        val r = chat("你是连接测试助手", "请回复：ok")
        // The time covers the whole request and the generated reply, not just the connection.
        return if (r != null) (System.currentTimeMillis() - t0).toInt() else -1
    }

    /** 生成题目。返回 Question 列表；解析失败返回 null */
    fun generateQuestions(prompt: String, count: Int): List<Question>? {
        val system = """
            你是小学题库出题助手。只输出 JSON 数组，不要任何解释或 markdown 代码块。
            每个题目对象字段：
            - type: "single"(单选) / "multi"(多选) / "judge"(判断) / "blank"(填空) / "subjective"(主观)
            - subject: 学科（数学/语文/英语/科学/常识）
            - stars: 1-5 整数难度
            - stem: 题干（多选题在题干开头加【多选】）
            - options: 选项数组（单选/多选必填 4 个，其他题型给 []）
            - answer: 正确答案（单选给字母如 "B"；多选给逗号分隔字母如 "A,C"；判断给 "对"/"错"；填空/主观给答案文本）
            - analysis: 简短解析
            共输出 $count 道题，单选/判断为主，其余题型适量。
        """.trimIndent()
        // This is null if the request fails or the reply holds no bracketed array.
        val raw = chat(system, "$prompt（共 $count 道题）") ?: return null
        val arr = extractJsonArray(raw) ?: return null
        // Entries that are not objects are dropped. Questions with a blank stem or answer are
        // filtered out. Any exception while converting items discards the whole batch.
        return try {
            (0 until arr.length())
                .mapNotNull { arr.optJSONObject(it)?.let { o -> Jsons.questionFromJson(o) } }
                .filter { it.stem.isNotBlank() && it.answer.isNotBlank() }
        } catch (_: Exception) { null }
    }

    /** 主观题按标准答案+评分标准评分 */
    fun gradeSubjective(stem: String, standardAnswer: String, rubric: String, studentAnswer: String): Grade? {
        val system = """
            你是小学作业批改老师。对学生答案评分，只输出 JSON 对象：
            {"score": 0到100整数, "verdict": "对"或"错", "feedback": "一句话评语（给孩子看的，鼓励为主）"}
        """.trimIndent()
        val user = "题目：$stem\n参考答案：$standardAnswer\n评分标准：${rubric.ifEmpty { "意思对、无知识性错误即可及格（60 分）" }}\n学生答案：$studentAnswer"
        val raw = chat(system, user, maxTokens = 512) ?: return null
        return try {
            // If no braces are found, the raw text is parsed as-is. Non-JSON text then throws and
            // yields null.
            val o = JSONObject(extractJsonObject(raw) ?: raw)
            // Out-of-range scores are clamped, for example 120 becomes 100 and -5 becomes 0.
            Grade(o.optInt("score", 0).coerceIn(0, 100), o.optString("verdict", "错"), o.optString("feedback", ""))
        } catch (_: Exception) { null }
    }

    // ---------- 底层 ----------

    private fun chat(system: String, user: String, maxTokens: Int = 4096): String? {
        return try {
            val conn = (URL("$baseUrl/chat/completions").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // The Authorization header is skipped for an empty key, which matches the keyless
                // loopback case allowed in fromRules.
                if (apiKey.isNotEmpty()) setRequestProperty("Authorization", "Bearer $apiKey")
            }
            val body = JSONObject()
                .put("model", model)
                .put("max_tokens", maxTokens)
                .put("temperature", 0.3)
                .put("messages", JSONArray()
                    .put(JSONObject().put("role", "system").put("content", system))
                    .put(JSONObject().put("role", "user").put("content", user)))
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Non-2xx replies return null without reading the error body.
            if (conn.responseCode !in 200..299) return null
            val resp = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(resp)
            // A missing choices entry gives null. Missing content gives an empty string, which the
            // extractors then reject.
            json.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
        } catch (_: Exception) { null }
    }

    private fun extractJsonArray(raw: String): JSONArray? {
        // "```json" must be removed before "```". Otherwise a fenced reply would keep a leading
        // "json".
        val s = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        // Slicing from the first '[' to the last ']' keeps nested option arrays inside the outer
        // array.
        val start = s.indexOf('['); val end = s.lastIndexOf(']')
        return if (start >= 0 && end > start) JSONArray(s.substring(start, end + 1)) else null
    }

    private fun extractJsonObject(raw: String): String? {
        val s = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        val start = s.indexOf('{'); val end = s.lastIndexOf('}')
        return if (start >= 0 && end > start) s.substring(start, end + 1) else null
    }
}
