package com.ralrobex.scanlibrary.bean

/** One guess of what the picture shows, with its score (0..1). */
class DiscernInfoBean(val name: String, val score: Double)
