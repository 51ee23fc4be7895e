/*
 * Small stateless Compose pieces for the pickary screens: a plan badge, a section label with a
 * trailing divider, a one-row summary of an archived reading, a tiny hexagram drawing, and a width
 * cap for content. RecentRow puts HexagramGlyph beside two lines of text built from the reading's
 * cast. Colours come from MaterialTheme, plus pickaryAccents.gold for the pro badge. Each call
 * draws only from its arguments and the theme.
 */
package app.gartevia.android.ui.pickary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.gartevia.android.model.pickary.ArchivedReading
import app.gartevia.android.model.pickary.Chart
import app.gartevia.android.model.pickary.Strings

/** Tier badge — gold with a thin border when pro, muted grey when free. */
@Composable
fun TierBadge(
    isPro: Boolean,
    strings: Strings,
    modifier: Modifier = Modifier,
) {
    val gold = pickaryAccents.gold
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    // One tint drives both the text and the pill fill, so the background is the same hue at low
    // alpha: 16% for pro, 14% for free.
    val tint = if (isPro) gold else ink
    val text = if (isPro) strings.tierPro else strings.tierFree
    // Modifier order matters: clip comes before background so the fill takes the circle shape.
    // Padding comes last so the text sits inside the fill. The border is added through then only
    // for pro, and the plain Modifier leaves the chain unchanged for free.
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .background(tint.copy(alpha = if (isPro) 0.16f else 0.14f))
            .then(if (isPro) Modifier.border(0.5.dp, gold.copy(alpha = 0.45f), CircleShape) else Modifier)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = tint,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** Section label — uppercase text followed by a divider filling the rest of the row. */
@Composable
fun SeamLabel(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Kotlin's uppercase() uses the invariant locale, so the label's casing does not change
        // with the device language.
        Text(
            text = text.uppercase(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.8.sp,
        )
        // Weight 1f gives the divider whatever width is left after the text and the 8dp gap.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.25f),
        )
    }
}

/** Recent-reading row — chart glyph, question excerpt, hexagram transform and relative time. */
@Composable
fun RecentRow(
    reading: ArchivedReading,
    relativeTime: String,
    modifier: Modifier = Modifier,
) {
    val terms = reading.cast.terms
    // Both hexagram labels are looked up by name in the cast's own terms, so the wording follows
    // that reading.
    val from = terms.get(reading.cast.chart.originalHexagram.name)
    val to = terms.get(reading.cast.chart.changedHexagram.name)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // mini chart preview
        HexagramGlyph(reading.cast.chart)
        // Weight 1f gives the text column the room left after the glyph and the 10dp gap. Long
        // text then ellipsizes instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = reading.question,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This renders as, for example, "A → B · 2h ago", truncated to one line.
            Text(
                text = "$from → $to · $relativeTime",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Hexagram glyph — lines drawn top to bottom, yang solid / yin broken. Read-only, 26dp wide. */
@Composable
fun HexagramGlyph(chart: Chart, modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    // Each line is 2dp tall with 2dp between lines, so six lines make a 22dp-tall glyph inside the
    // fixed 26dp width.
    Column(
        modifier = modifier.width(26.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // highest position is drawn first
        chart.lines.sortedByDescending { it.position }.forEach { line ->
            if (line.isYang) {
                // A yang line is one solid bar the full 26dp wide.
                Box(modifier = Modifier.fillMaxWidth().height(2.dp).background(accent))
            } else {
                // A yin line is two equal halves split by a 3dp gap, so each half is (26 − 3) / 2
                // = 11.5dp.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Box(modifier = Modifier.weight(1f).height(2.dp).background(accent))
                    Box(modifier = Modifier.weight(1f).height(2.dp).background(accent))
                }
            }
        }
    }
}

/**
 * The width becomes the smaller of the available width and 680dp. With 900dp available the column
 * is 680dp; with 360dp it stays 360dp. Where the capped column sits is left to the parent's
 * alignment.
 */
fun Modifier.readableColumn(): Modifier = this.fillMaxWidth().widthIn(max = 680.dp)
