package com.jalvorix.smartagentsms

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensRegistrationAndFinishes() {
        val splash = Robolectric.buildActivity(HomeScreen::class.java).setup().get()
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RegisterPackage::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
