package com.ralrobex.scanlibrary.http

object HttpApi {
    const val discernWordsAPIKey = ""
    const val discernWordsSecretKey = ""
    const val discerncolourizeUrl = ""
    const val stylePeopleUrl = ""
    const val car_scan_idcard = ""
    const val car_scan_bankcard = ""
    const val dehazeUrl = ""
    const val contrast_enhanceUrl = ""
    const val remove_moireUrl = ""
}
