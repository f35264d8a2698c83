/*
 * Holds an access token, null when none is given.
 */
package com.ralrobex.scanlibrary.bean

class DiscernTokenBean(val access_token: String? = null)
