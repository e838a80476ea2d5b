package com.jalvorix.smartagentsms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.android.volley.ExecutorDelivery
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.jalvorix.smartagentsms.Helpers.MessagesDB
import com.yalantis.ucrop.UCrop

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * The app's helper: its stored values, the addresses and request fields of the company's servers,
 * and the senders of the after-call, bulk and gateway messages.
 */
class Analyzer(private val context: Context) {
    private val preferences = context.getSharedPreferences("smart_agent_sms", Context.MODE_PRIVATE)
    private val queue: RequestQueue by lazy { Volley.newRequestQueue(context.applicationContext) }

    companion object {
        // The messages set in Settings are the personal messages of MessagesDB with these ids.
        const val RECEIVED_CALL_MESSAGE = "1"
        const val MISSED_CALL_MESSAGE = "2"
        const val DIAL_CALL_MESSAGE = "3"
    }

    // ----------------------------stored values---------------------------------------------------
    operator fun get(key: String): String? = preferences.getString(key, null)

    fun save(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun exitData(key: String) = preferences.edit().remove(key).apply()

    /**
     * The text of the personal message with this id, or null when none is set.
     */
    fun callMessage(id: String): String? {
        MessagesDB(context).GetPersonalMessages()?.use { messages ->
            while (messages.moveToNext()) {
                if (messages.getString(0) == id) return messages.getString(2)
            }
        }
        return null
    }

    // ----------------------------server addresses------------------------------------------------
    // The server's address is a setting: server_address in res/values/strings.xml.
    private fun server(): String = context.getString(R.string.server_address)

    fun userInfo() = server() + "user_info/"
    fun userLicenseVerification() = "license_verification.php"
    fun registerPaidUser() = "paid_registration.php"
    fun trialRegistration() = "trial_registration.php"
    fun siteMis() = "mis/"
    fun siteAuthenticationFormat() = "license_recall.php"
    fun customerLicenseSynchronize() = "license_info.php"
    fun site() = server()
    fun siteBase() = "site/"
    fun siteGateway() = "gateway/"
    fun getSMSBalanceApi() = "sms_balance.php"
    fun digitalCard() = "digital_card/"
    fun restore() = "restore/"
    fun restoreClientProfile() = "profile.php"
    fun getPosters() = "posters.php"
    fun updateContent() = "update_content.php"
    fun singleUserInfo() = server()
    fun dgCard() = "dg_card/"
    fun main() = "main/"
    fun intero() = "card.php?contact="

    // ----------------------------request fields--------------------------------------------------
    fun tokenKey() = "smart_agent_sms"
    fun token() = "access_token"
    fun product() = "customer_product"
    fun ourProduct() = "SMART AGENT SMS"
    fun device() = "customer_device"
    fun regName() = "customer_name"
    fun regEmail() = "customer_email"
    fun regContact() = "customer_contact"
    fun regBranch() = "customer_branch"
    fun regLicense() = "customer_license_key"
    fun customerInfo() = "customer_info"
    fun loginCustomer() = "paid_customer"
    fun licenseVerificationTokenKey() = "access_token"
    fun licenseVerificationToken() = "license_key"
    fun hashTag() = "#"
    fun trialApi() = tokenKey()
    fun getLToken() = tokenKey()
    fun gatewayKey() = tokenKey()
    fun dgProfileToken() = tokenKey()
    fun dgToken() = tokenKey()
    fun dgProfile() = "DG_PROFILE"

    // ----------------------------checks----------------------------------------------------------
    /**
     * A hint on the form only: keys are written XXXX-XXXX-XXXX-XXXX. Whether a key is valid is the
     * licence server's answer alone.
     */
    fun checkLicense(licenseKey: EditText) {
        val written = licenseKey.text.toString().matches(Regex("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}"))
        licenseKey.error = if (written) null else "A License Key looks like XXXX-XXXX-XXXX-XXXX"
    }

    fun checkConnection() {
        Toast.makeText(context, "Please Check Your Network Connection!", Toast.LENGTH_SHORT).show()
    }

    // ----------------------------after-call and bulk messages------------------------------------
    fun sendBulkSMS(smsManager: SmsManager, analyzer: Analyzer, message: String, number: String) {
        smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(message), null, null)
    }

    fun sendReceiveMsg(smsManager: SmsManager, analyzer: Analyzer, number: String) {
        analyzer.callMessage(RECEIVED_CALL_MESSAGE)?.let { sendBulkSMS(smsManager, analyzer, it, number) }
    }

    fun sendMissedCallMsg(smsManager: SmsManager, analyzer: Analyzer, number: String) {
        analyzer.callMessage(MISSED_CALL_MESSAGE)?.let { sendBulkSMS(smsManager, analyzer, it, number) }
    }

    fun sendDialMsg(smsManager: SmsManager, analyzer: Analyzer, number: String) {
        analyzer.callMessage(DIAL_CALL_MESSAGE)?.let { sendBulkSMS(smsManager, analyzer, it, number) }
    }

    /**
     * Opens a WhatsApp chat with the number and the message typed in, in WhatsApp Business when
     * WhatsApp is not installed.
     */
    fun sendWhatsappMsg(analyzer: Analyzer, message: String, number: String) {
        val whatsapp = try {
            context.packageManager.getPackageInfo("com.whatsapp", 0)
            "com.whatsapp"
        } catch (e: PackageManager.NameNotFoundException) {
            "com.whatsapp.w4b"
        }
        val url = "https://api.whatsapp.com/send?phone=$number&text=" + URLEncoder.encode(message, "UTF-8")
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(whatsapp)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun sendWhatsappReceiveCallMsg(analyzer: Analyzer, number: String) {
        analyzer.callMessage(RECEIVED_CALL_MESSAGE)?.let { sendWhatsappMsg(analyzer, it, number) }
    }

    fun sendWhatsappMissedCallMsg(analyzer: Analyzer, number: String) {
        analyzer.callMessage(MISSED_CALL_MESSAGE)?.let { sendWhatsappMsg(analyzer, it, number) }
    }

    fun sendWhatsappDialCallMsg(analyzer: Analyzer, number: String) {
        analyzer.callMessage(DIAL_CALL_MESSAGE)?.let { sendWhatsappMsg(analyzer, it, number) }
    }

    /**
     * Sends one message to one number through the SMS gateway and shows the gateway's answer.
     */
    fun sendDltSMS(view: View, number: String, message: String, analyzer: Analyzer) {
        val url = site() + siteBase() + siteGateway() + "send_sms.php"
        queue.add(object : StringRequest(Method.POST, url,
            Response.Listener { response -> Snackbar.make(view, response, Snackbar.LENGTH_LONG).show() },
            Response.ErrorListener { checkConnection() }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["key"] = gatewayKey()
                params["client"] = analyzer["user_email"].toString()
                params["client_telephone"] = analyzer["user_contact"].toString()
                params["number"] = number
                params["message"] = message
                return params
            }
        })
    }

    // ----------------------------digital card----------------------------------------------------
    private fun dgProfileParams(analyzer: Analyzer, fields: Map<String, String>,
                                encodedImage: String?): MutableMap<String, String> {
        val params = HashMap(fields)
        params["access_token"] = dgToken()
        params["profile_email"] = analyzer["user_email"].toString()
        params["profile_contact"] = analyzer["user_contact"].toString()
        if (encodedImage != null) params["profile"] = encodedImage
        return params
    }

    /**
     * Registers the card profile of the signed-in user on the server and shows its answer.
     */
    fun registerDGProfile(analyzer: Analyzer, name: String, email: String, contact: String, whatsapp: String,
                          designation: String, websiteUrl: String, encodedImage: String?) {
        val url = userInfo() + digitalCard() + "register.php"
        val fields = mapOf("name" to name, "email" to email, "contact" to contact, "whatsapp" to whatsapp,
            "designation" to designation, "site_url" to websiteUrl)
        queue.add(object : StringRequest(Method.POST, url,
            Response.Listener { response -> Toast.makeText(context, response, Toast.LENGTH_SHORT).show() },
            Response.ErrorListener { checkConnection() }
        ) {
            override fun getParams(): MutableMap<String, String> = dgProfileParams(analyzer, fields, encodedImage)
        })
    }

    /**
     * Sends the changed card profile and waits for the server's answer, which it returns; null when
     * the server can't be reached.
     */
    fun requestClientDgProfileUpdate(analyzer: Analyzer, name: String, email: String, phone: String,
                                     whatsapp: String, designation: String, website: String, facebook: String,
                                     twitter: String, youtube: String, linkedIn: String, instagram: String,
                                     encodedImage: String?): String? {
        val url = userInfo() + digitalCard() + "update.php"
        val fields = mapOf("name" to name, "email" to email, "contact" to phone, "whatsapp" to whatsapp,
            "designation" to designation, "site_url" to website, "facebook" to facebook, "twitter" to twitter,
            "youtube" to youtube, "linkedin" to linkedIn, "instagram" to instagram)
        val answer = RequestFuture.newFuture<String>()
        // The answer is handed over on the network thread, as the calling thread waits for it.
        val updateQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack()), 1, ExecutorDelivery(Executor { it.run() }))
        updateQueue.start()
        updateQueue.add(object : StringRequest(Method.POST, url, answer, answer) {
            override fun getParams(): MutableMap<String, String> = dgProfileParams(analyzer, fields, encodedImage)
        })
        return try {
            answer.get(15, TimeUnit.SECONDS)
        } catch (e: Exception) {
            null
        } finally {
            updateQueue.stop()
        }
    }

    // ----------------------------images----------------------------------------------------------
    /**
     * The request code of the image picks, apart from UCrop.REQUEST_CROP.
     */
    fun RequestCODE() = 101

    /**
     * Opens uCrop on the picked image; its result comes back under UCrop.REQUEST_CROP.
     */
    fun startCrop(activity: Activity, imageUri: Uri) {
        val croppedImage = Uri.fromFile(File(activity.cacheDir, "cropped_${System.currentTimeMillis()}.jpg"))
        UCrop.of(imageUri, croppedImage).start(activity)
    }
}
