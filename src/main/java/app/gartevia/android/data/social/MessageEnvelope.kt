package app.gartevia.android.data.social

import app.gartevia.android.data.crypto.toBase64
import app.gartevia.android.model.ImageRef
import app.gartevia.android.model.MessageContent
import app.gartevia.android.model.ReplyRef
import app.gartevia.android.model.VoiceRef
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The chat envelope's shape — what an inner message frame contains. Inner keys:
 *
 * | Key  | Meaning                                                  |
 * |------|----------------------------------------------------------|
 * | `t`  | Content: `"t"` (text), `"s"` (sticker), `"i"` (image) or `"v"` (voice). |
 * | `b`  | Text; for a sticker, the emoji; for voice, [VOICE_FALLBACK_BODY]. |
 * | `p`  | Media part path (image / voice).                         |
 * | `k`  | Media part key (image / voice).                          |
 * | `w`  | Image: pixel width.                                      |
 * | `h`  | Image: pixel height.                                     |
 * | `d`  | Voice: duration in milliseconds.                         |
 * | `wf` | Voice: base64 waveform bytes.                            |
 * | `tp`/`tk`/`tw`/`th` | Image: optional thumbnail path, key, width and height. |
 * | `rid`| Reply: replied-to message id.                             |
 * | `rsid`| Reply: replied-to message's original sender.             |
 * | `rpv`| Reply: short preview of the replied-to message.           |
 *
 * Unknown keys are ignored on decode.
 */
object MessageEnvelope {
    /**
     * String.toByteArray defaults to UTF-8, so the emoji in stickers and [VOICE_FALLBACK_BODY]
     * survive as multi-byte sequences.
     */
    fun encode(content: MessageContent, replyTo: ReplyRef?): ByteArray =
        encodeObject(content, replyTo).toString().toByteArray()

    fun encodeObject(content: MessageContent, replyTo: ReplyRef?): JsonObject =
        buildJsonObject {
            when (content) {
                is MessageContent.Text -> {
                    put("t", "t"); put("b", content.body)
                }
                is MessageContent.Image -> {
                    put("t", "i")
                    put("p", content.ref.path); put("k", content.ref.key)
                    // Numbers are sent as JSON strings. [contentFrom] parses them with
                    // toIntOrNull, so a non-numeric value decodes as 0 instead of dropping the
                    // image.
                    put("w", content.ref.width.toString()); put("h", content.ref.height.toString())
                    // Each thumbnail field is written only when set. On decode, any missing one
                    // stays null on its own.
                    content.ref.thumbnailPath?.let { put("tp", it) }
                    content.ref.thumbnailKey?.let { put("tk", it) }
                    content.ref.thumbnailWidth?.let { put("tw", it.toString()) }
                    content.ref.thumbnailHeight?.let { put("th", it.toString()) }
                }
                is MessageContent.Sticker -> {
                    // A sticker's `b` carries the emoji (`t:"s"`).
                    put("t", "s"); put("b", content.emoji)
                }
                is MessageContent.Voice -> {
                    put("t", "v")
                    put("p", content.ref.path); put("k", content.ref.key)
                    put("d", content.ref.durationMs.toString())
                    put("wf", content.ref.waveform.toBase64())
                    // [contentFrom] never reads `b` for `v`. The body is there for a reader that
                    // only looks at `b`.
                    put("b", VOICE_FALLBACK_BODY)
                }
                // Encoding Unavailable throws IllegalStateException. Callers must not pass it.
                MessageContent.Unavailable -> error("an unreadable message is never sent")
            }
            // Reply keys are written all together or not at all. [replyFrom] needs all three to be
            // present.
            replyTo?.let {
                put("rid", it.messageId)
                put("rsid", it.senderId)
                put("rpv", it.preview)
            }
        }

    /**
     * Returns null for an unknown or absent `t`, or when a required key is missing (`b`, or
     * `p`/`k` for media). Width, height and duration fall back to 0, and a negative duration such
     * as "-5" becomes 0. A waveform that is not valid base64 becomes an empty array.
     */
    fun contentFrom(obj: JsonObject): MessageContent? {
        val type = string(obj, "t") ?: return null
        return when (type) {
            "t" -> MessageContent.Text(string(obj, "b") ?: return null)
            "s" -> MessageContent.Sticker(string(obj, "b") ?: return null)
            "i" -> MessageContent.Image(
                ImageRef(
                    path = string(obj, "p") ?: return null,
                    key = string(obj, "k") ?: return null,
                    width = string(obj, "w")?.toIntOrNull() ?: 0,
                    height = string(obj, "h")?.toIntOrNull() ?: 0,
                    thumbnailPath = string(obj, "tp"),
                    thumbnailKey = string(obj, "tk"),
                    thumbnailWidth = string(obj, "tw")?.toIntOrNull(),
                    thumbnailHeight = string(obj, "th")?.toIntOrNull(),
                ),
            )
            "v" -> MessageContent.Voice(
                VoiceRef(
                    path = string(obj, "p") ?: return null,
                    key = string(obj, "k") ?: return null,
                    // An absent or garbled number reads as 0.
                    durationMs = string(obj, "d")?.toLongOrNull()?.coerceAtLeast(0) ?: 0,
                    waveform = string(obj, "wf")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() } ?: ByteArray(0),
                ),
            )
            else -> null
        }
    }

    /**
     * Decoded separately from content. A missing `rid`, `rsid` or `rpv` means no reply rather than
     * a failed message.
     */
    fun replyFrom(obj: JsonObject): ReplyRef? {
        return ReplyRef(
            messageId = string(obj, "rid") ?: return null,
            senderId = string(obj, "rsid") ?: return null,
            preview = string(obj, "rpv") ?: return null,
        )
    }

    /**
     * jsonPrimitive throws on an object or array, and runCatching turns that into null. A JSON
     * null also gives null via contentOrNull.
     */
    private fun string(obj: JsonObject, key: String): String? =
        runCatching { obj[key]?.jsonPrimitive?.contentOrNull }.getOrNull()

    /** The body a voice message carries alongside its media. */
    const val VOICE_FALLBACK_BODY = "\uD83C\uDFA4 Voice message"
}
