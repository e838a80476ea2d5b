/*
 * Shared helpers for the Robolectric tests. register stores a unique paid registration, and
 * waitFor and settle drive the main looper while the app's network replies arrive. startServer
 * launches stubs/StubServer.java as a child JVM, and fetch reads pages from it. callState and
 * smsService fake telephony by reaching into Robolectric's shadows and installing a proxy ISms
 * binder. RowsProvider serves fixed rows, and RecordingSmsManager keeps every multipart send in a
 * shared list that smsService empties.
 */
package com.jalvorix.smartagentsms

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.internal.telephony.ISms
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * What the tests need of the host: the registration stored as the licence gate stores it, the
 * server stand-in, the SMS service and time for the app's requests to come back.
 */
object Host {
    /**
     * Read on each use because Robolectric creates a new Application for every test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Stores a registration through the app's Analyzer, as the licence gate does, for a user of
     * its own so that the stand-in keeps each test's data apart.
     */
    fun register(): Analyzer {
        // A fixed ANDROID_ID lets tests compare the device id a screen shows; LicenceTest expects
        // exactly this value.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val analyzer = Analyzer(app)
        // nanoTime keeps each user apart; the contact is its last 10 digits, so 12345678901234
        // gives 5678901234.
        val user = System.nanoTime().toString()
        analyzer.save("user_authenticated", "paid_customer")
        analyzer.save("user_email", "agent$user@example.com")
        analyzer.save("user_contact", user.takeLast(10))
        return analyzer
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 15 s. Each pass idles the main looper, checks the condition, then sleeps
        // 25 ms so background threads can post replies. A timeout fails with the description.
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after idling, so a reply already posted counts on the first pass.
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    /** Lets the app's requests come back when there is nothing to see of them. */
    fun settle() {
        // Always waits the full 2 s; it is used where the expected result is that nothing changes.
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
    }

    /**
     * Depth first in child order, so a row's texts come out in layout order. Any TextView subclass
     * counts, and other leaves give nothing.
     */
    fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())

    // ------------------------------the server stand-in------------------------------
    private val server: URI get() = URI(app.getString(R.string.server_address))

    /** Starts stubs/StubServer.java once, on the port of the app's server_address setting. */
    fun startServer() {
        // A server already answering from an earlier test is reused, so one child serves the whole
        // run.
        if (answers()) return
        // Uses the test JVM's own java to run the single source file; the relative paths need the
        // module root as working directory.
        val stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/StubServer.java")
            .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
        // Kills the child when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { stub.destroy() })
        val end = System.currentTimeMillis() + 60000
        // Polls for up to 60 s. A dead child or the deadline fails at once, and waitFor(200 ms)
        // serves as the sleep but returns early if the child exits.
        while (!answers()) {
            if (!stub.isAlive || System.currentTimeMillis() > end) fail("the server stand-in did not start")
            stub.waitFor(200, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Any failure to connect counts as not answering.
     */
    private fun answers() = try {
        Socket(server.host, server.port).close()
        true
    } catch (e: Exception) {
        false
    }

    /** What the stand-in answers a GET of this address, or of this path below the server. */
    fun fetch(address: String): String {
        // resolve joins a path onto the server address and leaves a full URL as it is. An error
        // status makes inputStream throw.
        val connection = server.resolve(address).toURL().openConnection() as HttpURLConnection
        // Decoded with the platform default charset.
        return connection.inputStream.use { String(it.readBytes()) }
    }

    // ------------------------------the phone------------------------------
    /**
     * A change of call state as the phone makes it: the state and the caller's number are stored,
     * every call-state listener is told of them, as the telephony service does (the host's shadow
     * would pass no number outside ringing), then the phone-state broadcast goes to the manifest's
     * receivers.
     */
    fun callState(state: Int, number: String) {
        // Stored on the shadow so that getCallState and the incoming number agree with what
        // listeners are told.
        val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
        ReflectionHelpers.setField(phone, "callState", state)
        ReflectionHelpers.setField(phone, "incomingPhoneNumber", number)
        // getListenersForFlags is a private shadow method, reached by reflection. toList copies
        // the listeners before any callback runs.
        ReflectionHelpers.callInstanceMethod<Iterable<PhoneStateListener>>(phone, "getListenersForFlags",
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, PhoneStateListener.LISTEN_CALL_STATE))
            .toList().forEach { it.onCallStateChanged(state, number) }
        // The broadcast follows the listeners, and idling delivers it and runs the work it posts
        // before returning.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ------------------------------the SMS service------------------------------
    /** A phone's SMS service, which SmsManager.divideMessage asks. */
    fun smsService() {
        // Emptied so each test sees only its own sends.
        RecordingSmsManager.sent.clear()
        val binder = android.os.Binder()
        // Every ISms call is answered by its return type: a binder for IBinder, 1 for int, false
        // for boolean, and null for anything else.
        val service = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        } as ISms
        // Registered under "isms", the service name the SMS code looks up.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, service)
    }
}

/**
 * A content provider of the host (the call log, the phone book) that answers every query with
 * these rows.
 */
open class RowsProvider(private val columns: Array<String>, private val rows: List<Array<Any?>>) : ContentProvider() {
    /**
     * Returning true marks the provider as loaded.
     */
    override fun onCreate() = true
    /**
     * The uri, projection, selection and sort are all ignored, and each query gets a new cursor
     * that starts at the first row.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
        MatrixCursor(columns).apply { rows.forEach { addRow(it) } }
    override fun getType(uri: Uri) = null
    /**
     * Reads only: insert gives null, and delete and update report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/**
 * Records every multipart SMS the app sends, where ShadowSmsManager keeps only the last. Every
 * test has it (robolectric.properties), as SmsManager keeps one instance.
 */
@Implements(SmsManager::class)
class RecordingSmsManager : ShadowSmsManager() {
    companion object {
        /**
         * Static and shared by every instance and test; smsService clears it.
         */
        val sent = ArrayList<Pair<String, String>>()
    }

    @Implementation
    override fun sendMultipartTextMessage(
        destinationAddress: String, scAddress: String?, parts: ArrayList<String>,
        sentIntents: ArrayList<android.app.PendingIntent>?, deliveryIntents: ArrayList<android.app.PendingIntent>?
    ) {
        // Joining the parts with no separator restores the full text split by divideMessage. The
        // recording comes before the superclass keeps its own last-message record.
        sent.add(destinationAddress to parts.joinToString(""))
        super.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents)
    }
}
