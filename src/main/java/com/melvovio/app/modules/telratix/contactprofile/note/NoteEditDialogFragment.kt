/*
 * Shows a full-screen dialog for editing one contact's note, opening and closing with an animated
 * image transition built from a bitmap passed in by the caller. newInstance puts the contact id
 * into the arguments and keeps the bitmap in a field. onCreate builds the Dagger component, then
 * computes the transition geometry and prepares the exit listener. After the view is created, it
 * is handed to the transition helper, themed and wired so both save controls send the text to the
 * presenter. Closing always goes through dismissWithTransition, whose exit animation calls
 * dismiss() when it ends.
 */
package com.melvovio.app.modules.telratix.contactprofile.note

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.FragmentTransitionHelper
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.MvpDialogFragment
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.makeramen.roundedimageview.RoundedImageView
import com.nineoldandroids.animation.Animator
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.naseba7855.R

class NoteEditDialogFragment : MvpDialogFragment<NoteEditDialogView, NoteEditDialogPresenter>(), NoteEditDialogView {

    companion object {
        const val TAG = "NoteEditDialogFragment"
        private const val ARG_CONTACT_ID = "ARG_CONTACT_ID"
        private const val PREVIEW_IMAGE_SPACE_TO_TOP = 22.0f
        private const val EDIT_TEXT_HEIGHT = 200.0f

        /**
         * Only the contact id goes into the Bundle; the bitmap is set directly on the instance.
         */
        fun newInstance(contactId: Long, transitionBitmap: Bitmap): NoteEditDialogFragment {
            val fragment = NoteEditDialogFragment()
            fragment.transitionBitmap = transitionBitmap
            val args = Bundle()
            args.putLong(ARG_CONTACT_ID, contactId)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var noteEditDialogComponent : NoteEditDialogComponent
    private lateinit var fragmentUtil: FragmentUtil

    /**
     * Set only by newInstance, then read by onCreate, initTransitionImage and
     * dismissWithTransition.
     */
    private lateinit var transitionBitmap: Bitmap

    // initial value, recalculated in initFragmentTransitionHelper
    private var previewImageHeight = 300.0f

    /**
     * Set by a back press while a transition runs; the enter animation's end handler reads it and
     * starts the dismissal.
     */
    var mIsBackClicked = false
    private var fragmentTransitionHelper: FragmentTransitionHelper? = null
    private var exitAnimatorListener: Animator.AnimatorListener? = null
    private lateinit var rootView : View

    /**
     * The component is built only when the fragment has a context; otherwise
     * noteEditDialogComponent and fragmentUtil stay unset.
     */
    private fun injectDependencies(contactId : Long) {
        context?.let {
            noteEditDialogComponent = DaggerNoteEditDialogComponent.builder()
                    .fragmentUtilModule(FragmentUtilModule(this))
                    .noteEditDialogModule(NoteEditDialogModule(contactId))
                    .userServiceModule(UserServiceModule(it))
                    .realmHandlerModule(RealmHandlerModule(it))
                    .tcDbServiceModule(TcDbServiceModule(it))
                    .build()

            fragmentUtil = noteEditDialogComponent.fragmentUtil()
        }
    }

    override fun createPresenter(): NoteEditDialogPresenter {
        return noteEditDialogComponent.presenter()
    }



    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // ADJUST_RESIZE shrinks the window when the keyboard shows, and STATE_HIDDEN keeps the
        // keyboard closed when the dialog opens; the !! throws if the dialog has no window.
        dialog.window!!.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Stays 0 when the fragment has no arguments.
        var contactId : Long = 0
        arguments?.let {
            contactId = it.getLong(ARG_CONTACT_ID)
        }
        // Runs before super.onCreate so the component that createPresenter reads is already built.
        injectDependencies(contactId)

        super.onCreate(savedInstanceState)
        // A translucent theme with no title bar lets the transition image animate over the screen
        // behind the dialog.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar)
        // The empty lambda means nothing extra runs when the enter animation ends.
        initFragmentTransitionHelper(transitionBitmap) {}

        initExitAnimatorListener()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_note_edit, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The helper receives the root view before theming and view setup.
        fragmentTransitionHelper?.onViewCreated(rootView)

        initTheme()
        initViews()

        presenter.bindLayoutWithDb()
    }

    private fun initTheme() {
        ViewThemeHelper.changeViewBackgroundColor(rootView, LO.getLo("buttonBackgroundColor"))
        ViewThemeHelper.changeViewBackgroundColor(rootView.findViewById(R.id.fakeEditingLayout), LO.getLo("buttonBackgroundColor"))

        ViewThemeHelper.initViewThemeById("DARK", rootView,
                R.id.transitionLayout,
                R.id.saveButton)
    }

    private fun initViews() {
        initTransitionImage()


        // Tapping the preview image saves exactly like the save button: both hide the keyboard and
        // pass the current text to presenter.updateNote.
        val transitionImage = rootView.findViewById<RoundedImageView>(R.id.transitionImage)
        transitionImage.setOnClickListener {
            GeneralUtil.hideSoftKeyboard(view)
            presenter.updateNote(rootView.findViewById<EditText>(R.id.noteText).text.toString())
        }

        val saveButton = rootView.findViewById<TextView>(R.id.saveButton)
        saveButton.setOnClickListener {
            GeneralUtil.hideSoftKeyboard(view)
            presenter.updateNote(rootView.findViewById<EditText>(R.id.noteText).text.toString())
        }
    }

    private fun initTransitionImage() {
        transitionBitmap.let {
            val transitionImage = rootView.findViewById<RoundedImageView>(R.id.transitionImage)
            // The width keeps the bitmap's aspect ratio, e.g. a height of 1122 with a 540x1080
            // bitmap gives a width of 561.
            transitionImage.layoutParams = FrameLayout.LayoutParams(
                    ((previewImageHeight * it.width) / it.height).toInt(),
                    previewImageHeight.toInt())
            transitionImage.setImageBitmap(it)
        }
    }

    /**
     * Initializes [FragmentTransitionHelper] with the target size and position of the preview image
     *
     * @param transitionBitmap Transition image bitmap
     * @param onPageStart Called when the enter animation ends
     */
    private fun initFragmentTransitionHelper(transitionBitmap: Bitmap,
                onPageStart: () -> Unit = {}) {
            context?.let { context ->
                val transitionDurationMs = 500
                // Doubles the bitmap height to get the screen height, matching the 0.5f scale
                // passed to the helper below; e.g. 960 becomes 1920.
                val screenHeight = transitionBitmap.height / 0.5f

                // The space below the image is the edit text height plus three top gaps, 266dp; at
                // a density of 3 that is 798px, so a 1920px screen leaves 1122px for the image.
                previewImageHeight =
                        screenHeight - GeneralUtil.convertDpToPixel(EDIT_TEXT_HEIGHT + 3 * PREVIEW_IMAGE_SPACE_TO_TOP, context)
                val afterAnimationImageHeight = previewImageHeight
                val afterAnimationImageWidth = transitionBitmap.width * afterAnimationImageHeight / transitionBitmap.height
                val screenCenterY = screenHeight / 2
                // The image center sits one top gap plus half the image height from the top, e.g.
                // 66 + 561 = 627; against a screen center of 960, translationY is -333, moving the
                // image up.
                val imageVerticalCenterY = GeneralUtil.convertDpToPixel(PREVIEW_IMAGE_SPACE_TO_TOP, context) + previewImageHeight / 2
                val translationY = (imageVerticalCenterY - screenCenterY).toInt()
                val translationX = 0

                fragmentTransitionHelper = FragmentTransitionHelper(this, transitionBitmap,
                        0.5f,
                        afterAnimationImageWidth.toInt(),
                        afterAnimationImageHeight.toInt(),
                        translationX, translationY,
                        transitionDurationMs)
                fragmentTransitionHelper?.let { helper ->
                    helper.setEnterAnimationListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {

                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // Clearing the flag lets later back presses dismiss directly instead
                            // of being deferred.
                            helper.setIsDuringTransition(false)
                            onPageStart()
                            // a back press during the enter animation is handled once it ends
                            if (mIsBackClicked) {
                                // Handles a back press that arrived during the enter animation.
                                dismissWithTransition()
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }
                    })
                }
            }
    }

    private fun initExitAnimatorListener() {
        exitAnimatorListener = object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            // The dialog closes only after the exit animation has finished.
            override fun onAnimationEnd(animation: Animator) {
                dismiss()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Only back key events are consumed, and only ACTION_DOWN acts, so one press does not
        // trigger twice on the matching up event.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (fragmentTransitionHelper != null && fragmentTransitionHelper!!.isDuringTransition()) {
                        mIsBackClicked = true
                    } else {
                        dismissWithTransition()
                    }
                }
                // Returning true for both down and up keeps the dialog's default back handling
                // from closing it without the animation.
                true
            } else {
                false
            }
        }
    }

    override fun dismissWithTransition() {
        // Does nothing when no helper was created in onCreate.
        fragmentTransitionHelper?.let { transitionHelper ->
            // prevent dismiss during animation
            transitionHelper.setIsDuringTransition(true)

            GeneralUtil.hideSoftKeyboard(view)

            transitionHelper.startExitAnimation(transitionBitmap, exitAnimatorListener)
        }
    }

    override fun setNote(text: String) {
        // Replaces the whole text of the note field.
        rootView.findViewById<EditText>(R.id.noteText).setText(text)
    }

    override fun haveInternet(): Boolean {
        // Returns false when the fragment is not attached to a context.
        context?.let {
            return GeneralUtil.haveInternet(it)
        }

        return false
    }

    override fun showLoadingView() {
        fragmentUtil.showLoadingDialog()
    }

    override fun dismissLoadingView() {
        fragmentUtil.dismissLoadingDialog()
    }

    override fun isLoadingViewShowing(): Boolean {
        return fragmentUtil.isLoadingDialogShowing()
    }

    override fun showToast(text: String?, resId: Int?, duration: Int, vararg strParams: Any) {
        // The context may be null here and is passed through as is.
        GeneralUtil.showToast(context, text, resId ,duration, *strParams)
    }

    override fun showCroutonWithVibrate(text: String?, resId: Int?, vararg strParams: Any) {
        // The crouton is shown inside the root view, with a vibration, only when both an activity
        // and a context are available.
        activity?.let { activity ->
            context?.let { context ->
                GeneralUtil.showCrouton(activity, text, resId,
                        rootView as ViewGroup, *strParams)
                GeneralUtil.vibrate(context)
            }
        }
    }

}
