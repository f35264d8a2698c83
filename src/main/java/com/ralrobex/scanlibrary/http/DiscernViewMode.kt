/*
 * Exposes one LiveData per kind of server answer, plus errorData. Each public call picks an
 * endpoint; upload adds the token and the file at path, encoded as Base64, to the form. call posts
 * the fields to baseUrl plus the endpoint through postForm. It then parses the JSON into the
 * matching LiveData, or passes the error text to errorData. Callers get a token through
 * getDiscernToken first and pass it to the other calls.
 */
package com.ralrobex.scanlibrary.http

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrobex.scanlibrary.bean.CurrencyInfoBean
import com.ralrobex.scanlibrary.bean.DiscernInfoBean
import com.ralrobex.scanlibrary.bean.DiscernTokenBean
import com.ralrobex.scanlibrary.bean.WordInfoBean
import com.ralrobex.scanlibrary.camera.SpyglassToolsActivity
import com.ralterix.bc.translation.viewmodel.postForm
import java.io.File
import java.util.Base64
import org.json.JSONObject
import utils.PathUtils

/** Talks to the recognition server: each call posts the photo and publishes the answer, or an error. */
class DiscernViewMode : ViewModel() {
    val tokenData = MutableLiveData<DiscernTokenBean>()
    val infoData = MutableLiveData<ArrayList<DiscernInfoBean>>()
    val wordsData = MutableLiveData<WordInfoBean>()
    val currencyData = MutableLiveData<CurrencyInfoBean>()
    /** The path of a processed picture, saved in the app's Pictures folder. */
    val picData = MutableLiveData<String>()
    val errorData = MutableLiveData<String?>()

    /**
     * The answer's access_token field becomes the token that the upload calls need.
     */
    fun getDiscernToken(key: String, secret: String) =
        call(HttpApi.tokenUrl, tokenData, "client_id" to key, "client_secret" to secret) { DiscernTokenBean(it.getString("access_token")) }

    fun toUploadWordInfo(token: String, path: String, viewType: Int) = words(token, path, HttpApi.wordsUrl)
    fun toUploadFormulaInfo(token: String, path: String, viewType: Int) = words(token, path, HttpApi.formulaUrl)
    fun getIDcardInfo(token: String, path: String, viewType: Int, url: String, side: String) = words(token, path, url)
    fun getBankCardInfo(token: String, path: String, viewType: Int, url: String) = words(token, path, url)
    fun getRedWine(token: String, path: String, viewType: Int) = info(token, path, HttpApi.redWineUrl)

    fun toUploadCurrency(token: String, path: String, viewType: Int) = upload(token, path, HttpApi.currencyUrl, currencyData) {
        CurrencyInfoBean(it.getString("currencyName"), it.getString("currencyDenomination"))
    }

    /**
     * Botany maps to the plant endpoint, garden and ingredient share the ingredient endpoint, and
     * animal maps to animal; any other viewType uses the general classifier.
     */
    fun toUploadPicInfo(token: String, path: String, viewType: Int) = info(token, path, when (viewType) {
        SpyglassToolsActivity.VIEW_FROM_BOTANY -> HttpApi.plantUrl
        SpyglassToolsActivity.VIEW_FROM_GARDEN, SpyglassToolsActivity.VIEW_FROM_INGREDIENT -> HttpApi.ingredientUrl
        SpyglassToolsActivity.VIEW_FROM_ANIMAL -> HttpApi.animalUrl
        else -> HttpApi.generalUrl
    })

    /** Sends the picture to a processing endpoint and saves the returned picture. */
    fun getPicspecial(token: String, path: String, viewType: Int, url: String) = upload(token, path, url, picData) {
        // The image field is Base64 text. Its decoded bytes are written unchanged to a new file in
        // the app's Pictures folder, and picData receives the absolute path.
        val out = File(PathUtils.getExternalAppPicturesPath(), "pic_" + System.currentTimeMillis() + ".jpg")
        out.writeBytes(Base64.getDecoder().decode(it.getString("image")))
        out.absolutePath
    }

    private fun words(token: String, path: String, url: String) = upload(token, path, url, wordsData) { json ->
        val lines = json.getJSONArray("words_result")
        // Each array entry is read as one line of text.
        WordInfoBean(List(lines.length()) { lines.getString(it) })
    }

    private fun info(token: String, path: String, url: String) = upload(token, path, url, infoData) { json ->
        val result = json.getJSONArray("result")
        // Copied into an ArrayList because infoData is typed as ArrayList.
        ArrayList(List(result.length()) { result.getJSONObject(it).run { DiscernInfoBean(getString("name"), getDouble("score")) } })
    }

    private fun <T> upload(token: String, path: String, url: String, target: MutableLiveData<T>, parse: (JSONObject) -> T) =
        call(url, target, "access_token" to token, "image" to Base64.getEncoder().encodeToString(File(path).readBytes()), parse = parse)

    private fun <T> call(url: String, target: MutableLiveData<T>, vararg fields: Pair<String, String>, parse: (JSONObject) -> T) =
        postForm(HttpApi.baseUrl + url, *fields, onError = { errorData.value = it }) { target.value = parse(it) }
}
