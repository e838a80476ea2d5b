/*
 * Shows stored message templates in two lists, personal ones and other ones, read from MessagesDB,
 * and lets the user add a new other message through a dialog. onCreate binds the views and reads
 * the "import" and "import_settings" extras with defaults. It then builds one adapter per list
 * around the shared ArrayLists and fills those lists from database cursors, all before the screen
 * is first drawn. After an add, the screen starts a fresh copy of itself and finishes the current
 * one rather than updating the lists in place.
 */
package com.jalvorix.smartagentsms.Import

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.jalvorix.smartagentsms.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton

class ImportMessages : AppCompatActivity() {
    lateinit var database: MessagesDB
    lateinit var messagesView: RecyclerView
    lateinit var privateMessagesView: RecyclerView
    lateinit var mainNavigation: MaterialToolbar
    lateinit var totalMessages: TextView
    /**
     * Parallel lists for the other messages: index i of id, header and message always describe the
     * same database row, because GetMessages appends to all three in one step.
     */
    lateinit var id: ArrayList<String>
    lateinit var header: ArrayList<String>
    lateinit var message: ArrayList<String>
    /**
     * Same parallel layout as id, header and message, but for the personal messages filled by
     * GetPrivateMessages.
     */
    lateinit var pvtId: ArrayList<String>
    lateinit var pvtHeader: ArrayList<String>
    lateinit var pvtMessage: ArrayList<String>
    lateinit var privateAdapter: CustomMessagesAdapter
    lateinit var otherAdapter: MessagesAdapter
    /**
     * Holds the device's ANDROID_ID, which is stored with every message added from the dialog.
     */
    var device: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_messages)
        supportActionBar?.hide()
        database = MessagesDB(this)
        messagesView = findViewById(R.id.messages_view)
        mainNavigation = findViewById(R.id.main_navigation)
        totalMessages = findViewById(R.id.total_messages)
        privateMessagesView = findViewById(R.id.default_messages_view)
        id = arrayListOf()
        header = arrayListOf()
        message = arrayListOf()
        pvtId = arrayListOf()
        pvtHeader = arrayListOf()
        pvtMessage = arrayListOf()
        device = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val messageSettings = intent
        // Falls back to "none" when the screen was opened without an "import" extra.
        val importModule = if (messageSettings.getStringExtra("import") != null) messageSettings.getStringExtra("import") else "none"
        // Falls back to "select", so without an extra the rows show their select button and hide
        // delete.
        val importSettings = if (messageSettings.getStringExtra("import_settings") != null) messageSettings.getStringExtra("import_settings") else "select"

        //on choose import navigation menus
        mainNavigation.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                // Builds the add dialog from custom_message each time the menu item is tapped, so
                // the two text fields start empty.
                R.id.add_content -> {
                    val builder = AlertDialog.Builder(this)
                    val view = layoutInflater.inflate(R.layout.custom_message, null)
                    view.setBackgroundColor(resources.getColor(R.color.white))
                    builder.setView(view)
                    val customHeader = view.findViewById<EditText>(R.id.message_header)
                    val customMessage = view.findViewById<EditText>(R.id.message)
                    val addMessage = view.findViewById<MaterialButton>(R.id.addMessage)
                    // The header and body are saved exactly as typed, so an empty field saves an
                    // empty string.
                    addMessage.setOnClickListener{ _: View ->
                        database.AddOtherMessage(customHeader.text.toString(), customMessage.text.toString(), device)
                        // Keeps the extras this screen was opened with. Otherwise it passes the
                        // settings value, which is "select" by default.
                        if (messageSettings.getStringExtra("import") != null) {
                            startActivity(
                                Intent(this, ImportMessages::class.java)
                                    .putExtra("import", messageSettings.getStringExtra("import"))
                                    .putExtra("import_settings", messageSettings.getStringExtra("import_settings"))
                            )
                        } else {
                            startActivity(
                                Intent(this, ImportMessages::class.java)
                                    .putExtra("import_settings", importSettings).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                        // Finishing after the restart leaves only one copy of this screen on the
                        // back stack.
                        finish()
                    }
                    val dialog = builder.create()
                    dialog.setCancelable(true)
                    dialog.show()
                }
            }
            // Reports the menu click as not consumed by this listener.
            false
        }

        //private custom messages
        privateAdapter = CustomMessagesAdapter(this, database, pvtId, pvtHeader, pvtMessage, importModule.toString(), importSettings.toString())
        privateMessagesView.adapter = privateAdapter
        GetPrivateMessages()

        //other custom messages
        otherAdapter = MessagesAdapter(this, database, id, header, message, importModule.toString(), importSettings)
        messagesView.adapter = otherAdapter
        // Loading after the adapter is set still works, because RecyclerView reads getItemCount
        // when it first lays out.
        GetMessages()
        // Must run after both loaders. For example, 3 personal and 5 other rows give "Total
        // Messages : 8".
        totalMessages.text = "Total Messages : "+(id.size + pvtId.size).toString()
    }

    private fun GetPrivateMessages() {
        // The !! turns a null cursor into an exception, so GetPersonalMessages must return a
        // cursor.
        val data = database.GetPersonalMessages()!!
        // An empty cursor is closed and leaves the three lists empty, so the personal list shows
        // no rows.
        if (data.count == 0) {
            data.close()
            return
        }
        while (data.moveToNext()) {
            // Cursor columns 0, 1 and 2 are read as id, header and message, in that fixed order.
            pvtId.add(data.getString(0))
            pvtHeader.add(data.getString(1))
            pvtMessage.add(data.getString(2))
        }
        data.close()
    }
    private fun GetMessages() {
        // Same pattern as GetPrivateMessages, but for the other messages that the dialog and the
        // delete button act on.
        val data = database.GetOtherMessages()!!
        if (data.count == 0) {
            data.close()
            return
        }
        while (data.moveToNext()) {
            id.add(data.getString(0))
            header.add(data.getString(1))
            message.add(data.getString(2))
        }
        data.close()
    }
}
