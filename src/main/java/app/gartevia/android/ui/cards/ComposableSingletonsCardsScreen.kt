package app.gartevia.android.ui.cards

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.gartevia.android.R

// Shared, stateless content slots (labels, button contents) used by the cards screen.
object `ComposableSingletons$CardsScreenKt` {
  internal val `lambda$1012261449`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.cards_all_cities))
  }

  internal val `lambda$184045774`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.cards_no_shared_cities))
  }

  /**
   * The LazyItemScope receiver means this heading can only be emitted as an item inside a lazy
   * list.
   */
  internal val `lambda$-1712541275`: @Composable LazyItemScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_scanned_your_card), style =
        MaterialTheme.typography.titleSmall)
  }

  /**
   * The icon has a null content description because the Text beside it already labels the button
   * for accessibility. The 8 dp spacer keeps the icon and label apart.
   */
  internal val `lambda$-573587939`: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.QrCode, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = stringResource(R.string.cards_exchange_cards))
  }

  /**
   * The AnimatedVisibilityScope receiver means this hint is AnimatedVisibility content, so it
   * appears and disappears with that animation.
   */
  internal val `lambda$-1111170181`: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_tap_for_details), color =
        MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
  }

  /**
   * The error colour marks the destructive action. The block and report-and-block buttons use it
   * too.
   */
  internal val `lambda$2105643942`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_delete), color =
        MaterialTheme.colorScheme.error)
  }

  /**
   * The delete, block and report dialogs each have their own cancel slot, but all three share
   * cards_cancel.
   */
  internal val `lambda$139657188`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_cancel))
  }

  internal val `lambda$-1676168705`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.cards_delete_title))
  }

  internal val `lambda$-1058536729`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_block), color =
        MaterialTheme.colorScheme.error)
  }

  internal val `lambda$1270443813`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_cancel))
  }

  internal val `lambda$-545382080`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.cards_block_title))
  }

  internal val `lambda$72249896`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_report_and_block), color =
        MaterialTheme.colorScheme.error)
  }

  internal val `lambda$-1893736858`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_cancel))
  }

  internal val `lambda$585404545`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.cards_report_title))
  }

  internal val `lambda$-397588832`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.cards_report_message))
  }

  internal val `lambda$-241241924`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_share_back))
  }

  internal val `lambda$-1633722946`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cards_decline))
  }
}
