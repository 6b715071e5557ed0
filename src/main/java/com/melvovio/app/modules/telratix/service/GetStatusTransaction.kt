/*
 * Realm transaction that turns a fetched status response into a ContactStatus and writes it,
 * inserting a new row or overwriting the one with the same primary key.
 */
package com.melvovio.app.modules.telratix.service

import com.telratix.loopdmodules.model.ContactStatus
import com.melvovio.app.modules.telratix.api.model.resultdata.StatusData

import io.realm.Realm

internal class GetStatusTransaction(private val response: StatusData) : Realm.Transaction {
    override fun execute(it: Realm) {
        val status = ContactStatus(response.id,
            response.name,
            response.registrantExternalId)

        it.copyToRealmOrUpdate(status)
    }
}
