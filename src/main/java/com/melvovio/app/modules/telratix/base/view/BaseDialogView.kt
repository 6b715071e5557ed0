package com.melvovio.app.modules.telratix.base.view

/**
 * A dialog that can show a crouton (and vibrate) inside itself, e.g. for an instant message that arrives while it is
 * on top.
 */
interface BaseDialogView {

    fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any)
}
