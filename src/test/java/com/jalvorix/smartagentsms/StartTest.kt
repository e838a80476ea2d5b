/*
 * Tests the launch path and the main screen. The splash leads to RegisterPackage, which skips
 * straight to MainActivity when a registration is stored and otherwise opens and closes its three
 * panels. CallLogProvider serves 40 rows: an incoming call, a nameless missed call, and 38 more
 * where positions with position % 4 == 3 are rejected and the rest outgoing. The main-screen test
 * installs that provider, then checks the permissions asked for, the call rows, dialling and the
 * buttons that open other screens.
 */
package com.jalvorix.smartagentsms

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** The host's call log. */
    class CallLogProvider : RowsProvider(
        arrayOf(CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.TYPE),
        listOf<Array<Any?>>(arrayOf("Asha", "9876500001", "65", CallLog.Calls.INCOMING_TYPE), arrayOf(null, "9876500002", "0", CallLog.Calls.MISSED_TYPE)) +
            (2 until 40).map { arrayOf<Any?>("Caller $it", "98765%05d".format(it), "10", if (it % 4 == 3) CallLog.Calls.REJECTED_TYPE else CallLog.Calls.OUTGOING_TYPE) }
    )

    @Test
    fun splashOpensRegistrationAndFinishes() {
        // setup runs create through resume, and waitFor idles the looper until the splash finishes
        // itself.
        val splash = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        Host.waitFor("the splash to end") { splash.isFinishing }
        // No registration is stored in this test, so registration is the next screen.
        assertEquals(RegisterPackage::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedRegistrationSkipsToMainScreen() {
        Host.register()
        val register = Robolectric.buildActivity(RegisterPackage::class.java).setup().get()
        // The hand-off already happens during setup, so no waiting is needed.
        assertEquals(MainActivity::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
        assertTrue(register.isFinishing)
    }

    @Test
    fun panelsOpenAloneAndClose() {
        Host.register().exitData("user_authenticated")
        val register = Robolectric.buildActivity(RegisterPackage::class.java).setup().get()
        assertNull(shadowOf(register).nextStartedActivity)
        val choices = listOf(R.id.new_register, R.id.trial_register, R.id.re_register_format).map { register.findViewById<View>(it) }
        val panels = listOf(
            Triple(R.id.new_register, R.id.new_register_view, R.id.newRegisterExtractor),
            Triple(R.id.trial_register, R.id.trial_register_view, R.id.trialRegisterExtractor),
            Triple(R.id.re_register_format, R.id.re_register_view, R.id.reRegisterExtractor)
        )
        // Each panel is opened twice, closed once by its strip and once by Back. While a panel is
        // open every choice is hidden, and after it closes all choices show again.
        for ((choice, panel, strip) in panels) {
            for (close in listOf(strip, null)) {
                register.findViewById<View>(choice).performClick()
                assertEquals(View.VISIBLE, register.findViewById<View>(panel).visibility)
                assertTrue(choices.all { it.visibility == View.GONE })
                if (close != null) register.findViewById<View>(close).performClick() else register.onBackPressed()
                assertEquals(View.GONE, register.findViewById<View>(panel).visibility)
                assertTrue(choices.all { it.visibility == View.VISIBLE })
            }
        }
        // a panel closed by its strip leaves Back to the next panel, then to leaving
        register.findViewById<View>(R.id.new_register).performClick()
        register.findViewById<View>(R.id.newRegisterExtractor).performClick()
        register.findViewById<View>(R.id.re_register_format).performClick()
        // Back closes only the re-register panel; the new-register panel, closed by its strip,
        // stays closed.
        register.onBackPressed()
        assertTrue(panels.all { register.findViewById<View>(it.second).visibility == View.GONE })
        assertTrue(choices.all { it.visibility == View.VISIBLE })
        assertFalse(register.isFinishing)
        register.onBackPressed()
        assertTrue(register.isFinishing)
    }

    @Test
    fun mainScreenListsCallsDialsAndOpensScreens() {
        Host.register()
        // Only the call log is granted, so the list loads while the other permissions are still
        // requested.
        shadowOf(Host.app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // Registered under CallLog.AUTHORITY, so call-log queries reach the provider.
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs the work the screen posted to fill the list.
        shadowOf(Looper.getMainLooper()).idle()

        val requested = shadowOf(main).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(requested.containsAll(listOf(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS)))

        val calls = main.findViewById<RecyclerView>(R.id.call_logs_recycler)
        // 40 is 2 + 38, so every provider row is listed.
        assertEquals(40, calls.adapter!!.itemCount)
        val missed = calls.findViewHolderForAdapterPosition(1)!!.itemView
        // A null cached name is shown as "Unknown".
        assertEquals("Unknown", missed.findViewById<TextView>(R.id.call_log_name).text.toString())
        assertEquals("MISSED", missed.findViewById<TextView>(R.id.call_log_type).text.toString())
        assertEquals(main.getColor(R.color.component_royal2), missed.findViewById<TextView>(R.id.call_log_type).currentTextColor)
        val answered = calls.findViewHolderForAdapterPosition(0)!!.itemView
        // texts reads depth first, so a row's first four texts are its name, number, type and
        // duration.
        assertEquals(listOf("Asha", "9876500001", "INCOMING", "65 sec"), Host.texts(answered).take(4))

        missed.performClick()
        // A row click opens the dialler on that number without calling.
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9876500002", dial.data.toString())

        // scrolled through, every handled call shows its card, whatever its holder showed before
        val shown = HashSet<Int>()
        // Rejected calls sit at 3, 7, ..., 39, ten of the 40. The other 30 must each be seen
        // visible at some scroll step, even in a recycled holder.
        while (true) {
            for (row in (0 until calls.childCount).map { calls.getChildAt(it) }) {
                val position = calls.getChildAdapterPosition(row)
                if (position % 4 != 3) {
                    assertEquals("row $position", View.VISIBLE, row.visibility)
                    shown.add(position)
                }
            }
            if (!calls.canScrollVertically(1)) break
            // Half-height steps keep every row on screen in some pass; the loop stops when it can
            // scroll no further down.
            calls.scrollBy(0, calls.height / 2)
        }
        assertEquals(30, shown.size)

        val screens = mapOf(
            R.id.open_settings to "Settings", R.id.open_messages to "ImportMessages", R.id.open_bulk_message to "BulkMessage",
            R.id.open_bulk_whatsapp to "BulkWhatsapp", R.id.open_dg_card to "DgCard", R.id.open_dg_card_poster to "DgCardPoster",
            R.id.open_license_info to "LicenseInfo"
        )
        // Each button must start the screen whose simple class name it is mapped to.
        for ((button, screen) in screens) {
            main.findViewById<View>(button).performClick()
            assertEquals(screen, shadowOf(main).nextStartedActivity.component!!.className.substringAfterLast('.'))
        }
    }
}
