/*
 * Renders a divination chart as a Compose column: a header with the original and changed hexagram
 * names, an optional cast-time line, then one row per line from the highest position down. A row
 * for a hidden line follows any line that has a matching entry in chart.hiddenLines. ChartView
 * drives the layout: it gets the cast text from castMomentLine, finds each line's option id in the
 * mapping's bindings and hands each Line to LineRow, which is built from YaoGlyph and Badge. Every
 * domain term is looked up through the Lexicon and every label comes from Strings, and none of
 * these composables keeps state of its own.
 */
package app.gartevia.android.ui.pickary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.gartevia.android.model.pickary.CalendarInfo
import app.gartevia.android.model.pickary.CastMoment
import app.gartevia.android.model.pickary.Chart
import app.gartevia.android.model.pickary.Lexicon
import app.gartevia.android.model.pickary.Line
import app.gartevia.android.model.pickary.OptionMapping
import app.gartevia.android.model.pickary.Strings

/**
 * A null mapping means no option badges are drawn. The nullable info is passed on unchanged to
 * castMomentLine.
 */
@Composable
fun ChartView(
    chart: Chart,
    mapping: OptionMapping?,
    info: CalendarInfo?,
    terms: Lexicon,
    strings: Strings,
    modifier: Modifier = Modifier,
) {
    // Computed once before layout. A null result removes the cast-time row below.
    val castText = castMomentLine(chart, info, terms, strings)
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both titles take weight(1f), so they split the width left over after the "becomes"
            // text equally, and that text keeps its own width between them.
            HexagramTitle(terms.get(chart.originalHexagram.name), strings.primaryHexagram, Modifier.weight(1f))
            Text(strings.becomes, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            HexagramTitle(terms.get(chart.changedHexagram.name), strings.changedHexagram, Modifier.weight(1f))
        }

        if (castText != null) {
            Text(
                castText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }

        // Lines are listed from the top position down.
        chart.lines.sortedByDescending { it.position }.forEach { line ->
            val optionBadge = mapping?.bindings?.firstOrNull { it.ref == "line:${line.position}" }?.optionId
            // optionBadge is the optionId of the first binding whose ref equals "line:" plus the
            // position. For example, position 3 matches ref "line:3". A null mapping or no match
            // gives null, and then no option badge is drawn.
            LineRow(line, optionBadge, terms, strings)
            // Only the first hidden entry at this position is shown. Hidden entries are reached
            // only through positions present in chart.lines, so one whose position matches no line
            // is never drawn.
            val hidden = chart.hiddenLines.firstOrNull { it.position == line.position }
            if (hidden != null) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(strings.hiddenLine, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = pickaryAccents.warn)
                    Text(
                        "${terms.get(hidden.sixRelative)} ${terms.ganzhi(hidden.najiaStem, hidden.najiaBranch)}",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Lays out fixed-width columns from left to right: spirit, relative with stem-branch, original
 * glyph, badges, changed glyph and changed details. The fixed widths keep the columns lined up
 * from row to row. Moving lines get a faint tint of the moving accent at 6% alpha.
 */
@Composable
private fun LineRow(line: Line, optionBadge: String?, terms: Lexicon, strings: Strings) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (line.moving) pickaryAccents.moving.copy(alpha = 0.06f) else Color.Transparent)
            .padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            terms.get(line.sixSpirit),
            fontSize = 9.sp,
            lineHeight = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.End,
            maxLines = 2,
            modifier = Modifier.width(44.dp),
        )

        // This column is aligned to the end so its text sits against the glyph. Long terms are cut
        // off with an ellipsis on a single line.
        Column(Modifier.width(62.dp), horizontalAlignment = Alignment.End) {
            Text(terms.get(line.sixRelative), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(terms.ganzhi(line.najiaStem, line.najiaBranch), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        YaoGlyph(isYang = line.isYang, moving = line.moving)

        // Badges stack vertically in this fixed order, and a single line can show several of them.
        // The option badge always comes last.
        Column(Modifier.width(52.dp), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (line.isShi) Badge(strings.badgeShi, pickaryAccents.mark)
            if (line.isYing) Badge(strings.badgeYing, pickaryAccents.mark)
            if (line.moving) Badge(strings.badgeMoving, pickaryAccents.moving)
            if (line.isVoid) Badge(strings.badgeVoid, pickaryAccents.warn)
            if (line.isMonthBreak) Badge(strings.badgeMonthBreak, pickaryAccents.warn)
            if (line.isDayClash) Badge(strings.badgeDayClash, pickaryAccents.warn)
            if (optionBadge != null) Badge("${strings.optionBadge} $optionBadge", pickaryAccents.option)
        }

        // Always drawn with moving = false, so the changed glyph never takes the moving accent.
        // Its shape comes from changedIsYang even when changedLine is null.
        YaoGlyph(isYang = line.changedIsYang, moving = false)

        Column(Modifier.width(62.dp), horizontalAlignment = Alignment.Start) {
            val changed = line.changedLine
            // With no changedLine, strings.still is shown at 60% alpha in place of the relative
            // and stem-branch.
            if (changed != null) {
                Text(terms.get(changed.sixRelative), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(terms.ganzhi(changed.najiaStem, changed.najiaBranch), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else {
                Text(strings.still, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f), maxLines = 1)
            }
        }
    }
}

/**
 * Shows the name in bold and centered, with the smaller label beneath it.
 */
@Composable
private fun HexagramTitle(name: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            name,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The tint is the text color at 15% alpha. Clipping comes before background so the tint follows
 * the 3dp rounded corners.
 */
@Composable
private fun Badge(text: String, color: Color) {
    Text(
        text,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 11.sp,
        maxLines = 1,
        color = color,
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(color.copy(alpha = 0.15f))
            .padding(horizontal = 4.dp, vertical = 2.dp),
    )
}

/**
 * Both shapes fill the same 50dp: a yang glyph is one 50 by 7 bar, and any other is two 20dp bars
 * with a 10dp gap, 20 + 10 + 20 = 50. The 3.5dp corner radius is half the 7dp height, which makes
 * the bar ends fully round.
 */
@Composable
private fun YaoGlyph(isYang: Boolean, moving: Boolean) {
    val color = if (moving) pickaryAccents.moving else MaterialTheme.colorScheme.onSurface
    Box(Modifier.width(50.dp), contentAlignment = Alignment.Center) {
        if (isYang) {
            Box(Modifier.width(50.dp).height(7.dp).clip(RoundedCornerShape(3.5.dp)).background(color))
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                repeat(2) {
                    Box(Modifier.size(width = 20.dp, height = 7.dp).clip(RoundedCornerShape(3.5.dp)).background(color))
                }
            }
        }
    }
}

/** 起卦時刻の表示行: 時刻 + 時柱干支。 */
fun castMomentLine(chart: Chart, info: CalendarInfo?, terms: Lexicon, strings: Strings): String? {
    // If no wall-clock time can be produced, the whole line is dropped and ChartView shows nothing
    // for it.
    val time = CastMoment.wallClock(info?.localWallClock, chart.castAt) ?: return null
    // A null pillar still gives a line, but with the time only.
    val pillar = CastMoment.hourPillarParts(info?.timeGanzhi)
    return if (pillar == null) {
        "${strings.castMoment} $time"
    } else {
        // strings.hourPillar is used as a format pattern, and the combined stem-branch text g is
        // its single argument.
        val g = terms.ganzhi(pillar.first, pillar.second)
        "${strings.castMoment} $time · ${String.format(strings.hourPillar, g)}"
    }
}
