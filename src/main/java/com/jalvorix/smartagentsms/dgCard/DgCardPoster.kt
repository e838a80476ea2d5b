/*
 * Shows eight poster slots for a digital card, keeps them in step with a server and lets the user
 * replace any slot with a cropped image of their own. On creation it queues a request for the
 * server's posters and, while that runs, displays what Analyzer already holds, preferring the
 * dg_posterN value over poster_N for each slot. The JSON answer then overwrites, stores and shows
 * every slot whose server value is non-empty and differs from the stored one. Tapping a slot's
 * click view records its number in profile and opens an image picker. The picked image goes
 * through a crop step, and the cropped result is decoded, shown in that slot, Base64-encoded into
 * encodedImage and uploaded, with both requests sharing one Volley queue that is emptied and
 * stopped when the screen is destroyed.
 */
package com.jalvorix.smartagentsms.dgCard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.jalvorix.smartagentsms.Analyzer
import com.jalvorix.smartagentsms.R
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.yalantis.ucrop.UCrop

import java.io.ByteArrayOutputStream

import org.json.JSONException
import org.json.JSONObject

class DgCardPoster : AppCompatActivity() {

    /**
     * Image views for slots 1 to 8, from layout ids poster1..poster8; setPosters, the server
     * answer and a finished crop all draw into them.
     */
    private lateinit var poster_1: ImageView
    private lateinit var poster_2: ImageView
    private lateinit var poster_3: ImageView
    private lateinit var poster_4: ImageView
    private lateinit var poster_5: ImageView
    private lateinit var poster_6: ImageView
    private lateinit var poster_7: ImageView
    private lateinit var poster_8: ImageView

    /**
     * Card views for slots 1 to 8, found by the layout ids dgCardPoster1..dgCardPoster8.
     */
    private lateinit var posterView1: MaterialCardView
    private lateinit var posterView2: MaterialCardView
    private lateinit var posterView3: MaterialCardView
    private lateinit var posterView4: MaterialCardView
    private lateinit var posterView5: MaterialCardView
    private lateinit var posterView6: MaterialCardView
    private lateinit var posterView7: MaterialCardView
    private lateinit var posterView8: MaterialCardView

    /**
     * Tap targets for slots 1 to 8; each opens the image picker for its own slot.
     */
    private lateinit var posterClick1: ImageView
    private lateinit var posterClick2: ImageView
    private lateinit var posterClick3: ImageView
    private lateinit var posterClick4: ImageView
    private lateinit var posterClick5: ImageView
    private lateinit var posterClick6: ImageView
    private lateinit var posterClick7: ImageView
    private lateinit var posterClick8: ImageView

    /**
     * Holds the Base64 text of the last encoded bitmap, or null before the first crop. encodeImage
     * writes it and onActivityResult reads it right after, so the two calls must stay in that
     * order.
     */
    var encodedImage: String? = null
    /**
     * The bitmap decoded from the most recent crop result; it is only set in onActivityResult.
     */
    private lateinit var uploadBitmap: Bitmap

    // Number of the poster slot whose image is being picked
    private lateinit var profile: String
    /**
     * Built in onCreate before anything else touches it, because getPosters, setPosters and every
     * click handler read from it.
     */
    private lateinit var analyzer: Analyzer
    /**
     * Created lazily on first use, which is getPosters in onCreate, so one queue serves every
     * request of this screen instance.
     */
    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this@DgCardPoster) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dg_card_poster)

        // Must come first: getPosters, setPosters and the click handlers below all call analyzer.
        analyzer = Analyzer(this@DgCardPoster)
        // A screen recreated while the picker or the crop screen is open keeps its slot.
        savedInstanceState?.getString("profile")?.let { profile = it }

        poster_1 = findViewById(R.id.poster1)
        poster_2 = findViewById(R.id.poster2)
        poster_3 = findViewById(R.id.poster3)
        poster_4 = findViewById(R.id.poster4)
        poster_5 = findViewById(R.id.poster5)
        poster_6 = findViewById(R.id.poster6)
        poster_7 = findViewById(R.id.poster7)
        poster_8 = findViewById(R.id.poster8)

        posterView1 = findViewById(R.id.dgCardPoster1)
        posterView2 = findViewById(R.id.dgCardPoster2)
        posterView3 = findViewById(R.id.dgCardPoster3)
        posterView4 = findViewById(R.id.dgCardPoster4)
        posterView5 = findViewById(R.id.dgCardPoster5)
        posterView6 = findViewById(R.id.dgCardPoster6)
        posterView7 = findViewById(R.id.dgCardPoster7)
        posterView8 = findViewById(R.id.dgCardPoster8)

        posterClick1 = findViewById(R.id.view_poster1)
        posterClick2 = findViewById(R.id.view_poster2)
        posterClick3 = findViewById(R.id.view_poster3)
        posterClick4 = findViewById(R.id.view_poster4)
        posterClick5 = findViewById(R.id.view_poster5)
        posterClick6 = findViewById(R.id.view_poster6)
        posterClick7 = findViewById(R.id.view_poster7)
        posterClick8 = findViewById(R.id.view_poster8)

        // Only queues the network request. Volley delivers its answer on the main thread later, so
        // setPosters below shows the stored values first and the answer replaces them afterwards.
        getPosters()
        setPosters()

        // The picker's result arrives in onActivityResult only after this handler has returned, so
        // profile is already set when that result comes back even though it is assigned after the
        // start call.
        posterClick1.setOnClickListener {
            val intent = Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(intent, analyzer.RequestCODE())
            // profile is assigned in these handlers and kept across a recreation of the screen;
            // onActivityResult reads it when the crop result arrives.
            profile = "1"
        }
        posterClick2.setOnClickListener {
            val intent = Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(intent, analyzer.RequestCODE())
            profile = "2"
        }
        posterClick3.setOnClickListener {
            val intent = Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(intent, analyzer.RequestCODE())
            profile = "3"
        }
        posterClick4.setOnClickListener {
            val intent = Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(intent, analyzer.RequestCODE())
            profile = "4"
        }
        posterClick5.setOnClickListener {
            val intent = Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(intent, analyzer.RequestCODE())
            profile = "5"
        }
        posterClick6.setOnClickListener {
            val intent = Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(intent, analyzer.RequestCODE())
            profile = "6"
        }
        posterClick7.setOnClickListener {
            val intent = Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(intent, analyzer.RequestCODE())
            profile = "7"
        }
        // Slots 2 to 8 repeat slot 1's handler and differ only in the number stored in profile.
        posterClick8.setOnClickListener {
            val intent = Intent().setAction(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(intent, analyzer.RequestCODE())
            profile = "8"
        }

    }

    /**
     * For each slot N it loads the dg_posterN value when analyzer.get returns non-null for it,
     * otherwise the poster_N value. For example, with dg_poster3 unset and poster_3 set, slot 3
     * shows poster_3. It is also called again after a failed upload, to put the stored images back
     * over a local bitmap.
     */
    private fun setPosters() {
        if (analyzer.get("dg_poster1") != null) {
            Glide.with(this@DgCardPoster).load(analyzer.get("dg_poster1")).into(poster_1)
        } else {
            Glide.with(this@DgCardPoster).load(analyzer.get("poster_1")).into(poster_1)
        }
        if (analyzer.get("dg_poster2") != null) {
            Glide.with(this@DgCardPoster).load(analyzer.get("dg_poster2")).into(poster_2)
        } else {
            Glide.with(this@DgCardPoster).load(analyzer.get("poster_2")).into(poster_2)
        }
        if (analyzer.get("dg_poster3") != null) {
            Glide.with(this@DgCardPoster).load(analyzer.get("dg_poster3")).into(poster_3)
        } else {
            Glide.with(this@DgCardPoster).load(analyzer.get("poster_3")).into(poster_3)
        }
        if (analyzer.get("dg_poster4") != null) {
            Glide.with(this@DgCardPoster).load(analyzer.get("dg_poster4")).into(poster_4)
        } else {
            Glide.with(this@DgCardPoster).load(analyzer.get("poster_4")).into(poster_4)
        }
        if (analyzer.get("dg_poster5") != null) {
            Glide.with(this@DgCardPoster).load(analyzer.get("dg_poster5")).into(poster_5)
        } else {
            Glide.with(this@DgCardPoster).load(analyzer.get("poster_5")).into(poster_5)
        }
        if (analyzer.get("dg_poster6") != null) {
            Glide.with(this@DgCardPoster).load(analyzer.get("dg_poster6")).into(poster_6)
        } else {
            Glide.with(this@DgCardPoster).load(analyzer.get("poster_6")).into(poster_6)
        }
        if (analyzer.get("dg_poster7") != null) {
            Glide.with(this@DgCardPoster).load(analyzer.get("dg_poster7")).into(poster_7)
        } else {
            Glide.with(this@DgCardPoster).load(analyzer.get("poster_7")).into(poster_7)
        }
        if (analyzer.get("dg_poster8") != null) {
            Glide.with(this@DgCardPoster).load(analyzer.get("dg_poster8")).into(poster_8)
        } else {
            Glide.with(this@DgCardPoster).load(analyzer.get("poster_8")).into(poster_8)
        }
    }


    private fun getPosters() {
        // The endpoint is the concatenation of three strings from analyzer: userInfo, digitalCard
        // and getPosters.
        val getPostersUrl = analyzer.userInfo() + analyzer.digitalCard() + analyzer.getPosters()
        val getPostersRequest: StringRequest =
            object : StringRequest(Method.POST, getPostersUrl, Response.Listener { response ->
                try {
                    Log.i("PosterDetails", response)
                    val data = JSONObject(response)
                    // The answer must be an object with a DG_CARD_POSTERS array whose elements
                    // carry content1..content8. getString throws on a missing key, which jumps to
                    // the catch below and ends the loop; slots handled before that keep their
                    // changes.
                    val posters = data.getJSONArray("DG_CARD_POSTERS")

                    // Each element is applied in turn, so with several elements a later non-empty
                    // value for a slot overrides an earlier one.
                    for (i in 0 until posters.length()) {
                        val post = posters.getJSONObject(i)
                        val content1 = post.getString("content1")
                        val content2 = post.getString("content2")
                        val content3 = post.getString("content3")
                        val content4 = post.getString("content4")
                        val content5 = post.getString("content5")
                        val content6 = post.getString("content6")
                        val content7 = post.getString("content7")
                        val content8 = post.getString("content8")

                        // Every slot follows the same rule. An empty value leaves the slot as
                        // setPosters drew it. An unstored value is saved and loaded. A stored
                        // value equal to the new one does nothing, since setPosters already shows
                        // it. A different value is cleared with exitData, saved and loaded, so
                        // dg_poster1 "a" with content1 "b" ends as "b".
                        if (content1 != "") {
                            if (analyzer.get("dg_poster1") != null) {
                                if (analyzer.get("dg_poster1") != content1) {
                                    analyzer.exitData("dg_poster1")
                                    analyzer.save("dg_poster1", content1)
                                    Glide.with(this).load(content1).into(poster_1)
                                }
                            } else {
                                analyzer.save("dg_poster1", content1)
                                Glide.with(this).load(content1).into(poster_1)
                            }
                        }
                        if (content2 != "") {
                            if (analyzer.get("dg_poster2") != null) {
                                if (analyzer.get("dg_poster2") != content2) {
                                    analyzer.exitData("dg_poster2")
                                    analyzer.save("dg_poster2", content2)
                                    Glide.with(this).load(content2).into(poster_2)
                                }
                            } else {
                                analyzer.save("dg_poster2", content2)
                                Glide.with(this).load(content2).into(poster_2)
                            }
                        }
                        if (content3 != "") {
                            if (analyzer.get("dg_poster3") != null) {
                                if (analyzer.get("dg_poster3") != content3) {
                                    analyzer.exitData("dg_poster3")
                                    analyzer.save("dg_poster3", content3)
                                    Glide.with(this).load(content3).into(poster_3)
                                }
                            } else {
                                analyzer.save("dg_poster3", content3)
                                Glide.with(this).load(content3).into(poster_3)
                            }
                        }
                        if (content4 != "") {
                            if (analyzer.get("dg_poster4") != null) {
                                if (analyzer.get("dg_poster4") != content4) {
                                    analyzer.exitData("dg_poster4")
                                    analyzer.save("dg_poster4", content4)
                                    Glide.with(this).load(content4).into(poster_4)
                                }
                            } else {
                                analyzer.save("dg_poster4", content4)
                                Glide.with(this).load(content4).into(poster_4)
                            }
                        }
                        if (content5 != "") {
                            if (analyzer.get("dg_poster5") != null) {
                                if (analyzer.get("dg_poster5") != content5) {
                                    analyzer.exitData("dg_poster5")
                                    analyzer.save("dg_poster5", content5)
                                    Glide.with(this).load(content5).into(poster_5)
                                }
                            } else {
                                analyzer.save("dg_poster5", content5)
                                Glide.with(this).load(content5).into(poster_5)
                            }
                        }
                        if (content6 != "") {
                            if (analyzer.get("dg_poster6") != null) {
                                if (analyzer.get("dg_poster6") != content6) {
                                    analyzer.exitData("dg_poster6")
                                    analyzer.save("dg_poster6", content6)
                                    Glide.with(this).load(content6).into(poster_6)
                                }
                            } else {
                                analyzer.save("dg_poster6", content6)
                                Glide.with(this).load(content6).into(poster_6)
                            }
                        }
                        if (content7 != "") {
                            if (analyzer.get("dg_poster7") != null) {
                                if (analyzer.get("dg_poster7") != content7) {
                                    analyzer.exitData("dg_poster7")
                                    analyzer.save("dg_poster7", content7)
                                    Glide.with(this).load(content7).into(poster_7)
                                }
                            } else {
                                analyzer.save("dg_poster7", content7)
                                Glide.with(this).load(content7).into(poster_7)
                            }
                        }
                        if (content8 != "") {
                            if (analyzer.get("dg_poster8") != null) {
                                if (analyzer.get("dg_poster8") != content8) {
                                    analyzer.exitData("dg_poster8")
                                    analyzer.save("dg_poster8", content8)
                                    Glide.with(this).load(content8).into(poster_8)
                                }
                            } else {
                                analyzer.save("dg_poster8", content8)
                                Glide.with(this).load(content8).into(poster_8)
                            }
                        }

                    }

                } catch (e: JSONException) {
                    // A malformed answer is only printed, and the posters drawn by setPosters stay
                    // on screen.
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error: VolleyError? ->
                analyzer.checkConnection()
            }) {
                // Sent as form fields of the POST body. The dg_token field carries the
                // user_contact value. Any of these analyzer.get calls that returns null becomes
                // the text "null" through toString.
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap<String, String>()
                    params["access_token"] = analyzer.dgToken()
                    params["dg_name"] = analyzer.get("dgCardProfileName").toString()
                    params["dg_email"] = analyzer.get("user_email").toString()
                    params["dg_token"] = analyzer.get("user_contact").toString()
                    return params
                }
            }

        requestQueue.add(getPostersRequest)

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The first stage handles the picker's answer. A cancelled pick, or one without data or a
        // URI, changes nothing.
        if (requestCode == analyzer.RequestCODE() && resultCode == RESULT_OK && data != null) {
            val imageUri = data.data

            if (imageUri != null) {

                // This only starts cropping; the branch below takes results carrying
                // UCrop.REQUEST_CROP.
                analyzer.startCrop(this, imageUri)
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK && data != null) {

            val resultImage = UCrop.getOutput(data)
            if (resultImage != null) {
                // Reads the cropped file through the content resolver and closes the stream after
                // decoding; the ?.close() call skips a null stream.
                val uploadStream = this.contentResolver.openInputStream(resultImage)
                uploadBitmap = BitmapFactory.decodeStream(uploadStream)
                uploadStream?.close()

                // Chooses the slot recorded by the click handler. A value outside "1".."8" matches
                // no branch, and the cropped image is then neither shown nor sent.
                when (profile) {
                    "1" -> {
                        // Each branch encodes first, because updateProfile is passed encodedImage,
                        // which encodeImage has just written. It then shows the bitmap at once,
                        // before the upload's answer arrives.
                        encodeImage(uploadBitmap)
                        poster_1.setImageBitmap(uploadBitmap)
                        updateProfile("1", encodedImage.toString())
                    }
                    "2" -> {
                        encodeImage(uploadBitmap)
                        poster_2.setImageBitmap(uploadBitmap)
                        updateProfile("2", encodedImage.toString())
                    }
                    "3" -> {
                        encodeImage(uploadBitmap)
                        poster_3.setImageBitmap(uploadBitmap)
                        updateProfile("3", encodedImage.toString())
                    }
                    "4" -> {
                        encodeImage(uploadBitmap)
                        poster_4.setImageBitmap(uploadBitmap)
                        updateProfile("4", encodedImage.toString())
                    }
                    "5" -> {
                        encodeImage(uploadBitmap)
                        poster_5.setImageBitmap(uploadBitmap)
                        updateProfile("5", encodedImage.toString())
                    }
                    "6" -> {
                        encodeImage(uploadBitmap)
                        poster_6.setImageBitmap(uploadBitmap)
                        updateProfile("6", encodedImage.toString())
                    }
                    "7" -> {
                        encodeImage(uploadBitmap)
                        poster_7.setImageBitmap(uploadBitmap)
                        updateProfile("7", encodedImage.toString())
                    }
                    "8" -> {
                        encodeImage(uploadBitmap)
                        poster_8.setImageBitmap(uploadBitmap)
                        updateProfile("8", encodedImage.toString())
                    }
                }

            }

        }
        // Runs for every result, handled here or not, after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * The result goes into the encodedImage field rather than a return value, so callers read that
     * field right after calling this.
     */
    private fun encodeImage(bm: Bitmap) {
        val baos = ByteArrayOutputStream()
        // Quality 100 is the least lossy JPEG setting. JPEG keeps no alpha, so transparent areas
        // of the crop are not kept.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val b = baos.toByteArray()
        // DEFAULT flags add line breaks every 76 characters. A 30000-byte JPEG, for example,
        // becomes 40000 Base64 characters over about 527 lines.
        encodedImage = Base64.encodeToString(b, Base64.DEFAULT)
    }

    /**
     * profileNo is the slot number "1".."8", sent as dg_content_uid. profileCode is the Base64
     * image, sent as dg_profile. The server's response text is shown verbatim as a toast; a failed
     * request says so and shows the stored posters again.
     */
    private fun updateProfile(profileNo: String, profileCode: String) {
        // Built from the same analyzer parts as the poster list, with updateContent as the last
        // part.
        val updateContentUrl =
            analyzer.userInfo() + analyzer.digitalCard() + analyzer.updateContent()

        // A successful upload is not saved through analyzer. The slot keeps its local bitmap until
        // getPosters next stores the server's value for it.
        val updateContentRequest: StringRequest =
            object : StringRequest(
                Method.POST,
                updateContentUrl,
                Response.Listener { response ->
                    Toast.makeText(this, response, Toast.LENGTH_SHORT).show()
                },
                Response.ErrorListener { error: VolleyError? ->
                    analyzer.checkConnection()
                    // Redraws every slot from the stored values, replacing the bitmap that
                    // onActivityResult set before the upload failed.
                    setPosters()
                }
            ) {
                // dg_profile carries the whole Base64 image as one form field, next to the same
                // token, email and contact fields used when fetching the posters.
                override fun getParams(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap<String, String>()
                    params["access_token"] = analyzer.dgToken()
                    params["dg_email"] = analyzer.get("user_email").toString()
                    params["dg_uid"] = analyzer.get("user_contact").toString()
                    params["dg_profile"] = profileCode
                    params["dg_content_uid"] = profileNo
                    return params
                }

            }


        // Sent on the shared queue, so onDestroy also cancels an upload that is still pending.
        requestQueue.add(updateContentRequest)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // profile is only set after a slot is tapped, and reading an unset lateinit throws, hence
        // the check. Before any tap nothing is saved, and onCreate then leaves profile unset.
        if (::profile.isInitialized) outState.putString("profile", profile)
    }

    // Answers still on their way are dropped with the screen, which can no longer show them.
    override fun onDestroy() {
        // The filter accepts every request, so both the poster fetch and any pending upload are
        // cancelled.
        requestQueue.cancelAll(RequestQueue.RequestFilter { true })
        // Stops the queue's dispatch threads; this queue is not used again after the screen is
        // destroyed.
        requestQueue.stop()
        super.onDestroy()
    }


}
