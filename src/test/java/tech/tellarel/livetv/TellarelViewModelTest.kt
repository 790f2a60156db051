package tech.tellarel.livetv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TellarelViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    init { System.setProperty("tellarel.api.base", "http://127.0.0.1:9/api/v1") }

    @Test
    fun themeCyclesAndIsKeptAcrossRestarts() {
        val model = TellarelViewModel(app)
        val seen = List(3) { model.toggleTheme(); model.state.value.themePreference }
        assertEquals(listOf(ThemePreference.Dark, ThemePreference.Light, ThemePreference.System), seen)
        model.toggleTheme()
        assertEquals(ThemePreference.Dark, TellarelViewModel(app).state.value.themePreference)
    }
}
