/*
 * Runs a screen for sending one text to every contact of a group, and for creating, listing and
 * deleting groups held in MessagesDB. onCreate wires the views and handlers, loads the group rows
 * once through getGroupsArray, and asks the server for the SMS balance through getSMSBalance. When
 * the screen is opened with a group name and contact list in its extras, it stores that group. The
 * send button then delivers the typed message to each contact, either through SmsManager on the
 * SIM or through Analyzer's gateway call, as picked in a spinner. The Volley queue used for the
 * balance request is stopped in onDestroy.
 */
package com.jalvorix.smartagentsms.Bulk

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.jalvorix.smartagentsms.Analyzer
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.jalvorix.smartagentsms.PhoneBook.ContactsActivity
import com.jalvorix.smartagentsms.PhoneBook.GroupsAdapter
import com.jalvorix.smartagentsms.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar

import org.json.JSONException
import org.json.JSONObject

class BulkMessage : AppCompatActivity() {
    private lateinit var create: AppCompatButton
    private lateinit var send: MaterialButton
    private lateinit var view: AppCompatButton
    private lateinit var groupsMsg: EditText
    private lateinit var groupsRecycler: RecyclerView
    private lateinit var groupsDetails: LinearLayout
    private lateinit var groupsAdapter: GroupsAdapter
    private lateinit var analyzer: Analyzer
    private lateinit var groupSelector: Spinner
    private lateinit var groupViaSelector: Spinner
    /**
     * groupIdArray, groupNameArray, groupContactsArray and arrayOfGroups each receive one entry
     * per group row in the same order, so one index names the same group in each. groupsNumbers is
     * handed to GroupsAdapter and is not filled in this class.
     */
    private lateinit var groupIdArray: ArrayList<String>
    private lateinit var groupNameArray: ArrayList<String>
    private lateinit var groupContactsArray: ArrayList<String>
    private lateinit var groupsNumbers: ArrayList<String>
    private lateinit var smsCurrentBalance: TextView
    private lateinit var balanceLoader: ProgressBar
    private lateinit var snackView: View
    private val arrayOfGroups = ArrayList<String>()
    private lateinit var db: MessagesDB
    /**
     * The queue is built on first use, which is the getSMSBalance call in onCreate, so onDestroy
     * stops a queue that already exists.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bulk_message)
        supportActionBar?.title = "Bulk Message"

        analyzer = Analyzer(this)
        db = MessagesDB(this)
        create = findViewById(R.id.createGroup)
        view = findViewById(R.id.viewGroup)
        snackView = findViewById(android.R.id.content)
        groupsMsg = findViewById(R.id.groups_msg)
        send = findViewById(R.id.sendGroupsMsg)
        groupsRecycler = findViewById(R.id.groupsRecycler)
        groupsDetails = findViewById(R.id.groupsDetailsView)
        groupViaSelector = findViewById(R.id.groupVia)
        groupSelector = findViewById(R.id.groupSelector)
        balanceLoader = findViewById(R.id.smsBalanceLoader)
        smsCurrentBalance = findViewById(R.id.smsBalance)

        val telephonyManager = this.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val simCarrier = telephonyManager.simOperatorName
        // The send handler matches these items by their text. The item at index 1 carries the SIM
        // operator's name, so its branch is keyed on simCarrier rather than on a fixed label.
        val arraySpinner = arrayOf("Select", simCarrier, "Gateway")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, arraySpinner)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        groupViaSelector.adapter = adapter
        groupIdArray = ArrayList()
        groupNameArray = ArrayList()
        groupContactsArray = ArrayList()
        groupsNumbers = ArrayList()

        // The last balance saved by getSMSBalance is shown at once, before the network reply
        // replaces it.
        if (analyzer.get("sms_balance") != null) {
            smsCurrentBalance.text = analyzer.get("sms_balance").toString()
        }

        getSMSBalance(balanceLoader, smsCurrentBalance)

        view.visibility = View.VISIBLE

        val extras = intent.extras

        // The send handler is attached only when the screen was opened with extras. Both
        // "group_name" and "contacts" must then be present, because the casts below require them.
        // Each such launch stores the group again through AddGroup; the same screen recreated
        // (rotated, say) does not.
        if (extras != null) {
            val grpName: String = extras.get("group_name") as String
            val contacts: ArrayList<String> = extras.get("contacts") as ArrayList<String>

            if (savedInstanceState == null) db.AddGroup(grpName, contacts)

            send.setOnClickListener {

                // The selected row's text picks the branch. Because when checks its branches in
                // order, a carrier name equal to "Select", "Sim 1", "Sim 2" or "Gateway" is
                // handled by that earlier branch instead of by the SIM send.
                when ((groupViaSelector.selectedView as TextView).text.toString()) {
                    "Select" -> {
                        Toast.makeText(
                            this,
                            "Please select sms send via!",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                    "Sim 1" -> {
                        val tm = this.getSystemService(TELEPHONY_SERVICE) as TelephonyManager

                        val telNumber: String = tm.simSerialNumber
                        val simID: String = tm.line1Number

                        Toast.makeText(this, "SIM card ID: $simID", Toast.LENGTH_LONG).show()
                        Toast.makeText(this, "Phone number: $telNumber", Toast.LENGTH_LONG).show()

                        val IMEI: String? = tm.deviceId
                        if (IMEI != null) {
                            Toast.makeText(this, "IMEI number: $IMEI", Toast.LENGTH_LONG).show()
                        }
                    }
                    "Sim 2" -> {

                        // getActiveSubscriptionInfoForSimSlotIndex exists from API 22, hence the
                        // check. Slot index 1 is the second slot, and its info is only logged.
                        if (Build.VERSION.SDK_INT >= 22) {
                            val sManager = this.getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

                            val infoSim2 = sManager.getActiveSubscriptionInfoForSimSlotIndex(1)
                            Log.i("DeviceInfo_Sim2", infoSim2.toString() )
                        }
                    }
                    "Gateway" -> {
                        // The message is read once per tap, so every contact gets the same text.
                        // This branch does not clear the field.
                        val msg = groupsMsg.text.toString()
                        for (contact in contacts) {
                            // Spaces are removed before sending, so "98765 43210" becomes
                            // "9876543210". AddGroupMessages below still receives the contact as
                            // it was stored, spaces included.
                            val contactNo = contact.replace(" ", "").trim()
                            analyzer.sendDltSMS(
                                snackView,
                                contactNo,
                                msg,
                                analyzer
                            )
                            Log.i("Contacts", contact)
                            db.AddGroupMessages(contact, msg)
                        }
                    }
                    // the SIM item, shown under its carrier's name
                    simCarrier -> {
                        // divideMessage splits a text longer than one SMS into parts, and
                        // sendMultipartTextMessage sends them as one joined message. Because null
                        // sent and delivery intents are passed, no per-part result comes back, and
                        // the snackbar follows the loop directly.
                        val smsManager: SmsManager = SmsManager.getDefault()
                        val msg = groupsMsg.text.toString()

                        for (contact in contacts) {
                            val msgParts = smsManager.divideMessage(msg)
                            val contactNo = contact.replace(" ", "").trim()
                            smsManager.sendMultipartTextMessage(contactNo, null, msgParts, null, null)
                            Log.d("PhoneNo", contact)
                        }

                        // The input is cleared and one snackbar is shown for the whole group, not
                        // one per contact.
                        groupsMsg.setText("")

                        Snackbar.make(
                            snackView,
                            "SMS Sent Successfully!",
                            Snackbar.LENGTH_SHORT
                        )
                            .setBackgroundTint(resources.getColor(R.color.smart_agent_header))
                            .setTextColor(resources.getColor(R.color.white))
                            .show()

                        // Stored group messages are removed by group name here, while the gateway
                        // branch adds them one contact at a time.
                        db.DeleteGroupMessages(grpName)
                    }
                }
            }
        }

        // The adapter is built over the parallel lists before getGroupsArray fills them.
        groupsAdapter = GroupsAdapter(db, this, groupIdArray, groupNameArray, groupContactsArray, groupsNumbers)
        groupsRecycler.adapter = groupsAdapter

        getGroupsArray()

        view.setOnClickListener {
            val viewBuilder = AlertDialog.Builder(this)
            val viewCustomLayout = layoutInflater.inflate(R.layout.contacts_list, null)
            viewBuilder.setView(viewCustomLayout)
            val list = viewCustomLayout.findViewById<ListView>(R.id.contactsList)

            // Each row shows a group's name and contacts on two lines, as joined in
            // getGroupsArray.
            val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, arrayOfGroups)

            list.adapter = arrayAdapter
            // The toast shows the 1-based row number, so tapping the third row shows "3".
            list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position: Int, _ ->
                Toast.makeText(this, (position + 1).toString(), Toast.LENGTH_LONG).show()

                // arrayOfGroups and groupIdArray are filled together by getGroupsArray, so the tapped
                // row's group id stands at the same position.
                if (db.DeleteGroup(groupIdArray[position]) == "group_deleted") {

                    Toast.makeText(this, "Group Deleted Successfully!", Toast.LENGTH_SHORT).show()

                    // After a deletion, a new BulkMessage is started and this one finishes, so a
                    // fresh onCreate rebuilds the lists from the database. The new intent carries
                    // no extras, so no group is added and the send handler is not attached.
                    val backgroundThread = Thread {
                        startActivity(Intent(this, BulkMessage::class.java))
                        finish()
                        Thread.sleep(800)
                    }

                    backgroundThread.start()

                } else {
                    Toast.makeText(this, "Group Not Deleted!!", Toast.LENGTH_SHORT).show()
                }
            }

            val groupsDialog = viewBuilder.create()
            groupsDialog.setCancelable(true)
            groupsDialog.show()
        }

        // This adapter is built after getGroupsArray has run, so the selector lists each group
        // name in the order ViewGroups returned it.
        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_checked, groupNameArray)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        groupSelector.adapter = dataAdapter

        create.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            val customLayout = layoutInflater.inflate(R.layout.group_popup, null)
            builder.setView(customLayout)
            val btn = customLayout.findViewById<AppCompatButton>(R.id.createGroupBtn)
            val grpName = customLayout.findViewById<EditText>(R.id.groupName)

            // The typed name is passed under "group_name", the same key the extras branch reads.
            // The dialog is not dismissed here.
            btn.setOnClickListener {
                val i = Intent(this, ContactsActivity::class.java)
                i.putExtra("group_name", grpName.text.toString())
                startActivity(i)
            }

            val dialog = builder.create()
            dialog.setCancelable(true)
            dialog.show()
        }
    }

    /**
     * Reads every group row from ViewGroups, taking column 0 as id, 1 as name and 2 as contacts,
     * and appends to the parallel lists. It does not clear them first, and onCreate calls it once.
     */
    private fun getGroupsArray() {
        val data = db.ViewGroups()

        if (data.count != 0) {
            while(data.moveToNext()) {
                groupIdArray.add(data.getString(0))
                groupNameArray.add(data.getString(1))
                groupContactsArray.add(data.getString(2))
                arrayOfGroups.add("${data.getString(1)}\n${data.getString(2)}")
            }
        }
        // The cursor is closed on both the empty and the filled path.
        data.close()
    }

    /**
     * Posts the client key, email and phone to the balance endpoint and shows the returned
     * balance. It also saves the balance under "sms_balance", which onCreate displays first on the
     * next launch.
     */
    private fun getSMSBalance(loader: ProgressBar, balance: TextView) {
        // The endpoint is the four Analyzer parts joined in this order, with no separator added
        // here.
        val smsGetBalanceUrl = analyzer.site() + analyzer.siteBase() + analyzer.siteGateway() +
                analyzer.getSMSBalanceApi()

        val requestSMSBalance = object: StringRequest(
            Method.POST, smsGetBalanceUrl,
            Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response.toString())
                    // The reply must be an object holding a "CLIENT_SMS_BALANCE" array, or
                    // JSONException is thrown and caught below. Each entry's "balance" overwrites
                    // the previous one, so with several entries the last is shown and saved. For
                    // example, a balance of "250" is displayed and stored as "₹250".
                    val successArray = jsonObject.getJSONArray("CLIENT_SMS_BALANCE")

                    for (i in 0 until successArray.length()) {
                        val singleData = successArray.getJSONObject(i)
                        val clientBalance = singleData.getString("balance")
                        analyzer.save("sms_balance", "₹$clientBalance")
                        // The loader is hidden once an entry parses, or when the request fails
                        // (below). On a JSON error it stays visible, and the cached text remains.
                        loader.visibility = View.GONE
                        balance.text = "₹$clientBalance"
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }, Response.ErrorListener {
                // On a network or server error, the loader hides and Analyzer.checkConnection
                // runs. The cached balance text stays.
                loader.visibility = View.GONE
                analyzer.checkConnection()
            }
        ){
            // Volley sends these entries as form fields in the POST body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["key"] = analyzer.gatewayKey()
                params["client"] = analyzer.get("user_email").toString()
                params["client_telephone"] = analyzer.get("user_contact").toString()

                return params
            }
        }

        requestQueue.add(requestSMSBalance)
    }

    override fun onDestroy() {
        // Stopping the queue ends its dispatcher threads before the activity is torn down.
        requestQueue.stop()
        super.onDestroy()
    }
}
