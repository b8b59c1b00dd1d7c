/*
 * Collects a report's description and pictures and sends them with the reported target from the
 * intent. The images list holds the chosen picture paths and, while fewer than MAX_IMAGES are
 * picked, the ADD entry last; the picker result and deleteChoosedImg keep that shape, and the
 * adapter redraws from the same list. submit uploads on the io scheduler and handles the reply on
 * the main thread. On success it returns RESULT_OK, so ComplainActivity closes as well.
 */
package ak.im.ui.activity

import ak.im.R
import ak.im.net.BaseResult
import ak.im.sdk.manager.AccountManager2
import ak.im.uitls.AKTools
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import android.app.Activity
import android.os.Bundle
import android.content.Intent
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import app.adapter.ComplainImageAdapter
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

/**
 * The details of a report picked in ComplainActivity: a description and up to 8 pictures, sent in
 * one multipart request to the app server (app/complain/submit) with the reported target.
 */
class ComplainSubmitActivity : SlideBaseActivity() {

    /**
     * Shared with the adapter, which shows the ADD entry as the add button.
     */
    private val images = arrayListOf(ADD)
    private lateinit var adapter: ComplainImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain_submit)
        val back = findViewById<TextView>(R.id.tv_title_back)
        back.text = ResourceUtils.getString(this, R.string.complain_title)
        back.setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_complain_type).text =
            AKTools.getStrForComplaint(intent.getStringExtra("complain_type") ?: "other", this)
        adapter = ComplainImageAdapter(this, images, this)
        findViewById<GridView>(R.id.complain_images).adapter = adapter
        findViewById<TextView>(R.id.submit).setOnClickListener { submit() }
    }

    fun deleteChoosedImg(position: Int) {
        images.removeAt(position)
        // A full list of 8 pictures has no ADD, so deleting one brings the add button back.
        if (!images.contains(ADD)) images.add(ADD)
        adapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.getStringArrayListExtra("imageUrl")
        // Only the picker's result for request 17 with a path list counts; any other result leaves
        // the list unchanged.
        if (requestCode != 17 || resultCode != Activity.RESULT_OK || picked == null) return
        images.remove(ADD)
        // Room is counted without ADD: with 6 pictures and 4 picked, 2 are taken, making 8 and
        // leaving ADD off.
        images.addAll(picked.take(MAX_IMAGES - images.size))
        if (images.size < MAX_IMAGES) images.add(ADD)
        adapter.notifyDataSetChanged()
    }

    private fun submit() {
        // Read on the main thread, before the work moves to the io scheduler.
        val content = findViewById<EditText>(R.id.complain_content).text.toString()
        val files = images.filter { it != ADD }.map { File(it) }
        iBaseActivity.showPGDialog(R.string.please_wait)
        Observable.fromCallable {
            val base = AccountManager2.getInstance().baseURL
            val client = HttpURLTools.getOkHttpClientBuilder(base, AccountManager2.getInstance().accessToken, false).build()
            // A missing target or id is sent as empty text, a missing type as "other", and
            // need_check as "true" or "false".
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("target", intent.getStringExtra("target") ?: "")
                .addFormDataPart("id", intent.getStringExtra("id") ?: "")
                .addFormDataPart("need_check", intent.getBooleanExtra("need_check", false).toString())
                .addFormDataPart("complain_type", intent.getStringExtra("complain_type") ?: "other")
                .addFormDataPart("content", content)
            // Each picture is its own "image" part, named by its file name.
            files.forEach { body.addFormDataPart("image", it.name, RequestBody.create(MediaType.parse("image/*"), it)) }
            client.newCall(Request.Builder().url(base + "app/complain/submit").post(body.build()).build()).execute().use {
                // A failed call, a missing body or unreadable JSON ends in the error handler
                // below.
                Gson().fromJson(it.body()!!.string(), BaseResult::class.java)
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            iBaseActivity.dismissPGDialog()
            // Only returnCode 0 is success; any other code shows the server's description and the
            // page stays open.
            if (it.returnCode == 0) {
                iBaseActivity.showToast(R.string.submit_success)
                setResult(Activity.RESULT_OK)
                finish()
            } else iBaseActivity.showToast(it.description)
        }, {
            Log.w("ComplainSubmitActivity", "submit failed: " + it.message)
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showToast(R.string.submit_failed)
        })
    }

    companion object {
        /** The list entry that shows the add button after the pictures. */
        const val ADD = "add"
        private const val MAX_IMAGES = 8
    }
}
