/*
 * Lays out the pin before drawing anything: the name is measured and truncated first, the avatar
 * top is pushed down so the lifted weather icon fits, and the bitmap is sized to the widest part.
 * Drawing then goes weather icon, avatar, name chip, so the avatar circle covers the lower part of
 * the icon where they overlap. The returned anchor fraction lets the caller put the avatar centre
 * on the map point.
 */
package app.gartevia.android.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.Base64

import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat

import app.gartevia.android.ui.theme.AvatarColor

import kotlin.math.ceil

/**
 * 把一个居民画成 Marker 用的 Bitmap：圆形头像（图片，或按 id 取色的底 + 姓名首字母）、
 * 头像上方的天气图标、底部姓名胶囊。头像中心压在锚点。
 */
internal object PersonPinBitmap {

    /**
     * anchorY is the avatar centre's y divided by the bitmap height, a fraction from 0 at the top
     * to 1 at the bottom.
     */
    class Rendered(val bitmap: Bitmap, val anchorY: Float)

    fun render(context: Context, person: TownPerson): Rendered {
        val density = context.resources.displayMetrics.density
        val diameter = 46 * density
        val weatherSize = 48 * density
        val weatherLift = 30 * density      // 天气图标中心相对头像中心上移的距离
        val gap = 2 * density
        /**
         * Only the name size uses scaledDensity, so it follows the user's font scale while the
         * shapes stay in fixed dp.
         */
        val nameSize = 11f * context.resources.displayMetrics.scaledDensity

        val namePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = nameSize
            color = 0xFF1C1B1F.toInt()
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        val nameText = TextUtils.ellipsize(person.name, namePaint, 140 * density, TextUtils.TruncateAt.END).toString()
        val fm = namePaint.fontMetrics
        val chipH = (fm.descent - fm.ascent) + 4 * density
        val chipW = namePaint.measureText(nameText) + 12 * density

        val r = diameter / 2f
        // 头像上方要给天气图标留出位置
        val avatarTop = maxOf(0f, weatherLift + weatherSize / 2f - r)
        /**
         * At density 1: r = 23, avatarTop = 30 + 24 − 23 = 31, so the icon's top edge lands on y =
         * 0, and chipTop = 31 + 46 + 2 = 79.
         */
        val chipTop = avatarTop + diameter + gap

        val totalW = ceil(maxOf(diameter, weatherSize, chipW)).toInt()
        val totalH = ceil(chipTop + chipH).toInt()
        val bitmap = Bitmap.createBitmap(totalW, totalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val cx = totalW / 2f
        val cy = avatarTop + r

        // 天气图标：水平居中，压在头像上方（找不到素材就跳过）。
        person.weatherAsset?.let { name ->
            MapWeather.drawableFor(name)?.let { resId ->
                ContextCompat.getDrawable(context, resId)?.let { d ->
                    val half = weatherSize / 2f
                    val wy = cy - weatherLift
                    d.setBounds((cx - half).toInt(), (wy - half).toInt(), (cx + half).toInt(), (wy + half).toInt())
                    d.draw(canvas)
                }
            }
        }

        // 头像
        val avatar = RectF(cx - r, avatarTop, cx + r, avatarTop + diameter)
        /**
         * Invalid Base64 throws and undecodable bytes give null; either way the coloured circle
         * with initials is drawn instead.
         */
        val decoded = person.avatarBase64?.let {
            try {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (_: Throwable) {
                null
            }
        }
        val bg = Paint(Paint.ANTI_ALIAS_FLAG)
        if (decoded != null) {
            // 居中裁剪填充
            val scale = maxOf(diameter / decoded.width, diameter / decoded.height)
            val m = Matrix()
            m.setScale(scale, scale)
            m.postTranslate(cx - decoded.width * scale / 2f, cy - decoded.height * scale / 2f)
            bg.shader = BitmapShader(decoded, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(m) }
            canvas.drawOval(avatar, bg)
            // bg is reused for the name chip, which would otherwise be painted with the avatar
            // image.
            bg.shader = null
        } else {
            bg.color = AvatarColor.colorFor(person.id).toArgb()
            canvas.drawOval(avatar, bg)
            val initials = AvatarColor.initialsFor(person.name) ?: "?"
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt()
                textSize = diameter * 0.4f
                textAlign = Paint.Align.CENTER
            }
            val tf = tp.fontMetrics
            // Subtracting half of ascent plus descent puts the glyphs' vertical middle on cy.
            canvas.drawText(initials, cx, cy - (tf.ascent + tf.descent) / 2f, tp)
        }

        // 姓名胶囊
        val chip = RectF(cx - chipW / 2f, chipTop, cx + chipW / 2f, chipTop + chipH)
        bg.color = 0xD9FFFFFF.toInt()
        canvas.drawRoundRect(chip, 8 * density, 8 * density, bg)
        /**
         * namePaint is left-aligned, so x is moved back by half the measured width; the baseline
         * sits 2 dp below the chip top plus the ascent height.
         */
        canvas.drawText(nameText, cx - namePaint.measureText(nameText) / 2f, chip.top + 2 * density - fm.ascent, namePaint)

        return Rendered(bitmap, cy / totalH.toFloat())
    }
}
