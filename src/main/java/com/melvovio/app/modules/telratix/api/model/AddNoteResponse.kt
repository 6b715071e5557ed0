package com.melvovio.app.modules.telratix.api.model

import com.melvovio.app.modules.telratix.model.Note

/**
 * The answer to a saved note: the note as the server keeps it.
 */
class AddNoteResponse(status: String, data: Note, error: String) : Response<Note>(status, data, error)
