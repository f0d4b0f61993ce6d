/*
 * Wakes the screen, shows over the lock screen and starts the intent passed in the next extra,
 * asking the keyguard to dismiss first when it is locked. open launches it, and trusted reports a
 * showing keyguard on an unlocked device.
 */
package io.dalnero.zap

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

/**
 * Shows over the lock screen, asks the keyguard to step aside if it is locked, then starts the
 * intent it was given and finishes.
 */
class ZapUnlockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // With no next intent there is nothing to start, so the activity just finishes.
        val next = intent.getParcelableExtra<Intent>(EXTRA_NEXT) ?: return finish()
        val keyguard = getSystemService(KeyguardManager::class.java)
        // If there is no keyguard service or it is not locked, the intent starts right away.
        if (keyguard == null || !keyguard.isKeyguardLocked) return go(next)
        keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() = go(next)
            // On an error or a cancel, the activity finishes without starting the intent.
            override fun onDismissError() {
                Log.w(TAG, "lock screen did not step aside")
                finish()
            }

            override fun onDismissCancelled() = finish()
        })
    }

    private fun go(next: Intent) {
        // A failed start is only logged, and the activity finishes either way.
        runCatching { startActivity(next) }.onFailure { Log.w(TAG, "WhatsApp did not open", it) }
        finish()
    }

    companion object {
        private const val TAG = "ZapUnlock"
        private const val EXTRA_NEXT = "next"

        /** True when the keyguard is showing but the device itself is not locked. */
        fun trusted(context: Context): Boolean {
            val keyguard = context.getSystemService(KeyguardManager::class.java) ?: return false
            return keyguard.isKeyguardLocked && !keyguard.isDeviceLocked
        }

        fun open(context: Context, next: Intent) {
            // NEW_TASK is required because the given context may not be an activity.
            context.startActivity(
                Intent(context, ZapUnlockActivity::class.java)
                    .putExtra(EXTRA_NEXT, next)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
                    ),
            )
        }
    }
}
