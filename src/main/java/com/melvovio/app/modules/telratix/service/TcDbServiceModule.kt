/*
 * Provides TcDbService over the application context, falling back to the given context when that
 * is null.
 */
package com.melvovio.app.modules.telratix.service

import android.content.Context

import dagger.Module
import dagger.Provides

@Module
class TcDbServiceModule(private val context: Context) {

    @Provides
    fun provideTcDbService(): TcDbService = TcDbService(context.applicationContext ?: context)
}
