/*
 * Sends a typed message to a typed phone number through a WhatsApp send link. Tapping the send
 * animation with a non-empty number calls analyseWhatsapp. That method checks whether the
 * com.whatsapp package is installed and chooses it, and otherwise chooses the business package
 * com.whatsapp.w4b. sendWhatsappContent builds an api.whatsapp.com URL with a +91 prefix where
 * needed and a URL-encoded message. It then starts an ACTION_VIEW intent limited to the chosen
 * package.
 */
package com.jalvorix.smartagentsms.Bulk

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.jalvorix.smartagentsms.R

import java.net.URLEncoder

class BulkWhatsapp : AppCompatActivity() {
    private lateinit var phone:EditText
    private lateinit var content:EditText
    private lateinit var submit:LottieAnimationView
    private lateinit var attach:ImageView
    var filepath: Uri? = null
    var contentURI: Uri? = null
    private var ATTACHMENT: String? = null
    private var REQUEST_ATTACHMENT = 120
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bulk_whatsapp)
        phone = findViewById(R.id.whatsappNo)
        content = findViewById(R.id.messageBox)
        submit = findViewById(R.id.sendMsg)
        attach = findViewById(R.id.bulkAttach)
        submit.setOnClickListener {
            var whatsapp = phone.text.toString()
            // Only the number must be non-empty. An empty message still goes out as an empty text
            // parameter.
            if (whatsapp.length > 0) {
                analyseWhatsapp()
            }
        }
        attach.setOnClickListener {

        }



    }
    private fun analyseWhatsapp() {
        val number = phone.text.toString()
        try {
            // getPackageInfo throws NameNotFoundException when the package is missing, and that
            // exception is what selects the business branch. A flags value of 0 is enough because
            // only presence is tested. The business package is not checked in the same way.
            packageManager.getPackageInfo(
                "com.whatsapp",
                0
            )
            sendWhatsappContent("whatsapp",number,content.text.toString())
        } catch (e: PackageManager.NameNotFoundException) {
            sendWhatsappContent("business",number,content.text.toString())
        }
    }

    /**
     * mode is either "whatsapp" or "business". Any other value matches neither branch, so no
     * intent is started.
     */
    private fun sendWhatsappContent(mode: String,phone: String, message: String) {


        val intent = Intent(Intent.ACTION_VIEW)
        if (mode == "whatsapp") {
            // A number starting with +91, or with 91 and longer than a ten-digit mobile number, is
            // sent as typed. Any other number gets +91 in front, so 9176543210 becomes
            // +919176543210.
            if (phone.startsWith("+91") || (phone.startsWith("91") && phone.length > 10)) {
                // URLEncoder.encode uses form encoding, so "hi there" becomes "hi+there". The
                // phone number is placed in the URL exactly as typed.
                val url =
                    "https://api.whatsapp.com/send?phone=$phone" + "&text=" + URLEncoder.encode(
                        message,
                        "UTF-8"
                    )
                // Setting the package sends the link straight to that app instead of a browser or
                // an app chooser.
                intent.setPackage("com.whatsapp")
                intent.setData(Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                val url =
                    "https://api.whatsapp.com/send?phone=+91$phone" + "&text=" + URLEncoder.encode(
                        message,
                        "UTF-8"
                    )
                intent.setPackage("com.whatsapp")
                intent.setData(Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)

            }
        } else if (mode == "business") {
            // Uses the same prefix rule as the regular app, and only the target package differs.
            // For example, "919876543210" has 12 characters and is sent as it is, while "91234" is
            // too short and becomes "+9191234".
            if (phone.startsWith("+91") || (phone.startsWith("91") && phone.length > 10)) {
                val url =
                    "https://api.whatsapp.com/send?phone=$phone" + "&text=" + URLEncoder.encode(
                        message,
                        "UTF-8"
                    )
                intent.setPackage("com.whatsapp.w4b")
                intent.setData(Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                val url =
                    "https://api.whatsapp.com/send?phone=+91$phone" + "&text=" + URLEncoder.encode(
                        message,
                        "UTF-8"
                    )
                intent.setPackage("com.whatsapp.w4b")
                intent.setData(Uri.parse(url))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)

            }
        }

    }
}
