/*
 * Shows a dialog where the user picks one export target, email or the device phone book, and
 * passes that choice to the presenter. Which option is selected is never stored in a field; it is
 * read back from whether each option's checked indicator is visible. The presenter then calls back
 * through the view interface: sendEmail with a file, writeToPhoneBook with batch operations,
 * openPhoneBook, and the loading and message methods. createPresenter reads
 * exportContactsComponent, so onCreate injects dependencies before calling super.
 */
package com.melvovio.app.modules.telratix.contacts.exportcontacts

import android.content.ContentProviderOperation
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.support.annotation.StringRes
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.telratix.loopdmodules.error2message.Error2Message
import com.telratix.loopdmodules.realm.RealmHandlerModule
import com.telratix.loopdmodules.util.GeneralUtil
import com.telratix.loopdmodules.util.gone
import com.telratix.loopdmodules.util.MvpBlurDialogFragment
import com.telratix.loopdmodules.util.RxPermissionsModule
import com.telratix.loopdmodules.util.ViewThemeHelper
import com.telratix.loopdmodules.util.visible
import com.melvovio.app.modules.telratix.service.TcDbServiceModule
import com.melvovio.app.modules.telratix.service.UserServiceModule
import com.melvovio.app.modules.telratix.util.FragmentUtil
import com.melvovio.app.modules.telratix.util.FragmentUtilModule
import com.melvovio.app.utils.LO
import com.melvovio.app.utils.SharedPreferenceHelper
import com.melvovio.naseba7855.R

import java.io.File
import java.util.ArrayList

import timber.log.Timber

class ExportContactsDialogFragment : MvpBlurDialogFragment<ExportContactsView, ExportContactsPresenter>(), ExportContactsView {

    companion object {
        const val TAG = "ExportContactsDialogFragment"
        const val EMAIL_SUBJECT = "Telratix contacts export"

        fun newInstance(): ExportContactsDialogFragment {
            return ExportContactsDialogFragment()
        }
    }

    private lateinit var rootView: View

    private lateinit var exportContactsComponent: ExportContactsComponent

    private lateinit var fragmentUtil: FragmentUtil

    /**
     * Returns without building anything when there is no context or activity, and then both
     * lateinit fields stay unassigned. Otherwise it builds the component, keeps it for
     * createPresenter and takes fragmentUtil from that same component through the also chain.
     */
    private fun injectDependencies() {
        val context = context ?: return
        val activity = activity ?: return
        DaggerExportContactsComponent.builder()
                .fragmentUtilModule(FragmentUtilModule(this))
                .exportContactsModule(ExportContactsModule())
                .userServiceModule(UserServiceModule(context))
                .realmHandlerModule(RealmHandlerModule(context))
                .tcDbServiceModule(TcDbServiceModule(context))
                .rxPermissionsModule(RxPermissionsModule(activity))
                .build()
                .also { exportContactsComponent = it }
                .fragmentUtil()
                .also { fragmentUtil = it }
    }

    override fun createPresenter(): ExportContactsPresenter {
        return exportContactsComponent.presenter()
    }

    /**
     * Injection has to come first so the component exists before anything calls createPresenter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.telratix_dialog_fragment_export_contacts, container, false)

        initTheme()
        initViews()

        return rootView
    }

    /**
     * Tints both checked indicators and the export button background with the color stored under
     * the buttonBackgroundColor key.
     */
    fun initTheme() {
        val ibbackgroundColor = LO.getLo("buttonBackgroundColor")

        ViewThemeHelper.changeViewColor(ibbackgroundColor,
                rootView.findViewById(R.id.emailCheckedView),
                rootView.findViewById(R.id.phoneBookCheckedView))

        ViewThemeHelper.changeViewBackgroundColor(rootView.findViewById(R.id.exportButton), LO.getLo("buttonBackgroundColor"))
    }

    private fun initViews() {
        rootView.findViewById<ImageView>(R.id.closeButton).setOnClickListener { dismiss() }

        initEmailButton()
        initPhoneBookButton()

        // Email is checked first, so it wins if both indicators are visible. With neither
        // selected, a toast asks the user to pick one and nothing is exported.
        rootView.findViewById<Button>(R.id.exportButton).setOnClickListener {
            if (isEmailSelected){
                presenter.exportContactsToEmail()
            } else if (isPhoneBookSelected){
                presenter.exportContactsToPhoneBook()
            } else {
                showToast(resId = com.telratix.loopdmodules.R.string.select_one_to_export)
            }
        }
    }

    private fun initEmailButton() {
        // Tapping the selected option clears it. Tapping the other option clears both first, so at
        // most one option is checked after any tap, and both may be unchecked.
        rootView.findViewById<LinearLayout>(R.id.emailButton).setOnClickListener {
            if (isEmailSelected){
                setEmailUnselected()
            } else {
                unselectAll()
                setEmailSelected()
            }
        }
    }

    /**
     * Selection comes only from the indicator's visibility, so each selected or unselected setter
     * must switch the checked and unchecked views as a pair.
     */
    private val isEmailSelected: Boolean
        get() = rootView.findViewById<FrameLayout>(R.id.emailCheckedView).visibility == View.VISIBLE

    private fun setEmailSelected() {
        visible(rootView.findViewById<FrameLayout>(R.id.emailCheckedView))
        gone(rootView.findViewById<ImageView>(R.id.emailUncheckedView))
    }

    private fun setEmailUnselected(){
        gone(rootView.findViewById<FrameLayout>(R.id.emailCheckedView))
        visible(rootView.findViewById<ImageView>(R.id.emailUncheckedView))
    }

    private fun initPhoneBookButton() {
        rootView.findViewById<LinearLayout>(R.id.phoneBookButton).setOnClickListener {
            if (isPhoneBookSelected){
                setPhoneBookUnselected()
            } else {
                unselectAll()
                setPhoneBookSelected()
            }
        }
    }

    private val isPhoneBookSelected: Boolean
        get() = rootView.findViewById<FrameLayout>(R.id.phoneBookCheckedView).visibility == View.VISIBLE

    private fun setPhoneBookSelected() {
        visible(rootView.findViewById<FrameLayout>(R.id.phoneBookCheckedView))
        gone(rootView.findViewById<ImageView>(R.id.phoneBookUncheckedView))
    }

    private fun setPhoneBookUnselected(){
        gone(rootView.findViewById<FrameLayout>(R.id.phoneBookCheckedView))
        visible(rootView.findViewById<ImageView>(R.id.phoneBookUncheckedView))
    }

    /**
     * Used before a new selection so that the option chosen earlier does not stay checked.
     */
    private fun unselectAll(){
        setEmailUnselected()
        setPhoneBookUnselected()
    }

    override fun close() {
        dismiss()
    }

    override fun sendEmail(file: File) {
        context?.apply {
            val contentUri: Uri
            if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                contentUri = FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", file)
            } else {
                contentUri = Uri.fromFile(file)
            }
            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT)
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            // Declares the attachment as CSV so that apps accepting that type can handle the send
            // intent.
            sendIntent.type = "text/csv"
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            this@ExportContactsDialogFragment.startActivity(sendIntent)
        }
    }

    /**
     * Message calls made after the fragment has detached are dropped instead of failing.
     */
    override fun showToast(text: String?, @StringRes resId: Int?, duration: Int, vararg strParams: Any) {
        context?.also { GeneralUtil.showToast(it, text, resId, duration, *strParams) }
    }

    /**
     * Needs both an activity and a context. The crouton is attached to rootView, which is cast to
     * ViewGroup.
     */
    override fun showCroutonWithVibrate(text: String?, @StringRes resId: Int?, vararg strParams: Any) {
        activity?.apply activity@{
            context?.apply {
                GeneralUtil.showCrouton(this@activity, text, resId, rootView as ViewGroup, *strParams)
                GeneralUtil.vibrate(this)
            }
        }
    }

    /**
     * Applies every operation as one batch under the contacts authority. Any exception, for
     * example from a missing contacts write permission or a failed operation, is logged and shown
     * as a toast through Error2Message instead of reaching the caller. The call is skipped when
     * detached.
     */
    override fun writeToPhoneBook(operations: ArrayList<ContentProviderOperation>) {
        try {
            context?.also {
                val contentResolver = it.contentResolver
                contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            }
        } catch (e: Exception) {
            Timber.e(e)
            showToast(text = Error2Message.convertMessage(e))
        }
    }

    /**
     * The loading dialog methods delegate to fragmentUtil, which is available only after injection
     * has run.
     */
    override fun showLoadingView() {
        fragmentUtil.showLoadingDialog()
    }

    override fun dismissLoadingView() {
        fragmentUtil.dismissLoadingDialog()
    }

    override fun isLoadingViewShowing(): Boolean {
        return fragmentUtil.isLoadingDialogShowing()
    }

    /**
     * Sets the FingerprintLogin skip-next-logout preference to true before opening the system
     * contacts list with ACTION_VIEW. Nothing happens when detached.
     */
    override fun openPhoneBook() {
        context?.also {
            SharedPreferenceHelper.FingerprintLogin.setSkipNextLogout(it, true)
            val intent = Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI)
            startActivity(intent)
        }
    }
}
