/*
 * Shows the user's chat list. The RootViewModel flows for conversations, profiles, groups, card
 * entries and realtime status are collected as Compose state, and the conversations are filtered
 * by a search query. Each match appears as a swipeable row: a tap calls openChat, and a confirmed
 * delete calls deleteChatThreadForMe. The add button opens a menu that shows one of two dialogs.
 * One picks a card entry and opens a direct chat with it; the other collects a group name and
 * members and passes them to createGroup. Row titles and search matching both resolve names
 * through nameFor, which falls back to localized strings when a profile or group is missing.
 */
package app.gartevia.android.ui.chat

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.gartevia.android.R
import app.gartevia.android.model.ChatGroup
import app.gartevia.android.model.ChatTarget
import app.gartevia.android.model.Conversation
import app.gartevia.android.model.UserProfile
import app.gartevia.android.ui.components.AvatarCircle
import app.gartevia.android.ui.components.FloatingCircleButton
import app.gartevia.android.ui.components.PillSearchField
import app.gartevia.android.ui.root.CardEntry
import app.gartevia.android.ui.root.RootViewModel
import app.gartevia.android.ui.theme.AvatarColor
import app.gartevia.android.ui.theme.tabBlue
import app.gartevia.android.ui.theme.screenTitle

@Composable
fun ChatListScreen(viewModel: RootViewModel, modifier: Modifier = Modifier) {
  val conversations by viewModel.conversations.collectAsState()
  val profiles by viewModel.profiles.collectAsState()
  val groups by viewModel.groups.collectAsState()
  val cardEntries by viewModel.cardEntries.collectAsState()
  val realtimeConnected by viewModel.isChatRealtimeConnected.collectAsState()
  // These flags use plain remember, so the query and open dialogs last only while this composable
  // stays in composition; a configuration change resets them.
  var query by remember { mutableStateOf("") }
  var showMenu by remember { mutableStateOf(false) }
  var showNewChat by remember { mutableStateOf(false) }
  var showNewGroup by remember { mutableStateOf(false) }

  // Resolved here because stringResource is composable and cannot be called inside the remember
  // calculation or the filter lambda below.
  val unknownContact = stringResource(R.string.chat_unknown_contact)
  val groupFallbackName = stringResource(R.string.chat_group_fallback_name)
  // Keyed on profiles and groups as well as conversations and query, because the resolved names
  // used for matching change when a profile or group arrives. For example, query "an" keeps a chat
  // with a peer named "Dana" or a preview reading "plan", in any letter case. A blank query such
  // as "  " returns the full list unchanged.
  val filtered =
    remember(conversations, profiles, groups, query) {
      if (query.isBlank()) {
        conversations
      } else {
        conversations.filter { convo ->
          val name = convo.target.nameFor(unknownContact, groupFallbackName, profiles, groups)
          name.contains(query, ignoreCase = true) ||
            convo.lastMessagePreview.contains(query, ignoreCase = true)
        }
      }
    }

  Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(16.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Title and realtime pill sit together on the left.
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.chat_list_title), style = screenTitle)
        if (realtimeConnected) {
          Spacer(Modifier.width(8.dp))
          RealtimePill()
        }
      }
      // The Box gives DropdownMenu its anchor, so the menu opens at the add button rather than
      // elsewhere in the row.
      Box(contentAlignment = Alignment.TopStart) {
        FloatingCircleButton(
          Icons.Filled.Add,
          stringResource(R.string.chat_new_chat_or_group),
          onClick = { showMenu = true },
        )
        // Each item closes the menu before raising its dialog flag, so only one of the two dialogs
        // is requested per menu choice.
        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
          DropdownMenuItem(
            text = { Text(stringResource(R.string.chat_new_chat)) },
            onClick = {
              showMenu = false
              showNewChat = true
            },
          )
          DropdownMenuItem(
            text = { Text(stringResource(R.string.chat_new_group)) },
            onClick = {
              showMenu = false
              showNewGroup = true
            },
          )
        }
      }
    }

    PillSearchField(
      query = query,
      onQueryChange = { query = it },
      placeholder = stringResource(R.string.chat_search_placeholder),
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    )

    Spacer(Modifier.padding(top = 8.dp))

    // Two empty states: with no conversations at all the text is chat_list_empty, and with
    // conversations that the query filters out it is chat_list_no_matches.
    if (filtered.isEmpty()) {
      Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val isEmptyList = conversations.isEmpty()
        Text(
          text =
            stringResource(
              if (isEmptyList) R.string.chat_list_empty else R.string.chat_list_no_matches
            ),
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    } else {
      LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
        // Keying by conversation id keeps each row's swipe state and delete-dialog flag with its
        // conversation when the list reorders or shrinks. Two conversations with the same id would
        // make LazyColumn throw.
        items(filtered, key = { it.id }) { convo ->
          val name = convo.target.nameFor(unknownContact, groupFallbackName, profiles, groups)
          // initialsFor can return null, for instance for a name it cannot derive letters from,
          // and the row then shows "?".
          val initials = AvatarColor.initialsFor(name) ?: "?"
          // Direct chats fall back to the peer's profile avatar;
          // group chats have none.
          val avatarBase64 =
            when (val target = convo.target) {
              is ChatTarget.Direct -> profiles[target.userId]?.avatarBase64.orEmpty()
              is ChatTarget.Group -> ""
            }
          // Delete goes through the confirm dialog in ConversationRow before deleteChatThreadForMe is
          // called.
          ConversationRow(
            conversation = convo,
            name = name,
            initials = initials,
            avatarBase64 = avatarBase64,
            onClick = { viewModel.openChat(convo.target) },
            onDelete = { viewModel.deleteChatThreadForMe(convo.target) },
          )
        }
      }
    }
  }

  // The dialogs sit outside the Column, so they are composed whatever the list state is. Each
  // callback clears its flag first, which removes the dialog and its internal state before the
  // view-model call.
  if (showNewChat) {
    NewChatDialog(
      cards = cardEntries,
      onPick = { userId ->
        showNewChat = false
        viewModel.openChat(ChatTarget.Direct(userId))
      },
      onDismiss = { showNewChat = false },
    )
  }
  // createGroup receives the trimmed name and the selected user ids; NewGroupDialog has already
  // required both to be non-empty.
  if (showNewGroup) {
    NewGroupDialog(
      cards = cardEntries,
      onCreate = { name, memberIds ->
        showNewGroup = false
        viewModel.createGroup(name, memberIds)
      },
      onDismiss = { showNewGroup = false },
    )
  }
}

/**
 * Pill in the chat list title row, shown while the realtime
 * connection is up.
 */
@Composable
private fun RealtimePill() {
  Surface(
    shape = CircleShape,
    color = MaterialTheme.colorScheme.primaryContainer,
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The icon is decorative: with a null contentDescription, the label text next to it is what
      // accessibility services read.
      Icon(
        imageVector = Icons.Filled.Bolt,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onPrimaryContainer,
        modifier = Modifier.size(12.dp),
      )
      Spacer(Modifier.width(4.dp))
      Text(
        text = stringResource(R.string.chat_realtime_pill),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
      )
    }
  }
}

/**
 * The opt-in is needed for the experimental Material 3 swipe-to-dismiss APIs used by this row. The
 * row renders one conversation with bold text, a blue time and a count badge when it has unread
 * messages. Deletion is reachable only through an end-to-start swipe followed by its own confirm
 * dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConversationRow(
  conversation: Conversation,
  name: String,
  initials: String,
  avatarBase64: String,
  onClick: () -> Unit,
  onDelete: () -> Unit,
) {
  // Swipe-left → trailing delete. confirmValueChange returns false,
  // so the row snaps back and stays visible while the confirm
  // dialog is shown.
  var showDeleteConfirm by remember { mutableStateOf(false) }
  // A single flag drives four cues: bold title, bold preview, tabBlue time colour and the badge.
  // An unreadCount of zero or below shows none of them.
  val unread = conversation.unreadCount > 0
  // isGroup selects the group avatar style and the group wording of the delete message, which
  // leaves out the name.
  val isGroup = conversation.target is ChatTarget.Group
  val dismissState =
    rememberSwipeToDismissBoxState(
      confirmValueChange = { value ->
        if (value == SwipeToDismissBoxValue.EndToStart) {
          // Only EndToStart raises the dialog; StartToEnd is disabled below, so every other value
          // just returns false.
          showDeleteConfirm = true
        }
        false
      },
    )
  SwipeToDismissBox(
    state = dismissState,
    backgroundContent = {
      Box(
        modifier =
          Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.errorContainer)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.CenterEnd,
      ) {
        // This icon is revealed behind the row as it slides left, aligned to the trailing edge.
        Icon(
          imageVector = Icons.Filled.Delete,
          contentDescription = null,
          tint = MaterialTheme.colorScheme.onErrorContainer,
        )
      }
    },
    enableDismissFromStartToEnd = false,
    content = {
      ListItem(
        headlineContent = {
          Text(
            name,
            fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
          )
        },
        supportingContent = {
          Text(
            text = conversation.lastMessagePreview,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
          )
        },
        leadingContent = {
          AvatarCircle(
            initials = initials,
            name = name,
            isGroupChat = isGroup,
            imageURL = avatarBase64,
          )
        },
        trailingContent = {
          Column(horizontalAlignment = Alignment.End) {
            // The time comes from relativeTime, so it is computed when the row composes and
            // nothing here refreshes it as time passes.
            Text(
              text = relativeTime(conversation.lastAt),
              style = MaterialTheme.typography.labelSmall,
              color =
                if (unread) tabBlue
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (unread) {
              Spacer(Modifier.padding(top = 2.dp))
              Badge {
                // Full unread count, not capped.
                Text(text = conversation.unreadCount.toString())
              }
            }
          }
        },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
      )
    },
  )

  // Confirm clears the flag and then runs onDelete; Cancel or dismissing only clears the flag, and
  // the row stays as it was.
  if (showDeleteConfirm) {
    AlertDialog(
      onDismissRequest = { showDeleteConfirm = false },
      confirmButton = {
        TextButton(
          onClick = {
            showDeleteConfirm = false
            onDelete()
          },
        ) { Text(stringResource(R.string.chat_delete)) }
      },
      dismissButton = {
        TextButton(onClick = { showDeleteConfirm = false }) {
          Text(stringResource(R.string.chat_cancel))
        }
      },
      title = { Text(stringResource(R.string.chat_delete_chat_title)) },
      text = {
        Text(
          if (isGroup) stringResource(R.string.chat_delete_chat_message_group)
          else stringResource(R.string.chat_delete_chat_message_direct, name)
        )
      },
    )
  }
}

/**
 * Lists card entries to start a direct chat. The only button is a cancel placed in the confirm
 * slot. Tapping an entry reports its user id through onPick; the dialog does not close itself,
 * because the caller removes it by clearing its flag.
 */
@Composable
private fun NewChatDialog(
  cards: List<CardEntry>,
  onPick: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.auth_cancel)) } },
    title = { Text(stringResource(R.string.chat_new_chat)) },
    text = {
      if (cards.isEmpty()) {
        Text(stringResource(R.string.chat_add_friend_first))
      } else {
        LazyColumn {
          // Keyed by user id, so cards must not repeat a user id, or LazyColumn throws on the
          // duplicate key.
          items(cards, key = { it.profile.user.id }) { entry ->
            ListItem(
              headlineContent = { Text(entry.profile.user.displayName) },
              leadingContent = {
                AvatarCircle(
                  userId = entry.profile.user.id,
                  name = entry.profile.user.displayName,
                  size = 36.dp,
                  avatarBase64 = entry.profile.avatarBase64,
                )
              },
              modifier =
                Modifier.fillMaxWidth().clickable { onPick(entry.profile.user.id) },
            )
          }
        }
      }
    },
  )
}

/**
 * Collects a group name and a set of member ids. Its state is remembered inside the dialog, and
 * the caller drops the dialog from composition when it closes, so each opening starts with an
 * empty name and no selection.
 */
@Composable
private fun NewGroupDialog(
  cards: List<CardEntry>,
  onCreate: (String, List<String>) -> Unit,
  onDismiss: () -> Unit,
) {
  var groupName by remember { mutableStateOf("") }
  var selectedIds by remember { mutableStateOf(setOf<String>()) }
  // Create stays disabled until the name has a non-space character and at least one member is
  // checked. The name is trimmed on submit, so "  Team " is sent as "Team". The set is converted
  // to a list, so a member appears at most once.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(
        onClick = { onCreate(groupName.trim(), selectedIds.toList()) },
        enabled = groupName.isNotBlank() && selectedIds.isNotEmpty(),
      ) { Text(stringResource(R.string.chat_create)) }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text(stringResource(R.string.auth_cancel)) }
    },
    title = { Text(stringResource(R.string.chat_new_group)) },
    text = {
      Column {
        OutlinedTextField(
          value = groupName,
          onValueChange = { groupName = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text(stringResource(R.string.chat_group_name)) },
          singleLine = true,
        )
        Spacer(Modifier.padding(top = 8.dp))
        if (cards.isEmpty()) {
          Text(stringResource(R.string.chat_add_friend_first))
        } else {
          LazyColumn {
            items(cards, key = { it.profile.user.id }) { entry ->
              val checked = selectedIds.contains(entry.profile.user.id)
              // The whole row toggles selection; the Checkbox gets a null onCheckedChange, so it
              // only displays the state and does not consume taps of its own.
              ListItem(
                headlineContent = { Text(entry.profile.user.displayName) },
                leadingContent = {
                  AvatarCircle(
                    userId = entry.profile.user.id,
                    name = entry.profile.user.displayName,
                    size = 32.dp,
                    avatarBase64 = entry.profile.avatarBase64,
                  )
                },
                trailingContent = { Checkbox(checked = checked, onCheckedChange = null) },
                modifier =
                  Modifier.fillMaxWidth().clickable {
                    // The set is replaced rather than mutated so Compose sees a new value and
                    // recomposes. With {a} selected, tapping b gives {a, b}, and tapping a again
                    // gives {b}.
                    selectedIds =
                      if (checked) selectedIds - entry.profile.user.id
                      else selectedIds + entry.profile.user.id
                  },
              )
            }
          }
        }
      }
    },
  )
}

/**
 * Direct targets take the peer's displayName from profiles, using fallback when the profile is
 * absent. Group targets scan groups linearly for a matching id, using groupFallback when none is
 * found.
 */
private fun ChatTarget.nameFor(
  fallback: String,
  groupFallback: String,
  profiles: Map<String, UserProfile>,
  groups: List<ChatGroup>,
): String =
  when (this) {
    is ChatTarget.Direct -> profiles[userId]?.user?.displayName ?: fallback
    is ChatTarget.Group -> groups.firstOrNull { it.id == groupId }?.name ?: groupFallback
  }

/**
 * Formats a timestamp relative to now with DateUtils at minute resolution. For example, a message
 * 90 seconds old is counted as 1 minute ago, and older spans move to hours and days. The current
 * time is read on every call.
 */
fun relativeTime(epochMillis: Long): String =
  DateUtils.getRelativeTimeSpanString(
      epochMillis,
      System.currentTimeMillis(),
      DateUtils.MINUTE_IN_MILLIS,
    )
    .toString()
