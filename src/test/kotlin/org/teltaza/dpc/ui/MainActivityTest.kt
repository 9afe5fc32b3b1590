/*
 * Runs MainActivity under Robolectric and checks that its status text and its one visible button,
 * relinquish or uninstall, follow whether this app is device owner. Ownership is set or cleared
 * through the DevicePolicyManager shadow between lifecycle steps or while the relinquish dialog is
 * open.
 */
package org.teltaza.dpc.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.teltaza.dpc.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts from its own
     * unstarted activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val dpm get() = activity.getSystemService(DevicePolicyManager::class.java)

    /**
     * The component lies in this app's package, so isDeviceOwnerApp(activity.packageName) returns
     * true afterwards.
     */
    private fun makeOwner() = shadowOf(dpm).setDeviceOwner(ComponentName(activity, "Admin"))

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Exactly one button must be visible: relinquish = true expects btnRelinquish shown and
     * btnUninstall hidden, and false the reverse.
     */
    private fun assertShown(status: String, relinquish: Boolean) {
        assertEquals(status, text(R.id.tvStatus))
        assertEquals(relinquish, activity.findViewById<View>(R.id.btnRelinquish).visibility == View.VISIBLE)
        assertEquals(!relinquish, activity.findViewById<View>(R.id.btnUninstall).visibility == View.VISIBLE)
    }

    /**
     * The owner is set after create but before start and resume, so the activity first meets it
     * while becoming visible.
     */
    private fun startAsOwner() {
        controller.create()
        makeOwner()
        controller.start().resume()
    }

    private fun relinquishDialog(): AlertDialog {
        activity.findViewById<View>(R.id.btnRelinquish).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        // AlertDialog buttons hand their click to a main-thread handler, so the looper must idle
        // before the listener's effects can be asserted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unmanagedDeviceOffersUninstall() {
        controller.setup()
        assertEquals("TeltaZa", activity.supportActionBar!!.title)
        assertShown("Deprovisioned / Unmanaged", relinquish = false)
        assertTrue(text(R.id.tvStatusDescription).contains("You may safely uninstall"))
    }

    @Test
    fun ownershipGainedWhilePausedIsShownOnResume() {
        // setup() has already resumed once while unmanaged, so the owner status can only come from
        // the second resume.
        controller.setup().pause()
        makeOwner()
        controller.resume()
        assertShown("Device Owner Active", relinquish = true)
    }

    @Test
    fun diagnosticsDescribeTheDevice() {
        controller.setup()
        assertEquals(listOf(
            "Model: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})",
            "Product: ${Build.PRODUCT}",
            "Android: ${Build.VERSION.RELEASE} (API 35)",
            "Build: ${Build.DISPLAY}",
            "Fingerprint: ${Build.FINGERPRINT.take(40)}...",
        ), text(R.id.tvDiagnostics).lines())
    }

    @Test
    fun relinquishClearsOwnerOnlyWhenConfirmedWhileOwner() {
        startAsOwner()
        relinquishDialog().press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(dpm.isDeviceOwnerApp(activity.packageName))
        assertShown("Device Owner Active", relinquish = true)

        relinquishDialog().press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(dpm.isDeviceOwnerApp(activity.packageName))
        assertEquals("Device Owner relinquished.", ShadowToast.getTextOfLatestToast())
        assertShown("Deprovisioned / Unmanaged", relinquish = false)
    }

    @Test
    fun confirmingAfterOwnershipWasLostShowsUnmanagedState() {
        startAsOwner()
        val dialog = relinquishDialog()
        // Ownership is lost while the dialog is open, so confirming finds nothing to clear.
        dpm.clearDeviceOwnerApp(activity.packageName)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertNull(ShadowToast.getLatestToast())
        assertShown("Deprovisioned / Unmanaged", relinquish = false)
    }

    @Test
    fun uninstallAsksTheSystemToDeleteThisPackage() {
        controller.setup()
        activity.findViewById<View>(R.id.btnUninstall).performClick()
        // nextStartedActivity is the intent given to startActivity, or null if none was started.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, started.action)
        assertEquals(Uri.parse("package:org.teltaza.dpc"), started.data)
    }
}
