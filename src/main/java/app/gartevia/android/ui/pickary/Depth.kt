package app.gartevia.android.ui.pickary

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Depth physics

object Depth {
    /**
     * Elevations rise from ground to pressable: 0, 1, then 3 dp.
     */
    val ground: Dp = 0.dp
    val resting: Dp = 1.dp
    val pressable: Dp = 3.dp
    val corner = RoundedCornerShape(12.dp)
}
