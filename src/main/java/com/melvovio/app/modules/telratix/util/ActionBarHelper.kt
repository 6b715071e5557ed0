package com.melvovio.app.modules.telratix.util

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.app.ActionBar

import com.melvovio.app.BaseFragment
import com.melvovio.app.utils.LO

/**
 * Sets up the action bar of a Telratix screen as BaseFragment does for the others: the event's navigation bar,
 * the title and the up button from the screen's arguments.
 */
class ActionBarHelper(private val context: Context?, private val actionBar: ActionBar) {

    fun initActionbar(args: Bundle?) {
        context?.let {
            actionBar.setBackgroundDrawable(BitmapDrawable(it.resources, LO.getNavbarBackground(it)))
        }
        actionBar.setDisplayShowTitleEnabled(true)
        actionBar.title = args?.getString(BaseFragment.KEY_TITLE) ?: ""
        actionBar.setDisplayHomeAsUpEnabled(args?.getBoolean(BaseFragment.KEY_SHOW_HOME_AS_UP, true) ?: true)
    }
}
