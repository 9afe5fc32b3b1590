/*
 * Launches ProvisioningActivity with each setup action and checks that it finishes in create with
 * RESULT_OK, reporting fully managed mode or giving up device ownership only when this app holds
 * it. The last test checks that the manifest registers one device admin receiver whose metadata
 * names a device-admin policy file.
 */
package org.teltaza.dpc.ui

import android.app.Activity
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.teltaza.dpc.R
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class ProvisioningActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)

    /**
     * Only create runs, so the activity must already be finishing with RESULT_OK by then; the
     * result intent, which may be null, is returned.
     */
    private fun provision(action: String): Intent? {
        val activity = Robolectric.buildActivity(ProvisioningActivity::class.java, Intent(action)).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    @Test
    fun provisioningModeIsFullyManaged() {
        val result = provision("android.app.action.GET_PROVISIONING_MODE")!!
        // 1 is the platform's PROVISIONING_MODE_FULLY_MANAGED_DEVICE; the default -1 exposes a
        // missing extra.
        assertEquals(1, result.getIntExtra("android.app.extra.PROVISIONING_MODE", -1))
    }

    @Test
    fun policyComplianceRelinquishesOnlyOwnDeviceOwner() {
        // An owner from another package must still be owner after compliance runs.
        shadowOf(dpm).setDeviceOwner(ComponentName("com.example.other", "Admin"))
        provision("android.app.action.ADMIN_POLICY_COMPLIANCE")
        assertTrue(dpm.isDeviceOwnerApp("com.example.other"))

        shadowOf(dpm).setDeviceOwner(ComponentName(context, "Admin"))
        provision("android.app.action.ADMIN_POLICY_COMPLIANCE")
        assertFalse(dpm.isDeviceOwnerApp(context.packageName))
    }

    @Test
    fun otherActionsFinishWithOk() {
        provision(Intent.ACTION_VIEW)
    }

    @Test
    fun deviceAdminReceiverIsRegistered() {
        // single() fails the test unless exactly one receiver in this package answers the
        // admin-enabled action.
        val receiver = context.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.packageName),
            PackageManager.GET_META_DATA).single().activityInfo
        assertEquals(R.xml.device_admin, receiver.metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA))
        val xml = context.resources.getXml(R.xml.device_admin)
        // Skips the document start and any other events up to the first start tag, which is the
        // root element.
        while (xml.next() != XmlPullParser.START_TAG) Unit
        assertEquals("device-admin", xml.name)
    }
}
