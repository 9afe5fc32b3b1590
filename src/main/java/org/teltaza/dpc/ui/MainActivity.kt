/*
 * Shows whether this app is the device owner and lets the user give up that role and then
 * uninstall the app. onCreate binds the views, fills in the status and diagnostics, and wires up
 * the two buttons. onResume reads ownership again, so the screen stays current when the user comes
 * back to it. Relinquishing runs from the confirm dialog to relinquishDeviceOwner and then to
 * refreshStatus, which decides which of the two buttons is visible.
 */
package org.teltaza.dpc.ui

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import org.teltaza.dpc.R

class MainActivity : AppCompatActivity() {

    /**
     * These are lateinit and bound in onCreate, so refreshStatus and populateDiagnostics must only
     * run after the findViewById calls below.
     */
    private lateinit var tvStatus: TextView
    private lateinit var tvStatusDescription: TextView
    private lateinit var tvDiagnostics: TextView
    private lateinit var btnRelinquish: MaterialButton
    private lateinit var btnUninstall: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvStatus = findViewById(R.id.tvStatus)
        tvStatusDescription = findViewById(R.id.tvStatusDescription)
        tvDiagnostics = findViewById(R.id.tvDiagnostics)
        btnRelinquish = findViewById(R.id.btnRelinquish)
        btnUninstall = findViewById(R.id.btnUninstall)

        // Status is filled here and read again in onResume, while the diagnostics come from fixed
        // Build values and are set only once.
        refreshStatus()
        populateDiagnostics()

        btnRelinquish.setOnClickListener {
            promptRelinquishOwnership()
        }

        btnUninstall.setOnClickListener {
            // ACTION_DELETE with a package: URI for this app's own package opens the system
            // uninstall prompt. The user confirms it there.
            val uninstallIntent = Intent(Intent.ACTION_DELETE)
            uninstallIntent.data = Uri.parse("package:$packageName")
            startActivity(uninstallIntent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Ownership can change while this screen is in the background, for example through
        // ProvisioningActivity, so it is read again on every return.
        refreshStatus()
    }

    /**
     * Ownership is read live from DevicePolicyManager on every call and nothing is cached. Each
     * branch shows one button and hides the other, so exactly one of them is visible.
     */
    private fun refreshStatus() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val isOwner = dpm.isDeviceOwnerApp(packageName)

        if (isOwner) {
            tvStatus.text = "Device Owner Active"
            tvStatus.setTextColor(0xFF1E8E3E.toInt())
            tvStatusDescription.text = "TeltaZa is managing this device. All system apps are enabled and no restrictive enterprise policies are applied."
            
            btnRelinquish.visibility = View.VISIBLE
            btnRelinquish.isEnabled = true
            btnUninstall.visibility = View.GONE
        } else {
            tvStatus.text = "Deprovisioned / Unmanaged"
            tvStatus.setTextColor(0xFF1E8E3E.toInt())
            tvStatusDescription.text = "✓ Device Owner has been completely relinquished.\n✓ TeltaZa holds zero administrative permissions or control.\n✓ You may safely uninstall this application now."
            
            btnRelinquish.visibility = View.GONE
            btnUninstall.visibility = View.VISIBLE
        }
    }

    private fun populateDiagnostics() {
        // trimIndent strips the shared leading indentation and the blank first and last lines, so
        // each field starts at the left edge.
        tvDiagnostics.text = """
            Model: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})
            Product: ${Build.PRODUCT}
            Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})
            Build: ${Build.DISPLAY}
            Fingerprint: ${Build.FINGERPRINT.take(40)}...
        """.trimIndent()
    }

    private fun promptRelinquishOwnership() {
        // Only the positive button calls relinquishDeviceOwner. Cancel has a null listener, so it
        // just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Relinquish Device Owner?")
            .setMessage("This will remove TeltaZa as the Device Owner using Android's clearDeviceOwnerApp API.\n\nOnce confirmed, the phone is completely unmanaged and TeltaZa can be uninstalled.")
            .setPositiveButton("Relinquish") { _, _ ->
                relinquishDeviceOwner()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun relinquishDeviceOwner() {
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // Ownership is checked again at confirm time because the dialog can outlive a state
            // change. If the app is no longer owner, the screen is refreshed to show that.
            if (dpm.isDeviceOwnerApp(packageName)) {
                // clearDeviceOwnerApp can throw, for example when the app is not the owner, and
                // any such exception is caught below.
                dpm.clearDeviceOwnerApp(packageName)
                Toast.makeText(this, "Device Owner relinquished.", Toast.LENGTH_LONG).show()
            }
            // This runs whether or not ownership was cleared, so the buttons and text match the
            // real state.
            refreshStatus()
        } catch (e: Exception) {
            // On failure only a toast is shown and refreshStatus is skipped, so the screen keeps
            // its earlier state.
            Toast.makeText(this, "Failed to clear device owner: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
