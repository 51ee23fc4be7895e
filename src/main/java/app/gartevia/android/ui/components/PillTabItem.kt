/*
 * Bundles one tab's icon, label, selected flag, badge count (default 0) and click handler.
 */
package app.gartevia.android.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class PillTabItem(
    val icon: ImageVector,
    val label: String,
    val selected: Boolean,
    val badge: Int = 0,
    val onClick: () -> Unit,
)
