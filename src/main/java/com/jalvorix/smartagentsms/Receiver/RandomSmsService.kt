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

class RandomSmsService : BroadcastReceiver() {
    private lateinit var analyzer: Analyzer
    lateinit var database: MessagesDB
    // for storing message ids and messages
    lateinit var messageIds: ArrayList<String>
    lateinit var messages: ArrayList<String>
    var phoneNumber:String? = null
    private var prevState = 0
    var srvEnabled = "enabled"
    var srvDisabled = "disabled"

    companion object {
        // The telephony service that this receiver's call listener is registered with: one
        // listener hears every call state, so later broadcasts register none.
        private var listening: TelephonyManager? = null
    }



    /**
     * Reads column 0 (id) and column 2 (message text) from each row, so messageIds and messages
     * stay parallel. An empty cursor leaves both lists empty.
     */
    private fun GetDefaultMessages() {
        val cur = database.GetPersonalMessages()
        if (cur!!.getCount() != 0) {
            while (cur.moveToNext()) {
                messageIds.add(cur.getString(0))
                messages.add(cur.getString(2))
            }
        }
        cur.close()
    }
    override fun onReceive(context: Context, intent: Intent) {

           analyzer = Analyzer(context)
       // STARTS CALL LISTENING SERVICE IF USER IS AUTHENTICATED
            if(analyzer.get("user_authenticated") == "paid_customer" || analyzer.get("user_authenticated") == "trial_customer"){
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // SENDS RANDOM_SMS TO USER ON CALLING
                    val smsManager = SmsManager.getDefault()
                    // IT STARTS LISTENING ON THE PHONE CALL...

                    val phoneListener: PhoneStateListener = object : PhoneStateListener() {

                         // Only state changes that carry a non-empty number reach the message
                         // logic. The settings are read again on every change, so switching
                         // random_message_service off takes effect on the next call without
                         // registering again.
                         override fun onCallStateChanged(state: Int, incomingNumber: String) {
                             if (incomingNumber.isNotEmpty()) {
                                 phoneNumber = incomingNumber


                                 if (analyzer.get("random_message_service") != null) {
                                     if (analyzer.get("random_message_service") == srvEnabled) {

                                         Log.i("RandomSMSService", "started")
                                         // Messages are reloaded from the database on each state
                                         // change, so edited personal messages are picked up.
                                         // messageIds and messages are replaced first so earlier
                                         // loads don't pile up.
                                         database = MessagesDB(context)
                                         messageIds = ArrayList()
                                         messages = ArrayList()
                                         GetDefaultMessages()
                                         database.close()

                                         val random = Random()
                                         val sms = ArrayList<String>(messages)

                                         // The values are TelephonyManager call states: 0 idle, 1
                                         // ringing, 2 off-hook. The SMS goes out only when the
                                         // line returns to idle.
                                         when (state) {
                                             0 -> {
                                                 Log.i("RandomCallState", "CALL_STATE_IDLE==> $phoneNumber")
                                                 // With no personal message stored there is none to send.
                                                 if (sms.isEmpty()) return


                                                 // Draws an index from 0 until the list size. With 4
                                                 // stored messages, numberOfMsg is 0 to 3.
                                                 val numberOfMsg = random.nextInt(messages.size)

                                                 // get the sms service from settings and send sms based on the condition
                                                 if (analyzer.get("sms_service") != null) {
                                                     if (analyzer.get("sms_service") == srvEnabled) {
                                                         analyzer.sendBulkSMS(
                                                             smsManager,
                                                             analyzer,
                                                             sms[numberOfMsg],
                                                             phoneNumber.toString()
                                                         );
                                                     }
                                                 }


                                                 // Cleared after sending. The next state change sets
                                                 // it again from incomingNumber.
                                                 phoneNumber = null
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

                    // Only the first broadcast registers its listener object. The TelephonyManager
                    // keeps calling it after onReceive returns, and it uses the analyzer and
                    // context captured here.
                    if (listening !== telephonyManager) {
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
