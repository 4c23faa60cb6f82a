/*
 * App-wide services that AppModule provides and that no screen calls into yet.
 */
package com.alredex.fuckets100

import android.content.Context
import com.alredex.fuckets100.core.common.AccountAccess
import com.alredex.fuckets100.core.common.AppBuildInfo

class AppUpdateStatusRepository

class AvatarRepository(context: Context)

class RemoteContentRepository(context: Context)

class LegalAgreementRepository(context: Context, buildInfo: AppBuildInfo)

class FeAccountAccess(val manager: FeAccountManager) : AccountAccess
