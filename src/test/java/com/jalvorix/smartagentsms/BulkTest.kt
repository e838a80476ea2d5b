package com.jalvorix.smartagentsms

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.TelephonyManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvorix.smartagentsms.Bulk.BulkMessage
import com.jalvorix.smartagentsms.Bulk.BulkWhatsapp
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.jalvorix.smartagentsms.PhoneBook.ContactsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Contact groups, the bulk SMS through the SIM or the gateway, and the WhatsApp chat.
 */
@RunWith(RobolectricTestRunner::class)
class BulkTest {
    private lateinit var analyzer: Analyzer
    private val contacts = arrayListOf("9876500001", "98765 00002")

    /** The host's phone book. */
    class PhoneBookProvider : RowsProvider(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), phoneBook.map { arrayOf(it.first, it.second) })

    companion object {
        /** Longer than the screen, so that most rows are never drawn. */
        val phoneBook = listOf("Asha" to "9876500001", "Ravi" to "9876500002") + (3..40).map { "Contact $it" to "98765%05d".format(it) }
    }

    @Before
    fun registered() {
        analyzer = Host.register()
    }

    private fun groupIds() = MessagesDB(Host.app).ViewGroups().use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }

    private fun bulkMessage(picked: Intent = Intent()) =
        Robolectric.buildActivity(BulkMessage::class.java, picked.setClass(Host.app, BulkMessage::class.java)).setup().get()

    private fun sendVia(bulk: BulkMessage, item: Int) {
        bulk.findViewById<Spinner>(R.id.groupVia).setSelection(item)
        shadowOf(Looper.getMainLooper()).idle()
        bulk.findViewById<View>(R.id.sendGroupsMsg).performClick()
    }

    @Test
    fun groupsAreCreatedFromContactsListedAndDeleted() {
        Robolectric.setupContentProvider(PhoneBookProvider::class.java, ContactsContract.AUTHORITY)
        val bulk = bulkMessage()
        bulk.findViewById<View>(R.id.createGroup).performClick()
        val create = ShadowAlertDialog.getLatestAlertDialog()
        create.findViewById<EditText>(R.id.groupName).setText("Team")
        create.findViewById<View>(R.id.createGroupBtn).performClick()

        val picker = Robolectric.buildActivity(ContactsActivity::class.java, shadowOf(bulk).nextStartedActivity).setup().get()
        // a contact picked by hand stays picked when its row is scrolled away and back
        val rows = picker.findViewById<RecyclerView>(R.id.contactsRecycler)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.selectContact).performClick()
        while (rows.canScrollVertically(1)) rows.scrollBy(0, rows.height)
        while (rows.canScrollVertically(-1)) rows.scrollBy(0, -rows.height)
        assertTrue(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.selectContact).isChecked)
        val search = shadowOf(picker).optionsMenu.findItem(R.id.actionSearch).actionView as SearchView
        search.setQuery("RAV", false)
        assertEquals(1, picker.findViewById<RecyclerView>(R.id.contactsRecycler).adapter!!.itemCount)
        shadowOf(picker).clickMenuItem(R.id.selectAll)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(picker).clickMenuItem(R.id.done)
        val picked = shadowOf(picker).nextStartedActivity
        assertEquals("Team", picked.getStringExtra("group_name"))
        assertEquals(phoneBook.map { it.second }, picked.getSerializableExtra("contacts"))

        // each start with picked contacts stores their group
        bulkMessage(Intent(picked))
        val groups = bulkMessage(Intent(picked))
        val ids = groupIds()
        assertEquals(2, ids.size)
        val row = groups.findViewById<RecyclerView>(R.id.groupsRecycler).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("", "Team", phoneBook.map { it.second }.toString()), Host.texts(row))
        row.findViewById<CheckBox>(R.id.selectGroup).performClick()
        row.findViewById<CheckBox>(R.id.selectGroup).performClick()
        assertEquals(View.GONE, row.findViewById<View>(R.id.deleteGroup).visibility)
        row.findViewById<CheckBox>(R.id.selectGroup).performClick()
        row.findViewById<View>(R.id.deleteGroup).performClick()
        assertEquals("Group has been deleted!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(ids[1]), groupIds())

        bulkMessage().findViewById<View>(R.id.viewGroup).performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.contactsList)
        shadowOf(list).performItemClick(0)
        assertEquals("Group Deleted Successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), groupIds())
    }

    @Test
    fun simSendReachesEveryContactOnce() {
        Host.smsService()
        shadowOf(Host.app.getSystemService(TelephonyManager::class.java)).setSimOperatorName("Airtel")
        val bulk = bulkMessage(Intent().putExtra("group_name", "Team").putExtra("contacts", contacts))
        bulk.findViewById<EditText>(R.id.groups_msg).setText("Meeting at five")

        sendVia(bulk, 0)
        assertEquals("Please select sms send via!", ShadowToast.getTextOfLatestToast())
        assertTrue(RecordingSmsManager.sent.isEmpty())

        sendVia(bulk, 1)
        assertEquals(listOf("9876500001" to "Meeting at five", "9876500002" to "Meeting at five"), RecordingSmsManager.sent)
    }

    @Test
    fun gatewaySendIsLoggedAndLowersTheBalance() {
        Host.startServer()
        val bulk = bulkMessage(Intent().putExtra("group_name", "Team").putExtra("contacts", arrayListOf(contacts[0])))
        val balance = bulk.findViewById<TextView>(R.id.smsBalance)
        Host.waitFor("the gateway's balance") { balance.text.toString() == "₹100.00" }

        bulk.findViewById<EditText>(R.id.groups_msg).setText("Meeting at five")
        sendVia(bulk, 2)
        val content = bulk.findViewById<View>(android.R.id.content)
        Host.waitFor("the gateway's answer") { "Message sent to 9876500001, balance 99.75" in Host.texts(content) }
        val logged = MessagesDB(Host.app).ViewGroupMessages().use { it.moveToLast(); it.getString(1) to it.getString(2) }
        assertEquals("9876500001" to "Meeting at five", logged)
        assertEquals("[{\"number\":\"9876500001\",\"message\":\"Meeting at five\"}]",
            Host.fetch("site/gateway/outbox?client=" + analyzer["user_email"]))

        val again = bulkMessage().findViewById<TextView>(R.id.smsBalance)
        Host.waitFor("the lower balance") { again.text.toString() == "₹99.75" }
    }

    @Test
    fun whatsappChatOpensOnTheNumberWithTheText() {
        val chat = Robolectric.buildActivity(BulkWhatsapp::class.java).setup().get()
        chat.findViewById<EditText>(R.id.messageBox).setText("Hello there")
        chat.findViewById<View>(R.id.sendMsg).performClick()
        assertNull(shadowOf(chat).nextStartedActivity)

        chat.findViewById<EditText>(R.id.whatsappNo).setText("9876500001")
        chat.findViewById<View>(R.id.sendMsg).performClick()
        val business = shadowOf(chat).nextStartedActivity
        assertEquals("com.whatsapp.w4b", business.`package`)
        assertEquals("https://api.whatsapp.com/send?phone=+919876500001&text=Hello+there", business.data.toString())

        shadowOf(Host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        chat.findViewById<EditText>(R.id.whatsappNo).setText("919876500001")
        chat.findViewById<View>(R.id.sendMsg).performClick()
        val whatsapp = shadowOf(chat).nextStartedActivity
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertEquals("https://api.whatsapp.com/send?phone=919876500001&text=Hello+there", whatsapp.data.toString())

        // a ten-digit mobile number that begins with 91 still gets the country code
        chat.findViewById<EditText>(R.id.whatsappNo).setText("9176500001")
        chat.findViewById<View>(R.id.sendMsg).performClick()
        assertEquals("https://api.whatsapp.com/send?phone=+919176500001&text=Hello+there", shadowOf(chat).nextStartedActivity.data.toString())
    }
}
