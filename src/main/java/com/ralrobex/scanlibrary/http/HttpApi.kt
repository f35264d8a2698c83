/*
 * Collects the recognition server's client key and secret and the endpoint paths that
 * DiscernViewMode appends to baseUrl.
 */
package com.ralrobex.scanlibrary.http

/** The recognition server: its key, secret and endpoints. */
object HttpApi {
    /** The server's address: the system property "bc.recognition.server", which runs point at the stand-in. */
    val baseUrl: String get() = System.getProperty("bc.recognition.server", "")
    /**
     * The client id and secret that getDiscernToken sends to tokenUrl.
     */
    const val discernWordsAPIKey = "Kq5x7ZzH7pVt7lVt"
    const val discernWordsSecretKey = "e9Rf2LxB7nDg4QjA0uVt5Ys8"
    const val tokenUrl = "/oauth/token"
    const val plantUrl = "/classify/plant"
    const val ingredientUrl = "/classify/ingredient"
    const val animalUrl = "/classify/animal"
    const val generalUrl = "/classify/general"
    const val redWineUrl = "/classify/redwine"
    const val currencyUrl = "/classify/currency"
    /**
     * wordsUrl and formulaUrl answers are parsed as words_result lines.
     */
    const val wordsUrl = "/ocr/words"
    const val formulaUrl = "/ocr/formula"
    const val car_scan_idcard = "/ocr/idcard"
    const val car_scan_bankcard = "/ocr/bankcard"
    /**
     * These /process paths answer with a picture, which getPicspecial saves.
     */
    const val discerncolourizeUrl = "/process/colourize"
    const val stylePeopleUrl = "/process/anime"
    const val dehazeUrl = "/process/dehaze"
    const val contrast_enhanceUrl = "/process/contrast"
    const val remove_moireUrl = "/process/moire"
    /**
     * The style name is added as a further path segment, as PicStyleActivity does with /pencil.
     */
    const val styleTransUrl = "/process/style"
}
