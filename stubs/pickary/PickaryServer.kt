/*
 * Stand-in for the Pickary reading server, which can't be had here: a small working replacement
 * on loopback for `POST api/cast` and `POST api/interpret` (server-sent events, resumable from
 * `fromIndex`). A cast is real: six lines from three tossed coins each, the chart worked out in
 * LiuYao.kt, and for an A/B question option A bound to the 世 line and B to the 应 line. The real
 * server has an AI service write the interpretation; this one streams a plain stand-in text
 * composed from the question and the chart, and says so in its first line. Started by the tests
 * and by the start command; it replaces the reading server and its AI service.
 */
package app.gartevia.android.stubs.pickary

import java.net.InetAddress
import java.security.SecureRandom
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Runs a loopback MockWebServer whose dispatcher routes each request by method and path, answering
 * 400 when the body is not a JSON object and 404 for any other route. A cast stores a Session of
 * pre-composed lines in a concurrent map under a fresh random sessionId, and interpret looks that
 * id up, so a cast has to come first. Interpret builds the whole server-sent-event text at once,
 * then sends it in 64-byte chunks throttled by streamBytesPerTenthSecond, which a test can lower
 * before the request.
 */
class PickaryServer {
    /** A session's interpretation: its lines (delta i + 1 is lines[i]) and where the section starts. */
    private class Session(val lines: List<String>, val sectionAt: Int)

    private val server = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = this@PickaryServer.dispatch(request)
        }
    }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()

    /** The base URL for `gartevia.pickary.url`. */
    val url: String get() = server.url("/").toString()

    /** Bytes an interpretation stream sends each tenth of a second; a test slows the stream with it. */
    @Volatile var streamBytesPerTenthSecond = Long.MAX_VALUE

    /** Requests served so far. */
    val requestCount: Int get() = server.requestCount

    fun start(port: Int = 0): PickaryServer = apply { server.start(InetAddress.getLoopbackAddress(), port) }

    fun shutdown() = server.shutdown()

    private fun dispatch(request: RecordedRequest): MockResponse {
        val body = runCatching { Json.parseToJsonElement(request.body.readUtf8()).jsonObject }.getOrNull()
            ?: return failure(400, "The body must be a JSON object.")
        return when ("${request.method} ${request.requestUrl?.encodedPath}") {
            "POST /api/cast" -> cast(body)
            "POST /api/interpret" -> interpret(body)
            else -> failure(404, "Not found.")
        }
    }

    private fun failure(code: Int, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(buildJsonObject { put("message", message) }.toString())

    private fun cast(body: JsonObject): MockResponse {
        val question = body["question"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        if (question.isEmpty()) return failure(400, "The question is empty.")
        val language = if (body["language"]?.jsonPrimitive?.contentOrNull == "en") "en" else "zh"
        val zone = runCatching { ZoneId.of(body["timezone"]!!.jsonPrimitive.content) }.getOrElse { ZoneId.of("Asia/Shanghai") }
        val options = (body["options"] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        // Three coins a line, heads 3 and tails 2: 6 old yin, 7 young yang, 8 young yin, 9 old yang.
        val cast = Cast(List(6) { List(3) { 2 + random.nextInt(2) }.sum() }, ZonedDateTime.now(zone))
        val lexicon = if (language == "en") english(cast) else emptyMap()
        val sessionId = UUID.randomUUID().toString()
        sessions[sessionId] = interpretation(question, options, cast, language == "en") { lexicon[it] ?: it }
        val response = buildJsonObject {
            put("sessionId", sessionId)
            putJsonObject("chart") { chart(cast) }
            putJsonObject("analysis") {
                if (options.size >= 2) putJsonObject("optionMapping") {
                    put("mappingMode", "shi_ying")
                    putJsonArray("bindings") {
                        add(buildJsonObject { put("optionId", "A"); put("ref", "line:${cast.shi}") })
                        add(buildJsonObject { put("optionId", "B"); put("ref", "line:${cast.ying}") })
                    }
                    putJsonObject("boundRelatives") {
                        put("A", cast.relativeAt(cast.original, cast.shi))
                        put("B", cast.relativeAt(cast.original, cast.ying))
                    }
                }
            }
            putJsonObject("calendar") {
                put("localWallClock", cast.at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
                put("timeGanzhi", cast.hourPillar)
            }
            put("language", language)
            if (lexicon.isNotEmpty()) putJsonObject("lexicon") { lexicon.forEach { (k, v) -> put(k, v) } }
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(response.toString())
    }

    private fun JsonObjectBuilder.chart(cast: Cast) {
        put("castAt", cast.at.toInstant().toString())
        putJsonObject("originalHexagram") { put("name", hexagramName(cast.original)) }
        putJsonObject("changedHexagram") { put("name", hexagramName(cast.changed)) }
        put("palace", cast.palace.name)
        put("palaceElement", cast.palace.element)
        put("shiPosition", cast.shi)
        put("yingPosition", cast.ying)
        put("dayGanzhi", "${STEMS[cast.dayStem]}${BRANCHES[cast.dayBranch]}")
        put("monthBranch", BRANCHES[cast.monthBranch].toString())
        putJsonArray("voidBranches") { cast.voids.forEach { add(JsonPrimitive(BRANCHES[it].toString())) } }
        putJsonArray("lines") {
            for (p in 1..6) add(buildJsonObject {
                val najia = najia(cast.original, p)
                val (void, monthBreak, dayClash) = cast.branchFlags(p)
                put("position", p)
                put("yinYang", if (cast.isYang(cast.original, p)) "阳" else "阴")
                put("changedYinYang", if (cast.isYang(cast.changed, p)) "阳" else "阴")
                put("moving", cast.moving[p - 1])
                put("isShi", p == cast.shi)
                put("isYing", p == cast.ying)
                put("isVoid", void)
                put("isMonthBreak", monthBreak)
                put("isDayClash", dayClash)
                put("najiaStem", najia.stem)
                put("najiaBranch", najia.branch)
                put("najiaElement", najia.element)
                put("sixRelative", cast.relativeAt(cast.original, p))
                put("sixSpirit", cast.spiritAt(p))
                if (cast.moving[p - 1]) putJsonObject("changedLine") {
                    val changed = najia(cast.changed, p)
                    put("sixRelative", cast.relativeAt(cast.changed, p))
                    put("najiaStem", changed.stem)
                    put("najiaBranch", changed.branch)
                }
            })
        }
        putJsonArray("hiddenLines") {
            cast.hiddenPositions.forEach { p ->
                val najia = najia(cast.pure, p)
                add(buildJsonObject {
                    put("position", p)
                    put("sixRelative", cast.relativeAt(cast.pure, p))
                    put("najiaStem", najia.stem)
                    put("najiaBranch", najia.branch)
                })
            }
        }
    }

    /** English names of every term the chart shows. */
    private fun english(cast: Cast): Map<String, String> = buildMap {
        "Jia Yi Bing Ding Wu Ji Geng Xin Ren Gui".split(" ").forEachIndexed { i, s -> put(STEMS[i].toString(), s) }
        "Zi Chou Yin Mao Chen Si Wu Wei Shen You Xu Hai".split(" ").forEachIndexed { i, s -> put(BRANCHES[i].toString(), s) }
        RELATIVES.zip("Siblings Offspring Wealth Officer Parents".split(" ")).forEach { (k, v) -> put(k, v) }
        SPIRITS.zip(listOf("Green Dragon", "Vermilion Bird", "Gou Chen", "Flying Serpent", "White Tiger", "Black Tortoise")).forEach { (k, v) -> put(k, v) }
        "木 火 土 金 水".split(" ").zip("Wood Fire Earth Metal Water".split(" ")).forEach { (k, v) -> put(k, v) }
        TRIGRAMS.values.forEach { put(it.name, it.english) }
        for (h in listOf(cast.original, cast.changed)) put(hexagramName(h), "${upper(h).english} over ${lower(h).english}")
    }

    /** The stand-in interpretation, in English when [en]; [t] translates a term. */
    private fun interpretation(question: String, options: List<String>, cast: Cast, en: Boolean, t: (String) -> String): Session {
        fun gz(stem: String, branch: String) = if (en) "${t(stem)}-${t(branch)}" else stem + branch
        val shiRelative = t(cast.relativeAt(cast.original, cast.shi))
        val yingRelative = t(cast.relativeAt(cast.original, cast.ying))
        val day = gz(STEMS[cast.dayStem].toString(), BRANCHES[cast.dayBranch].toString())
        val month = t(BRANCHES[cast.monthBranch].toString())
        val voids = cast.voids.joinToString(if (en) ", " else "") { t(BRANCHES[it].toString()) }
        val original = t(hexagramName(cast.original))
        val changed = t(hexagramName(cast.changed))
        val chart = if (en) listOf(
            "> Stand-in text from the local test server, composed from the chart; not an AI reading.",
            "## The chart",
            "Question: $question",
            "Primary **$original** in the ${t(cast.palace.name)} palace (${t(cast.palace.element)}), changing to **$changed**.",
            "Self on line ${cast.shi} ($shiRelative), other on line ${cast.ying} ($yingRelative).",
            "Day $day, month $month, void $voids.",
        ) else listOf(
            "> 本文由本地测试服务器根据卦象拼成，并非 AI 解读。",
            "## 卦象",
            "所问：$question",
            "本卦**$original**，${cast.palace.name}宫属${cast.palace.element}，变卦**$changed**。",
            "世爻在第${cast.shi}爻（$shiRelative），应爻在第${cast.ying}爻（$yingRelative）。",
            "日辰$day，月建$month，旬空$voids。",
        )
        val moving = (1..6).filter { cast.moving[it - 1] }.map { p ->
            val from = najia(cast.original, p); val to = najia(cast.changed, p)
            val fromText = "${t(cast.relativeAt(cast.original, p))} ${gz(from.stem, from.branch)}"
            val toText = "${t(cast.relativeAt(cast.changed, p))} ${gz(to.stem, to.branch)}"
            if (en) "- Line $p: $fromText moves and turns into $toText." else "- 第${p}爻${fromText}发动，化出$toText。"
        }.ifEmpty { listOf(if (en) "- No line moves; the matter stays as it is." else "- 六爻安静，没有动爻。") }
        val detail = listOf(if (en) "## Moving lines" else "## 动爻") + moving + if (options.size < 2) emptyList() else if (en) listOf(
            "## Options",
            "- A: ${options[0]}, read from the self line ${cast.shi} ($shiRelative).",
            "- B: ${options[1]}, read from the other line ${cast.ying} ($yingRelative).",
        ) else listOf(
            "## 选项",
            "- A：${options[0]}，看世爻（第${cast.shi}爻，$shiRelative）。",
            "- B：${options[1]}，看应爻（第${cast.ying}爻，$yingRelative）。",
        )
        return Session((chart + detail).map { it + "\n" }, chart.size)
    }

    /**
     * Streams the deltas after [fromIndex] (1-based, so fromIndex is the count already received),
     * the section before the detail part, then done, and closes. The opening resets the text when
     * the stream starts from the beginning.
     */
    private fun interpret(body: JsonObject): MockResponse {
        val session = sessions[body["sessionId"]?.jsonPrimitive?.contentOrNull] ?: return failure(404, "Unknown session.")
        val from = body["fromIndex"]?.jsonPrimitive?.intOrNull ?: 0
        val events = StringBuilder()
        fun event(name: String, data: JsonObject) = events.append("event: $name\ndata: $data\n\n")
        event("opening", buildJsonObject { put("kind", "standin"); put("entitled", false); put("reset", from == 0) })
        for (index in from + 1..session.lines.size) {
            if (index - 1 == session.sectionAt || index == from + 1 && from > session.sectionAt) {
                event("section", buildJsonObject { put("section", "detail") })
            }
            event("delta", buildJsonObject { put("index", index); put("delta", session.lines[index - 1]) })
        }
        event("done", buildJsonObject { put("done", true) })
        return MockResponse().setHeader("Content-Type", "text/event-stream; charset=utf-8")
            .setChunkedBody(events.toString(), 64).throttleBody(streamBytesPerTenthSecond, 100, TimeUnit.MILLISECONDS)
    }
}
