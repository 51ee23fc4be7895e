/*
 * Exposes three chat settings as properties backed by a private SharedPreferences file. Each
 * getter reads the stored value with a default, and each setter writes through the core-ktx edit
 * block, which applies asynchronously by default.
 */
package app.gartevia.android.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class ChatPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("chat_preferences", Context.MODE_PRIVATE)

    /**
     * Read receipts count as on until a value is stored.
     */
    var sendReadReceipts: Boolean
        get() = prefs.getBoolean(KEY_SEND_READ_RECEIPTS, true)
        set(value) = prefs.edit { putBoolean(KEY_SEND_READ_RECEIPTS, value) }

    var accentPaletteId: String
        get() = prefs.getString(KEY_ACCENT_PALETTE, DEFAULT_ACCENT_PALETTE_ID)
            ?: DEFAULT_ACCENT_PALETTE_ID
        set(value) = prefs.edit { putString(KEY_ACCENT_PALETTE, value) }

    var returnToSend: Boolean
        get() = prefs.getBoolean(KEY_RETURN_TO_SEND, false)
        set(value) = prefs.edit { putBoolean(KEY_RETURN_TO_SEND, value) }

    private companion object {
        const val KEY_SEND_READ_RECEIPTS = "chat_send_read_receipts"
        const val KEY_ACCENT_PALETTE = "chat_accent_palette"
        const val KEY_RETURN_TO_SEND = "chat_return_to_send"
        const val DEFAULT_ACCENT_PALETTE_ID = "orange"
    }
}
