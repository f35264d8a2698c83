package com.ralrobex.scanlibrary.bean

class DiscernInfoBean
