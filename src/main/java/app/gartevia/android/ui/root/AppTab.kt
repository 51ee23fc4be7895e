/*
 * Lists the five root tabs the app's interface can show.
 */
package app.gartevia.android.ui.root

enum class AppTab {
    CARDS,
    TOWN,
    CHATS,
    SETTINGS,
    PICKARY,
}
