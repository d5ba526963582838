/*
 * Keeps vision SKU tokens fresh. Impl derives both tokens from a stored end-user id during
 * construction, then reposts a Runnable on its Handler every hour to derive them again. The obtain
 * methods just return the cached strings. With the default Handler, every refresh after the first
 * runs on the main thread.
 */
package com.mapbox.vision.mobile.core.account

import android.os.Handler
import android.os.Looper

import com.mapbox.android.accounts.v1.MapboxAccounts
import com.mapbox.vision.mobile.core.platform.TokensProvider
import com.mapbox.vision.mobile.core.prefs.UserPrefs

import java.util.concurrent.TimeUnit

internal interface AccountManager {
    fun obtainSkuToken(): String

    fun obtainFleetSkuToken(): String

    class Impl(
        private val prefs: UserPrefs = UserPrefs.Impl,
        private val handler: Handler = Handler(Looper.getMainLooper())
    ) : AccountManager, TokensProvider {

        private var skuToken = ""

        private var fleetSkuToken = ""

        private val tokenScheduler = Runnable {
            resetAndRescheduleToken()
        }

        /**
         * tokenScheduler is declared above this block, so it is already set when the first
         * postDelayed schedules it.
         */
        init {
            resetAndRescheduleToken()
        }

        override fun obtainSkuToken(): String {
            return skuToken
        }

        override fun obtainFleetSkuToken(): String {
            return fleetSkuToken
        }

        private fun resetAndRescheduleToken() {
            refreshSkuTokens()

            handler.postDelayed(tokenScheduler, SKU_USER_TOKEN_LIFECYCLE_MILLIS)
        }

        private fun getUserId(): String {
            // A missing id is created and stored.
            return prefs.userId.get() ?: initAccountsUserId()
        }

        /**
         * Generates the id once and saves it, so later refreshes reuse the same id.
         */
        private fun initAccountsUserId(): String {
            val userId = MapboxAccounts.obtainEndUserId()
            prefs.userId.set(userId)
            return userId
        }

        private fun refreshSkuTokens() {
            val userId = getUserId()
            skuToken = MapboxAccounts.obtainVisionSkuUserToken(userId)
            fleetSkuToken = MapboxAccounts.obtainVisionFleetSkuUserToken(userId)
        }

        companion object {
            /**
             * One hour, or 3,600,000 ms, counted from the end of each refresh.
             */
            private val SKU_USER_TOKEN_LIFECYCLE_MILLIS = TimeUnit.HOURS.toMillis(1)
        }
    }
}
