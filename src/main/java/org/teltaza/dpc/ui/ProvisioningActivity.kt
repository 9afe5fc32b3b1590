/*
 * Handles the system's provisioning intents with no UI of its own and finishes as soon as it has
 * run. Every branch calls setResult before finish, so the caller always gets a result back.
 */
package org.teltaza.dpc.ui

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

/**
 * Provisioning activity for TeltaZa.
 * 
 * - Answers GET_PROVISIONING_MODE with the fully managed mode.
 * - Handles ADMIN_POLICY_COMPLIANCE by relinquishing Device Owner if held.
 * - Any other action finishes with Result OK.
 */
class ProvisioningActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TeltaZa_Provisioning"
        /**
         * Incoming intents are matched against these plain strings, and the mode is put into the
         * result under the extra key.
         */
        private const val ACTION_ADMIN_POLICY_COMPLIANCE = "android.app.action.ADMIN_POLICY_COMPLIANCE"
        
        private const val PROVISIONING_MODE_FULLY_MANAGED = 1
        
        private const val ACTION_GET_PROVISIONING_MODE = "android.app.action.GET_PROVISIONING_MODE"
        private const val EXTRA_PROVISIONING_MODE = "android.app.extra.PROVISIONING_MODE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The action can be null, and then neither comparison matches and the last branch runs.
        val action = intent?.action
        Log.i(TAG, "ProvisioningActivity started with action: $action")

        if (action == ACTION_GET_PROVISIONING_MODE) {
            // Report the fully managed provisioning mode
            val resultIntent = Intent()
            // The caller reads the chosen mode from this extra on the result intent.
            resultIntent.putExtra(EXTRA_PROVISIONING_MODE, PROVISIONING_MODE_FULLY_MANAGED)
            setResult(RESULT_OK, resultIntent)
            finish()
        } else if (action == ACTION_ADMIN_POLICY_COMPLIANCE) {
            // Auto-relinquish Device Owner if we are already owner
            val dpm = getSystemService(DevicePolicyManager::class.java)
            // getSystemService(Class) can return null, and the == true check turns a null result
            // into false.
            val isOwner = dpm?.isDeviceOwnerApp(packageName) == true
            Log.i(TAG, "Policy compliance check. Is device owner: $isOwner")
            
            // The dpm != null check lets Kotlin smart-cast dpm for the call, even though isOwner
            // is already false when dpm is null.
            if (isOwner && dpm != null) {
                try {
                    dpm.clearDeviceOwnerApp(packageName)
                    Log.i(TAG, "TeltaZa auto-relinquished Device Owner successfully during provisioning compliance.")
                } catch (e: Exception) {
                    // A failure is only logged, and the caller still gets RESULT_OK below.
                    Log.e(TAG, "Failed to auto-relinquish Device Owner: ${e.message}", e)
                }
            }
            
            setResult(RESULT_OK)
            finish()
        } else {
            setResult(RESULT_OK)
            finish()
        }
    }
}
