/*
 * Build facts and the small contracts that app-wide services share.
 */
package com.alredex.fuckets100.core.common

data class AppBuildInfo(
    val applicationId: String,
    val versionCode: Int,
    val versionName: String,
    val expectedPackageName: String,
    val expectedSignatureSha256: String,
)

// Drops cached authorizations when the signed-in account changes.
interface AuthCacheInvalidator {
    fun invalidateAuthCache()
}

// Account access as other modules see it.
interface AccountAccess
