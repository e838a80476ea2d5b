/*
 * Reacts to a broadcast by reading stored account and feature settings through Analyzer. It may
 * replace the app's notifications with one ongoing status notification. When call, SMS and
 * call-log permissions are all granted, it registers a call-state listener. The listener records
 * the last non-empty caller number, stops early if the random message setting is on, and otherwise
 * passes each state to the WhatsApp and SMS checks in that order. Both checks share prevState:
 * ringing and off-hook update it, and at idle its value picks the answered, missed or dialled
 * message before the listener resets it to idle.
 */
package com.jalvorix.smartagentsms.Receiver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.jalvorix.smartagentsms.Analyzer
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.jalvorix.smartagentsms.MainActivity
import com.jalvorix.smartagentsms.R

/**
 * The listener object captures this instance, so the receiver that first registers it supplies the
 * analyzer, phoneNumber and prevState used for every later call event.
 */
class SmartReceiver : BroadcastReceiver() {
    lateinit var database: MessagesDB

    /**
     * Filled in parallel by GetDefaultMessages, so index i of messageIds goes with index i of
     * messages.
     */
    lateinit var messageIds: ArrayList<String>
    lateinit var messages: ArrayList<String>
    private lateinit var analyzer: Analyzer

    /**
     * Set from every non-empty number the listener receives, before either service check runs, so
     * it is non-null whenever those checks read it.
     */
    var phoneNumber: String? = null
    /**
     * Holds a TelephonyManager call state; 0 equals CALL_STATE_IDLE, so a new receiver treats its
     * first call as starting from idle.
     */
    private var prevState = 0

    /**
     * A stored feature value must equal this string exactly for the feature to count as on.
     */
    var srvEnabled = "enabled"

    companion object {
        // The telephony service that this receiver's call listener is registered with: one
        // listener hears every call state, so later broadcasts register none.
        private var listening: TelephonyManager? = null
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // context!! throws if the broadcast arrives with a null context; Analyzer is built again
        // on every broadcast.
        analyzer = Analyzer(context!!)
        // Only paying or trial users get the call services
        if (analyzer.get("user_authenticated") != "paid_customer") {
            if (analyzer.get("user_authenticated") != "trial_customer") {
                return
            }
        }
        // A feature counts as on only when the stored value equals srvEnabled; a missing value
        // already fails the null check.
        if (analyzer.get("smart_notification") != null) {
            if (analyzer.get("smart_notification") == srvEnabled) {
                val CHANNEL_ID = "com.jalvorix.smartagentsms"
                val CHANNEL_NAME = "BBC Smart Agent SMS"

                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val nb = NotificationCompat.Builder(context, CHANNEL_ID)

                val notificationManager = NotificationManagerCompat.from(context)
                // Clearing all of this app's notifications first leaves only the new status
                // notification, since each broadcast posts under a new id.
                notificationManager.cancelAll()
                nb.setContentTitle("BBC SMART AGENT SMS")
                nb.setContentText("Smart Agent SMS Service Started")
                nb.setSmallIcon(R.drawable.sas_brand)
                nb.setOngoing(true)
                val srvIntent = Intent(context, MainActivity::class.java)
                val ind = PendingIntent.getActivity(context,0,srvIntent, PendingIntent.FLAG_IMMUTABLE)
                nb.setContentIntent(ind)

                // From Android O a notification shows only on an existing channel, so the channel
                // is created before notify; later broadcasts create it again under the same id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    val nc = NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                    nm.createNotificationChannel(nc)
                }
                // toInt keeps only the low 32 bits of the millisecond clock, so the id may be
                // negative; it only has to differ between broadcasts.
                val notificationId = System.currentTimeMillis().toInt()
                nm.notify(notificationId, nb.build())
            }
        }
        // All three permissions must be granted, or no listener is registered and no call messages
        // are sent.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.SEND_SMS
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CALL_LOG
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            val smsManager: SmsManager = SmsManager.getDefault()
            val callStateListener: PhoneStateListener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, incomingNumber: String) {
                    // Events with an empty number are dropped whole, so they neither update
                    // phoneNumber nor move prevState.
                    if (incomingNumber.isNotEmpty()) {
                        phoneNumber = incomingNumber
                        // The random message service takes over all other call handling
                        if (checkPersonalmsg()) {
                            return
                        }
                        // WhatsApp runs before SMS and neither writes prevState at idle, so both
                        // see the same kind of ended call. Example: ringing, off-hook, idle leaves
                        // prevState at OFFHOOK for both, giving the receive-call message on each
                        // enabled channel before the reset below.
                        checkWhatsappService(incomingNumber, state)
                        checkSmsService(incomingNumber, smsManager, state)
                        // A call ends at idle, so the next call starts from idle again.
                        if (state == TelephonyManager.CALL_STATE_IDLE) prevState = state
                    }
                }
                }
                // Compared by reference: registration happens only when the stored manager is a
                // different object, and storing it makes later broadcasts with that same object
                // skip registration.
                if (listening !== telephonyManager) {
                    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                    listening = telephonyManager
                }
                var callState = telephonyManager.callState
            }
        }

    /**
     * Sends through Analyzer's WhatsApp methods only when whatsapp_service is enabled; otherwise
     * it leaves prevState untouched, and state tracking then rests on checkSmsService.
     */
    private fun checkWhatsappService(incomingNumber: String, state: Int) {
        if (analyzer.get("whatsapp_service") != null) {
            if (analyzer.get("whatsapp_service") == "enabled") {
                when (state) {
                    TelephonyManager.CALL_STATE_RINGING -> {
                        Log.i("Whatsapp: CallState", "SomeOne is Calling!")
                        prevState = state
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        Log.i("Whatsapp: CallState", "Call been Received...")
                        // Off-hook straight from idle is a call the user placed: it stays idle.
                        if (prevState != TelephonyManager.CALL_STATE_IDLE) prevState = state
                    }
                    TelephonyManager.CALL_STATE_IDLE -> {
                        Log.i("Whatsapp: CallState", "CALL_STATE_IDLE==> " + phoneNumber)
                        // phoneNumber is set at the start of every listener event that reaches
                        // here, so the assertion holds and the value equals incomingNumber.
                        if (phoneNumber!!.isNotEmpty()) {
                            // The state before going idle tells which kind of call just ended
                            when (prevState) {
                                // OFFHOOK then IDLE means an answered call, RINGING then IDLE a
                                // missed call, and IDLE then IDLE a dialled call, whose off-hook
                                // left prevState at idle.
                                TelephonyManager.CALL_STATE_OFFHOOK -> if (analyzer.get("call_receiving") != null) if (analyzer.get(
                                        "call_receiving") == srvEnabled
                                ) analyzer.sendWhatsappReceiveCallMsg(analyzer,
                                    incomingNumber)
                                TelephonyManager.CALL_STATE_RINGING -> if (analyzer.get("missed_call_sms") != null) if (analyzer.get(
                                        "missed_call_sms") == srvEnabled
                                ) analyzer.sendWhatsappMissedCallMsg(analyzer,
                                    incomingNumber)
                                TelephonyManager.CALL_STATE_IDLE -> if (analyzer.get("dial_call_messaging") != null) if (analyzer.get(
                                        "dial_call_messaging") == srvEnabled
                                ) analyzer.sendWhatsappDialCallMsg(analyzer, incomingNumber)
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Acts only when both sms_service and smart_sms_service are exactly "enabled"; its state
     * bookkeeping matches checkWhatsappService, so the two writes agree when both run.
     */
    private fun checkSmsService(
        incomingNumber: String,
        smsManager: SmsManager,
        state: Int
    ) {


        if (analyzer.get("sms_service") != null) {
            if (analyzer.get("smart_sms_service") != null) {
                if (analyzer.get("sms_service") == "enabled") {
                    if (analyzer.get("smart_sms_service") == "enabled") {
                        when (state) {
                            TelephonyManager.CALL_STATE_RINGING -> {
                                Log.i("CallState", "SomeOne is Calling!")
                                prevState = state
                            }
                            TelephonyManager.CALL_STATE_OFFHOOK -> {
                                Log.i("CallState", "Call been Received...")
                                // Off-hook straight from idle is a call the user placed: it stays
                                // idle.
                                if (prevState != TelephonyManager.CALL_STATE_IDLE) prevState = state
                            }
                            TelephonyManager.CALL_STATE_IDLE -> {
                                Log.i("CallState", "CALL_STATE_IDLE==> " + phoneNumber)
                                // The listener sets prevState back to idle after both services
                                // have seen this state.
                                when (prevState) {
                                    // Each message type also needs its own setting, read from the
                                    // same keys the WhatsApp check uses, so one setting turns a
                                    // call type on for both channels.
                                    TelephonyManager.CALL_STATE_OFFHOOK -> if (analyzer.get("call_receiving") != null) if (analyzer.get(
                                            "call_receiving") == srvEnabled
                                    ) analyzer.sendReceiveMsg(
                                        smsManager,
                                        analyzer,
                                        phoneNumber.toString()
                                    )
                                    TelephonyManager.CALL_STATE_RINGING -> if (analyzer.get("missed_call_sms") != null) if (analyzer.get(
                                            "missed_call_sms") == srvEnabled
                                    ) analyzer.sendMissedCallMsg(
                                        smsManager,
                                        analyzer,
                                        phoneNumber.toString()
                                    )
                                    TelephonyManager.CALL_STATE_IDLE -> if (analyzer.get("dial_call_messaging") != null) if (analyzer.get(
                                            "dial_call_messaging") == srvEnabled
                                    ) analyzer.sendDialMsg(
                                        smsManager,
                                        analyzer,
                                        phoneNumber.toString()
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Only logs and reports whether random_message_service is enabled; a true result makes the
     * listener return before the service checks and before the idle reset of prevState.
     */
    private fun checkPersonalmsg(): Boolean {
        if (analyzer.get("random_message_service") != null) {
            if (analyzer.get("random_message_service") == srvEnabled) {
                Log.i("RandomMsgService", "started")
                return true
            }
        }
        return false
    }

    /**
     * database, messageIds and messages must be initialised before this runs. An empty cursor
     * adds nothing, and each row adds column 0 to messageIds and column 2 to messages, keeping both
     * lists index-aligned.
     */
    private fun GetDefaultMessages() {
        // The non-null assertion throws if GetPersonalMessages returns null.
        val res: Cursor = database.GetPersonalMessages()!!
        if (res.count != 0) {
            while (res.moveToNext()) {
                messageIds.add(res.getString(0))
                messages.add(res.getString(2))
            }
        }
    }

}
