/*
 * Registers a phone call-state listener when the stored user status is a paid or trial customer
 * and the CALL_PHONE, SEND_SMS and READ_CALL_LOG permissions are all granted. The companion's
 * listening field keeps a second TelephonyManager registration from happening within the same
 * process. On each call-state change with a non-empty number, and with random_message_service set
 * to "enabled", the listener reloads the personal messages from MessagesDB. When the phone goes
 * idle, it picks one message at random and hands it to analyzer.sendWhatsappMsg if
 * whatsapp_service is also "enabled". The ringing and off-hook states only record prevState.
 */
package com.jalvorix.smartagentsms.Receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.PhoneStateListener
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.jalvorix.smartagentsms.Analyzer
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import java.util.Random

class RandomWhatsappService : BroadcastReceiver(){

    private lateinit var analyzer: Analyzer
    lateinit var database: MessagesDB
    // for storing message ids and messages
    lateinit var messageIds: ArrayList<String>
    lateinit var messages: ArrayList<String>
    /**
     * Holds the latest non-empty caller number. The idle branch sets it to null, so one call
     * yields at most one send.
     */
    var phoneNumber:String? = null
    private var prevState = 0
    /**
     * Compared against the setting values returned by analyzer.get; any other value, null
     * included, leaves the feature off.
     */
    var srvEnabled = "enabled"

    companion object {
        // The telephony service that this receiver's call listener is registered with: one
        // listener hears every call state, so later broadcasts register none.
        private var listening: TelephonyManager? = null
    }


    /**
     * Adds column 0 (id) and column 2 (text) of each row to the two lists, so they stay parallel.
     * database must be assigned and both lists created first, or the lateinit access throws; a
     * null cursor throws at the !!.
     */
    private fun GetDefaultMessages() {
        val cur = database.GetPersonalMessages()
        if (cur!!.getCount() != 0) {
            while (cur.moveToNext()) {
                messageIds.add(cur.getString(0))
                messages.add(cur.getString(2))
            }
        }
        // The cursor is closed whether or not it had rows.
        cur.close()
    }

    /**
     * The intent is not inspected, so any broadcast routed to this receiver runs the same checks.
     */
    override fun onReceive(context: Context, intent: Intent) {
        analyzer = Analyzer(context)
        // STARTS CALL LISTENING SERVICE IF USER IS AUTHENTICATED
        if(analyzer.get("user_authenticated") == "paid_customer" || analyzer.get("user_authenticated") == "trial_customer"){
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val smsManager = SmsManager.getDefault()
                // IT STARTS LISTENING ON THE PHONE CALL...

                val phoneListener: PhoneStateListener = object : PhoneStateListener() {
                    // The state values are TelephonyManager's constants: 0 idle, 1 ringing, 2
                    // off-hook. An empty number skips everything, including the message reload.
                    override fun onCallStateChanged(state: Int, incomingNumber: String) {
                        if (incomingNumber.isNotEmpty()) {
                            phoneNumber = incomingNumber


                            if (analyzer.get("random_message_service") != null) {
                                if (analyzer.get("random_message_service") == srvEnabled) {

                                    Log.i("RandomWhatsappService", "started")
                                    // Opening a fresh MessagesDB and fresh lists on each change
                                    // picks up edited messages and keeps earlier loads from piling
                                    // up.
                                    database = MessagesDB(context)
                                    messageIds = ArrayList()
                                    messages = ArrayList()
                                    GetDefaultMessages()
                                    database.close()

                                    val random = Random()
                                    val sms = ArrayList<String>(messages)

                                    when (state) {
                                        0 -> {
                                            // With no personal message stored there is none to send.
                                            if (sms.isEmpty()) return
                                            // Only the first pass can send, because it clears
                                            // phoneNumber. When whatsapp_service is off, that
                                            // first pass still clears it.
                                            for (i in 1..3){
                                                Log.i("RandomCallState", "CALL_STATE_IDLE==> $phoneNumber")


                                                // nextInt(size) returns 0 to size-1; with 3 messages
                                                // the index is 0, 1 or 2. The isEmpty check above
                                                // ensures the size is at least 1.
                                                val numberOfMsg = random.nextInt(messages.size)

                                                // with the whatsapp service on, the drawn message goes to the
                                                // caller; later passes find phoneNumber cleared and send nothing
                                                if (analyzer.get("whatsapp_service") != null) {
                                                    if (analyzer.get("whatsapp_service") == srvEnabled) {
                                                        phoneNumber?.let { analyzer.sendWhatsappMsg(analyzer, sms[numberOfMsg], it) }
                                                    }
                                                }


                                                phoneNumber = null
                                            }
                                        }
                                        1 -> {
                                            Log.i("RandomCallState", "SomeOne is Calling!")
                                            prevState = state
                                        }

                                        2 -> {
                                            Log.i("RandomCallState", "Call been Received...")
                                            prevState = state
                                        }
                                    }


                                }
                            }
                        }
                    } // end of onCallStateChanged
                } // end of phoneState

                // Only the first broadcast adds its listener, which the TelephonyManager keeps
                // calling after onReceive returns.
                if (listening !== telephonyManager) {
                    // The registered listener keeps using this receiver instance's analyzer and
                    // the context passed to this onReceive. listening lives as long as the
                    // process, so a new process registers again on its first broadcast.
                    telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE)
                    listening = telephonyManager
                }
                val phoneCallState = telephonyManager.callState
            }
        }
    }
}

    }
}
