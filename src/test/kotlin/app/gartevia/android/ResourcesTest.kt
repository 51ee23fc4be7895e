/*
 * Checks under Robolectric that the app-name resource id keeps a fixed value and that the
 * application context resolves it to the text in strings.xml.
 */
package app.gartevia.android

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun givenIdReadsItsTextFromStringsXml() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Compared as a plain number, so this fails whenever the generated id for app_name
        // changes.
        assertEquals(2131623966, R.string.app_name)
        assertEquals("GarteVia", context.getString(R.string.app_name))
    }
}
