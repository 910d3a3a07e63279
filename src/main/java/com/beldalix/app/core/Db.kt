/*
 * Opens a single app-wide SQLite database and, on first creation, builds the question bank, the
 * key-value rules table, the event log, the extra question pool and the subjective-answer review
 * table. It then seeds default rules and sample questions. Callers share one helper through get(),
 * and logEvent appends timestamped rows to events through it. A fresh install creates every table
 * in onCreate at version 2, so onUpgrade runs only on databases created at version 1.
 */
package com.beldalix.app.core

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** SQLite 管理器。所有表在此统一建。 */
class Db(context: Context) :
    SQLiteOpenHelper(context, "beldalix.db", null, DB_VERSION) {

    companion object {
        const val DB_VERSION = 2
        /**
         * Holds the single helper so every caller opens the same database file.
         */
        private var instance: Db? = null
        fun get(context: Context): Db =
            instance ?: synchronized(this) {
                // The application context is stored rather than the caller's, so the singleton
                // does not keep an activity alive.
                instance ?: Db(context.applicationContext).also { instance = it }
            }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // 题库
        db.execSQL("""
            CREATE TABLE questions(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                type TEXT NOT NULL,
                subject TEXT NOT NULL,
                stars INTEGER NOT NULL DEFAULT 1,
                stem TEXT NOT NULL,
                options TEXT NOT NULL DEFAULT '[]',
                answer TEXT NOT NULL,
                analysis TEXT NOT NULL DEFAULT '',
                enabled INTEGER NOT NULL DEFAULT 1,
                wrong_count INTEGER NOT NULL DEFAULT 0,
                due_at INTEGER NOT NULL DEFAULT 0
            )""")
        // Lets lookups by subject use an index instead of scanning every question.
        db.execSQL("CREATE INDEX idx_questions_subject ON questions(subject)")

        // 规则：key-value 单表
        db.execSQL("""
            CREATE TABLE rules(
                key TEXT PRIMARY KEY,
                value TEXT NOT NULL
            )""")

        // 审计
        db.execSQL("""
            CREATE TABLE events(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                ts INTEGER NOT NULL,
                type TEXT NOT NULL,
                detail TEXT NOT NULL DEFAULT ''
            )""")
        // Lets queries that filter or order events by timestamp use an index.
        db.execSQL("CREATE INDEX idx_events_ts ON events(ts)")

        // extra_pool：额外题目池（qid 集合）
        db.execSQL("CREATE TABLE extra_pool(qid INTEGER PRIMARY KEY)")

        // 主观题批改记录
        db.execSQL("""
            CREATE TABLE reviews(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                qid INTEGER NOT NULL,
                stem TEXT NOT NULL,
                student_answer TEXT NOT NULL,
                score INTEGER NOT NULL DEFAULT -1,
                verdict TEXT NOT NULL DEFAULT '',
                feedback TEXT NOT NULL DEFAULT '',
                grader TEXT NOT NULL DEFAULT '',      -- parent / ai
                status TEXT NOT NULL DEFAULT 'pending', -- pending / graded
                ts INTEGER NOT NULL
            )""")

        // Seeding runs inside onCreate, so it happens once per new database file and never on
        // upgrade.
        seedRules(db)
        seedQuestions(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The check is cumulative, so a later version can add its own branch and a v1 database
        // still gets the v2 table. IF NOT EXISTS keeps the step harmless if the table is already
        // there.
        if (oldVersion < 2) {
            // v1 → v2：新增主观题批改表
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS reviews(
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    qid INTEGER NOT NULL,
                    stem TEXT NOT NULL,
                    student_answer TEXT NOT NULL,
                    score INTEGER NOT NULL DEFAULT -1,
                    verdict TEXT NOT NULL DEFAULT '',
                    feedback TEXT NOT NULL DEFAULT '',
                    grader TEXT NOT NULL DEFAULT '',
                    status TEXT NOT NULL DEFAULT 'pending',
                    ts INTEGER NOT NULL
                )""")
        }
    }

    /**
     * Writes the default value of every rule key. All values are stored as text, so readers must
     * parse numbers and flags such as "0" or "1" themselves.
     */
    private fun seedRules(db: SQLiteDatabase) {
        val defaults = mapOf(
            "daily_limit_min" to "60", "per_group_unlock" to "20", "group_size" to "5",
            "pass_rate" to "80", "max_groups" to "4",
            "play_mode" to "level",
            "schedule_json" to "{\"days\":{\"1\":[[1020,1260]],\"2\":[[1020,1260]],\"3\":[[1020,1260]],\"4\":[[1020,1260]],\"5\":[[1020,1260]],\"6\":[[540,1260]],\"7\":[[540,1260]]},\"holidaysAsSunday\":false}",
            "schedule_mode" to "answer_in",
            "star_rewards" to "1,2,4,6,8",
            "wrong_extra_threshold" to "3",
            "wrong_first" to "1",
            "spaced_repetition" to "0",
            "admin_password" to "123456",
            "cheer_words" to "回答正确，真棒！继续加油",
            "ai_provider" to "DeepSeek", "ai_api_key" to "", "ai_model" to "", "ai_base_url" to "",
            // AI 批改开关（默认关闭）
            "ai_grade_enabled" to "0",
            "grade_pass_score" to "60",
            "grade_rubric" to "",     // 评分标准
            //   set_block_settings —— 上锁时拦截系统设置（默认开）
            //   hide_launcher      —— 隐藏应用图标（默认关）
            "set_block_settings" to "1",
            "hide_launcher" to "0"
        )
        // SQLiteDatabase.insert returns -1 on a conflict instead of throwing, so a key already
        // present is left unchanged.
        for ((k, v) in defaults) {
            db.insert("rules", null, ContentValues().apply {
                put("key", k); put("value", v)
            })
        }
    }

    /**
     * Only the content columns are set; enabled, wrong_count and due_at take their column defaults
     * of 1, 0 and 0.
     */
    private fun seedQuestionsInsert(db: SQLiteDatabase, type: String, subject: String, stars: Int,
                                    stem: String, options: String, answer: String, analysis: String) {
        db.insert("questions", null, ContentValues().apply {
            put("type", type); put("subject", subject); put("stars", stars)
            put("stem", stem); put("options", options); put("answer", answer)
            put("analysis", analysis)
        })
    }

    /**
     * Options are stored as JSON array text, and blank or judge questions use "[]". For
     * single-choice questions the answer is a letter: in the first row "B" is the second option,
     * "12 元", which matches 3×2+2×3=12.
     */
    private fun seedQuestions(db: SQLiteDatabase) {
        seedQuestionsInsert(db, "single", "数学", 3,
            "小明买了 3 支铅笔和 2 块橡皮，铅笔每支 2 元，橡皮每块 3 元，一共花了多少钱？",
            """["10 元","12 元","13 元","15 元"]""", "B", "铅笔 3×2=6 元，橡皮 2×3=6 元，合计 12 元。")
        seedQuestionsInsert(db, "blank", "语文", 2,
            "「床前明月光」的下一句是什么？",
            "[]", "疑是地上霜", "出自李白《静夜思》。")
        seedQuestionsInsert(db, "single", "英语", 1,
            "apple 的中文意思是？",
            """["香蕉","苹果","橘子","葡萄"]""", "B", "apple = 苹果。")
        seedQuestionsInsert(db, "blank", "数学", 3,
            "三角形的内角和是多少度？",
            "[]", "180", "平面三角形内角和恒为 180 度。")
        seedQuestionsInsert(db, "judge", "常识", 1,
            "中国的首都是北京。",
            "[]", "对", "北京是中华人民共和国首都。")
        seedQuestionsInsert(db, "single", "数学", 2,
            "25 + 38 = ?",
            """["53","63","62","53.5"]""", "B", "25+38=63。")
        seedQuestionsInsert(db, "judge", "科学", 2,
            "水在标准大气压下 100 摄氏度沸腾。",
            "[]", "对", "标准大气压下水的沸点是 100℃。")
        seedQuestionsInsert(db, "single", "语文", 3,
            "「欲穷千里目」的下一句是？",
            """["更上一层楼","高处不胜寒","一览众山小","不畏浮云遮望眼"]""", "A",
            "出自王之涣《登鹳雀楼》。")
    }

    /**
     * writableDatabase is fetched on each call and opens the database on first use. ts holds
     * wall-clock milliseconds.
     */
    fun logEvent(type: String, detail: String) {
        writableDatabase.insert("events", null, ContentValues().apply {
            put("ts", System.currentTimeMillis())
            put("type", type)
            put("detail", detail)
        })
    }
}
