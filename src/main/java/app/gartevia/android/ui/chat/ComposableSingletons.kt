/*
 * Holds fixed chat UI content as top-level composable lambdas, each rendering one localized text
 * label or one Material icon with a localized content description. Lambdas with a RowScope
 * receiver fit the content slot of Material 3 buttons, while the plain ones fit title, text,
 * label, icon or placeholder slots. Each value is a top-level property, so its lambda is created
 * once and every caller shares that instance. Strings are looked up with stringResource during
 * composition, so they follow the current configuration's locale.
 */
package app.gartevia.android.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import app.gartevia.android.R

/**
 * Destructive actions (this one, unsend, delete for me, remove and leave group) use the theme's
 * error color, so they stand out in light and dark schemes.
 */
internal val ReportAndBlockButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_report_and_block),
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * Several cancel values below render exactly the same text. They are separate properties, so
 * changing one leaves the others as they are.
 */
internal val CancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_cancel))
}

internal val ReportTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_report_title))
}

internal val ReportMessage: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_report_message))
}

/**
 * The tint is fixed to white and not taken from the theme, so this icon and the download icon stay
 * white whatever content color surrounds them.
 */
internal val CloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.chat_close),
        tint = Color.White,
    )
}

internal val DownloadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Download,
        contentDescription = stringResource(R.string.chat_save),
        tint = Color.White,
    )
}

internal val ReplyButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_reply))
}

internal val ForwardButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_forward))
}

internal val EditButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_edit))
}

internal val UnsendButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_unsend),
        color = MaterialTheme.colorScheme.error,
    )
}

internal val DeleteForMeButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_delete_for_me),
        color = MaterialTheme.colorScheme.error,
    )
}

/**
 * This renders the same as ReportAndBlockButtonText, but edits to one are not carried over to the
 * other.
 */
internal val ReportAndBlockSheetButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_report_and_block),
        color = MaterialTheme.colorScheme.error,
    )
}

internal val CancelSheetButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_cancel))
}

internal val CancelDialogButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_cancel))
}

/**
 * Uses the theme's labelSmall style instead of the inherited text style.
 */
internal val AdminLabel: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.chat_admin),
        style = MaterialTheme.typography.labelSmall,
    )
}

internal val RemoveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_remove),
        color = MaterialTheme.colorScheme.error,
    )
}

internal val AddMembersButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_add_members))
}

internal val LeaveGroupButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.chat_leave_group),
        color = MaterialTheme.colorScheme.error,
    )
}

internal val CloseButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_close))
}

internal val CancelOptionButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_cancel))
}

internal val AddButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_add))
}

internal val CancelConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.chat_cancel))
}

/**
 * Unlike the close and download icons, this icon and the ones after it pass no tint, so they take
 * the content color supplied by the enclosing component.
 */
internal val CancelReplyIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource(R.string.chat_cancel_reply))
}

internal val StickerIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.EmojiEmotions,
        contentDescription = stringResource(R.string.chat_sticker),
    )
}

internal val GalleryIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.PhotoLibrary,
        contentDescription = stringResource(R.string.chat_gallery),
    )
}

internal val CameraIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.CameraAlt,
        contentDescription = stringResource(R.string.chat_camera),
    )
}

internal val MessagePlaceholderText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.chat_message_placeholder))
}

/**
 * The auto-mirrored Send vector is flipped in right-to-left layouts, so the arrow points toward
 * the end of the reading direction.
 */
internal val SendIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = stringResource(R.string.chat_send),
    )
}
