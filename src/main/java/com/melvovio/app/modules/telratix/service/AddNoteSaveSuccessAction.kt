package com.melvovio.app.modules.telratix.service

import com.melvovio.app.modules.telratix.api.model.AddNoteResponse

import rx.functions.Action1

/**
 * Keeps the note the server saved as the newest note on the attendee (the answer does not repeat the attendee).
 */
internal class AddNoteSaveSuccessAction(private val function: AddNoteSaveRxFunction,
                                        private val attendeeId: Long) : Action1<AddNoteResponse> {

    override fun call(response: AddNoteResponse) {
        function.userService.storeNote(response.data.apply { entityId = attendeeId })
    }
}
