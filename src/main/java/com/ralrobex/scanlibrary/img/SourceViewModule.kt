package com.ralrobex.scanlibrary.img

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SourceViewModule : ViewModel() {
    fun getImageSourceLiveData(): LiveData<ArrayList<DirectoryInfoBean>> = MutableLiveData()
}
