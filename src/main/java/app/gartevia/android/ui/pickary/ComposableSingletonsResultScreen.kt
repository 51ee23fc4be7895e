package app.gartevia.android.ui.pickary

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.TextSnippet
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$ResultScreenKt` {
    /**
     * Built once and shared; the block captures no values, so the same instance serves every
     * composition that uses it.
     */
    internal val `lambda$24968806`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 24968806, tracked = false,
        block = @Composable {
            // A null contentDescription marks the icon as decorative for accessibility services.
            Icon(
                imageVector = Icons.Default.TextSnippet,
                contentDescription = null,
            )
        },
    ) as Function2<Composer, Int, Unit>

    internal val `lambda$1730689885`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1730689885, tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = null,
            )
        },
    ) as Function2<Composer, Int, Unit>
}
