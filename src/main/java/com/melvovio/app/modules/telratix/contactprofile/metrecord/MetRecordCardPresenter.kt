package com.melvovio.app.modules.telratix.contactprofile.metrecord

import com.melvovio.app.modules.telratix.base.presenter.BasePresenter
import com.melvovio.app.modules.telratix.service.UserService
import com.telratix.loopdmodules.model.Contact

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import rx.android.schedulers.AndroidSchedulers

/**
 * The card of when and where the user met the contact (by etouches id): the day, in the zone where they met,
 * and the place on a map. A tap shows the details.
 */
class MetRecordCardPresenter(private val contactId: Long, userService: UserService) : BasePresenter<MetRecordCardView>(userService) {

    private var contact: Contact? = null

    fun bindLayoutWithDb() {
        subscriptions.add(userService.getContactByEtouchesIdFromDbRx(contactId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { contact ->
                    this.contact = contact
                    val metTime = contact?.metTime ?: return@subscribe
                    val format = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
                    // The zone is an offset such as "+01:00", as MetRecordDialogFragment reads it.
                    contact.metTimeZone?.let { format.timeZone = TimeZone.getTimeZone("GMT$it") }
                    view?.setMetTime(format.format(Date(metTime)))
                    val lat = contact.metLatitude
                    val lng = contact.metLongitude
                    if (lat != null && lng != null) {
                        view?.showMap(lat, lng)
                    }
                })
    }

    fun onCardClick() {
        contact?.let {
            view?.openMetRecordDialog(it.metTime?.let { time -> Date(time) }, it.metTimeZone, it.metLatitude, it.metLongitude)
        }
    }
}
