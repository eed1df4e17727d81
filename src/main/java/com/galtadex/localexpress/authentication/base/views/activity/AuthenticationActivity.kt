package com.galtadex.localexpress.authentication.base.views.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.galtadex.localexpress.R

/**
 * Plain stand-in: sign-in is not described by the app's files, so this screen only says
 * that sign-in is not available in this build. A signed-in session starts from a token stored
 * through LocalExpressPrefs.
 */
class AuthenticationActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, AuthenticationActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_authentication)
        findViewById<Button>(R.id.closeButton).setOnClickListener {
            finish()
        }
    }
}
