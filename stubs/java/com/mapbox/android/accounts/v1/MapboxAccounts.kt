// Stand-in for the accounts service that issues end-user ids and tokens; the service itself can't
// be had here. Ids are random; tokens are built from the user id and the time of the call.
package com.mapbox.android.accounts.v1

import java.util.UUID

object MapboxAccounts {

    fun obtainEndUserId(): String = UUID.randomUUID().toString().replace("-", "")

    fun obtainVisionSkuUserToken(userId: String): String = token("vision", userId)

    fun obtainVisionFleetSkuUserToken(userId: String): String = token("vision-fleet", userId)

    private fun token(sku: String, userId: String) = "$sku.$userId.${System.currentTimeMillis()}"
}
