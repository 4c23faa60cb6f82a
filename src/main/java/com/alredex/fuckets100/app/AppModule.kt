/*
 * Hilt module in the singleton component that builds one shared instance of each app-wide service.
 * AppBuildInfo is built from fixed values and passed into RemoteConfigManager,
 * LegalAgreementRepository and FeAccountManager. FeAccountManager also takes the
 * ResolverAuthorizer object as its AuthCacheInvalidator, plus the RemoteConfigManager, and is then
 * exposed as AccountAccess. Repositories that need a Context get the application context, so none
 * of them holds an activity.
 */
package com.alredex.fuckets100.app

import android.content.Context
import com.alredex.fuckets100.AppUpdateStatusRepository
import com.alredex.fuckets100.AvatarRepository
import com.alredex.fuckets100.FeAccountAccess
import com.alredex.fuckets100.FeAccountManager
import com.alredex.fuckets100.LegalAgreementRepository
import com.alredex.fuckets100.RemoteConfigManager
import com.alredex.fuckets100.RemoteContentRepository
import com.alredex.fuckets100.ResolverAuthorizer
import com.alredex.fuckets100.core.common.AccountAccess
import com.alredex.fuckets100.core.common.AppBuildInfo
import com.alredex.fuckets100.core.common.AuthCacheInvalidator
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideAppBuildInfo(): AppBuildInfo {
        // Arguments are positional, so their order must match the AppBuildInfo constructor; the
        // same package string is passed in two places.
        return AppBuildInfo(
            "com.alredex.fuckets100",
            20600,
            "2.6",
            "com.alredex.fuckets100",
            "017587c78dd4a08449a30d70a36323a6fc7e3bae37eb195034de490e4b4cdabc",
        )
    }

    @Provides
    @Singleton
    fun provideAuthCacheInvalidator(): AuthCacheInvalidator = ResolverAuthorizer

    @Provides
    @Singleton
    fun provideAppUpdateStatusRepository(): AppUpdateStatusRepository = AppUpdateStatusRepository()

    @Provides
    @Singleton
    fun provideAvatarRepository(@ApplicationContext context: Context): AvatarRepository =
        AvatarRepository(context.applicationContext)

    @Provides
    @Singleton
    fun provideRemoteContentRepository(
        @ApplicationContext context: Context,
    ): RemoteContentRepository = RemoteContentRepository(context.applicationContext)

    @Provides
    @Singleton
    fun provideRemoteConfigManager(buildInfo: AppBuildInfo): RemoteConfigManager =
        RemoteConfigManager(buildInfo)

    @Provides
    @Singleton
    fun provideLegalAgreementRepository(
        @ApplicationContext context: Context,
        buildInfo: AppBuildInfo,
    ): LegalAgreementRepository =
        LegalAgreementRepository(context.applicationContext, buildInfo)

    @Provides
    @Singleton
    fun provideFeAccountManager(
        @ApplicationContext context: Context,
        buildInfo: AppBuildInfo,
        authCacheInvalidator: AuthCacheInvalidator,
        remoteConfigManager: RemoteConfigManager,
    ): FeAccountManager =
        FeAccountManager.create(
            context,
            buildInfo,
            authCacheInvalidator,
            remoteConfigManager,
        )

    @Provides
    @Singleton
    fun provideAccountAccess(
        manager: FeAccountManager,
    ): AccountAccess = FeAccountAccess(manager)
}
