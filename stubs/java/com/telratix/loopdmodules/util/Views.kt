// Stand-in for the Telratix modules library's view helpers: visibility (as extensions and plain functions) and inflating.
@file:JvmName("Views")

package com.telratix.loopdmodules.util

import android.content.Context
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

@JvmName("visibleOrNull")
fun visible(view: View?) {
    view?.visible()
}

@JvmName("invisibleOrNull")
fun invisible(view: View?) {
    view?.invisible()
}

@JvmName("goneOrNull")
fun gone(view: View?) {
    view?.gone()
}

/** Inflates the layout without a parent. */
fun Context.inflate(@LayoutRes layoutId: Int): View = LayoutInflater.from(this).inflate(layoutId, null)
