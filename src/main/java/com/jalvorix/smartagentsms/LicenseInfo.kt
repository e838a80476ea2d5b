/*
 * Displays the current user's license details and refreshes them from a server. onCreate fills the
 * views from values read through Analyzer and from the device's ANDROID_ID. It then calls
 * getLicenseInfo while the licenseInfoIsSynced flag is empty, and the sync menu item calls it
 * again on demand. getLicenseInfo posts the stored email with Volley. For a matching record, it
 * updates the views and saves the same values through Analyzer, where onCreate reads them on later
 * launches.
 */
package com.jalvorix.smartagentsms

import android.app.ProgressDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONException
import org.json.JSONObject

class LicenseInfo : AppCompatActivity() {
    /**
     * Set in onCreate before any get or save call; getLicenseInfo and its request callbacks depend
     * on it.
     */
    private lateinit var  analyzer:Analyzer
    var name: TextView? = null
    var email: TextView? = null
    var contact: TextView? = null
    var licenseKey: TextView? = null
    var deviceId: TextView? = null
    var expiry:TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_license_info)
        analyzer= Analyzer(this)
        name = findViewById(R.id.license_name)
        email = findViewById(R.id.license_email)
        contact = findViewById(R.id.license_contact)
        licenseKey = findViewById(R.id.license_key)
        deviceId = findViewById(R.id.device_id)
        // The expiry view is filled only from a server response, because onCreate reads no saved
        // expiry value.
        expiry=findViewById(R.id.license_expiry)

        name?.text=analyzer.get("licenseInfo_name")
        email?.text=analyzer.get("licenseInfo_email")
        contact?.text=analyzer.get("licenseInfo_contact")
        licenseKey?.text=analyzer.get("licenseInfo_key")

        // Get The deviceId
        val secured= android.provider.Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID)
        // ANDROID_ID is read from the system on every launch and is not saved through Analyzer.
        deviceId?.text=secured
        var isSync=analyzer.get("licenseInfoIsSynced")
        // A null or empty flag means no sync has started. The flag is saved as "true" right after
        // the request is queued, before any response arrives, so later launches rely on saved
        // values unless the menu item is used.
        if(isSync.isNullOrEmpty()){
            getLicenseInfo()
            analyzer.save("licenseInfoIsSynced","true")
        }

    }
    private fun getLicenseInfo() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setTitle("Please wait...")
        progressDialog.show()
        var user_info=analyzer.get("user_authenticated")
        // A request is sent only when the stored user_authenticated value equals paid_customer;
        // for any other value nothing is posted.
        if(user_info == "paid_customer"){
            val url= analyzer.userInfo()+analyzer.customerLicenseSynchronize()
            // Request a string response from the provided URL.
            val licenseInfoRequest = object : StringRequest(
                Request.Method.POST, url,
                Response.Listener<String> { response ->
                    try {
                        val `object` = JSONObject(response)
                        val array = `object`.getJSONArray("license_info")
                        // Every entry is checked, and one counts only if its email equals the
                        // stored user_email and its product and type match. If several match, the
                        // last one wins: with three entries where indices 0 and 2 match, the views
                        // end with index 2's values.
                        for (i in 0 until array.length()) {
                            val o = array.getJSONObject(i)
                            // getString throws JSONException on a missing key, which stops the
                            // loop at that entry; the catch only logs it.
                            val licenseInfoName = o.getString("customer_name")
                            val licenseInfoEmail = o.getString("customer_email")
                            val licenseInfoContact = o.getString("customer_contact")
                            val licenseInfoLicenseKey = o.getString("customer_license_key")
                            val licenseInfoProduct = o.getString("customer_product")
                            val licenseInfoUser = o.getString("customer_type")
                            val licenseInfoExpiry =o.getString("customer_expiry_date")
                            if (analyzer.get("user_email").equals(licenseInfoEmail) &&
                                licenseInfoProduct == "SMART AGENT SMS" && licenseInfoUser == "paid_customer") {

                                name?.text = licenseInfoName
                                email?.text = licenseInfoEmail
                                contact?.text = licenseInfoContact
                                licenseKey?.text = licenseInfoLicenseKey
                                expiry?.text = "Expiry Date: "+licenseInfoExpiry

                                //save the value
                                analyzer.save("licenseInfo_name",licenseInfoName)
                                analyzer.save("licenseInfo_email",licenseInfoEmail)
                                analyzer.save("licenseInfo_contact",licenseInfoContact)
                                analyzer.save("licenseInfo_key",licenseInfoLicenseKey)
                                analyzer.save("licenseInfo_Expiry",licenseInfoExpiry)
                                //dismiss the dialog
                                progressDialog.dismiss()

                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->

                    Toast.makeText(
                        this,
                        "Please Check Your Notwork Connection!",
                        Toast.LENGTH_SHORT
                    ).show()
                }) {

                // Volley sends these as form fields in the POST body; clientEmail carries the same
                // stored user_email that response records are compared with.
                override fun getParams(): MutableMap<String, String> {
                    val signUpParams = HashMap<String, String>()
                    signUpParams["access_token"] = "YOUR_ACCESS_TOKEN"
                    signUpParams["clientEmail"] = analyzer.get("user_email").toString()
                    return signUpParams
                }
            }
            // Instantiate the RequestQueue.
            val queue = Volley.newRequestQueue(this)
            // Add the request to the RequestQueue.
            queue.add(licenseInfoRequest)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.sync_data, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.synchronize){
            // A manual sync ignores the licenseInfoIsSynced flag, so paid_customer users get a
            // fresh request each time.
            getLicenseInfo()
        }
        return super.onOptionsItemSelected(item)
    }

}
