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

		// Zero animation ids suppress the animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			overrideTransitionCompat(OVERRIDE_TRANSITION_OPEN)
		}

		// Keep the splash screen visible for ~1.2s, then navigate
		// Posted on handOverHandler, so leaving or recreating the splash cancels it in onDestroy.
		handOverHandler.postDelayed({
			startActivity(Intent(this, MainActivity::class.java))
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				overrideTransitionCompat(OVERRIDE_TRANSITION_CLOSE)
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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			overrideActivityTransition(transition, 0, 0)
		} else {
			overridePendingTransition(0, 0)
		}
	}
}
