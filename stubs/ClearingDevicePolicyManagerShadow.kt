// Stand-in for the device: Robolectric's DevicePolicyManager shadow, which keeps a device owner but
// does nothing on clearDeviceOwnerApp, given that one call the way the platform answers it.
// Registered for every Robolectric run in src/test/resources/robolectric.properties.
package org.teltaza.dpc.stubs

import android.app.admin.DevicePolicyManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

@Implements(DevicePolicyManager::class)
class ClearingDevicePolicyManagerShadow : ShadowDevicePolicyManager() {

    @Implementation
    protected fun clearDeviceOwnerApp(packageName: String) {
        if (!isDeviceOwnerApp(packageName)) {
            throw SecurityException("$packageName is not the device owner")
        }
        removeActiveAdmin(deviceOwnerComponentOnAnyUser)
        // setDeviceOwner also marks its argument active, so the null it adds is removed again.
        setDeviceOwner(null)
        removeActiveAdmin(null)
    }
}
