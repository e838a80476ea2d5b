/*
 * Runs the registration screen, which offers three expandable forms: paid registration with a
 * license key, trial registration, and re-registration of an existing license on this device. Each
 * header button opens its card and hides all three buttons. A matching click flag records which
 * card is open, so the collapse row and onBackPressed can undo exactly that state. Submissions go
 * out as Volley form POSTs whose fields are filled in getParams, and each success path is
 * recognised only by one exact response string. On success the customer type and contact details
 * are saved through Analyzer and MainActivity is started; onCreate skips the whole screen when a
 * saved customer type is already present.
 */
package com.jalvorix.smartagentsms

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONException
import org.json.JSONObject

import java.util.Objects

/**
 * Nearly every widget is a lateinit field assigned in onCreate, so reading any of them before
 * onCreate runs throws UninitializedPropertyAccessException.
 */
class RegisterPackage : AppCompatActivity() {
    lateinit var newRegisterName: EditText
    lateinit var newRegisterEmail: EditText
    lateinit var newRegisterContact: EditText
    lateinit var newRegisterBranch: EditText
    lateinit var newRegisterLicenseKey: EditText
    private lateinit var newRegisterExtractor: LinearLayout
    lateinit var analyzer: Analyzer
    /**
     * Set to "active" when the paid card opens and back to "disabled" when it collapses;
     * onBackPressed compares against "active" exactly, so any other value counts as closed.
     */
    private var newRegisterClick: String = "disabled"
    private lateinit var newRegister: AppCompatButton
    private lateinit var newRegisterView: CardView
    /**
     * The ANDROID_ID string read once in onCreate and sent as the device field by all three
     * registration requests.
     */
    lateinit var deviceInfo: String
    private lateinit var registerNewUser: Button
    private lateinit var trialRegisterName: EditText
    private lateinit var trialRegisterEmail: EditText
    private lateinit var trialRegisterContact: EditText
    private lateinit var trialRegisterBranch: EditText
    private lateinit var trialRegisterExtractor: LinearLayout
    private lateinit var trialRegister: AppCompatButton
    private lateinit var trialRegisterView: CardView
    /**
     * Same open/closed flag as newRegisterClick, but for the trial card.
     */
    private var trialRegisterClick: String = "disabled"
    private lateinit var registerTrialUser: Button
    lateinit var reRegisterEmail: EditText
    lateinit var reRegisterContact: EditText
    lateinit var reRegisterLicense: EditText
    private lateinit var registerReUser: Button
    private lateinit var reRegisterExtractor: LinearLayout
    private lateinit var reRegister: AppCompatButton
    /**
     * Same open/closed flag as newRegisterClick, but for the re-register card.
     */
    private var reRegisterClick: String = "disabled"
    private lateinit var reRegisterView: CardView
    /**
     * Price label that onCreate draws with a strike-through by adding STRIKE_THRU_TEXT_FLAG to its
     * existing paint flags.
     */
    private lateinit var SDiscount: TextView
    /**
     * Fetches the stored license for the re-register form and is hidden once a key has been filled
     * in.
     */
    private lateinit var getReUserLicense: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every findViewById below, since those ids are looked up in this layout.
        setContentView(R.layout.activity_register_package)


        // Created before the authentication check and before any listener, because both read and
        // write through it.
        analyzer = Analyzer(this)

        // registration buttons and views
        newRegister = findViewById(R.id.new_register)
        trialRegister = findViewById(R.id.trial_register)
        reRegister = findViewById(R.id.re_register_format)
        newRegisterView = findViewById(R.id.new_register_view)
        trialRegisterView = findViewById(R.id.trial_register_view)
        reRegisterView = findViewById(R.id.re_register_view)
        SDiscount = findViewById(R.id.software_discount_price)
        getReUserLicense = findViewById(R.id.getReUserLicense)


        // get device information
        deviceInfo = Settings.Secure.getString(this.contentResolver,
            Settings.Secure.ANDROID_ID
        )





        // skip registration if the user is already authenticated
        if (analyzer.get("user_authenticated") != null) {
            // Only the two customer types saved by the success handlers below bypass the screen;
            // any other stored value falls through and shows the forms. finish() removes this
            // activity, so Back from MainActivity does not return here.
            if (analyzer.get("user_authenticated").equals("paid_customer") || analyzer.get("user_authenticated").equals("trial_customer")) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }

        // strike through the software price
        SDiscount.setPaintFlags(SDiscount.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)

        newRegisterExtractor = findViewById(R.id.newRegisterExtractor)


        // register new user

        newRegisterName = findViewById(R.id.new_register_name)
        newRegisterEmail = findViewById(R.id.new_register_email)
        newRegisterContact = findViewById(R.id.new_register_contact)
        newRegisterBranch = findViewById(R.id.new_register_branch)
        newRegisterLicenseKey = findViewById(R.id.new_register_license_key)
        registerNewUser = findViewById(R.id.registerNewUser)


        // check if license key is correct or not

        newRegisterLicenseKey.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every edit, including deletions and pastes, and hands the whole EditText
                // to analyzer.checkLicense rather than the changed characters; the other two
                // TextWatcher callbacks are left empty.
                analyzer.checkLicense(newRegisterLicenseKey)
            }

            override fun afterTextChanged(s: Editable) {

            }

        })

        // Opening the paid card hides all three header buttons, so only one form is on screen at a
        // time; the flag lets onBackPressed close this card instead of leaving the activity.
        newRegister.setOnClickListener() {
            newRegisterView.visibility = VISIBLE
            trialRegister.visibility = GONE
            newRegister.visibility = GONE
            reRegister.visibility = GONE
            // The slide animation is loaded on each open and attached to the collapse row, not to
            // the whole card.
            val animationSlider = AnimationUtils.loadAnimation(this, R.anim.register_animation)
            newRegisterExtractor.setAnimation(animationSlider)
            newRegisterClick = "active"
        }
        // Reverses the open handler step for step: the card is hidden, the three buttons return,
        // and the flag goes back to "disabled".
        newRegisterExtractor.setOnClickListener {
            newRegisterView.visibility = GONE
            trialRegister.visibility = VISIBLE
            newRegister.visibility = VISIBLE
            reRegister.visibility = VISIBLE
            newRegisterClick = "disabled"
        }
        // Paid registration takes two POSTs in sequence: a license check, and then, only inside
        // its success branch, the actual registration request.
        registerNewUser.setOnClickListener {
            // The endpoint is built by joining the base string from userInfo with the
            // license-verification path.
            val loginUrl = analyzer.userInfo() + analyzer.userLicenseVerification()
            val licenseCheckRequest: StringRequest =
                object : StringRequest(Method.POST, loginUrl, Response.Listener<String> { response ->

                    if (response == "Valid License Key") {
                        // Reached only when the body is exactly "Valid License Key". Any other
                        // text, including different capitalisation or trailing whitespace, goes to
                        // the else branch instead.
                        val dialog = ProgressDialog(this)
                        // A failure to show the dialog is only printed, and registration still
                        // proceeds.
                        try {

                            dialog.setTitle("Please Wait Registering!")
                            dialog.show()
                            dialog.setCancelable(false)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // Same base string as the license check, joined with the paid-registration
                        // path.
                        val newRegduerl = analyzer.userInfo() + analyzer.registerPaidUser()
                        val newRegistration: StringRequest =
                            object : StringRequest(Method.POST,
                                newRegduerl,
                                Response.Listener { response ->
                                    Toast.makeText(this, response, Toast.LENGTH_SHORT).show()
                                    // Every response is toasted and logged before the check, so
                                    // any server message, not only success, reaches the user as
                                    // raw text.
                                    Log.i("NewRegister", response)
                                    if (response == "registered_user_successfully") {
                                        // "paid_customer" is one of the two values the check at
                                        // the top of onCreate accepts, so the next launch goes
                                        // straight to MainActivity.
                                        analyzer.save("user_authenticated", "paid_customer")
                                        analyzer.save(
                                            "user_name",
                                            newRegisterName.text.toString()
                                        )
                                        analyzer.save(
                                            "user_email",
                                            newRegisterEmail.text.toString()
                                        )
                                        analyzer.save(
                                            "user_contact",
                                            newRegisterContact.text.toString()
                                        )
                                        // A fixed token string stored under "paid_login_token";
                                        // the re-register path writes a different fixed value
                                        // under the same key, and the trial path uses
                                        // "trial_login_token".
                                        analyzer.save("paid_login_token", "BBCSAS-NEW-REGISTER")


                                        // The dialog is dismissed before MainActivity starts, so
                                        // it is not left attached to a finishing activity.
                                        try {
                                            dialog.setMessage("registered_successfully")
                                            dialog.dismiss()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                        val login_success_register_intent =
                                            Intent(this, MainActivity::class.java)
                                        startActivity(login_success_register_intent)
                                        finish()
                                    }
                                },
                                Response.ErrorListener {
                                    // A network error on either request is handed to
                                    // analyzer.checkConnection; nothing is saved on this path.
                                    analyzer.checkConnection()
                                }
                            ) {
                                // Volley calls getParams while it builds the form body, so the
                                // EditText contents are read when the request is sent, not when
                                // the button was pressed. The keys come from analyzer getters, and
                                // the values mix analyzer constants with the form fields.
                                override fun getParams(): MutableMap<String, String> {
                                    val register_params = HashMap<String, String>()
                                    register_params[analyzer.token()] = analyzer.tokenKey()
                                    register_params[analyzer.product()] = analyzer.ourProduct()
                                    register_params[analyzer.device()] = deviceInfo
                                    register_params[analyzer.regName()] =
                                        newRegisterName.text.toString()
                                    register_params[analyzer.regEmail()] =
                                        newRegisterEmail.text.toString()
                                    register_params[analyzer.regContact()] =
                                        newRegisterContact.text.toString()
                                    register_params[analyzer.regBranch()] =
                                        newRegisterBranch.text.toString()
                                    register_params[analyzer.regLicense()] =
                                        newRegisterLicenseKey.text.toString()
                                    register_params[analyzer.customerInfo()] =
                                        analyzer.loginCustomer()
                                    return register_params
                                }

                            }
                        // A new request queue is created for each registration attempt.
                        val registerRequest = Volley.newRequestQueue(applicationContext)
                        registerRequest.add(newRegistration)
                    } else {
                        // Any non-matching license response ends the flow here, with an error mark
                        // on the key field and no registration request.
                        newRegisterLicenseKey.error = "Please Enter a Valid License Key"
                    }
                },
                    Response.ErrorListener {
                        analyzer.checkConnection()
                    }
                ) {
                    // The license check sends only a token and the typed key; the name, email,
                    // contact and branch travel only in the second request.
                    override fun getParams(): MutableMap<String, String> {
                        val license_params = HashMap<String, String>()
                        license_params[analyzer.licenseVerificationTokenKey()] = analyzer.tokenKey()
                        license_params[analyzer.licenseVerificationToken()] =
                            newRegisterLicenseKey.text.toString()
                        return license_params
                    }

                }
            Volley.newRequestQueue(applicationContext).add(licenseCheckRequest)
        }

        // trial register variables
        trialRegisterExtractor = findViewById(R.id.trialRegisterExtractor)
        trialRegisterName = findViewById(R.id.trial_register_name)
        trialRegisterEmail = findViewById(R.id.trial_register_email)
        trialRegisterContact = findViewById(R.id.trial_register_contact)
        trialRegisterBranch = findViewById(R.id.trial_register_branch)
        registerTrialUser = findViewById(R.id.registerTrialUser)


        // Opens the trial card the same way the paid button opens its own card, and marks it
        // active for onBackPressed.
        trialRegister.setOnClickListener {
            trialRegisterView.visibility = VISIBLE
            trialRegister.visibility = GONE
            newRegister.visibility = GONE
            reRegister.visibility = GONE
            val animationSlider = AnimationUtils.loadAnimation(this, R.anim.register_animation)
            trialRegisterExtractor.setAnimation(animationSlider)
            trialRegisterClick = "active"
        }

        // Collapses the trial card and restores the three header buttons.
        trialRegisterExtractor.setOnClickListener {
            trialRegisterView.visibility = GONE
            trialRegister.visibility = VISIBLE
            newRegister.visibility = VISIBLE
            reRegister.visibility = VISIBLE
            trialRegisterClick = "disabled"
        }


        // The form values are copied into locals at click time, so getParams and the success
        // handler use these snapshots even if the user edits the fields while the request is in
        // flight.
        registerTrialUser.setOnClickListener {
            val userName = trialRegisterName.text.toString()
            val userEmail = trialRegisterEmail.text.toString()
            val userPhone = trialRegisterContact.text.toString()
            val userBranch = trialRegisterBranch.text.toString()
            // Marks each empty field with an error message; it returns nothing.
            checkTrialRegisterValues(userName, userEmail, userPhone, userBranch)
            val trialRegisterURL = analyzer.userInfo() + analyzer.trialRegistration()
            val newRegistration: StringRequest =
                object : StringRequest(Method.POST,
                    trialRegisterURL,
                    Response.Listener { response ->
                        if (response == "customer_authenticated_registration") {
                            // Saves "trial_customer", the other value the onCreate check accepts,
                            // together with the snapshot values rather than the live fields.
                            analyzer.save("user_authenticated", "trial_customer")
                            analyzer.save("user_name", userName)
                            analyzer.save("user_email", userEmail)
                            analyzer.save("user_contact", userPhone)
                            analyzer.save("trial_login_token", "BBCSAS-TRIAL")

                            val builder = ProgressDialog(this)
                            builder.setMessage("Please wait! Registering.....")
                            builder.show()
                            builder.dismiss()
                            val new_registered_customer =
                                Intent(this, MainActivity::class.java)
                            startActivity(new_registered_customer)
                            finish()
                        }
                    },
                    Response.ErrorListener {
                        analyzer.checkConnection()
                    }
                ) {
                    // Unlike the paid path, the keys here are string literals; access_token is the
                    // concatenation of hashTag() and trialApi().
                    override fun getParams(): MutableMap<String, String> {
                        val register_params = HashMap<String, String>()
                        register_params["access_token"] = analyzer.hashTag() + analyzer.trialApi()
                        register_params["customer_info"] = "trial_customer"
                        register_params["customer_product"] = "SMART AGENT SMS"
                        register_params["trial_customer_name"] = userName
                        register_params["trial_customer_email"] = userEmail
                        register_params["trial_customer_contact"] = userPhone
                        register_params["trial_customer_branch"] = userBranch
                        register_params["trial_customer_device"] = deviceInfo
                        return register_params
                    }

                }
            val registerRequest = Volley.newRequestQueue(applicationContext)
            registerRequest.add(newRegistration)
        }

        // re recgister format

        reRegisterExtractor = findViewById(R.id.reRegisterExtractor)
        reRegisterEmail = findViewById(R.id.re_register_email)
        reRegisterContact = findViewById(R.id.re_register_contact)
        reRegisterLicense = findViewById(R.id.re_register_license_key)
        registerReUser = findViewById(R.id.registerReUser)

        // Posts the typed email and contact, and fills the license field from the JSON reply.
        getReUserLicense.setOnClickListener { // get and open the editText boxes

            // The URL is three analyzer strings joined in order.
            val urlLicenseRecall = analyzer.userInfo() + analyzer.siteMis() + analyzer.siteAuthenticationFormat()
            val requestLicense = object : StringRequest(
                Method.POST,
                urlLicenseRecall,
                Response.Listener { response ->
                    try {
                        // try extracting the json object
                        val obj = JSONObject(response)

                        // get the json array from the json object
                        val arrayObj = obj.getJSONArray("SAS_LICENSE")

                        // go through every license entry of the array
                        for (i in 0 until arrayObj.length()) {
                            // Each entry overwrites the field. With two entries in "SAS_LICENSE"
                            // the second key remains; with zero entries nothing changes and the
                            // fetch button stays visible.
                            val licenseDetails = arrayObj.getJSONObject(i)

                            // getString throws JSONException when "customer_license_key" is
                            // missing; the catch below then leaves any changes made by earlier
                            // entries in place.
                            var licenseKey = licenseDetails.getString("customer_license_key")
                            // set the values here for editText

                            reRegisterLicense.visibility = VISIBLE
                            // Revealing the key field and the submit button, and hiding the fetch
                            // button, is what moves the form from lookup to submission.
                            registerReUser.visibility = VISIBLE
                            reRegisterLicense.setText(licenseKey)
                            getReUserLicense.visibility = GONE
                        }
                    } catch (e: JSONException) {
                        // Malformed JSON or a missing "SAS_LICENSE" array is only printed, and the
                        // form stays as it was.
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { Log.i("Register", "Error!") }) {
                // Objects.requireNonNull throws NullPointerException if getText() returns null. As
                // in the other requests, the fields are read when Volley builds the body.
                override fun getParams(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    // This request authenticates with getLToken(), while the other registration
                    // requests use tokenKey().
                    params["access_token"] = analyzer.getLToken()
                    params["auth_289u"] = Objects.requireNonNull(reRegisterEmail.text).toString()
                    params["auth_0932u"] = Objects.requireNonNull(reRegisterContact.text).toString()
                    return params
                }
            }

            val queue = Volley.newRequestQueue(applicationContext)
            queue.add(requestLicense)

        }

        // check if regother license is ok or not

        reRegisterLicense.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Also fires when the license-recall handler fills the field with setText, so a
                // fetched key passes through checkLicense too.
                analyzer.checkLicense(reRegisterLicense)
            }

            override fun afterTextChanged(s: Editable) {

            }

        })

        // Opens the re-register card; the email and contact fields are used both by the license
        // lookup and by the final submit.
        reRegister.setOnClickListener {
            reRegisterView.visibility = VISIBLE
            trialRegister.visibility = GONE
            newRegister.visibility = GONE
            reRegister.visibility = GONE
            val animationSlider = AnimationUtils.loadAnimation(this, R.anim.register_animation)
            reRegisterExtractor.setAnimation(animationSlider)
            reRegisterClick = "active"
        }

        // Collapses the re-register card and restores the three header buttons.
        reRegisterExtractor.setOnClickListener {
            reRegisterView.visibility = GONE
            trialRegister.visibility = VISIBLE
            newRegister.visibility = VISIBLE
            reRegister.visibility = VISIBLE
            reRegisterClick = "disabled"
        }

        registerReUser.setOnClickListener {
            // Unlike the other endpoints, the path here is a literal file name appended to the
            // userInfo base.
            val registerReUserURL =
                analyzer.userInfo() + "smart_agent_sms_registered_registration.php"
            val reRegistration: StringRequest =
                object : StringRequest(Method.POST,
                    registerReUserURL,
                    Response.Listener { response ->
                    if (response == "customer_successfully_authenticated") {
                        // The exact body "customer_successfully_authenticated" saves
                        // "paid_customer", the same value as a new paid registration, and this
                        // path alone also stores the license key under "user_license".
                        analyzer.save("user_authenticated", "paid_customer")
                        analyzer.save("user_email", reRegisterEmail.text.toString())
                        analyzer.save("user_contact", reRegisterContact.text.toString())
                        analyzer.save("user_license", reRegisterLicense.text.toString())
                        analyzer.save("paid_login_token", "BBCSAS-RE_REGISTER")
                        val loginCompleteActivity =
                            Intent(this, MainActivity::class.java)
                        startActivity(loginCompleteActivity)
                    }

                },
                    Response.ErrorListener {
                        analyzer.checkConnection()
                    }
                ) {
                    override fun getParams(): MutableMap<String, String> {
                        val register_params = HashMap<String, String>()
                        // The field names are literals, and the device id is the same ANDROID_ID
                        // sent by the other two forms.
                        register_params["permission_token"] = analyzer.tokenKey()
                        register_params["email"] = reRegisterEmail.text.toString()
                        register_params["contact"] = reRegisterContact.text.toString()
                        register_params["license_key"] = reRegisterLicense.text.toString()
                        register_params["device"] = deviceInfo
                        return register_params
                    }

                }
            val registerRequest = Volley.newRequestQueue(this)
            registerRequest.add(reRegistration)
        }


    }
    /**
     * Each check is independent, so every empty field gets its own error at once; with the name
     * and branch empty, both are marked. Only isEmpty is tested, so "   " (length 3) counts as
     * filled.
     */
    private fun checkTrialRegisterValues(
        user_name: String,
        user_email: String,
        user_phone: String,
        user_branch: String
    ) {

        if (user_name.isEmpty()) {
            trialRegisterName.error = "Enter a valid Name!"
        }
        if (user_email.isEmpty()) {
            trialRegisterEmail.error = "Enter a valid Email Address!"
        }
        if (user_phone.isEmpty()) {
            trialRegisterContact.error = "Enter a valid Phone Number!"
        }
        if (user_branch.isEmpty()) {
            trialRegisterBranch.error = "Enter a valid Branch Name!"
        }
    }

    /**
     * Back first collapses whichever card is open, checking trial, then paid, then re-register.
     * Opening any card hides the header buttons, so at most one flag is normally "active". For
     * example, with only newRegisterClick "active", the first branch fails and the second closes
     * the paid card.
     */
    override fun onBackPressed() {

        if (trialRegisterClick == "active") {
            trialRegisterView.visibility = GONE
            trialRegister.visibility = VISIBLE
            newRegister.visibility = VISIBLE
            reRegister.visibility = VISIBLE
            trialRegisterClick = "disabled"
        } else if (newRegisterClick == "active") {
            newRegisterView.visibility = GONE
            newRegister.visibility = VISIBLE
            trialRegister.visibility = VISIBLE
            reRegister.visibility = VISIBLE
            newRegisterClick = "disabled"
        } else if (reRegisterClick == "active") {
            reRegisterView.visibility = GONE
            reRegister.visibility = VISIBLE
            trialRegister.visibility = VISIBLE
            newRegister.visibility = VISIBLE
            reRegisterClick = "disabled"
        } else {
            // With no card open, the default behaviour runs and leaves the screen.
            super.onBackPressed()
        }
    }
}
