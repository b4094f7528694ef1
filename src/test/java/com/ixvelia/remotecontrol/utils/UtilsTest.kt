/*
 * Robolectric tests for three helpers: dialog width sizing against the device configuration, a
 * dropdown show that respects the activity lifecycle, and a DNS lookup that puts IPv4 addresses
 * first. The sizing and dropdown tests run inside a ClientActivity built through setup(), so the
 * activity is resumed and has a window.
 */
package com.ixvelia.remotecontrol.utils

import android.app.Dialog
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.ixvelia.remotecontrol.client.ClientActivity
import java.net.Inet4Address
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun sizesDialogsToTheScreen() {
        val activity = Robolectric.buildActivity(ClientActivity::class.java).setup().get()
        val dialog = Dialog(activity).apply { show() }
        DialogSizing.applyPhoneDialogWidth(dialog, activity)
        // 275 and 314 are pixel widths under Robolectric's default device qualifiers; changing
        // those defaults changes the expected numbers.
        assertEquals(275, dialog.window!!.attributes.width)
        DialogSizing.applyTabletDialogWidth(dialog, activity)
        assertEquals(314, dialog.window!!.attributes.width)
        // This switches the configuration to a 1000dp by 800dp xhdpi screen. The next call then
        // sizes the dialog from the application context instead of the activity.
        RuntimeEnvironment.setQualifiers("w1000dp-h800dp-xhdpi")
        DialogSizing.applyPhoneDialogWidth(dialog, RuntimeEnvironment.getApplication())
        assertEquals(1040, dialog.window!!.attributes.width)
    }

    @Test
    fun showsTheDropdownOnlyWhileTheActivityLives() {
        val activity = Robolectric.buildActivity(ClientActivity::class.java).setup().get()
        val field = AutoCompleteTextView(activity)
        field.setAdapter(ArrayAdapter(activity, android.R.layout.simple_list_item_1, listOf("单次", "连续")))
        activity.setContentView(field)
        ShadowLooper.idleMainLooper()
        SafeDropdown.showDropdownSafely(activity, field)
        // Each assertion waits until the main looper has been idled, so the show may be posted
        // rather than done at once.
        ShadowLooper.idleMainLooper()
        assertTrue(field.isPopupShowing)
        field.dismissDropDown()
        SafeDropdown.showDropdownSafely(activity, field)
        // The second show request is made and the activity is then finished before the looper
        // runs. The assertion therefore checks that a show still pending when the activity
        // finishes is skipped.
        activity.finish()
        ShadowLooper.idleMainLooper()
        assertFalse(field.isPopupShowing)
    }

    @Test
    fun putsIpv4AddressesFirstAndKeepsEveryAddress() {
        val system = InetAddress.getAllByName("localhost").toList()
        val ordered = Ipv4FirstDns().lookup("localhost")
        // Both lists are sorted by host address before comparing, so this checks only that the
        // lookup returns the same addresses as the system resolver, in any order.
        assertEquals(system.sortedBy { it.hostAddress }, ordered.sortedBy { it.hostAddress })
        // sortedBy is stable, and false sorts before true. The list equals this copy only if every
        // IPv4 address comes first and the lookup keeps each family's own order.
        assertEquals(ordered.sortedBy { it !is Inet4Address }, ordered)
    }
}
