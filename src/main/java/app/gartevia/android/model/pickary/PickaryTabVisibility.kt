/*
 * Holds a Compose-observable tab visibility flag backed by SharedPreferences, read once at
 * construction and written through on each update.
 */
package app.gartevia.android.model.pickary

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit

/**
 * Pickary 탭 노출 설정을 보유하는 상태 객체. 값은 SharedPreferences에 저장된다.
 */
class PickaryTabVisibility(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("pickary", Context.MODE_PRIVATE)

    /**
     * Defaults to shown when unset; the private setter routes changes through update so the stored
     * value stays in sync.
     */
    var visible by mutableStateOf(prefs.getBoolean(KEY, true))
        private set

    fun update(value: Boolean) {
        visible = value
        prefs.edit { putBoolean(KEY, value) }
    }

    private companion object {
        const val KEY = "pickary.tab_visible"
    }
}
