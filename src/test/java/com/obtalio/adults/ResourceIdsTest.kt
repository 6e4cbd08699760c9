/*
 * Checks under Robolectric that ids compiled into the app's R class, and into two library modules'
 * R classes, resolve to the expected resource type and entry name. Each lookup goes through the
 * application's Resources. A stale or mismatched R class therefore fails here on a wrong name or
 * type.
 */
package com.obtalio.adults

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The committed R classes name ids that the built resources must hold under the same names. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    private val res = ApplicationProvider.getApplicationContext<Context>().resources

    /**
     * Both the type, such as "plurals", and the entry name must match. An id absent from the built
     * resources makes the lookup throw, which also fails the test.
     */
    private fun assertNamed(id: Int, type: String, name: String) {
        assertEquals(type, res.getResourceTypeName(id))
        assertEquals(name, res.getResourceEntryName(id))
    }

    @Test
    fun appIdsResolveToTheirNames() {
        assertNamed(R.string.app_name, "string", "app_name")
        assertNamed(R.plurals.hero_days_left, "plurals", "hero_days_left")
        assertNamed(R.color.window_ground, "color", "window_ground")
        assertNamed(R.drawable.ic_notification, "drawable", "ic_notification")
        assertNamed(R.mipmap.ic_launcher, "mipmap", "ic_launcher")
        assertNamed(R.raw.selfbind_v_pair, "raw", "selfbind_v_pair")
        // The R field replaces a style's dots with underscores, but the entry name keeps them. So
        // Theme_Adults must resolve to "Theme.Adults".
        assertNamed(R.style.Theme_Adults, "style", "Theme.Adults")
        assertNamed(R.xml.device_admin_policies, "xml", "device_admin_policies")
    }

    @Test
    fun libraryIdsResolveToTheirNames() {
        // Library ids are reached through each module's own R package, and must resolve in the
        // app's merged resources under those same names.
        assertNamed(com.obtalio.core.design.R.string.forgot_title, "string", "forgot_title")
        assertNamed(com.obtalio.core.design.R.plurals.picker_days_count, "plurals", "picker_days_count")
        assertNamed(com.obtalio.core.design.R.font.noto_kufi_bold, "font", "noto_kufi_bold")
        assertNamed(com.obtalio.core.engine.R.string.admin_disable_warning, "string", "admin_disable_warning")
        assertNamed(com.obtalio.core.engine.R.plurals.notif_grace_days, "plurals", "notif_grace_days")
        assertNamed(com.obtalio.core.engine.R.drawable.ic_engine_notification, "drawable", "ic_engine_notification")
    }
}
