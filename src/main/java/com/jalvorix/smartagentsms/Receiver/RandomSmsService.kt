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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

class RandomSmsService : BroadcastReceiver() {
    private lateinit var obj: Analyzer
    lateinit var database: MessagesDB
    // for storing message ids and messages
    lateinit var id1: ArrayList<String>
    lateinit var message1: ArrayList<String>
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
     * Reads column 0 (id) and column 2 (message text) from each row, so id1 and message1 stay
     * parallel. An empty cursor leaves both lists empty.
     */
    private fun GetDefaultMessages() {
        val cur = database!!.GetPersonalMessages()
        if (cur!!.getCount() != 0) {
            while (cur.moveToNext()) {
                id1.add(cur.getString(0))
                message1.add(cur.getString(2))
            }
        }
        cur.close()
    }
    override fun onReceive(context: Context, intent: Intent) {

           obj = Analyzer(context)
       // STARTS CALL LISTENING SERVICE IF USER IS AUTHENTICATED
            if(obj.get("user_authenticated") == "paid_customer" || obj.get("user_authenticated") == "trial_customer"){
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    val ts = context!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    // SENDS RANDOM_SMS TO USER ON CALLING
                    val smgr = SmsManager.getDefault()
                    // IT STARTS LISTENING ON THE PHONE CALL...

                    val sdf = SimpleDateFormat("dd-MM-yy")
                    val currentDate = sdf.format(Calendar.getInstance().time)
                    val c2: Calendar = Calendar.getInstance()
                    val minute = c2.get(Calendar.MINUTE)
                    // HOUR is the 12-hour field (0 to 11) and neither part is zero padded, so 3:05
                    // PM gives "3:5".
                    val hour = c2.get(Calendar.HOUR)
                    val nowTime = "$hour:$minute"
                    val PhoneListener1: PhoneStateListener = object : PhoneStateListener() {

                         // Only state changes that carry a non-empty number reach the message
                         // logic. The settings are read again on every change, so switching
                         // random_message_service off takes effect on the next call without
                         // registering again.
                         override fun onCallStateChanged(state: Int, incomingNumber: String) {
                             if (incomingNumber.isNotEmpty()) {
                                 phoneNumber = incomingNumber


                                 if (obj.get("random_message_service") != null) {
                                     if (obj.get("random_message_service") == srvEnabled) {

                                         Log.i("RandomSMSService", "started")
                                         // Messages are reloaded from the database on each state
                                         // change, so edited personal messages are picked up. id1
                                         // and message1 are replaced first so earlier loads don't
                                         // pile up.
                                         database = MessagesDB(context)
                                         id1 = ArrayList()
                                         message1 = ArrayList()
                                         GetDefaultMessages()
                                         database.close()

                                         val rand1 = Random()
                                         val sms = ArrayList<String>(message1)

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
                                                 val numberOfMsg = rand1.nextInt(message1!!.size)

                                                 // get the sms service from settings and send sms based on the condition
                                                 if (obj.get("sms_service") != null) {
                                                     if (obj.get("sms_service") == srvEnabled) {
                                                         obj.sendBulkSMS(
                                                             smgr,
                                                             obj,
                                                             sms[numberOfMsg].toString(),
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
                    // keeps calling it after onReceive returns, and it uses the obj and context
                    // captured here.
                    if (listening !== ts) {
                        ts.listen(PhoneListener1, PhoneStateListener.LISTEN_CALL_STATE)
                        listening = ts
                    }
                    val phoneCallState = ts.callState
                }
            }
        }
    }

    }


}
