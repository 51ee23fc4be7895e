/*
 * Keeps composable slot lambdas as properties of one object, so each is built once and the same
 * instance is handed over on every recomposition. Strings and colours are read only when a lambda
 * is composed, so they follow the current resources and theme.
 */
package app.gartevia.android.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.gartevia.android.R

// Composable lambdas for SettingsScreen that capture nothing, shared as single instances
internal object SettingsScreenSingletons {
    /**
     * Typed with a ColumnScope receiver, so it only fits column-scoped slots.
     */
    val aboutContentLambda: @Composable ColumnScope.() -> Unit = { AboutContent() }
    val locationSettingsLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.settings_location_settings)) }
    val unblockLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.settings_unblock)) }
    /**
     * The colour comes from the active theme's error colour each time this is composed.
     */
    val deleteAccountLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.settings_delete_account), color = MaterialTheme.colorScheme.error) }
    val cancelLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_cancel)) }
    /**
     * These last two have no receiver scope, so they fit plain composable slots rather than
     * row-scoped ones.
     */
    val deleteAccountTitleLambda: @Composable () -> Unit = { Text(stringResource(R.string.settings_delete_account_title)) }
    val deleteAccountConfirmLabelLambda: @Composable () -> Unit = { Text(stringResource(R.string.settings_delete_account_confirm_label)) }
}
