package com.ralrobex.scanlibrary.bean

class WordInfoBean
