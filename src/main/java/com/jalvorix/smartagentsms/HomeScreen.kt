/*
 * Shows a splash layout, waits one second on a background thread, then opens RegisterPackage and
 * finishes itself.
 */
package com.jalvorix.smartagentsms

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class HomeScreen : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_screen)
        val splashthread:Thread= object : Thread() {
            override fun run() {
                try {
                    sleep(1000)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Because this runs in finally, RegisterPackage opens even if the sleep is
                    // interrupted.
                    val i = Intent(this@HomeScreen, RegisterPackage::class.java)
                    startActivity(i)
                    finish()
                }
            }
        }
        splashthread.start()
    }
}
