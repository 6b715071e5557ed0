package com.melvovio.app.modules.telratix.discover

import android.view.View

import com.telratix.loopdmodules.util.DebouncedOnClickListener

/**
 * Closes the search bar of the discover page (clearing the search), unless it is loading.
 */
class SearchBarCloseClickListener(private val fragment: DiscoverFragment, minimumIntervalMs: Long) : DebouncedOnClickListener(minimumIntervalMs) {

    override fun onDebouncedClick(v: View) {
        fragment.doIfNotLoading { fragment.hideSearchBar() }
    }
}
