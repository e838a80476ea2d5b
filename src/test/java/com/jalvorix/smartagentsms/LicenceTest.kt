/*
 * Tests the registration screens and licence info against the stub server, which refuses every key
 * and registration. Each test starts from a fresh registration with user_authenticated removed, so
 * RegisterPackage stays open. registration builds that screen and opens one panel. The tests check
 * field validation, that refused requests store and start nothing, and what the licence info
 * screen shows after a sync.
 */
package com.jalvorix.smartagentsms

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/**
 * The licence server's jobs: its stand-in refuses every key and registration.
 */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private lateinit var analyzer: Analyzer

    @Before
    fun unregistered() {
        Host.startServer()
        analyzer = Host.register()
        // Only the authentication key goes, so the email and contact remain for the
        // re-registration test.
        analyzer.exitData("user_authenticated")
    }

    /**
     * panel is the id of the choice button that opens it; apply returns the activity.
     */
    private fun registration(panel: Int) = Robolectric.buildActivity(RegisterPackage::class.java).setup().get().apply {
        findViewById<View>(panel).performClick()
    }

    @Test
    fun paidRegistrationWithARefusedKeyStoresNothing() {
        val register = registration(R.id.new_register)
        val key = register.findViewById<EditText>(R.id.new_register_license_key)
        key.setText("abc")
        // The format error is set while typing, before any click.
        assertEquals("A License Key looks like XXXX-XXXX-XXXX-XXXX", key.error)
        key.setText("ABCD-1234-EFGH-5678")
        assertNull(key.error)

        register.findViewById<View>(R.id.registerNewUser).performClick()
        // The server's refusal replaces the format error on the key field.
        Host.waitFor("the licence server's refusal") { key.error == "Please Enter a Valid License Key" }
        assertNull(analyzer["user_authenticated"])
        // Null means no screen was started after the refusal.
        assertNull(shadowOf(register).nextStartedActivity)
    }

    @Test
    fun trialRegistrationIsRefused() {
        val register = registration(R.id.trial_register)
        // With every field empty, one click sets an error on all four, checked in field order.
        register.findViewById<View>(R.id.registerTrialUser).performClick()
        val fields = listOf(R.id.trial_register_name, R.id.trial_register_email, R.id.trial_register_contact, R.id.trial_register_branch)
        assertEquals(
            listOf("Enter a valid Name!", "Enter a valid Email Address!", "Enter a valid Phone Number!", "Enter a valid Branch Name!"),
            fields.map { register.findViewById<EditText>(it).error.toString() }
        )

        for ((field, text) in fields.zip(listOf("Asha", "asha@example.com", "9876500001", "Pune"))) {
            register.findViewById<EditText>(field).setText(text)
        }
        register.findViewById<View>(R.id.registerTrialUser).performClick()
        // A refusal changes nothing visible, so the fixed settle wait replaces waitFor.
        Host.settle()
        // Null means no toast at all was shown during the test.
        assertNull(ShadowToast.getLatestToast())
        assertNull(analyzer["user_authenticated"])
        assertFalse(register.isFinishing)
    }

    @Test
    fun reRegistrationGetsNoKey() {
        val register = registration(R.id.re_register_format)
        // Uses the registration's own email and contact.
        register.findViewById<EditText>(R.id.re_register_email).setText(analyzer["user_email"])
        register.findViewById<EditText>(R.id.re_register_contact).setText(analyzer["user_contact"])
        register.findViewById<View>(R.id.getReUserLicense).performClick()
        Host.settle()
        // With no key returned, the key field and register button stay hidden and the fetch button
        // stays visible.
        assertEquals(View.GONE, register.findViewById<View>(R.id.re_register_license_key).visibility)
        assertEquals(View.GONE, register.findViewById<View>(R.id.registerReUser).visibility)
        assertEquals(View.VISIBLE, register.findViewById<View>(R.id.getReUserLicense).visibility)
    }

    @Test
    fun licenceInfoShowsStoredFieldsAndDeviceAndSyncLeavesThem() {
        analyzer.save("user_authenticated", "paid_customer")
        analyzer.save("licenseInfo_name", "Asha")
        analyzer.save("licenseInfo_key", "ABCD-1234-EFGH-5678")
        val info = Robolectric.buildActivity(LicenseInfo::class.java).setup().get()
        // Settling after creation and again after the sync lets any server replies apply before
        // the fields are read.
        Host.settle()
        info.onOptionsItemSelected(RoboMenuItem(R.id.synchronize))
        Host.settle()

        assertEquals("Asha", info.findViewById<TextView>(R.id.license_name).text.toString())
        assertEquals("ABCD-1234-EFGH-5678", info.findViewById<TextView>(R.id.license_key).text.toString())
        // Comes from the ANDROID_ID that Host.register set.
        assertEquals("a1b2c3d4", info.findViewById<TextView>(R.id.device_id).text.toString())
        assertEquals("", info.findViewById<TextView>(R.id.license_expiry).text.toString())
        // The sync keeps the stored name yet still marks the info as synced.
        assertEquals("Asha", analyzer["licenseInfo_name"])
        assertEquals("true", analyzer["licenseInfoIsSynced"])
    }
}
