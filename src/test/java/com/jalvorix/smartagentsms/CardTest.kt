/*
 * Runs the digital-card screens under Robolectric against the stub server, with a new registration
 * for each test. The profile test saves a card and wipes local data so the card must be restored
 * from the server. It then picks and crops an image, updates the card and fetches the preview
 * page. The poster test picks an image for slot 3 across an activity recreation and checks that
 * only that slot comes back from the server. Every image pick goes through crop, which checks
 * uCrop's screen and hands back its result.
 */
package com.jalvorix.smartagentsms

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvorix.smartagentsms.dgCard.DgCard
import com.jalvorix.smartagentsms.dgCard.DgCardPoster
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import com.yalantis.ucrop.view.UCropView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The digital card and its posters, kept on the card server.
 */
@RunWith(RobolectricTestRunner::class)
class CardTest {
    /**
     * Set anew in registered for each test; reads the stored registration and whatever the screens
     * store under their keys.
     */
    private lateinit var analyzer: Analyzer

    @Before
    fun registered() {
        // startServer returns at once when the port already answers, so only the first test in the
        // JVM launches the server.
        Host.startServer()
        analyzer = Host.register()
    }

    /** A picked image, as the gallery and uCrop hand it back. */
    private fun image(): Uri {
        // A real 8x8 JPEG gives uCrop and the image views a file they can decode; every call
        // overwrites the same file.
        val file = File(Host.app.cacheDir, "picked.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    /**
     * The pick's result goes through uCrop, whose screen opens on the picked image; the host can't
     * work out a crop (its graphics compute no Matrix), so the test hands back uCrop's result.
     */
    private fun crop(screen: Activity) {
        // The pick's result must already have started uCrop for a result, or the REQUEST_CROP
        // check fails.
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        val cropScreen = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        val cropView = cropScreen.findViewById<UCropView>(com.yalantis.ucrop.R.id.ucrop).cropImageView
        // uCrop loads its image asynchronously, so imageInputPath is read only after a drawable is
        // set.
        Host.waitFor("the crop screen's image") { cropView.drawable != null }
        assertEquals(File(Host.app.cacheDir, "picked.jpg").path, cropView.imageInputPath)
        // The reply goes to the original screen under EXTRA_OUTPUT_URI, the key UCrop.getOutput
        // reads.
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, image()))
    }

    /**
     * Looked up as TextView so both labels and edit fields can be set through text.
     */
    private fun DgCard.field(id: Int) = findViewById<TextView>(id)

    @Test
    fun profileIsSavedRestoredUpdatedAndPreviewed() {
        val card = Robolectric.buildActivity(DgCard::class.java).setup().get()
        card.field(R.id.dgName).text = "Asha Rao"
        card.field(R.id.dgEmail).text = "asha@example.com"
        card.field(R.id.dgDesignation).text = "Agent"
        card.findViewById<View>(R.id.saveDgProfile).performClick()
        // The save's reply comes back through the looper; waitFor idles it until the success toast
        // is the latest.
        Host.waitFor("the profile to be registered") { ShadowToast.getTextOfLatestToast() == "Profile Registered Successfully!" }

        // a fresh start with nothing of the card stored gets the profile back from the server
        val email = analyzer["user_email"]!!
        val contact = analyzer["user_contact"]!!
        // The three registration values are read before the clear and saved again after it, so any
        // card data the restored screen shows must come from the server.
        Host.app.getSharedPreferences("smart_agent_sms", 0).edit().clear().commit()
        analyzer.save("user_authenticated", "paid_customer")
        analyzer.save("user_email", email)
        analyzer.save("user_contact", contact)
        val restored = Robolectric.buildActivity(DgCard::class.java).setup().get()
        Host.waitFor("the profile to be restored") { restored.field(R.id.dgName).text.toString() == "Asha Rao" }
        assertEquals("Agent", restored.field(R.id.dgDesignation).text.toString())
        // These keys are written by the restore itself; nothing in this test stored them.
        assertEquals("Synced", analyzer["dgCardOnlineProfileSynced"])
        assertEquals("asha@example.com", analyzer["dgCardProfileEmail"])
        // A visible update button shows that the screen treats the card as already registered.
        assertEquals(View.VISIBLE, restored.findViewById<View>(R.id.updateDgProfile).visibility)

        // The gallery result is delivered straight to the screen under the request code
        // Analyzer.RequestCODE returns, with no picker launched.
        shadowOf(restored).callOnActivityResult(analyzer.RequestCODE(), Activity.RESULT_OK, Intent().setData(image()))
        crop(restored)
        restored.field(R.id.dgDesignation).text = "Senior Agent"
        restored.findViewById<View>(R.id.updateDgProfile).performClick()
        // Checked straight after the click, with no looper waiting.
        assertEquals("Profile Updated Successfully!", ShadowToast.getTextOfLatestToast())

        restored.findViewById<View>(R.id.prevDgCard).performClick()
        val preview = shadowOf(restored).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, preview.action)
        // The preview's data is a server address; fetch resolves it against server_address and
        // returns the page.
        val page = Host.fetch(preview.data.toString())
        // The page is the failure message, and the designation check proves the update reached the
        // server.
        assertTrue(page, "<title>Asha Rao</title>" in page && "designation: Senior Agent" in page && "<img src=" in page)
    }

    @Test
    fun uploadedPosterComesBackForItsSlot() {
        // The controller is kept so the activity can be recreated while the pick is pending.
        val screen = Robolectric.buildActivity(DgCardPoster::class.java).setup()
        screen.get().findViewById<View>(R.id.view_poster3).performClick()
        // Read from the first instance before it is destroyed.
        val pick = shadowOf(screen.get()).nextStartedActivityForResult
        // the screen is recreated (turned, say) while the picker is open
        val posters = screen.recreate().get()
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The result reaches the new instance, so the chosen slot (3, as the toast shows) must
        // outlive the old one.
        shadowOf(posters).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(image()))
        crop(posters)
        assertNotNull(posters.findViewById<ImageView>(R.id.poster3).drawable)
        Host.waitFor("the poster to be uploaded") { ShadowToast.getTextOfLatestToast() == "Poster 3 Uploaded Successfully!" }

        // A fresh poster screen loads the server's list and stores each slot's address under its
        // dg_poster key.
        Robolectric.buildActivity(DgCardPoster::class.java).setup()
        Host.waitFor("the server's posters") { analyzer["dg_poster3"] != null }
        assertTrue(Host.fetch(analyzer["dg_poster3"]!!).isNotEmpty())
        // Each test's user is new, so no other slot can have a poster.
        assertNull(analyzer["dg_poster1"])
    }
}
