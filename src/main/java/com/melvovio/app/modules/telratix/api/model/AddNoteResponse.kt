package com.melvovio.app.modules.telratix.api.model

import com.melvovio.app.modules.telratix.model.Note

/**
 * The answer to a saved note: the note as the server keeps it.
 */
class AddNoteResponse(data: Note) : Response<Note>(data)
