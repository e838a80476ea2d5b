package com.jalvorix.smartagentsms

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.jalvorix.smartagentsms.Import.ImportMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The call services: their settings, the message library and the three phone-state receivers.
 */
@RunWith(RobolectricTestRunner::class)
class CallServicesTest {
    private lateinit var analyzer: Analyzer
    private lateinit var database: MessagesDB
    private val caller = "9876500001"
    private val personal = listOf("Thanks for calling", "Sorry I missed your call")

    @Before
    fun registeredWithMessages() {
        analyzer = Host.register()
        database = MessagesDB(Host.app)
        database.AddPersonalMessage(Analyzer.RECEIVED_CALL_MESSAGE, "Received Call", personal[0], "a1b2c3d4")
        database.AddPersonalMessage(Analyzer.MISSED_CALL_MESSAGE, "Missed Call", personal[1], "a1b2c3d4")
    }

    private fun otherMessages() = database.GetOtherMessages()!!.use { generateSequence { if (it.moveToNext()) it.getString(2) else null }.toList() }

    private fun row(screen: ImportMessages, list: Int, position: Int): View {
        val rows = screen.findViewById<RecyclerView>(list)
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun settingsStoreServicesAndMessages() {
        val settings = Robolectric.buildActivity(Settings::class.java).setup().get()
        val services = mapOf(
            R.id.smartNotification to "smart_notification", R.id.smsService to "sms_service",
            R.id.smartSmsService to "smart_sms_service", R.id.whatsappService to "whatsapp_service",
            R.id.callReceiving to "call_receiving", R.id.missedCallSms to "missed_call_sms",
            R.id.dialCallMessaging to "dial_call_messaging", R.id.randomMessageService to "random_message_service"
        )
        for ((switch, service) in services) {
            settings.findViewById<SwitchMaterial>(switch).performClick()
            assertEquals("enabled", analyzer[service])
        }
        settings.findViewById<SwitchMaterial>(R.id.smsService).performClick()
        assertEquals("disabled", analyzer["sms_service"])

        val received = settings.findViewById<EditText>(R.id.receivedCallMessage)
        assertEquals(personal[0], received.text.toString())
        received.setText("Thank you, I will call back")
        settings.findViewById<EditText>(R.id.dialCallMessage).setText("Good talking to you")
        settings.findViewById<View>(R.id.saveMessages).performClick()
        assertEquals("Thank you, I will call back", analyzer.callMessage(Analyzer.RECEIVED_CALL_MESSAGE))
        assertEquals("Good talking to you", analyzer.callMessage(Analyzer.DIAL_CALL_MESSAGE))
        assertEquals(3, database.GetPersonalMessages()!!.use { it.count })

        settings.findViewById<View>(R.id.importMissedMessage).performClick()
        val library = shadowOf(settings).nextStartedActivity
        assertEquals(ImportMessages::class.java.name, library.component!!.className)
        assertEquals(Analyzer.MISSED_CALL_MESSAGE, library.getStringExtra("import"))

        val imported = Robolectric.buildActivity(Settings::class.java, Intent(Host.app, Settings::class.java)
            .putExtra("message_of", Analyzer.MISSED_CALL_MESSAGE).putExtra("message", "Back in five minutes")).setup().get()
        assertEquals("Back in five minutes", imported.findViewById<EditText>(R.id.missedCallMessage).text.toString())
        assertEquals("Thank you, I will call back", imported.findViewById<EditText>(R.id.receivedCallMessage).text.toString())
    }

    @Test
    fun messageLibraryListsAddsImportsAndDeletes() {
        database.AddOtherMessage("Offer", "Ten percent off this week", "a1b2c3d4")
        val library = Robolectric.buildActivity(ImportMessages::class.java, Intent(Host.app, ImportMessages::class.java)
            .putExtra("import", Analyzer.MISSED_CALL_MESSAGE)).setup().get()
        assertEquals("Total Messages : 3", library.findViewById<TextView>(R.id.total_messages).text.toString())
        assertEquals(personal[0], Host.texts(row(library, R.id.default_messages_view, 0))[1])

        library.findViewById<Toolbar>(R.id.main_navigation).menu.performIdentifierAction(R.id.add_content, 0)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.message_header).setText("Festival")
        dialog.findViewById<EditText>(R.id.message).setText("Happy Diwali")
        dialog.findViewById<View>(R.id.addMessage).performClick()
        assertEquals(listOf("Ten percent off this week", "Happy Diwali"), otherMessages())
        assertEquals(Analyzer.MISSED_CALL_MESSAGE, shadowOf(library).nextStartedActivity.getStringExtra("import"))

        val offer = row(library, R.id.messages_view, 0)
        assertEquals(View.GONE, offer.findViewById<View>(R.id.deleteMessage).visibility)
        offer.findViewById<View>(R.id.selectMessage).performClick()
        val settings = shadowOf(library).nextStartedActivity
        assertEquals(Settings::class.java.name, settings.component!!.className)
        assertEquals(Analyzer.MISSED_CALL_MESSAGE, settings.getStringExtra("message_of"))
        assertEquals("Ten percent off this week", settings.getStringExtra("message"))

        val manage = Robolectric.buildActivity(ImportMessages::class.java, Intent(Host.app, ImportMessages::class.java)
            .putExtra("import_settings", "delete")).setup().get()
        val first = row(manage, R.id.messages_view, 0)
        assertEquals(View.GONE, first.findViewById<View>(R.id.selectMessage).visibility)
        first.findViewById<View>(R.id.deleteMessage).performClick()
        assertEquals(listOf("Happy Diwali"), otherMessages())
    }

    /** Turns the services on, then a call rings: the first phone-state broadcast. */
    private fun callServices(vararg services: String) {
        shadowOf(Host.app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG)
        services.forEach { analyzer.save(it, "enabled") }
        Host.smsService()
        Host.callState(TelephonyManager.CALL_STATE_RINGING, caller)
    }

    /** The missed call's end, then a received call, each change told and broadcast as the phone does. */
    private fun missedThenReceived(afterEachCall: () -> Unit) {
        Host.callState(TelephonyManager.CALL_STATE_IDLE, caller)
        afterEachCall()
        for (state in listOf(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE)) {
            Host.callState(state, caller)
        }
        afterEachCall()
    }

    private fun whatsappMessages() = generateSequence { shadowOf(Host.app).nextStartedActivity }.map { it.data.toString() }.toList()

    private fun whatsappText(message: String) = "https://api.whatsapp.com/send?phone=$caller&text=" + message.replace(' ', '+')

    @Test
    fun afterEachCallTheCallerGetsEachSetMessageOnce() {
        val dialled = "Good talking to you"
        database.AddPersonalMessage(Analyzer.DIAL_CALL_MESSAGE, "Dial Call", dialled, "a1b2c3d4")
        callServices("smart_notification", "sms_service", "smart_sms_service", "whatsapp_service", "call_receiving",
            "missed_call_sms", "dial_call_messaging")
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Smart Agent SMS Service Started", shadowOf(notifications.single()).contentText)

        val whatsapp = ArrayList<String>()
        missedThenReceived { whatsapp += whatsappMessages() }
        // a call the user places goes off-hook without ringing
        Host.callState(TelephonyManager.CALL_STATE_OFFHOOK, caller)
        Host.callState(TelephonyManager.CALL_STATE_IDLE, caller)
        whatsapp += whatsappMessages()
        assertEquals(listOf(caller to personal[1], caller to personal[0], caller to dialled), RecordingSmsManager.sent)
        assertEquals(listOf(whatsappText(personal[1]), whatsappText(personal[0]), whatsappText(dialled)), whatsapp)
    }

    @Test
    fun randomSmsGoesToTheCallerOnceAfterEachCall() {
        callServices("random_message_service", "sms_service", "smart_sms_service", "missed_call_sms")
        val sent = ArrayList<Int>()
        missedThenReceived { sent += RecordingSmsManager.sent.size }
        assertEquals(listOf(1, 2), sent)
        assertTrue(RecordingSmsManager.sent.all { (number, message) -> number == caller && message in personal })
        assertTrue(whatsappMessages().isEmpty())
    }

    @Test
    fun randomServicesSendNothingWithoutPersonalMessages() {
        database.GetPersonalMessages()!!.use { while (it.moveToNext()) database.DeletePersonalMessage(it.getString(0)) }
        callServices("random_message_service", "sms_service", "whatsapp_service")
        missedThenReceived { }
        assertTrue(RecordingSmsManager.sent.isEmpty())
        assertTrue(whatsappMessages().isEmpty())
    }

    @Test
    fun randomWhatsappGoesToTheCallerAloneOnceAfterEachCall() {
        callServices("random_message_service", "whatsapp_service")
        missedThenReceived { assertTrue(whatsappMessages().single() in personal.map { whatsappText(it) }) }
        assertTrue(RecordingSmsManager.sent.isEmpty())
    }
}
