package com.jalvorix.smartagentsms

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.switchmaterial.SwitchMaterial
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.jalvorix.smartagentsms.Import.ImportMessages

/**
 * Turns the call services on and off, and sets the messages sent after a received, a missed and
 * a dialled call. Opened with the extras "message_of" and "message", it puts a message picked in
 * ImportMessages into the field it was imported for.
 */
class Settings : AppCompatActivity() {
    private lateinit var analyzer: Analyzer
    private lateinit var database: MessagesDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.title = "Settings"

        analyzer = Analyzer(this)
        database = MessagesDB(this)

        // each service is stored as "enabled" or "disabled" under the key the receivers read
        mapOf(
            "smart_notification" to R.id.smartNotification,
            "sms_service" to R.id.smsService,
            "smart_sms_service" to R.id.smartSmsService,
            "whatsapp_service" to R.id.whatsappService,
            "call_receiving" to R.id.callReceiving,
            "missed_call_sms" to R.id.missedCallSms,
            "dial_call_messaging" to R.id.dialCallMessaging,
            "random_message_service" to R.id.randomMessageService
        ).forEach { (service, id) ->
            val serviceSwitch = findViewById<SwitchMaterial>(id)
            serviceSwitch.isChecked = analyzer[service] == "enabled"
            serviceSwitch.setOnCheckedChangeListener { _, isChecked ->
                analyzer.save(service, if (isChecked) "enabled" else "disabled")
            }
        }

        val callMessages = listOf(
            CallMessage(Analyzer.RECEIVED_CALL_MESSAGE, "Received Call", R.id.receivedCallMessage, R.id.importReceivedMessage),
            CallMessage(Analyzer.MISSED_CALL_MESSAGE, "Missed Call", R.id.missedCallMessage, R.id.importMissedMessage),
            CallMessage(Analyzer.DIAL_CALL_MESSAGE, "Dialled Call", R.id.dialCallMessage, R.id.importDialMessage)
        )
        val fields = HashMap<String, EditText>()
        for (callMessage in callMessages) {
            fields[callMessage.id] = findViewById<EditText>(callMessage.field).apply {
                setText(analyzer.callMessage(callMessage.id))
            }
            findViewById<View>(callMessage.importButton).setOnClickListener {
                // ImportMessages opens a new Settings with the message picked
                startActivity(Intent(this, ImportMessages::class.java).putExtra("import", callMessage.id))
                finish()
            }
        }
        fields[intent.getStringExtra("message_of")]?.setText(intent.getStringExtra("message"))

        findViewById<View>(R.id.saveMessages).setOnClickListener {
            val device = android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            for (callMessage in callMessages) {
                // a message set again replaces the one before; an emptied field leaves none
                val message = fields[callMessage.id]!!.text.toString()
                database.DeletePersonalMessage(callMessage.id)
                if (message.isNotEmpty()) {
                    database.AddPersonalMessage(callMessage.id, callMessage.header, message, device)
                }
            }
            Toast.makeText(this, "Messages Saved!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A message set here: its personal message id and header, its field and its import button.
     */
    private class CallMessage(val id: String, val header: String, val field: Int, val importButton: Int)
}
