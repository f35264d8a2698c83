/*
 * Shrinks a picked PDF by encoding each page's images again as JPEG at quality 0.5. A new image is
 * kept only when its stream is shorter than the old one.
 */
package com.ralrobex.pic_toolslibrary.pdf

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.io.File

/** PDF压缩：页面中的图片重新以 JPEG 压缩，只在变小时替换 */
class PdfCompressActivity : PdfToolActivity("PDF压缩", "compressed") {
    override fun rewrite(document: PDDocument) {
        for (page in document.pages) {
            val resources = page.resources
            for (name in resources.xObjectNames) {
                // Only image XObjects are handled; forms and other kinds are skipped.
                val image = resources.getXObject(name) as? PDImageXObject ?: continue
                val jpeg = JPEGFactory.createFromImage(document, image.image, 0.5f)
                if (jpeg.cosObject.length < image.cosObject.length) resources.put(name, jpeg)
            }
        }
    }

    /**
     * Sizes are shown in whole KB, rounded down: a file of 1500 bytes shows as 1 KB.
     */
    override fun result(sourceSize: Int, copy: File) =
        "原文件：${sourceSize / 1024} KB\n压缩后：${copy.length() / 1024} KB\n已保存：${copy.path}"
}
