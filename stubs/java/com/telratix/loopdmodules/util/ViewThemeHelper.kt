// Stand-in for the Telratix modules library's ViewThemeHelper: colours the views of a screen by theme or colour.
package com.telratix.loopdmodules.util

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/**
 * "Colouring" a view sets a text's colour, tints an image, colours every view inside a group and fills any other
 * view. Ids the root does not hold are skipped.
 */
object ViewThemeHelper {
    /** Dark text and icons for views on a light ("LIGHT") screen; white ones on a dark ("DARK") card. */
    private const val LIGHT_THEME_COLOR = 0xFF212121.toInt()
    private const val DARK_THEME_COLOR = Color.WHITE

    fun initViewThemeById(theme: String, root: View, vararg ids: Int) {
        changeViewColor(root, if (theme == "DARK") DARK_THEME_COLOR else LIGHT_THEME_COLOR, *ids)
    }

    fun changeViewColor(root: View, color: Int, vararg ids: Int) {
        ids.map { root.findViewById<View?>(it) }.filterNotNull().forEach { colour(it, color) }
    }

    @JvmName("changeViewColorOfIdArray")
    fun changeViewColor(root: View, color: Int, ids: IntArray) {
        changeViewColor(root, color, *ids)
    }

    fun changeViewColor(color: Int, vararg views: View?) {
        views.filterNotNull().forEach { colour(it, color) }
    }

    /** Fills the views' backgrounds, keeping their shapes; with no ids, the root's own background. */
    fun changeViewBackgroundColor(root: View?, color: Int, vararg ids: Int) {
        root ?: return
        val views = if (ids.isEmpty()) listOf(root) else ids.map { root.findViewById<View?>(it) }.filterNotNull()
        views.forEach { view ->
            val background = view.background
            if (background == null) view.setBackgroundColor(color)
            else background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    private fun colour(view: View, color: Int) {
        when (view) {
            is TextView -> view.setTextColor(color)
            is ImageView -> view.setColorFilter(color)
            is ViewGroup -> (0 until view.childCount).forEach { colour(view.getChildAt(it), color) }
            else -> view.setBackgroundColor(color)
        }
    }
}
