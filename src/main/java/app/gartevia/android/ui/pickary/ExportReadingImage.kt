package app.gartevia.android.ui.pickary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.runtime.MutableState
import app.gartevia.android.model.pickary.CastResponse
import app.gartevia.android.model.pickary.Strings
import app.gartevia.android.ui.invites.shareImage

internal fun exportReadingImage(
    context: Context,
    cast: CastResponse,
    model: ReadingViewModel,
    strings: Strings,
    exporting: MutableState<Boolean>,
) {
    // Failures are swallowed; the exporting flag is reset either way.
    runCatching {
        // The question, options and reading are taken from the model when this runs.
        val image = createReadingImage(cast, model.question, model.options, model.reading, strings)
        // Skipped if image creation throws.
        shareReadingImage(context, image, strings.shareAction)
    }
    exporting.value = false
}

/** A styled text block: its text, font size, weight and color. */
private data class ExportBlock(val text: String, val size: Float, val bold: Boolean, val color: Int)

/**
 * Draws the share text of the reading (title, question, hexagrams, cast moment, reading and
 * disclaimer) onto a 1080 px wide image, one wrapped block per line; 【headings】 are bold.
 */
internal fun createReadingImage(
    cast: CastResponse,
    question: String,
    options: List<String>,
    reading: String,
    strings: Strings,
): Bitmap {
    val width = 1080
    val margin = 72
    val blocks = ReadingShareText.body(cast, question, options, reading, strings).lines()
        .filter { it.isNotBlank() }
        .mapIndexed { i, line ->
            val heading = line.startsWith("【")
            ExportBlock(line, if (i == 0) 52f else if (heading) 38f else 32f, heading, if (heading) 0xFF12556E.toInt() else 0xFF16242D.toInt())
        }
    val layouts = blocks.map { block ->
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = block.size
            isFakeBoldText = block.bold
            color = block.color
        }
        StaticLayout.Builder.obtain(block.text, 0, block.text.length, paint, width - 2 * margin).build()
    }
    val gap = 20
    val bitmap = Bitmap.createBitmap(width, 2 * margin + layouts.sumOf { it.height + gap }, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(0xFFF7F5F0.toInt())
    var top = margin.toFloat()
    for (layout in layouts) {
        canvas.save()
        canvas.translate(margin.toFloat(), top)
        layout.draw(canvas)
        canvas.restore()
        top += layout.height + gap
    }
    return bitmap
}

/** Saves [image] as a PNG in the cache and offers it through the system share sheet. */
internal fun shareReadingImage(context: Context, image: Bitmap, chooserTitle: String) =
    shareImage(context, image, "pickary-reading.png", chooserTitle)
