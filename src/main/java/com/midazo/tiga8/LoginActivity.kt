/*
 * Shows the login layout and opens RegisterActivity at step "1" when the register button is
 * pressed. It passes pubIP, httpUri and newtab as empty strings, which the sign-up screens hand on
 * unchanged to step 2 and MainActivity.
 */
package com.midazo.tiga8

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val btnRegister = this.findViewById<Button>(R.id.btnRegister)
        btnRegister.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra("step", "1")
            intent.putExtra("pubIP", "")
            intent.putExtra("httpUri", "")
            intent.putExtra("newtab", "")
            startActivity(intent)
        }
    }
}
