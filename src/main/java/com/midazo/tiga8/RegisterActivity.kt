/*
 * Runs a two-screen sign-up flow in one activity class, with the "step" extra choosing which
 * screen a given instance builds. Step one gathers username, password and referral, and passes
 * them as extras to a new instance for step two, together with pubIP, httpUri and newtab. Step two
 * fills a currency spinner from the server, checks contact details, date of birth, currency and
 * terms, then posts a signup; a success code starts a login post at once, whose session data is
 * RSA-encrypted and handed to MainActivity. Every request goes through one lazily created Volley
 * queue that onDestroy stops. Server result codes become localized alert dialogs using the
 * language fixed in attachBaseContext.
 */
package com.midazo.tiga8

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.midazo.tiga8.adapter.CustomAdapter
import com.midazo.tiga8.adapter.MyPreference
import com.midazo.tiga8.adapter.UserModel
import com.midazo.tiga8.adapter.WrapperLanguage

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {
    lateinit var myPreference: MyPreference
    /**
     * Counts register taps so that only the first tap in a two-second window sends a request;
     * delayed handlers set it back to 0.
     */
    var countClick = 0
    val CRYPTO_METHOD = "RSA"
    val CRYPTO_BITS = 2048
    /**
     * PKCS#1 v1.5 padding limits the plaintext to the key length in bytes minus 11, so a 2048-bit
     * key accepts at most 245 bytes per doFinal call in encrypt.
     */
    val CRYPTO_TRANSFORM = "RSA/ECB/PKCS1Padding"
    /**
     * Set in attachBaseContext, with "in" rewritten as "id"; validators and message methods wrap
     * the context with it to fetch localized strings.
     */
    var langs = ""
    /**
     * Filled by generateCaptchas with four random digits.
     */
    var rndCode = ""
    /**
     * Holds the selected currency id; "0" means none yet, which isStep2Valid rejects and the
     * delayed retry in onCreate checks.
     */
    var curId: String = "0"
    /**
     * httpUri, newtab and pubIP come from the launching intent and are passed on unchanged to step
     * two and then to MainActivity.
     */
    var httpUri = ""
    var newtab = ""
    var pubIP = ""
    /**
     * Date of birth as year-month-day text, written by clickDataPicker; it stays empty until a
     * date is picked, and isStep2Valid rejects that.
     */
    var dob = ""
    /**
     * Flipped on every click of the terms checkbox instead of being read from the box's checked
     * state; it starts as true.
     */
    var boolTerm = true
    // One request queue for the screen, stopped when it is destroyed
    private val queue = lazy { Volley.newRequestQueue(this) }
    /**
     * Only "1" and "2" for the step extra set up a layout and listeners; any other value,
     * including the "null" text a missing extra becomes, runs neither branch.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreen()

        // Calling toString on a missing extra gives the text "null", so the comparisons below need
        // no null check.
        val step = intent.getStringExtra("step").toString()
        if(step == "1"){
            pubIP = intent.getStringExtra("pubIP").toString()
            httpUri = intent.getStringExtra("httpUri").toString()
            newtab = intent.getStringExtra("newtab").toString()
            setContentView(R.layout.activity_register1)

            // A tap on the form background reapplies the full-screen flags and hides the keyboard,
            // bringing back immersive mode after a text field has changed the system bars.
            val loginLayout = this.findViewById<LinearLayout>(R.id.lnRegisterForm1)
            loginLayout.setOnClickListener {
                setFullScreen()
                hideKeyboard()
            }
            val btnBack = this.findViewById<ImageView>(R.id.btnBack1)
            btnBack.setOnClickListener {
                // Both back controls open LoginActivity and finish this instance, and the
                // overridden finish plays the reverse slide.
                val intentII = Intent(this, LoginActivity::class.java)
                startActivity(intentII)
                this.finish()
            }
            val btnBackII = this.findViewById<Button>(R.id.btnBackII1)
            btnBackII.setOnClickListener {
                val intentII = Intent(this, LoginActivity::class.java)
                startActivity(intentII)
                this.finish()
            }

            val btnRegisterStep1 = this.findViewById<Button>(R.id.btnNext)
            btnRegisterStep1.setOnClickListener {
                val tmpUsername = findViewById<EditText>(R.id.txtaccname).text.toString()
                val tmpPwd = findViewById<EditText>(R.id.txtpwd).text.toString()
                val tmpConPwd = findViewById<EditText>(R.id.txtconpwd).text.toString()
                val tmpRef = findViewById<EditText>(R.id.txtreferal).text.toString()
                // Credentials are forwarded only once validation passes; this instance is not
                // finished, so it stays on the back stack behind step two.
                if(isStep1Valid(tmpUsername,tmpPwd,tmpConPwd)) {
                    val intents = Intent(this, RegisterActivity::class.java)
                    intents.putExtra("step", "2")
                    intents.putExtra("tmpUsername", tmpUsername)
                    intents.putExtra("tmpPwd", tmpPwd)
                    intents.putExtra("tmpRef", tmpRef)
                    intents.putExtra("pubIP", pubIP)
                    intents.putExtra("httpUri", httpUri)
                    intents.putExtra("newtab", newtab)
                    startActivity(intents)
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        }else if(step == "2"){
            setContentView(R.layout.activity_register2)

            val loginLayout = this.findViewById<LinearLayout>(R.id.lnRegisterForm2)
            loginLayout.setOnClickListener {
                setFullScreen()
                hideKeyboard()
            }
            pubIP = intent.getStringExtra("pubIP").toString()
            httpUri = intent.getStringExtra("httpUri").toString()
            newtab = intent.getStringExtra("newtab").toString()
            // Currencies load here only when the connection check passes; the delayed block
            // further down gives one more attempt.
            val cd = ConnectionDetector()
            if (cd.isConnected(this)) {
                loadCurrency()
            }
            val btnBack = this.findViewById<ImageView>(R.id.btnBack2)
            btnBack.setOnClickListener {
                val intentII = Intent(this, LoginActivity::class.java)
                startActivity(intentII)
                this.finish()
            }

            // Taps are debounced: the first one validates and may send, and later taps inside the
            // window only schedule another reset.
            val btnRegister = this.findViewById<View>(R.id.btnRegisterProgress)
            btnRegister.setOnClickListener{
                val proRegister = this.findViewById<ProgressBar>(R.id.proRegister)
                proRegister.visibility = View.VISIBLE
                countClick += 1
                if(countClick == 1){
                    // Username, password and referral come from the extras step one placed on this
                    // intent, not from fields in this layout.
                    val usernames = intent.getStringExtra("tmpUsername").toString()
                    val passwords = intent.getStringExtra("tmpPwd").toString()
                    val referrals = intent.getStringExtra("tmpRef").toString()
                    val email = findViewById<EditText>(R.id.txtEmail).text.toString()
                    val bankacc = findViewById<EditText>(R.id.txtBankAcc).text.toString()
                    val tel = findViewById<EditText>(R.id.txtPhoneNum).text.toString()
                    if(isStep2Valid(bankacc,email,curId,tel,dob)) {
                        registerRequest(this, usernames, passwords, curId, pubIP, referrals,email, bankacc, dob, tel)
                        // A sent request keeps taps blocked for two seconds, while a validation
                        // failure resets the counter at once so the user can fix a field and tap
                        // again.
                        Handler().postDelayed({ countClick = 0 }, 2000)
                    }else{
                        countClick = 0
                    }
                }else{
                    // Example: a tap at 0 s sends and schedules a reset at 2 s; a tap at 1 s sees
                    // countClick at 2, sends nothing, and schedules another reset at 3 s.
                    Handler().postDelayed({ countClick = 0 }, 2000)
                }
                // The progress bar is hidden on a fixed delay, whether or not the response has
                // arrived.
                Handler().postDelayed({
                    val proRegister = this.findViewById<ProgressBar>(R.id.proRegister)
                    proRegister.visibility = View.GONE
                }, 2000)
            }
            // Runs once, four seconds after creation; no further retries are scheduled after this
            // one.
            Handler().postDelayed({
                // Retry loading currencies if none was selected yet
                if(curId == "0" && cd.isConnected(this)) {
                    loadCurrency()
                }
            }, 4000)

            val btnBoolTerm = this.findViewById<CheckBox>(R.id.accept_term)
            btnBoolTerm.setOnClickListener{
                boolTerm = !boolTerm
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun clickDataPicker(view: View) {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
            this,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                // Display selected date on the date button
                val days = if(dayOfMonth < 10) "0$dayOfMonth" else dayOfMonth.toString()
                // Calendar months are zero-based, so one is added, and month and day are
                // zero-padded: year 1990, monthOfYear 2, day 5 gives "1990-03-05".
                val month = if((monthOfYear+1) < 10) "0${monthOfYear+1}" else (monthOfYear+1).toString()
                val years = year.toString()
                // Both isStep2Valid and the signup parameters read this field, so a date must be
                // picked before registering.
                dob  = years+"-"+month+"-"+days
                val dates = this.findViewById<Button>(R.id.btnDate)
                dates.text = dob
            },
            year,
            month,
            day
        )
        datePickerDialog.show()
    }

    /**
     * Posts the signup form; code "1" chains straight into loginRequest with the same username,
     * password and IP to sign the new account in, and any other code goes to showMessageRegister.
     */
    private fun registerRequest(context: Context, usernames: String, passwords: String, currencyIds: String, ips: String, referrals: String, email: String, bankacc: String, dob: String, tel: String) {
        val url = "https://api.gameportal.example/index.php?page=signup_submitter"
        val que = queue.value
        val listener =
            Response.Listener<String> { response ->
                if (response != null) {
                    // A body that fails to parse becomes an empty object, whose optString returns
                    // "", which reaches the default branch of showMessageRegister.
                    val jsonObj = try { JSONObject(response) } catch (err: JSONException) { JSONObject() }
                    val code = jsonObj.optString("code")
                    if (code == "1"){
                        loginRequest(this, usernames, passwords, ips)
                    }else{
                        showMessageRegister(code)
                    }
                }
            }
        val errorListener =
            Response.ErrorListener { error ->
                // handle error response
                Log.d("888", error.message.toString())
                // Transport failures show message "1", the no-internet dialog, not a
                // signup-specific message.
                showMessageLogin("1")
            }
        val postRequest1: StringRequest = object : StringRequest(
            Method.POST, url,
            listener,
            errorListener
        ) {
            // Volley calls getParams when it builds the form-encoded POST body, so the values come
            // from the arguments captured when this method ran.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val gApp = GlobalVariable()
                // The ip field joins the given IP and gApp.fromWhere with " - ", and fromWhere is
                // also sent alone as "from".
                val IPs = ips + " - " + gApp.fromWhere
                params["web_id"] = gApp.gweb_id
                params["useracc"] = usernames
                params["password"] = passwords
                params["currency"] = currencyIds
                params["captcha"] = "1234"
                params["ip"] = IPs
                params["from"] = gApp.fromWhere
                params["referrall_id"] = referrals
                params["email"] = email
                params["bankaccount"] = bankacc
                params["dob"] = dob
                params["tel"] = tel
                return params
            }
        }
        que.add(postRequest1)
    }

    /**
     * Posts the credentials; on code "1" it stores the username and a password hash, builds a
     * token string, RSA-encrypts it with gApp.pubKey and opens MainActivity with it, finishing
     * this screen.
     */
    fun loginRequest(context: Context,username: String, password: String,pip: String){
        val url = "https://api.gameportal.example/index.php?page=login_submitter"
        val que = queue.value
        val listener =
            Response.Listener<String> { response ->
                if (response != null) {
                    val gson = Gson()
                    // If parsing fails or Gson returns null, a fallback with an empty code is
                    // used, so showMessageLogin shows its default dialog.
                    val myjson = try { gson.fromJson(response, UserEntity.MineUserInfo::class.java) } catch (err: JsonSyntaxException) { null }
                        ?: UserEntity.MineUserInfo("", UserEntity.MineUserData("", ""))
                    val code = myjson.code
                    if (code == "1"){
                        val gApp = GlobalVariable()
                        val mysess = myjson.data.session_id
                        val userids = myjson.data.user_id
                        savePreferences(username, password)
                        // Field order is web id, username, password, IP, fromWhere, session id and
                        // user id, separated by "**".
                        val combined = "${gApp.gweb_id}**$username**$password**$pip**${gApp.fromWhere}**$mysess**$userids"
                        try {
                            // 2048-bit RSA gives 256 bytes of ciphertext, which Base64 encodes to
                            // 344 characters; then "+", "/" and "=" are swapped for ".", "_" and
                            // "-", and the line breaks that Base64.DEFAULT inserts are left as
                            // they are.
                            val keys = encrypt(combined,gApp.pubKey).replace("+",".").replace("/","_").replace("=","-")
                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("userid", userids)
                            intent.putExtra("sessid", mysess)
                            intent.putExtra("keys", keys)
                            intent.putExtra("httpUri", httpUri)
                            intent.putExtra("newtab", newtab)
                            intent.putExtra("created", "ok")
                            startActivity(intent)
                            finish()
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            countClick = 0

                        }catch(err : Exception){
                            Log.d("888key", err.message.toString())
                        }
                    }else{
                        showMessageLogin(code)
                    }
                }
            }
        val errorListener =
            Response.ErrorListener { error ->
                // handle error response
                Log.d("888", error.message.toString())
                // Login transport errors use "0", the failed-login dialog, while signup transport
                // errors use "1".
                showMessageLogin("0")
            }
        val postRequest1: StringRequest = object : StringRequest(
            Method.POST, url,
            listener,
            errorListener
        ) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val gApp = GlobalVariable()
                val IPs = pip + " - " + gApp.fromWhere
                params["username"] = username
                params["password"] = password
                params["web_id"] = gApp.gweb_id
                params["IP"] = IPs
                params["from"] = gApp.fromWhere
                return params
            }
        }
        que.add(postRequest1)
    }

    /**
     * Checks connectivity first, then the fields in order, showing the alert for only the first
     * failure and focusing that field; passwords must match exactly.
     */
    private fun isStep1Valid(username: String, password: String, conpwd: String): Boolean {
        val context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        val cd = ConnectionDetector()
        if(cd.isConnected(this)) {
            if (username.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_username))
                findViewById<EditText>(R.id.txtaccname).requestFocus()
                return false
            } else if (password.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_password))
                findViewById<EditText>(R.id.txtpwd).requestFocus()
                return false
            } else if (conpwd.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_confirm_password))
                findViewById<EditText>(R.id.txtconpwd).requestFocus()
                return false
            } else if (password != conpwd && password != "") {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.your_password_not_match))
                findViewById<EditText>(R.id.txtconpwd).requestFocus()
                return false
            }
            return true
        }else {
            showMessageLogin("1")
            return false
        }
    }

    /**
     * Checks only for emptiness, not format, in this order: bank account, email, currency, phone,
     * date of birth, then terms; only the text fields and the date button get focus.
     */
    private fun isStep2Valid(bankAcc: String, email: String, currencyId: String,tel: String, dob: String): Boolean {
        val context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        val cd = ConnectionDetector()
        if(cd.isConnected(this)) {
            if (bankAcc.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Bank_account_unavailable))
                findViewById<EditText>(R.id.txtBankAcc).requestFocus()
                return false
            } else if (email.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Please_enter_your_valid_email))
                findViewById<EditText>(R.id.txtEmail).requestFocus()
                return false
            }else if (currencyId == "0") {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_currency))
                return false
            }else if (tel.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Please_enter_your_valid_phone_number))
                findViewById<EditText>(R.id.txtPhoneNum).requestFocus()
                return false
            }else if (dob.isEmpty()) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.please_enter_data_dob))
                findViewById<Button>(R.id.btnDate).requestFocus()
                return false
            }else if (!boolTerm) {
                alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Valid_Term))
                return false
            }
            return true
        }else {
            showMessageLogin("1")
            return false
        }
    }
    /**
     * Builds a four-digit string from digits 0 to 9; they are joined as text, so leading zeros
     * stay, as in "0472".
     */
    private fun generateCaptchas(){
        rndCode = ""
        val rnds = (0..9).random().toString()
        val rnd2 = (0..9).random().toString()
        val rnd3 = (0..9).random().toString()
        val rnd4 = (0..9).random().toString()
        rndCode = rnds + rnd2 + rnd3 + rnd4
    }
    /**
     * Called before onCreate, so myPreference and langs are set before any validation or dialog; a
     * null stored language throws at the "!!" below.
     */
    override fun attachBaseContext(newBase: Context) {
        myPreference = MyPreference(newBase)
        val lang = myPreference.language
        // Only langs gets "id"; the base context is wrapped with the stored value as it is.
        if(lang == "in"){
            langs = "id"
        }else{
            langs = lang.toString()
        }
        super.attachBaseContext(WrapperLanguage.wrap(newBase, lang!!))
    }
    /**
     * Turns a result code into a localized title and message; unknown codes, including "" from
     * unparsed responses, get the fixed default dialog. The validators also use "1" for the
     * no-connection case.
     */
    fun showMessageLogin(msg: String) {
        val context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        if(msg == "0"){
            alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Failed_to_Login))
        }else if(msg == "1"){
            alertDialog(resour.getString(R.string.No_internet_connection), resour.getString(R.string.Please_turn_on_your_internet))
        }else if(msg == "2"){
            alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Please_input_again))
        }else if(msg == "3"){
            alertDialog(resour.getString(R.string.Data_empty), resour.getString(R.string.Please_input_your_data))
        }else if(msg == "-1"){
            alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Username_or_password_malformed_input))
        }else if(msg == "-2"){
            alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Username_and_password_not_match))
        }else if(msg == "-3"){
            alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Empty_some_data_requirement))
        }else if(msg == "-4"){
            alertDialog(resour.getString(R.string.Please_waiting), resour.getString(R.string.Loginmany))
        }else if(msg == "-5"){
            alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.Captcha_not_match))
        }else if(msg == "-22"){
            alertDialog(resour.getString(R.string.Incorrect), resour.getString(R.string.User_suspended))
        }else{
            alertDialog("Defualt!", "Defualt")
        }
    }
    override fun onDestroy() {
        // Checking isInitialized first means a screen that never made a request does not create a
        // queue just to stop it.
        if (queue.isInitialized()) queue.value.stop()
        super.onDestroy()
    }
    override fun finish() {
        // Every call to finish, including those from the back controls, applies the reverse slide
        // animation.
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }
    /**
     * Turns signup result codes into localized warnings; unlisted codes, "" included, show the
     * default dialog.
     */
    fun showMessageRegister(msg: String) {
        val context = WrapperLanguage.wrap(this, langs)
        val resour = context.resources
        if(msg == "-1"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.User_names_containing_special_symbols))
        }else if(msg == "-2"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Bank_account_unavailable))
        }else if(msg == "-3"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Incorrect_information))
        }else if(msg == "-4"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Username_has_been_used))
        }else if(msg == "-5"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Bank_account_number_has_been_used))
        }else if(msg == "-6"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Phone_number_has_been_used))
        }else if(msg == "-7"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Field_referral_cannot_empty))
        }else if(msg == "-9"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Full_name_has_been_used))
        }else if(msg == "-10"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Bank_account_name_has_been_used))
        }else if(msg == "-11"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Email_has_been_used))
        }else if(msg == "-12"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Invalid_phone_number))
        }else if(msg == "-13"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Invalid_verification_code))
        }else if(msg == "-20"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Line_can_only_contain_alphanumeric))
        }else if(msg == "-30"){
            alertDialog(resour.getString(R.string.Warnning), resour.getString(R.string.Invalid_contact_number))
        }else{
            alertDialog("Defualt!", "Defualt")
        }
    }
    /**
     * Inflates a custom layout, shows the dialog, then fills the title and content into the
     * inflated views, which the shown dialog already displays.
     */
    fun alertDialog(setT: String, msg: String) {
        val mDView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_internet, null)
        val mBuilder = AlertDialog.Builder(this)
            .setView(mDView)
        val mAlertDialog = mBuilder.show()
        val title = mDView.findViewById<TextView>(R.id.tvTitle)
        title.text = setT
        val content = mDView.findViewById<TextView>(R.id.tvContent)
        content.text = msg
        // Size is set after show, in raw pixels rather than dp, and the transparent background
        // lets the layout's own shape show through.
        mAlertDialog.window!!.setLayout(700, 600)
        mAlertDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT))

        val btnCloseInternet = mDView.findViewById<Button>(R.id.btnCloseInternet)
        // The close button only dismisses; the cancel button and back-press cancelling also
        // reapply full-screen mode.
        btnCloseInternet.setOnClickListener {
            mAlertDialog.dismiss()
        }
        val btnCancel = mDView.findViewById<Button>(R.id.btnCancel)
        btnCancel.setOnClickListener {
            mAlertDialog.dismiss()
            setFullScreen()
        }
        mAlertDialog.setOnCancelListener{
            setFullScreen()
        }
    }
    /**
     * Fetches bank info, keeps entries of type "2", drops repeated currency names and binds the
     * rest to the spinner; a selection writes curId. An entry missing a key makes getString throw
     * JSONException, which is not caught here.
     */
    private  fun loadCurrency(){
        // Created for each call, so every successful load builds a fresh list and a new adapter.
        val lists = ArrayList<UserModel>()
        val url = "https://api.gameportal.example/index.php?page=get_bankinfo"
        val que = queue.value
        val listener =
            Response.Listener<String> { response ->
                if (response != null) {
                    val root = try { JSONObject(response) } catch (err: JSONException) { JSONObject() }
                    val code = root.optString("code")
                    val data = root.optJSONArray("data") ?: JSONArray()
                    val list = ArrayList<UserModel>()
                    if (code == "1"){
                        val len = data.length()
                        for (i in 0 until len){
                            val value = data.getJSONObject(i)
                            val cur_id = value.getString("currency")
                            val cur_name = value.getString("currency_name")
                            val type = value.getString("type")
                            if(type == "2") {
                                list.add(UserModel(cur_id, cur_name))
                            }
                        }
                        // Deduplicates by name and keeps the first id: entries (10, "USD"), (11,
                        // "USD"), (12, "EUR") give USD with id 10 and EUR with id 12.
                        for (i in 0 until list.size){
                            if(!contains(lists, list[i].name)){
                                lists.add(UserModel(list[i].id, list[i].name))
                            }
                        }
                        val mAdapter = CustomAdapter(this, lists)
                        this.findViewById<Spinner>(R.id.spnCurrency).adapter = mAdapter
                        // A Spinner reports its initial position once laid out, so curId usually
                        // takes the first entry's id without any user action.
                        this.findViewById<Spinner>(R.id.spnCurrency).onItemSelectedListener =  object : AdapterView.OnItemSelectedListener {
                            override fun onNothingSelected(parent: AdapterView<*>?) {

                            }
                            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                curId = lists[position].id
                            }
                        }
                    }
                }else {
                    Log.d("88888", "Data Empty!")
                }
            }
        val errorListener =
            Response.ErrorListener { error ->
                // handle error response
                Log.d("88888", error.message.toString())
            }
        val postRequest1: StringRequest = object : StringRequest(
            Method.POST, url,
            listener,
            errorListener
        ) {
            // Only web_id is sent; the server decides which currencies to return.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                val gApp = GlobalVariable()
                params["web_id"] = gApp.gweb_id
                return params
            }
        }
        que.add(postRequest1)
    }
    /**
     * Linear scan with case-sensitive exact equality on the name.
     */
    fun contains(list : ArrayList<UserModel>, names: String): Boolean {
        list.forEach {
            if (it.name.equals(names)) {
                return true
            }
        }
        return false
    }
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    fun encrypt(message: String,key: String): String {
        val pubKey = key.toPublickey()
        val cipher = Cipher.getInstance(CRYPTO_TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, pubKey)
        }
        // doFinal throws IllegalBlockSizeException when the UTF-8 message is longer than the
        // padding limit for the key, 245 bytes at 2048 bits.
        val encryptedBytes = cipher.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
    }
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun String.toPublickey(): PublicKey {
        val keyBytes: ByteArray = Base64.decode(this,Base64.DEFAULT)
        val spec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance(CRYPTO_METHOD)
        return keyFactory.generatePublic(spec)
    }
    // Keeps the username and a salted hash of the password, never the password itself
    fun savePreferences(username: String, password: String) {
        // getPreferences uses a file private to this activity, so other activities do not read
        // these values through their own getPreferences.
        val pref = getPreferences(Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("username", username)
        // PBKDF2 with HMAC-SHA1 over 10000 iterations, with the username's UTF-8 bytes as salt,
        // gives 256 bits, that is 32 bytes, stored as 44 Base64 characters without line breaks.
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec(password.toCharArray(), username.toByteArray(StandardCharsets.UTF_8), 10000, 256)).encoded
        editor.putString("password", Base64.encodeToString(hash, Base64.NO_WRAP))
        editor.apply()
    }
    // Hides the soft keyboard for the focused view and keeps it hidden
    private fun AppCompatActivity.hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
        // The soft-input mode is set even when no view has focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    /**
     * Sets immersive sticky flags so status and navigation bars stay hidden and reappear only
     * briefly on a swipe; it is reapplied after taps and dialogs that can bring the bars back.
     */
    private fun setFullScreen(){
        window.decorView.apply {
            systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }
}
