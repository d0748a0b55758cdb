/*
 * Returns null for every item, so all items share one content type.
 */
package com.calvetro.app.ui.home

internal object ChallengeDialogNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
