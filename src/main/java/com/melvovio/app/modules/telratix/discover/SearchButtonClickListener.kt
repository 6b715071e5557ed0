package com.melvovio.app.modules.telratix.discover

import android.view.View

import com.telratix.loopdmodules.util.DebouncedOnClickListener

/**
 * Opens the search bar of the discover page, unless it is loading.
 */
class SearchButtonClickListener(private val fragment: DiscoverFragment, minimumIntervalMs: Long) : DebouncedOnClickListener(minimumIntervalMs) {

    override fun onDebouncedClick(v: View) {
        fragment.doIfNotLoading { fragment.showSearchBar() }
    }
}
