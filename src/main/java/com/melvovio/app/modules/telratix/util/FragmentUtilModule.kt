/*
 * Dagger module that wraps the fragment it was built with in a new FragmentUtil on each request.
 */
package com.melvovio.app.modules.telratix.util

import android.support.v4.app.Fragment

import dagger.Module
import dagger.Provides

@Module
class FragmentUtilModule(private val fragment: Fragment) {

    @Provides
    fun provideFragmentUtil(): FragmentUtil = FragmentUtil(fragment)
}
