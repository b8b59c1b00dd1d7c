/*
 * Lets the user pick a country and returns it to the caller as an activity result. onCreate reads
 * the current code, name and limit flag from intent extras, builds the sorted list through
 * loadCountries, and hands a copy of it to a CountryAdapter. Search text, throttled to the latest
 * change per 300 ms, refills that same list object in place, and side bar letters scroll the list
 * to their section. A tapped row is read from the filtered list, so the adapter and the click
 * handler must keep sharing that one list.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import ak.im.module.CountryModel
import ak.im.sdk.manager.AccountManager2
import ak.im.ui.view.ClearEditText
import ak.im.ui.view.CountryAdapter
import ak.im.ui.view.CustomTextView
import ak.im.ui.view.SideBar
import ak.im.utils.Log
import ak.im.utils.PinyinUtils
import ak.im.utils.ResourceUtils
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import com.alibaba.fastjson.JSON
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import io.reactivex.Flowable
import ak.im.utils.gone
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.dip
import ak.im.R
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * 国家选择修改界面
 */
class SelectCountryActivity : SlideBaseActivity() {

    var selectName = ""                                                 /* 默认选择选项 */
    var tempCode = ""                                                   /* 选择前的国家代码 */
    var tempName = ""                                                   /* 选择前的国家简称 */
    var selectIndex = -1
    /**
     * Set from the isLimited extra; when true, loadCountries drops regions outside the server's
     * allow list.
     */
    var isLimited = false

    /** 国家列表 */
    private val allCountries = ArrayList<CountryModel>()
    /**
     * Built as a copy of allCountries in onCreate and passed to the adapter; filterCountries
     * replaces its contents, not the reference, which keeps the adapter showing it.
     */
    private var filteredCountries: MutableList<CountryModel>? = null

    /** 根据拼音来排列列表数据的比较器 */
    private var pinyinComparator: PinyinComparator? = null

    private var adapter: CountryAdapter? = null
    /**
     * Views already found by id, so repeated lookups skip findViewById.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Each entry from the account manager is read as name, dialing number without the plus sign,
     * and region code, then the list is sorted with "@" letters first, "#" letters last and all
     * others by pinyin.
     */
    private fun loadCountries() {
        val countryList = AccountManager2.getInstance().currentLanguageCountryList
        val serverRes = AccountManager2.getInstance().server
        for (entry in countryList) {
            val countryName = entry[0].trim()
            val countryNumber = "+" + entry[1]
            val region = entry[2]
            // Filtering applies only when limiting is on and the server sends a non-empty allow
            // list; with no list, or an empty one, every region is kept.
            val notAllow = isLimited && serverRes != null &&
                    serverRes.allow_cc_list != null &&
                    !serverRes.allow_cc_list.isEmpty() &&
                    !serverRes.allow_cc_list.contains(region)
            if (notAllow) {
                continue
            }
            val country = CountryModel(countryName, countryNumber, region)
            country.setCountryNamePinYin(PinyinUtils.getPingYin(countryName))
            val pinYin = country.getCountryNamePinYin()
            if (null != pinYin) {
                // The section letter is the uppercased first pinyin character, so pinyin
                // "zhongguo" files the country under "Z".
                val ceh = pinYin.substring(0, 1).uppercase(Locale.getDefault())
                country.setCountryNameFirstLetter(ceh)
            } else {
                Log.w(TAG, "check error pin yin:$pinYin")
                // Without pinyin the country goes under "#", which the sort below places at the
                // end.
                country.setCountryNameFirstLetter("#")
            }
            allCountries.add(country)
        }
        allCountries.sortWith { country1, country2 ->
            when {
                // Two entries both under "@" or both under "#" count as equal and keep their
                // loaded order, since this sort is stable; otherwise "@" against "B" gives -1 and
                // "#" against "B" gives 1.
                country1.getCountryNameFirstLetter() == country2.getCountryNameFirstLetter() &&
                        ("@" == country1.getCountryNameFirstLetter() || "#" == country1.getCountryNameFirstLetter()) -> 0
                "@" == country1.getCountryNameFirstLetter() || "#" == country2.getCountryNameFirstLetter() -> -1
                "#" == country1.getCountryNameFirstLetter() || "@" == country2.getCountryNameFirstLetter() -> 1
                else -> country1.getCountryNamePinYin().compareTo(country2.getCountryNamePinYin())
            }
        }
    }

    /**
     * Focuses the search field and asks the input method to show the keyboard for it; the clicked
     * view is not used.
     */
    private fun focusSearchAndShowKeyboard(v: View) {
        id<ClearEditText>(R.id.search_text).requestFocus()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(id<ClearEditText>(R.id.search_text), 0)
    }

    private fun scrollToSection(s: String) {
        // The first character code of the side bar letter is the section key; the adapter answers
        // -1 when no row has that section, and then the list stays where it is. The adapter is set
        // in onCreate before this listener is registered.
        val position = adapter!!.getPositionForSection(s[0].code)
        if (position != -1) {
            val view = id<ListView>(R.id.countryList)
            view.setSelection(position)
        }
    }

    /**
     * Turns the search field on when the one-second timer from onCreate fires; the timer value is
     * ignored.
     */
    private fun enableSearchInput(id: ClearEditText, timer: Long) {
        id.isEnabled = true
    }

    /**
     * Matching is a case-insensitive substring search over name, pinyin and the number with its
     * plus sign, so "86" matches "+86", and a blank query keeps every country.
     */
    private fun filterCountries(textChangeEvent: TextViewAfterTextChangeEvent) {
        val filterStr = textChangeEvent.view().text.toString().trim().lowercase(Locale.getDefault())
        val filterDateList = ArrayList<CountryModel>()
        for (sortModel in allCountries) {
            val name = sortModel.countryName.lowercase(Locale.getDefault())
            val pinyin = sortModel.countryNamePinYin.lowercase(Locale.getDefault())
            val code = sortModel.countryNumber.lowercase(Locale.getDefault())
            if (name.contains(filterStr) ||
                pinyin.contains(filterStr) ||
                code.contains(filterStr)) {
                filterDateList.add(sortModel)
            }
        }
        // The list is refilled in place because the adapter holds this same object;
        // notifyDataSetChanged then redraws it.
        filteredCountries?.let {
            it.clear()
            it.addAll(filterDateList)
            adapter?.notifyDataSetChanged()
        }
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        /* no title of the activity*/
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The no-title feature is requested just above, ahead of setContentView, because window
        // features cannot be requested once content has been added.
        super.onCreate(savedInstanceState)

        /* set the xml layout*/
        setContentView(R.layout.country_selector_activity)

        id<SideBar>(R.id.sidebar).setTextView(id<CustomTextView>(R.id.alphabeticTxt))
        id<RelativeLayout>(R.id.ll_search).setOnClickListener {
            focusSearchAndShowKeyboard(it)
        }
        tempCode = intent.getStringExtra("tempCode") ?: ""
        tempName = intent.getStringExtra("tempName") ?: ""
        isLimited = intent.getBooleanExtra("isLimited", false)
        Log.debug(TAG, JSON.toJSONString(AccountManager2.getInstance().server?.allow_cc_list))
        val search = id<ClearEditText>(R.id.search_text)
        search.hint = ResourceUtils.getString(search.context, R.string.search)
        // Search input is enabled one second after creation; the subscription is kept in
        // clickDispoable.
        clickDispoable = Flowable.timer(1000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { enableSearchInput(search, it) }
        RxTextView.afterTextChangeEvents(search)
                .throttleLast(300, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe { filterCountries(it) }
        findViewById<View>(R.id.tv_title_back).setOnClickListener { onBackClicked(it) }
        loadCountries()
        pinyinComparator = PinyinComparator()
        // The adapter works on this copy, not on allCountries, so filtering never loses the full
        // list.
        filteredCountries = allCountries.toMutableList()
        // Without a tempCode extra, the account's own country code is shown as selected.
        val selectCode = if (tempCode.isEmpty()) AccountManager2.getInstance().countryCode else tempCode
        val selectCity =
                if (tempName.isNotEmpty()) tempName
                else {
                    val defaultCountry = AKApplication.getCountryDate(selectCode)
                    // Code 1 is shared by the US and Canada, so a US or CA account keeps its own
                    // stored name instead of the single default looked up by code.
                    if (selectCode == "1" && ("US" == AccountManager2.getInstance().countryRegion || "CA" == AccountManager2.getInstance().countryRegion)) {
                        AccountManager2.getInstance().countryName
                    } else if (AccountManager2.getInstance().countryName.isNullOrEmpty() || selectCode == defaultCountry[1]) {
                        defaultCountry[0]
                    } else {
                        AccountManager2.getInstance().countryName
                    }
                }
        id<CustomTextView>(R.id.selectedCountryName).text = selectCity
        id<CustomTextView>(R.id.selectedCountryCode).text = "+$selectCode"
        adapter = CountryAdapter(context, filteredCountries, "")
        val countryList = id<ListView>(R.id.countryList)
        countryList.adapter = adapter
        val icMagnifierView = id<ImageView>(R.id.iv_1)
        if (icMagnifierView.layoutParams is RelativeLayout.LayoutParams) {
            (icMagnifierView.layoutParams as RelativeLayout.LayoutParams).leftMargin =
                    icMagnifierView.resources.getDimensionPixelSize(R.dimen.search_bar_iv_ml2)
        }
        (id<ClearEditText>(R.id.search_text).layoutParams as RelativeLayout.LayoutParams).apply {
            // The search field is pinned to the left with a 20 dp start margin, and the magnifier
            // icon is hidden below.
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            marginStart = dip(20)
        }.also {
            id<ClearEditText>(R.id.search_text).layoutParams = it
        }
        icMagnifierView.gone()
        id<SideBar>(R.id.sidebar).setOnTouchingLetterChangedListener { s ->
            scrollToSection(s)
        }
        countryList.setOnItemClickListener { parent, view, position, id ->
            returnSelectedCountry(parent, view, position, id)
        }
    }

    /**
     * Position indexes filteredCountries, the list the adapter shows. The result carries the name,
     * the region and the number with its leading plus removed, so "+86" becomes "86", then the
     * screen closes with RESULT_OK.
     */
    private fun returnSelectedCountry(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val code = filteredCountries!![position].getCountryNumber()
        val region = filteredCountries!![position].getCountryName()
        Log.d(TAG, filteredCountries!![position].toString())
        val intent = Intent()
        intent.putExtra("countryName", region)
        if (region.length > 1) {
            intent.putExtra("countryNumber", code.substring(1))
        }
        intent.putExtra("countryRegion", filteredCountries!![position].getRegion())
        setResult(RESULT_OK, intent)
        finish()
    }

    /** 查找视图并缓存 */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> id(viewId: Int): T {
        // Each id is looked up once and later calls return the cached view; a lookup that finds
        // nothing is not cached, so it runs again next time.
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById(viewId)
            if (view != null) {
                viewCache[viewId] = view
            }
        }
        return view as T
    }

    /**
     * Orders "@" before and "#" after every other letter and compares by pinyin otherwise; unlike
     * the sort in loadCountries, it has no equal case for two special letters.
     */
    inner class PinyinComparator : Comparator<CountryModel> {
        override fun compare(country1: CountryModel, country2: CountryModel): Int {
            return when {
                "@" == country1.getCountryNameFirstLetter() || "#" == country2.getCountryNameFirstLetter() -> -1
                "#" == country1.getCountryNameFirstLetter() || "@" == country2.getCountryNameFirstLetter() -> 1
                else -> country1.getCountryNamePinYin().compareTo(country2.getCountryNamePinYin())
            }
        }
    }

    companion object {
        private val TAG = SelectCountryActivity::class.java.simpleName
    }

}
