package com.example.bluetoothinfo

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
	private val handOverHandler = Handler(Looper.getMainLooper())

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)

		// Values 0 and 1 are the open and close transition types; zero animation ids suppress the
		// animation.
		if (Build.VERSION.SDK_INT >= 34) {
			overrideTransitionCompat(0)
		}

		// Keep the splash screen visible for ~1.2s, then navigate
		// Posted on handOverHandler, so leaving or recreating the splash cancels it in onDestroy.
		handOverHandler.postDelayed({
			startActivity(Intent(this, MainActivity::class.java))
			if (Build.VERSION.SDK_INT >= 34) {
				overrideTransitionCompat(1)
			}
			// Finishing keeps Back from returning to the splash.
			finish()
		}, 1200)
	}

	override fun onDestroy() {
		super.onDestroy()
		handOverHandler.removeCallbacksAndMessages(null)
	}

	@Suppress("DEPRECATION")
	private fun overrideTransitionCompat(transition: Int) {
		if (Build.VERSION.SDK_INT >= 34) {
			overrideActivityTransition(transition, 0, 0)
		} else {
			overridePendingTransition(0, 0)
		}
	}
}
