package com.ralrobex.scanlibrary.bean

class CurrencyInfoBean
