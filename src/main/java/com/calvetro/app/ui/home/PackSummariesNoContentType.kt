package com.calvetro.app.ui.home

// Content type for the pack summaries list: none for every summary.
internal object PackSummariesNoContentType : (PackSummary) -> String? {
    /**
     * Every summary shares one null type, so any card's composition may be reused.
     */
    override fun invoke(summary: PackSummary): String? = null
}
