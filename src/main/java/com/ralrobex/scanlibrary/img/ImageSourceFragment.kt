/*
 * Lists image entries from an activity-scoped SourceViewModule in a three-column grid and lets the
 * user select entries to delete or save to the gallery. onCreateView inflates the binding, and
 * onViewCreated then calls initView, which builds the adapter on imgLists and wires the buttons.
 * The adapter reports the current selection through a callback into selectAllList, and both
 * actions read that list. Deleting works through a coroutine. Saving starts one Glide load per
 * selected path and waits on a CountDownLatch before showing a toast. The companion object hands
 * out one shared instance until onDestroy.
 */
package com.ralrobex.scanlibrary.img

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import com.ralrobex.scanlibrary.R
import com.ralrobex.scanlibrary.databinding.FragmentScanImageSourceBinding
import com.ralrobex.scanlibrary.dialog.LoadingDialog
import com.ralrobex.scanlibrary.img.adapter.PicSelectAdapter

import java.io.File
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图片
 */
class ImageSourceFragment : SDBaseFragment() {
    /**
     * Set in onCreateView; initView's apply block does nothing while this is null.
     */
    private var databind: FragmentScanImageSourceBinding? = null
    private var loadingDialog: LoadingDialog? = null
    private var adapter: PicSelectAdapter? = null
     /**
      * Holds the same list object the adapter passes to selectIndex, so clearing it here empties
      * that list too.
      */
     var selectAllList: ArrayList<DirectoryInfoBean>? = null
    val imgLists = ArrayList<DirectoryInfoBean>()

    /**
     * Recreated for each save, with one count per selected entry; each Glide callback counts it
     * down once.
     */
    var countDownLatch: CountDownLatch? = null

    /**
     * The deletes run on IO. The list removals, toast and adapter refresh run on Main only after
     * that block returns, and only the files really deleted leave the list. DirectoryInfoBean does
     * not override equals, so removeAll() matches by identity and the selected items must be the
     * same objects held in imgLists.
     */
    private fun deleteFiles() {

        //删除文件
        lifecycleScope.launch(Dispatchers.Main) {
            val deleted = withContext(Dispatchers.IO) {
                selectAllList!!.filter {
                    val file = File(it.path)
                    file.delete()
                }
            }
            imgLists.removeAll(deleted)
            // The counts are compared before the list is cleared. For example, with 3 selected and
            // 2 deleted, two entries leave the list but the failure toast is shown.
            val allDeleted = deleted.size == selectAllList?.size
            selectAllList?.clear()
            Toast.makeText(requireActivity(), if (allDeleted) "删除成功" else "删除失败", Toast.LENGTH_SHORT).show()
            adapter?.notifyDataSetChanged()
        }

        }

    /**
     * Sets the flag on every entry and redraws; an empty list returns at once.
     */
    private fun initSelect(isSelect: Boolean) {
        if(imgLists.size<=0){
            return
        }
        for (item in imgLists) {
            item.isSelect = isSelect
        }
        adapter?.notifyDataSetChanged()
    }

    private fun initView() {
        // Stays on screen until the first LiveData emission reaches the observer.
        loadingDialog = LoadingDialog(requireActivity(), R.style.dialog)
        loadingDialog!!.show()

        // Scoped to the activity, so this fragment shares the ViewModel and its data with the
        // activity's other users of it.
        val viewModel = ViewModelProvider(requireActivity()).get(SourceViewModule::class.java)

        databind?.apply {
            imgLists.clear()
            val layoutManager = GridLayoutManager(requireActivity(), 3)
            imageSourceList.layoutManager = layoutManager
            // The adapter holds imgLists itself, so changes to that list appear after
            // notifyDataSetChanged.
            adapter = PicSelectAdapter(imgLists, requireActivity())
            imageSourceList.adapter = adapter


            viewModel.getImageSourceLiveData().observe(viewLifecycleOwner) {
                loadingDialog?.dismiss()
                // An empty emission only dismisses the loading dialog. Non-empty emissions append
                // to imgLists, which is cleared when the view is set up; the observer goes with
                // the view.
                if (!it.isEmpty()) {
                    imgLists.addAll(it)
                    if(imgLists.size>0){
                        emptyLayout.visibility = View.GONE
                        adapter?.notifyDataSetChanged()
                    }else{
                        emptyLayout.visibility = View.VISIBLE
                    }

                    // Resets the counter on every emission, for example "(0/12)" for twelve
                    // entries.
                    selectNum.text = "(0/" + imgLists.size + ")"


                }
            }
            adapter?.setOnItemSelectClickListener(object : PicSelectAdapter.OnItemSelectClickListener {
                override fun selectIndex(bean: ArrayList<DirectoryInfoBean>) {

                    selectAllList = bean

                    selectAllList?.let {
                        // Shows the selected count over the total, for example "(2/12)".
                        selectNum.text = "(" + it.size + "/" + imgLists.size + ")"
                    }

                }

            })

            sourceDeleteBt.setOnClickListener {

                // At least one entry must be selected; otherwise only a toast is shown.
                if (selectAllList != null && selectAllList!!.size > 0) {
                    disposeSelected(true, "image_del")
                } else {
                    Toast.makeText(requireActivity(), "请至少选中一个文件", Toast.LENGTH_SHORT).show()
                }


            }
            sourceRecoverBt.setOnClickListener {
                if (selectAllList != null && selectAllList!!.size > 0) {
                    disposeSelected(false, "image_recover")
                } else {
                    Toast.makeText(requireActivity(), "请至少选中一个文件", Toast.LENGTH_SHORT).show()
                }
            }

            selectAll.setOnClickListener {
                initSelect(true)
            }
            selectCancel.setOnClickListener {
                initSelect(false)
            }

        }

    }

    private fun recoverFile() {
        // The latch must exist before saveLocation starts any load, because its callbacks assert
        // it is non-null. With 4 selected, the toast waits for four callbacks.
        countDownLatch = CountDownLatch(selectAllList!!.size)
        lifecycleScope.launch(Dispatchers.Main){
            // The wait runs on an IO thread so the main thread is not blocked while the loads
            // finish.
            withContext(Dispatchers.IO){
                countDownLatch?.await()
            }
            Toast.makeText(requireActivity(), "保存成功", Toast.LENGTH_SHORT).show()
        }

        selectAllList!!.forEach {
         saveLocation(it.path)
        }
    }

    private fun saveLocation(filePath: String) {

        // The request is tied to this fragment's lifecycle. A success or a failure each count the
        // latch down once, so the waiting coroutine is released either way.
        Glide.with(this).asBitmap().load(filePath).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                ImageUtils.saveBitmapGallery(requireActivity(), resource)
                countDownLatch!!.countDown()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)

                countDownLatch!!.countDown()
            }

            // No bitmap is kept after it is saved, so there is nothing to release here.
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    private fun disposeSelected(isDelete: Boolean, eventName: String) {
            if (isDelete) {
                deleteFiles()
            } else {
                recoverFile()
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Without the extra, the index defaults to 0. The index must point into imgLists.
                val position = data.getIntExtra(ImgDetailsActivity.POSITION, 0)
                imgLists.removeAt(position)
                adapter?.notifyDataSetChanged()
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        databind = FragmentScanImageSourceBinding.inflate(inflater)

        return databind!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView needs both the binding and viewLifecycleOwner, so it runs only once the view
        // exists.
        initView()
    }



    override fun onDestroy() {
        super.onDestroy()
        // Dropping the cached instance makes the next newInstance call create a new fragment.
        instance = null
    }

    companion object {
        /**
         * Until the fragment is destroyed, newInstance always returns this same fragment.
         */
        private var instance: ImageSourceFragment? = null
        @JvmStatic
        fun newInstance(): ImageSourceFragment {
            if (instance == null)
                instance = ImageSourceFragment()
            return instance!!
        }
    }
}
