// Stand-in for the Telratix modules library's PubnubHandler: the stream of networking messages to show in the app.
package com.telratix.loopdmodules.util

import com.telratix.loopdmodules.model.InstantMessage
import rx.subjects.PublishSubject

object PubnubHandler {
    val networkingMessageSubject: PublishSubject<InstantMessage> = PublishSubject.create()
}
