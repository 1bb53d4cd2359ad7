/*
 * Robolectric tests walk the sign-up path from LoginActivity through RegisterActivity's two steps
 * to MainActivity, with PortalStub answering the portal's pages. One PortalStub serves the whole
 * class, so its accounts and faults are shared and each test registers under its own username.
 * Each screen is built from the intent that the previous screen started, then fields are filled
 * and buttons clicked directly. idleUntil pumps the main looper while answers arrive on other
 * threads. The checks cover the dialogs shown, the extras handed on, and what the portal stored.
 */
package com.midazo.tiga8

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.midazo.tiga8.adapter.MyPreference

import java.time.Duration

import javax.net.ssl.HttpsURLConnection

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import stubs.PortalStub

// The JDK's own TLS talks to the stand-in: Conscrypt as the first provider breaks its set-up
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RegisterActivityTest {
    companion object {
        lateinit var portal: PortalStub

        @BeforeClass @JvmStatic
        fun startPortal() {
            // Port 0 lets the system pick a free port, which port() then reports for the proxy
            // settings.
            portal = PortalStub(0)
            // These system properties send the JVM's HTTPS connections through the port PortalStub
            // listens on, for every test in the run.
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", portal.port().toString())
            // This socket factory trusts the self-signed certificate that PortalStub presents;
            // without it, every handshake made through HttpsURLConnection would fail.
            HttpsURLConnection.setDefaultSSLSocketFactory(portal.tls().socketFactory)
        }

        @AfterClass @JvmStatic
        fun stopPortal() = portal.stop()
    }

    /**
     * Polls every 10 ms and runs pending main-looper work between polls, so callbacks posted from
     * network threads get to run. It fails with "timed out" after 15 seconds; an answer taking 300
     * ms needs about 30 rounds.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T {
        // Checks that the intent names the expected screen before building it, so a wrong
        // transition fails here; setup() then creates, starts and resumes the activity.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private val connectivity get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    /**
     * A null NetworkInfo makes ConnectionDetector.isConnected false, because its null-safe check
     * compares the result with true.
     */
    private fun network(info: NetworkInfo?) = shadowOf(connectivity).setActiveNetworkInfo(info)

    // The latest dialog shows this title and message, and its button closes it
    private fun assertDialog(title: String, message: String) {
        // Every dialog checked here must use a layout with tvTitle, tvContent and
        // btnCloseInternet; otherwise findViewById gives null and the test fails.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(title, dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(message, dialog.findViewById<TextView>(R.id.tvContent).text.toString())
        dialog.findViewById<Button>(R.id.btnCloseInternet).performClick()
        assertFalse(dialog.isShowing)
    }

    private fun openStep1(): RegisterActivity {
        // Going through LoginActivity gives step 1 exactly the extras that its register button
        // puts: step "1" and three empty strings.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        click(login, R.id.btnRegister)
        return open(RegisterActivity::class.java, shadowOf(login).nextStartedActivity)
    }

    private fun step2Intent(username: String): Intent {
        val step1 = openStep1()
        // Matching passwords and a referral pass every step-1 check, so the click starts step 2.
        // The username varies per test to keep accounts apart in the shared portal.
        fill(step1, R.id.txtaccname to username, R.id.txtpwd to "secret1", R.id.txtconpwd to "secret1", R.id.txtreferal to "ref7")
        click(step1, R.id.btnNext)
        return shadowOf(step1).nextStartedActivity
    }

    private fun openStep2(username: String) = open(RegisterActivity::class.java, step2Intent(username))

    private fun chooseCurrency(step2: Activity, position: Int) {
        val spinner = step2.findViewById<Spinner>(R.id.spnCurrency)
        // The adapter is set only after the get_bankinfo answer arrives, so selecting earlier
        // would fail.
        idleUntil { spinner.adapter != null }
        spinner.setSelection(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun pickDate(step2: Activity, year: Int, month: Int, day: Int) {
        click(step2, R.id.btnDate)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months count from 0 here, so (1990, 0, 5) is 5 January 1990.
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun filledStep2(username: String) = fillStep2(openStep2(username))

    private fun fillStep2(step2: RegisterActivity) = step2.also {
        // Fills every step-2 field and picks USD and 1990-01-05, leaving accept_term as it starts;
        // registering succeeds on this alone.
        fill(step2, R.id.txtBankAcc to "123456", R.id.txtEmail to "neo@example.com", R.id.txtPhoneNum to "0812345")
        chooseCurrency(step2, 1)
        pickDate(step2, 1990, 0, 5)
    }

    // Sends a filled step 2 and waits for the screen that it opens
    private fun register(step2: Activity): Intent {
        click(step2, R.id.btnRegisterProgress)
        // The sign-up and login answers arrive on other threads, so the test waits until step 2
        // has started its next screen, and step 2 must also be finishing.
        idleUntil { shadowOf(step2).peekNextStartedActivity() != null }
        assertTrue(step2.isFinishing)
        return shadowOf(step2).nextStartedActivity
    }

    @Test
    fun loginOpensStepOne() {
        val step1 = openStep1()
        assertEquals("1", step1.intent.getStringExtra("step"))
        assertTrue(step1.findViewById<View>(R.id.txtaccname).isShown)
    }

    @Test
    fun stepOneRefusesWhatIsMissingOrDiffers() {
        val step1 = openStep1()
        // Step 1 checks the username, the password, the confirmation and whether the two passwords
        // match, in that order, and only then the network.
        val cases = listOf(
            Triple("", "a", "a") to R.string.please_enter_data_username,
            Triple("neo", "", "a") to R.string.please_enter_data_password,
            Triple("neo", "a", "") to R.string.please_enter_data_confirm_password,
            Triple("neo", "a", "b") to R.string.your_password_not_match)
        for ((input, message) in cases) {
            // All three fields are set each round, so no earlier case carries over. For example,
            // ("neo", "a", "b") passes the empty checks and fails on the mismatch.
            fill(step1, R.id.txtaccname to input.first, R.id.txtpwd to input.second, R.id.txtconpwd to input.third)
            click(step1, R.id.btnNext)
            assertDialog(step1.getString(R.string.Incorrect), step1.getString(message))
            assertNull(shadowOf(step1).nextStartedActivity)
        }
        // Only the confirmation changes, giving neo/a/a, which passes every field check, so the
        // missing network is what refuses.
        fill(step1, R.id.txtconpwd to "a")
        network(null)
        click(step1, R.id.btnNext)
        assertDialog(step1.getString(R.string.No_internet_connection), step1.getString(R.string.Please_turn_on_your_internet))
        assertNull(shadowOf(step1).nextStartedActivity)
    }

    @Test
    fun stepOneHandsItsInputToStepTwo() {
        val step2 = openStep2("trinity")
        val extras = listOf("step", "tmpUsername", "tmpPwd", "tmpRef", "pubIP", "httpUri", "newtab")
        // Step 2 gets step "2" plus step 1's input, and the three empty extras from LoginActivity
        // pass through unchanged.
        assertEquals(listOf("2", "trinity", "secret1", "ref7", "", "", ""), extras.map { step2.intent.getStringExtra(it) })
        assertTrue(step2.findViewById<View>(R.id.txtEmail).isShown)
    }

    @Test
    fun backControlsReturnToLogin() {
        // Each back control must send its own fresh screen to LoginActivity and finish it.
        val screens = listOf(openStep1() to R.id.btnBack1, openStep1() to R.id.btnBackII1, openStep2("morpheus") to R.id.btnBack2)
        for ((screen, back) in screens) {
            click(screen, back)
            assertEquals(LoginActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun currenciesOfTypeTwoOnceEachAndTheChoiceIsSent() {
        val step2 = filledStep2("tank")
        val adapter = step2.findViewById<Spinner>(R.id.spnCurrency).adapter
        // PortalStub sends five rows. THB is type 1 and left out, and IDR comes twice but is
        // listed once, leaving IDR, USD and MYR.
        assertEquals(listOf("IDR", "USD", "MYR"), (0 until adapter.count).map { adapter.getItem(it) })
        register(step2)
        // Position 1 is USD, whose currency id in PortalStub's list is "2"; the account keeps the
        // form fields as they were sent.
        assertEquals("2", portal.accounts["tank"]!!["currency"])
    }

    @Test
    fun datePickerSetsPaddedDateOfBirth() {
        val step2 = filledStep2("dozer")
        // Month 0 is shown as 01, with month and day padded to two digits; the same text is sent
        // as dob.
        assertEquals("1990-01-05", step2.findViewById<Button>(R.id.btnDate).text.toString())
        register(step2)
        assertEquals("1990-01-05", portal.accounts["dozer"]!!["dob"])
    }

    @Test
    fun stepTwoRefusesWhatIsMissingAndSendsNothing() {
        val intent = step2Intent("switch")
        val connected = connectivity.activeNetworkInfo
        // Step 2 opens with no network, which leaves its currency list empty until the retry, so
        // the currency check can be reached. The network is restored before that retry.
        network(null)
        val step2 = open(RegisterActivity::class.java, intent)
        network(connected)
        val incorrect = step2.getString(R.string.Incorrect)
        fun refuses(message: Int) {
            click(step2, R.id.btnRegisterProgress)
            assertDialog(incorrect, step2.getString(message))
        }
        // The checks run in order: bank account, email, currency, phone, date of birth, then
        // terms. Each fill fixes only the field just refused.
        refuses(R.string.Bank_account_unavailable)
        fill(step2, R.id.txtBankAcc to "123456")
        refuses(R.string.Please_enter_your_valid_email)
        fill(step2, R.id.txtEmail to "switch@example.com")
        refuses(R.string.please_enter_data_currency)
        // with no currency yet, step 2 asks the portal again after four seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        chooseCurrency(step2, 0)
        refuses(R.string.Please_enter_your_valid_phone_number)
        fill(step2, R.id.txtPhoneNum to "0812345")
        refuses(R.string.please_enter_data_dob)
        // This is 31 December 1999, since month 11 is December when months count from 0.
        pickDate(step2, 1999, 11, 31)
        // The terms check refuses after this click, so accept_term starts accepted; the other
        // tests register without touching it.
        click(step2, R.id.accept_term)
        refuses(R.string.Valid_Term)
        assertNull(shadowOf(step2).nextStartedActivity)
        // With no account named switch, no sign-up reached the portal.
        assertFalse(portal.accounts.containsKey("switch"))
    }

    @Test
    fun registeringLogsInAndOpensMainWithSealedKeys() {
        val step2 = filledStep2("neo")
        val main = register(step2)
        // PortalStub set user_id at sign-up, counting up from 1001 across the run.
        val userid = portal.accounts["neo"]!!["user_id"]
        val sessid = main.getStringExtra("sessid")
        assertEquals(listOf(userid, "", "", "ok"), listOf("userid", "httpUri", "newtab", "created").map { main.getStringExtra(it) })
        val keys = main.getStringExtra("keys")!!
        // The sealed keys hold no '+', '/' or '=', which matches decrypt: it maps '.', '_' and '-'
        // back to those before base64 decoding.
        assertFalse(keys.any { it in "+/=" })
        // With an empty pubIP the ip field is empty, so four asterisks stand together. For
        // example, session s and user id 1001 give "1**neo**secret1****android**s**1001".
        assertEquals("1**neo**secret1****android**$sessid**$userid", PortalStub.decrypt(keys))
        assertTrue(open(MainActivity::class.java, main).window.decorView.isShown)
        // The password must not be left in step 2's own preferences.
        assertFalse(step2.getPreferences(Context.MODE_PRIVATE).all.containsValue("secret1"))
    }

    @Test
    fun takenUsernameIsRefused() {
        val first = filledStep2("smith")
        register(first)
        val second = filledStep2("smith")
        // PortalStub answers the second sign-up of smith with code -4, which must show the
        // Username_has_been_used warning and start nothing.
        click(second, R.id.btnRegisterProgress)
        // Waits until a dialog with content is shown, since the answer arrives off the main
        // thread.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tvContent) != null }
        assertDialog(second.getString(R.string.Warnning), second.getString(R.string.Username_has_been_used))
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun unreadableAnswersAreShownAsFailures() {
        // A get_bankinfo answer with code 0 and no data leaves step 2 without currencies. Faults
        // are removed once served, so an empty map means the answer was read.
        portal.faults["get_bankinfo"] = "{\"code\":\"0\"}"
        val step2 = openStep2("oracle")
        idleUntil { portal.faults.isEmpty() }
        // the refused list leaves no currency, so step 2 asks again after four seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        fillStep2(step2)
        // Round one spoils signup_submitter. In round two that fault is gone, so the sign-up
        // stores oracle and the login answer is spoiled instead; either way the generic Defualt
        // dialog appears.
        for (page in listOf("signup_submitter", "login_submitter")) {
            portal.faults[page] = "<html>Service unavailable</html>"
            click(step2, R.id.btnRegisterProgress)
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertDialog("Defualt!", "Defualt")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        assertNull(shadowOf(step2).nextStartedActivity)
    }

    @Test
    fun dialogsFollowTheSavedLanguage() {
        // commit writes synchronously, so step 1 already reads "in" when it opens.
        RuntimeEnvironment.getApplication().getSharedPreferences(MyPreference.PREFERENCE_NAME, Context.MODE_PRIVATE)
            .edit().putString(MyPreference.LANGUAGE, "in").commit()
        val step1 = openStep1()
        // With every field empty, the first check, the username, refuses, now in Indonesian.
        click(step1, R.id.btnNext)
        assertDialog("Salah", "Silakan masukkan nama pengguna Anda")
    }
}
