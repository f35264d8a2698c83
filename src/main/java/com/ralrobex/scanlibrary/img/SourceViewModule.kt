/*
 * Walks all of external storage once, on an IO coroutine started when the view model is created,
 * and publishes the picture files it finds through LiveData. Observers get nothing until the whole
 * walk ends.
 */
package com.ralrobex.scanlibrary.img

import android.os.Environment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The pictures on the device's shared storage, searched once per activity. */
class SourceViewModule : ViewModel() {
    private val imageSource = MutableLiveData<ArrayList<DirectoryInfoBean>>()

    init {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is used because this runs off the main thread. Extension matching ignores
            // case, so "IMG.JPG" counts.
            imageSource.postValue(Environment.getExternalStorageDirectory().walk()
                .filter { it.isFile && it.extension.lowercase() in listOf("jpg", "jpeg", "png", "webp", "gif", "bmp") }
                .mapTo(ArrayList()) {
                    DirectoryInfoBean().apply { path = it.path; fileSize = it.length(); createTime = it.lastModified() }
                })
        }
    }

    fun getImageSourceLiveData(): LiveData<ArrayList<DirectoryInfoBean>> = imageSource
}
