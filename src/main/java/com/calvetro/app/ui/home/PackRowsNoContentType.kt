package com.calvetro.app.ui.home

// Content type for the pack rows list: none for every row.
internal object PackRowsNoContentType : (PackRow) -> String? {
    /**
     * Every row shares one null type, so Compose may reuse any row's composition.
     */
    override fun invoke(row: PackRow): String? = null
}
