package app.gartevia.android.ui.cards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.gartevia.android.R
import app.gartevia.android.model.UserProfile
import app.gartevia.android.ui.root.RootViewModel

// Список анкет, ожидающих подтверждения: «Подтвердить» и «Отклонить» уходят во ViewModel.
internal fun LazyListScope.pendingApprovalItems(pending: List<UserProfile>, viewModel: RootViewModel) {
    // No key is given, so rows are tracked by position. Each tile's callbacks capture that
    // profile's user id, not its index.
    items(pending) { profile ->
        PendingApprovalTile(
            profile,
            onApprove = { viewModel.approveRequest(profile.user.id) },
            onDecline = { viewModel.declineRequest(profile.user.id) },
        )
    }
}

/**
 * Анкета, ожидающая подтверждения знакомства, с кнопками «Подтвердить / Отклонить».
 */
@Composable
fun PendingApprovalTile(
    profile: UserProfile,
    onApprove: () -> Unit,
    onDecline: () -> Unit,
) {
    val palette = LocalUserPalette.current
    // Clip comes before background so the fill follows the 18dp corners. The border reuses the
    // same shape, and padding comes last so content sits inside the outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, Color(0x14000000), RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name is passed as both label and seed, so profiles sharing a name get the same
            // seed.
            AvatarView(
                name = profile.user.name,
                url = profile.user.avatarUrl,
                seed = profile.user.name,
                palette = palette,
                size = 44.dp,
            )
            Spacer(Modifier.size(10.dp))
            // Weight 1 gives this column the width left after the 44dp avatar and 10dp gap, so
            // long names wrap to two lines and then ellipsize.
            Column(Modifier.weight(1f)) {
                // A blank or whitespace-only name shows the default profile title, while the
                // avatar above still receives the raw name.
                Text(
                    profile.user.name.ifBlank { stringResource(R.string.message_action_default_profile_title) },
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    stringResource(R.string.pending_approval_subtitle),
                    style = TextStyle(fontSize = 12.sp, lineHeight = 15.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Both buttons take weight 1, so they split the row equally after the 8dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onApprove,
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    stringResource(R.string.pending_approval_approve),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                )
            }
            OutlinedButton(
                onClick = onDecline,
                modifier = Modifier.weight(1f),
                border = BorderStroke(1.dp, palette.secondary.copy(alpha = 0.22f)),
            ) {
                Text(
                    stringResource(R.string.pending_approval_decline),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}
