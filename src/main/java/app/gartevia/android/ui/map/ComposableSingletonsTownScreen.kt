/*
 * Holds three fixed composable lambdas for town screen text: a settings button label, a centered
 * notice about sharing and an allow button label. Each reads its text from string resources when
 * composed, so it follows the current locale. Two take a RowScope receiver, so they can only be
 * invoked inside a row scope, such as button content.
 */
package app.gartevia.android.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.gartevia.android.R

object ComposableSingletonsTownScreen {
  internal val openSettingsButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.town_open_settings))
  }

  /**
   * Gray small body text spans the full width, is centered, and has 10dp of space above and below.
   */
  internal val sharingPillLambda: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.town_sharing_pill), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall, color = Color.Gray, modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp))
  }

  internal val allowButtonLambda: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.town_allow), style = MaterialTheme.typography.labelMedium)
  }
}
