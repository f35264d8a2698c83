/*
 * Currency name and denomination parsed from a currency answer.
 */
package com.ralrobex.scanlibrary.bean

class CurrencyInfoBean(val currencyName: String, val currencyDenomination: String)
