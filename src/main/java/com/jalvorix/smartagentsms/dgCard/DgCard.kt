/*
 * Lets the user edit a digital business card profile. Stored values from Analyzer fill the text
 * fields first. The server copy is pulled once, and again on each sync until a sync flag is
 * stored. A picked and cropped photo becomes a Base64 JPEG string. Control runs from onCreate,
 * which wires views and click handlers, to getDgProfileInfo for the server restore, and from the
 * image picker through onActivityResult to encodeImage. The shared state is encodedImage plus
 * Analyzer keys such as dgCardProfileStatus and dgCardOnlineProfileSynced, which decide whether
 * Save or Update is shown.
 */
package com.jalvorix.smartagentsms.dgCard

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.jalvorix.smartagentsms.Analyzer
import com.jalvorix.smartagentsms.R
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.yalantis.ucrop.UCrop
import de.hdodenhof.circleimageview.CircleImageView
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Views are looked up once in onCreate, so no lateinit view may be touched before setContentView
 * and the findViewById block have run.
 */
class DgCard : AppCompatActivity() {
    lateinit var analyzer: Analyzer
    private lateinit var logo: CircleImageView
    private lateinit var dgProfileName: TextInputEditText
    private lateinit var dgProfileEmail: TextInputEditText
    private lateinit var dgProfilePhone: TextInputEditText
    private lateinit var dgProfileWhatsapp: TextInputEditText
    private lateinit var dgProfileDesignation: TextInputEditText
    private lateinit var dgProfileWebsite: TextInputEditText
    private lateinit var dgProfileFacebook: TextInputEditText
    private lateinit var dgProfileInstagram: TextInputEditText
    private lateinit var dgProfileTwitter: TextInputEditText
    private lateinit var dgProfileYoutube: TextInputEditText
    private lateinit var saveDgProfile: AppCompatButton
    private lateinit var updateDgProfile: AppCompatButton
    private lateinit var previewDgProfile: AppCompatButton
    private lateinit var dgProfileLinkedIn: TextInputEditText
    private lateinit var dgCardSelection: RadioGroup
    /**
     * Assigned only after a crop succeeds; reading it earlier would throw because it is lateinit.
     */
    private lateinit var uploadBitmap: Bitmap
    /**
     * Base64 text of the last cropped photo, or null when no photo was picked in this activity
     * instance; it is passed unchanged to both the register and the update calls.
     */
    var encodedImage: String? = null

    /**
     * Order matters: stored values fill the empty fields first, then a server restore starts if
     * the profile was never synced, and its asynchronous reply may overwrite those fields later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dg_card)

        // Analyzer regards all over project
        analyzer = Analyzer(this)
        // registration view initialization
        logo = findViewById(R.id.dgCardProfileLogo)
        dgProfileName = findViewById(R.id.dgName)
        dgProfileEmail = findViewById(R.id.dgEmail)
        dgProfilePhone = findViewById(R.id.dgPhone)
        dgProfileWhatsapp = findViewById(R.id.dgWhatsapp)
        dgProfileDesignation = findViewById(R.id.dgDesignation)
        dgProfileWebsite = findViewById(R.id.dgSite)
        dgProfileFacebook = findViewById(R.id.dgFB)
        dgProfileInstagram = findViewById(R.id.dgINS)
        dgProfileLinkedIn = findViewById(R.id.dgLnk)
        dgProfileTwitter = findViewById(R.id.dgTw)
        dgProfileYoutube = findViewById(R.id.dgYt)
        saveDgProfile = findViewById(R.id.saveDgProfile)
        updateDgProfile = findViewById(R.id.updateDgProfile)
        previewDgProfile = findViewById(R.id.prevDgCard)
        dgCardSelection = findViewById(R.id.dgCard_Selection)

        // checking profile data is available if yes set to all edittext views
        checkProfileDataIsAvailable()

        // deciding the profile is synchronized or not to get info from server
        if (analyzer["dgCardOnlineProfileSynced"] == null) {
            // restore profile info
            getDgProfileInfo()
        }

        // show the stored profile picture
        if (!analyzer["dgCardProfile"].isNullOrEmpty()) {
            // update visibility
            saveDgProfile.visibility = View.INVISIBLE
            // INVISIBLE keeps the Save button's space in the layout, while the status check below
            // uses GONE, so which one applies depends on which keys are set.
            updateDgProfile.visibility = View.VISIBLE
            // show picture from server
            Glide.with(this).load(analyzer["dgCardProfile"]).into(logo)
        }

        // -----------------select profile logo to upload-----------------------------------------
        logo.setOnClickListener {
            // Storage read permission is asked each time the logo is tapped, and the picker opens
            // only from onPermissionGranted.
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse) {
                        // creating a new intent
                        val intent = Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*")
                        // The pick result returns to onActivityResult with this same request code,
                        // which then starts the crop step.
                        startActivityForResult(intent, analyzer.RequestCODE())
                    }

                    // Denial leaves the logo and encodedImage unchanged and shows nothing.
                    override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    }

                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest,
                        token: PermissionToken
                    ) {
                        // Lets the system permission dialog appear again instead of showing a
                        // custom explanation.
                        token.continuePermissionRequest()
                    }
                }).check()
        }
        // deciding save and update data visibility
        if (analyzer["dgCardProfileStatus"] != null) {
            // update visibility
            updateDgProfile.visibility = View.VISIBLE
            // The status key is written by the Save handler, so after one save the screen opens
            // with Update only.
            saveDgProfile.visibility = View.GONE
        }
        // save profile data
        saveDgProfile.setOnClickListener {
            // get editText Value
            val name = dgProfileName.text.toString()
            // Only name, email, contact, whatsapp, designation, website and the photo go to
            // registerDGProfile; the social fields below are only kept locally by this handler.
            val email = dgProfileEmail.text.toString()
            val contact = dgProfilePhone.text.toString()
            val whatsapp = dgProfileWhatsapp.text.toString()
            val designation = dgProfileDesignation.text.toString()
            val websiteUrl = dgProfileWebsite.text.toString()
            // register client profile info to server
            analyzer.registerDGProfile(analyzer, name, email, contact, whatsapp, designation, websiteUrl, encodedImage)

            /* Save profile data locally */
            // personal Profile info
            analyzer.save("dgCardProfileName", dgProfileName.text.toString())
            // Local copies are written without checking any result from registerDGProfile, so they
            // are kept whether or not registration worked.
            analyzer.save("dgCardProfileEmail", dgProfileEmail.text.toString())
            analyzer.save("dgCardProfileContact", dgProfilePhone.text.toString())
            analyzer.save("dgCardProfileWhatsapp", dgProfileWhatsapp.text.toString())
            analyzer.save("dgCardProfileDesignation", dgProfileDesignation.text.toString())
            analyzer.save("dgCardProfileWebsiteUrl", dgProfileWebsite.text.toString())
            // social Profile Info
            analyzer.save("dgCardProfileFB", dgProfileFacebook.text.toString())
            analyzer.save("dgCardProfileInsta", dgProfileInstagram.text.toString())
            analyzer.save("dgCardProfileLnk", dgProfileLinkedIn.text.toString())
            analyzer.save("dgCardProfileTW", dgProfileTwitter.text.toString())
            analyzer.save("dgCardProfileYT", dgProfileYoutube.text.toString())
            // This flag makes later launches show Update instead of Save.
            analyzer.save("dgCardProfileStatus", "saved")
            // change saved button visibility: the profile is changed through update from now on

            saveDgProfile.visibility = View.INVISIBLE
            updateDgProfile.visibility = View.VISIBLE
        }
        // preview Dg eCard
        previewDgProfile.setOnClickListener {
            // Only the webView choice acts; any other selection, or none (-1), makes the button do
            // nothing.
            if (dgCardSelection.checkedRadioButtonId == R.id.webView) {
                // The address is the Analyzer parts joined in this order with the stored
                // user_contact appended last, and it is opened by whatever app handles ACTION_VIEW
                // for it.
                val uri: Uri = Uri.parse(
                    analyzer.singleUserInfo() + analyzer.dgCard() + analyzer.main() + analyzer.intero() + analyzer["user_contact"]
                )
                val dgProfileViewerIntent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(dgProfileViewerIntent)
            }
        }
        // update profile data
        updateDgProfile.setOnClickListener {
            // get all editTexts value
            val name = dgProfileName.text.toString()
            // Unlike Save, Update sends all eleven text fields plus encodedImage but writes none
            // of them to the local keys, so checkProfileDataIsAvailable shows the older values
            // until a sync or a Save.
            val email = dgProfileEmail.text.toString()
            val phone = dgProfilePhone.text.toString()
            val whatsapp = dgProfileWhatsapp.text.toString()
            val designation = dgProfileDesignation.text.toString()
            val website = dgProfileWebsite.text.toString()
            val facebook = dgProfileFacebook.text.toString()
            val twitter = dgProfileTwitter.text.toString()
            val youtube = dgProfileYoutube.text.toString()
            val linkedIn = dgProfileLinkedIn.text.toString()
            val instagram = dgProfileInstagram.text.toString()
            // send update request to server
            val updateResponse = analyzer.requestClientDgProfileUpdate(
                analyzer,
                name,
                email,
                phone,
                whatsapp,
                designation,
                website,
                facebook,
                twitter,
                youtube,
                linkedIn,
                instagram,
                encodedImage
            )

            // The success toast appears only when the returned value equals this exact text; any
            // other value, including null, shows the failure toast.
            if (updateResponse == "profile_updated_successful") {
                Toast.makeText(this, "Profile Updated Successfully!", Toast.LENGTH_SHORT)
                    .show()
            } else {
                Toast.makeText(this, "Failed to Update Profile!!", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Posts the token, email and contact. When the reply holds an entry owned by this user, it
     * stores that entry locally, fills the fields and marks the profile as synced. It runs from
     * onCreate until synced, and from the sync menu item at any time.
     */
    private fun getDgProfileInfo() {
        // The URL is the four Analyzer parts concatenated in this order.
        val dgProfileInfoUrl =
            analyzer.userInfo() + analyzer.digitalCard() + analyzer.restore() + analyzer.restoreClientProfile()
        // Volley delivers this listener on the main thread, which is why views are set directly
        // inside it.
        val responseListener = Response.Listener<String> {
            try {
                // getting json object from string
                val root = JSONObject(it)
                // getting array from root object as json array
                val dgProfileJsonArr: JSONArray = root.getJSONArray(analyzer.dgProfile())
                // Every entry is examined; if several match this user, the last one's values are
                // the ones that remain.
                for (i in 0 until dgProfileJsonArr.length()) {
                    val singleDgProfileJsonObj: JSONObject = dgProfileJsonArr.getJSONObject(i)
                    // getString throws when a key is absent, which ends the whole loop, including
                    // the entries after this one.
                    val pName = singleDgProfileJsonObj.getString("name")
                    val pEmail = singleDgProfileJsonObj.getString("email")
                    val pCt = singleDgProfileJsonObj.getString("contact")
                    val pWts = singleDgProfileJsonObj.getString("whatsapp")
                    val pDesg = singleDgProfileJsonObj.getString("designation")
                    val pImg = singleDgProfileJsonObj.getString("profile")
                    val pSite = singleDgProfileJsonObj.getString("site_url")
                    val pFB = singleDgProfileJsonObj.getString("facebook")
                    val pTW = singleDgProfileJsonObj.getString("twitter")
                    val pIN = singleDgProfileJsonObj.getString("instagram")
                    val pLK = singleDgProfileJsonObj.getString("linkedin")
                    val pYT = singleDgProfileJsonObj.getString("youtube")
                    // The owner email is compared with the stored user_email; a null stored email
                    // never matches, so nothing is applied.
                    val pOWNER = singleDgProfileJsonObj.getString("profile_email")
                    // check this profile is for this user or not
                    if (analyzer["user_email"].equals(pOWNER)) {
                        // load profile image and show
                        Glide.with(this).load(pImg).into(logo)
                        Log.i(
                            "DgCard",
                            "$pName\n$pEmail\n$pCt\n$pFB\n$pYT\n$pTW\n$pIN\n$pLK\n$pImg\n"
                        )
                        // personal Profile info
                        analyzer.save("dgCardProfileName", pName)
                        analyzer.save("dgCardProfileEmail", pEmail)
                        analyzer.save("dgCardProfileContact", pCt)
                        analyzer.save("dgCardProfileWhatsapp", pWts)
                        analyzer.save("dgCardProfileDesignation", pDesg)
                        analyzer.save("dgCardProfileWebsiteUrl", pSite)
                        // Only this restore writes the picture key, which onCreate uses on later
                        // launches to load the image and switch to Update.
                        analyzer.save("dgCardProfile", pImg)
                        // social Profile Info
                        analyzer.save("dgCardProfileFB", pFB)
                        analyzer.save("dgCardProfileInsta", pIN)
                        analyzer.save("dgCardProfileLnk", pLK)
                        analyzer.save("dgCardProfileTW", pTW)
                        analyzer.save("dgCardProfileYT", pYT)
                        // load data to view
                        dgProfileName.setText(pName)
                        dgProfileEmail.setText(pEmail)
                        dgProfilePhone.setText(pCt)
                        dgProfileWhatsapp.setText(pWts)
                        dgProfileDesignation.setText(pDesg)
                        dgProfileWebsite.setText(pSite)
                        dgProfileFacebook.setText(pFB)
                        dgProfileTwitter.setText(pTW)
                        dgProfileYoutube.setText(pYT)
                        dgProfileLinkedIn.setText(pLK)
                        dgProfileInstagram.setText(pIN)
                        // getting profile info successfully
                        analyzer.save("dgCardOnlineProfileSynced", "Synced")

                        // update visibility
                        updateDgProfile.visibility = View.VISIBLE
                        // Only the views change here; the status key stays unset, so on later
                        // launches Update appears only if the stored picture is non-empty.
                        saveDgProfile.visibility = View.GONE
                    }
                }
            } catch (err: Exception) {
                // Exceptions are only printed; no toast is shown.
                err.printStackTrace()
            }
        }
        // check there is any errors or not
        val errorListener = Response.ErrorListener {
            // Network or server errors go to checkConnection; the sync flag stays unset, so the
            // next onCreate tries the restore again.
            analyzer.checkConnection()
        }

        // Sent as a POST whose form fields come from getParams.
        val dgProfileRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            dgProfileInfoUrl,
            responseListener,
            errorListener
        ) {
            override fun getParams(): MutableMap<String, String> {
                val map: MutableMap<String, String> = HashMap()
                // The token comes from Analyzer, while the stored email and contact identify the
                // client.
                map["access_token"] = analyzer.dgProfileToken()
                map["client_email"] = analyzer["user_email"].toString()
                map["client_contact"] = analyzer["user_contact"].toString()
                return map
            }
        }
        // send request
        Volley.newRequestQueue(this).add(dgProfileRequest)
    }

    /**
     * Copies each stored value into its field only when the stored value is non-empty and the
     * field is still empty, so text already in the view is kept. Example: a stored name "Ann" with
     * an empty field gives "Ann", while a field already holding "Bo" stays "Bo".
     */
    private fun checkProfileDataIsAvailable() {
        if (!analyzer["dgCardProfileName"].isNullOrEmpty()) {
            if (dgProfileName.text.isNullOrEmpty()) {
                dgProfileName.setText(analyzer["dgCardProfileName"])
            }
        }
        if (!analyzer["dgCardProfileEmail"].isNullOrEmpty()) {
            if (dgProfileEmail.text.isNullOrEmpty()) {
                dgProfileEmail.setText(analyzer["dgCardProfileEmail"])
            }
        }
        if (!analyzer["dgCardProfileContact"].isNullOrEmpty()) {
            if (dgProfilePhone.text.isNullOrEmpty()) {
                dgProfilePhone.setText(analyzer["dgCardProfileContact"])
            }
        }
        if (!analyzer["dgCardProfileWhatsapp"].isNullOrEmpty()) {
            if (dgProfileWhatsapp.text.isNullOrEmpty()) {
                dgProfileWhatsapp.setText(analyzer["dgCardProfileWhatsapp"])
            }
        }
        if (!analyzer["dgCardProfileDesignation"].isNullOrEmpty()) {
            if (dgProfileDesignation.text.isNullOrEmpty()) {
                dgProfileDesignation.setText(analyzer["dgCardProfileDesignation"])
            }
        }
        if (!analyzer["dgCardProfileWebsiteUrl"].isNullOrEmpty()) {
            if (dgProfileWebsite.text.isNullOrEmpty()) {
                dgProfileWebsite.setText(analyzer["dgCardProfileWebsiteUrl"])
            }
        }
        // Facebook is the one field set without checking its current text, so a non-empty stored
        // value always replaces it.
        if (!analyzer["dgCardProfileFB"].isNullOrEmpty()) {
            dgProfileFacebook.setText(analyzer["dgCardProfileFB"])
        }
        if (!analyzer["dgCardProfileInsta"].isNullOrEmpty()) {
            if (dgProfileInstagram.text.isNullOrEmpty()) {
                dgProfileInstagram.setText(analyzer["dgCardProfileInsta"])
            }
        }
        if (!analyzer["dgCardProfileLnk"].isNullOrEmpty()) {
            if (dgProfileLinkedIn.text.isNullOrEmpty()) {
                dgProfileLinkedIn.setText(analyzer["dgCardProfileLnk"])
            }
        }
        if (!analyzer["dgCardProfileTW"].isNullOrEmpty()) {
            if (dgProfileTwitter.text.isNullOrEmpty()) {
                dgProfileTwitter.setText(analyzer["dgCardProfileTW"])
            }
        }
        if (!analyzer["dgCardProfileYT"].isNullOrEmpty()) {
            if (dgProfileYoutube.text.isNullOrEmpty()) {
                dgProfileYoutube.setText(analyzer["dgCardProfileYT"])
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The first branch handles the picker result and starts cropping; the second handles the
        // crop result. A cancelled pick or crop leaves encodedImage as it was.
        if (requestCode == analyzer.RequestCODE() && resultCode == RESULT_OK && data != null) {
            // getting data uri
            val imageUri = data.data
            if (imageUri != null) {
                // The cropped image comes back later through the UCrop.REQUEST_CROP branch below.
                analyzer.startCrop(this, imageUri)
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK && data != null) {
            // getting, converting, encoding and showing image
            val resultUri = UCrop.getOutput(data)
            if (resultUri != null) {
                // The cropped file is read through the content resolver, decoded into a bitmap,
                // and the stream is closed right after decoding.
                val uploadStream = contentResolver.openInputStream(resultUri)
                uploadBitmap = BitmapFactory.decodeStream(uploadStream)
                uploadStream?.close()
                logo.setImageBitmap(uploadBitmap)
                // The same bitmap is shown and encoded, so the preview matches what the next Save
                // or Update sends.
                encodeImage(uploadBitmap)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // ------------------------menu system-----------------------------------------------------------
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Adds the menu whose synchronize item starts a fresh server restore.
        menuInflater.inflate(R.menu.sync_data, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Runs even when the profile is already synced, overwriting the fields with the server
        // copy if a matching entry is found.
        if (item.itemId == R.id.synchronize) {
            // restore online profile data
            getDgProfileInfo()
        }
        return super.onOptionsItemSelected(item)
    }

    // -----------------------Image processing-------------------------------
    private fun encodeImage(uploadBitmap: Bitmap) {
        // compress bitmap image to send as byte array
        val baos = ByteArrayOutputStream()
        // Quality 100 is the highest JPEG setting, giving the most detail and the largest byte
        // array.
        uploadBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val imageByte = baos.toByteArray()
        // Every 3 bytes become 4 characters, and Base64.DEFAULT adds a line break every 76 output
        // characters, so a 30,000-byte JPEG gives 40,000 characters plus the breaks.
        encodedImage = Base64.encodeToString(imageByte, Base64.DEFAULT)
    }
}
