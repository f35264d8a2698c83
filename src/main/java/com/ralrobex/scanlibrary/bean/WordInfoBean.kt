package com.ralrobex.scanlibrary.bean

/** The lines of text read from a picture. */
class WordInfoBean(val words_result: List<String>)
