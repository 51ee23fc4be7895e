package app.gartevia.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.gartevia.android.ui.theme.ink
import app.gartevia.android.ui.theme.tabBlue

/** The tab bar: a pill floating above the bottom edge; the selected tab is tinted and a badge shows its count. */
@Composable
fun FloatingPillTabBar(items: List<PillTabItem>) {
    Box(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Surface(shape = RoundedCornerShape(50), color = Color.White, shadowElevation = 8.dp) {
            Row(Modifier.padding(6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                items.forEach { item ->
                    val tint = if (item.selected) tabBlue else ink.copy(alpha = 0.6f)
                    Column(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (item.selected) tabBlue.copy(alpha = 0.12f) else Color.Transparent)
                            .selectable(item.selected, role = Role.Tab, onClick = item.onClick)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        BadgedBox(badge = { if (item.badge > 0) Badge { Text(item.badge.toString()) } }) {
                            Icon(item.icon, contentDescription = null, tint = tint)
                        }
                        Text(
                            item.label,
                            color = tint,
                            fontSize = 11.sp,
                            fontWeight = if (item.selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}
