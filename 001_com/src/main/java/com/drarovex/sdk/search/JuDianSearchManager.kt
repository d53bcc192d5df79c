/*
 * Runs word, book, type and paged text searches against a remote service and reports each reply
 * through one shared callback or a popup dialog. sdkInit must run first: it stores the app's
 * package info and the MD5 of its signing certificate and creates the jd instance, and only a
 * successful init lets requests go out. Each public sdk method stores the caller's callback and
 * the dialog flag, then hands off to a private http method. That method builds the URL with
 * getRequestUrl and headers carrying an authorization value with getHeaderMap, both from the same
 * arguments, launches the call through CoroutineApiHelper and normalizes the reply with
 * jsonToData. Failures of launched calls go to failureLogic, which turns them into an error code
 * and message.
 */
package com.drarovex.sdk.search

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.text.TextUtils
import android.util.Log
import dialog.WordSearchDialog
import com.google.gson.Gson
import com.drarovex.auth.JD
import com.drarovex.sdk.bean.WordSearchContentBean
import com.drarovex.sdk.bean.WordSearchContentInfoBean
import com.drarovex.sdk.network.JuDianOpenApiErrorCode
import java.io.EOFException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLHandshakeException
import retrofit2.HttpException
import app.core.CoroutineApiHelper
import app.core.DeviceIds
import app.core.DeviceInfoHelper
import app.core.SignUtil

/**
 * 查词搜索 SDK 入口。
 *
 * - 初始化：`sdkInit(mToken, context)`
 * - 调用：`sdkGetWordByBook`、`sdkTextSearchDialog` 等方法
 */
object JuDianSearchManager {
    /**
     * Only one callback exists for the whole object, and each sdk entry point overwrites it.
     * Handlers read this field when they finish, so a reply that arrives after a newer call was
     * made goes to the newer caller's callback.
     */
    var mWordSearchCallback: WordSearchInfoCallback? = null

    /**
     * Becomes true only when sdkInit builds jd without throwing. Every http method checks it first
     * and, when it is false, reports ERROR_AUTH through the callback without sending anything.
     */
    private var initComplete: Boolean = false
    /**
     * Set to the current time in milliseconds by sdkGetWordInfoByModules, sdkGetBooks and
     * sdkGetWordByBook; the other entry points leave the previous value in place.
     */
    var searchStartTime: Long = 0
    /**
     * Points at the result object of the most recently started request, even when that request
     * stopped at the init check.
     */
    var mContentBean: WordSearchContentInfoBean? = null

    /**
     * Starts as an empty PackageInfo and is replaced in sdkInit. getHeaderMap reads its
     * packageName for the package header and for the values passed to generateAuthorization.
     */
    private var packageInfo = PackageInfo()

    /** 应用签名的 md5 */
    private var md5Str = ""

    /**
     * Created in sdkInit from the token, the fixed string "search" and the device id. getHeaderMap
     * uses the value returned by its generateAuthorization and its distinctId.
     */
    private var jd: JD? = null

    // 弹出查词
    internal lateinit var mWordSearchDialog: WordSearchDialog
    /**
     * Always null here; it is passed unchanged, together with mTextColor and
     * transparentDialogBackground, to each new WordSearchDialog.
     */
    private val mBackgroundColor: String? = null
    private var mTextColor: String? = null

    /**
     * 字体,用户设置的字体文件
     */
    private var mTypeface: Typeface? = null
    private var mTypefacePath: String? = null
    private val transparentDialogBackground = false

    /**
     * Set to true when a dialog is shown and cleared when a search with its own callback starts.
     * While set, every word, book and fuzzy result, and every failure that failureLogic handles,
     * is also pushed to mWordSearchDialog.
     */
    internal var isShowDialog = false

    /**
     * Turns a reply string into the text handed to callers. For types 5 and 7 through 11, the
     * string is stored as-is in the data field of a fresh bean and that bean's toString result is
     * returned. Other types are parsed by Gson into WordSearchContentBean, given a not-found
     * message when data is missing, have their font fields filled in, and are serialized again.
     */
    internal fun jsonToData(content: String, type: Int): String {
        val wordSearchContentBean = WordSearchContentBean()
        when (type) {
            5, 7, 8, 9, 10, 11 -> {
                //一些无格式不转换
                wordSearchContentBean.data = content
                if (wordSearchContentBean.data == null) {
                    wordSearchContentBean.message = "未找到相关数据"
                }
                return wordSearchContentBean.toString()
            }
        }
        val gson = Gson()
        // Gson throws JsonSyntaxException when content is not valid JSON. Nothing in this method
        // catches it, so it propagates out of the launched block that called jsonToData.
        val beans: WordSearchContentBean = gson.fromJson(
            content,
            WordSearchContentBean().javaClass
        )
        if (beans.data == null) {
            beans.message = "未找到相关数据"
        }
        // The ttf and woff fields are overwritten with addresses built from the id only when the
        // reply names a font with a non-empty id. A font without an id keeps whatever the server
        // sent.
        beans.font?.apply {
            if (id.isNullOrEmpty().not()) {
                ttf = "https://api.lexo.example/font/${id}.ttf?v=2"
                woff = "https://api.lexo.example/font/${id}.woff?v=2"
            }
        }
        return gson.toJson(beans)
    }

    /**
     * Builds the headers for one call. It computes the URL with getRequestUrl from the same
     * arguments and passes it to jd.generateAuthorization, together with the date and a second map
     * holding host, date, package and MD5. Callers must therefore pass identical arguments here
     * and to getRequestUrl, or the authorization value covers a different URL than the one
     * requested.
     */
    private fun getHeaderMap(
        questionString: String,
        survType: Int,
        moduleTypes: String,
        size: Int? = null, page: Int? = null
    ): Map<String, String> {
        val headerMap = HashMap<String, String>()
        // One timestamp is taken and used both in the authorization input and in the x-jd-date
        // header, so the two always agree.
        val x_jd_date = SignUtil.currentDate()
        val packageName = packageInfo.packageName.trim()
        var authorization: String
        try {
            val headerMapJDByte = HashMap<String, String>()
            headerMapJDByte["host"] = "https://api.lexo.example"
            headerMapJDByte["x-jd-date"] = x_jd_date
            headerMapJDByte["x-jd-apk-pkg"] = packageName
            headerMapJDByte["x-jd-apk-md5"] = md5Str
            val requestUrl = getRequestUrl(questionString, survType, moduleTypes, size, page)
            val body: ByteArray? = null
            // If jd is null, the !! throws and the catch sets an empty authorization. The request
            // is still sent with the remaining headers.
            authorization = jd!!.generateAuthorization(
                "GET",
                requestUrl,
                body,
                x_jd_date,
                headerMapJDByte
            )
        } catch (e: Exception) {
            e.printStackTrace()
            authorization = ""
        }

        headerMap["authorization"] = authorization
        headerMap["x-jd-apk-pkg"] = packageName
        headerMap["x-jd-date"] = x_jd_date
        headerMap["x-jd-version"] = "3"
        // Without jd, the distinct-id header is left out and an init error is logged. jd is
        // assigned before initComplete can become true, and the http methods check that flag
        // before calling here.
        if (jd != null) {
            headerMap["x-jd-distinct-id"] = jd!!.distinctId
        } else {
            Log.e("LexoOpenApi", "初始化失败，请检查初始化方法传值是否正确")
        }
        headerMap["x-jd-device"] = DeviceInfoHelper.deviceInfo()
        try {
            headerMap["x-jd-apk-md5"] = md5Str
        } catch (e: Exception) {
            Log.e("LexoOpenApi", "缺少apk签名")
        }

        return headerMap
    }

    private fun getFuzzyHeaderMap(
        questionString: String,
        size: Int, page: Int,
        moduleTypes: String,
        survType: Int,

    ): Map<String, String> {
        val headerMap = HashMap<String, String>()
        val x_jd_date = SignUtil.currentDate()
        val packageName = packageInfo.packageName.trim()

        var authorization: String
        try {
            val headerMapJDByte = HashMap<String, String>()
            headerMapJDByte["host"] = "https://api.lexo.example"
            headerMapJDByte["x-jd-date"] = x_jd_date
            headerMapJDByte["x-jd-apk-pkg"] = packageName
            headerMapJDByte["x-jd-apk-md5"] = md5Str
            val requestUrl =
                getRequestUrl(questionString, survType, moduleTypes, size, page)
            val body: ByteArray? = null
            authorization = jd!!.generateAuthorization(
                "GET",
                requestUrl,
                body,
                x_jd_date,
                headerMapJDByte
            )
        } catch (e: Exception) {
            e.printStackTrace()
            authorization = ""
        }
        headerMap["authorization"] = authorization
        headerMap["x-jd-apk-pkg"] = packageName
        headerMap["x-jd-date"] = x_jd_date
        headerMap["x-jd-version"] = "3"

        if (jd != null) {
            headerMap["x-jd-distinct-id"] = jd!!.distinctId
        } else {
            Log.e("LexoOpenApi", "初始化失败，请检查初始化方法传值是否正确")
        }


        headerMap["x-jd-device"] = DeviceInfoHelper.deviceInfo()
        try {
            headerMap["x-jd-apk-md5"] = md5Str
        } catch (e: Exception) {
            Log.e("LexoOpenApi", "缺少apk签名")
        }

        return headerMap
    }

    /**
     * Maps a search type number to an endpoint and query. The text is URL-encoded as UTF-8, where
     * a space becomes +, so "a b" gives q=a+b. For most types, a non-blank moduleTypes list is
     * appended as repeated parameters: type 0 uses fields, type 7 uses strokeFilter, and types 1,
     * 3, 4, 5, 6, 9, 10 and 11 use bookId. Type 8 ignores moduleTypes, and any number not listed
     * returns an empty string.
     */
    private fun getRequestUrl(
        questionString: String,
        survType: Int,
        moduleTypes: String,
        size: Int? = null, page: Int? = null
    ): String {
        // If encoding throws, the query value becomes empty instead of aborting the call.
        val questionStringEncode: String = try {
            URLEncoder.encode(questionString, "utf-8")
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        var requestUrl = ""
        when (survType) {
            0 -> {
                val map = HashMap<String, String>()
                map["q"] = questionString
                requestUrl =
                    "https://api.lexo.example/sdk/search/content?q=${questionStringEncode}&fontIn=body&maxSize=100"
                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "fields")
                }
            }
            1 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/book/explain?q=${questionStringEncode}&fontIn=body&maxSize=100"
                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "bookId")
                }

            }
            // Type 2 returns a fixed address with no query and ignores every other argument.
            2 -> {
                return "https://api.lexo.example/sdk/search/client"

            }
            3 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/book/explain/english?q=${questionStringEncode}&fontIn=body&maxSize=100"
                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "bookId")
                }
            }
            4 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/book/explain/chinese_english?q=${questionStringEncode}&fontIn=body&maxSize=100"
                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "bookId")
                }
            }
            6 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/ancient_modern_place_name/basic?q=${questionStringEncode}&fontIn=body"
                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "bookId")
                }
            }
            5 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/epoch/conversion?q=${questionStringEncode}"
                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "bookId")
                }
            }
            7 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/word/basic?q=${questionStringEncode}"
                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "strokeFilter")
                }
            }
            8 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/qualitative?q=${questionStringEncode}"

            }
            // Types 9 to 11 write size and page into the query. A string template writes a null
            // Int as the text null. Only httpFuzzySearch passes these types, and it always
            // supplies both values.
            9 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/book/explain/headword?q=${questionStringEncode}&size=${size}&page=${page}"

                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "bookId")
                }
            }
            10 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/book/explain/explain?q=${questionStringEncode}&size=${size}&page=${page}"

                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "bookId")
                }
            }
            11 -> {
                requestUrl =
                    "https://api.lexo.example/sdk/search/book/explain/fuzzy?q=${questionStringEncode}&size=${size}&page=${page}"

                if (moduleTypes.trim().isNotEmpty()) {
                    requestUrl = requestUrl + multipleParams(moduleTypes, "bookId")
                }
            }
        }
        return requestUrl
    }

    private fun getFuzzyRequestUrl(
        questionString: String,
        size: Int, page: Int,
        moduleTypes: String,
        survType: Int,
    ): String {
        val questionStringEncode: String = try {
            URLEncoder.encode(questionString, "utf-8")
        } catch (e: Exception) {
            Log.e("LexoOpenApi", "模糊搜索接口参数异常：$e")
            ""
        }
        var baseUrl = ""
        when (survType) {
            9 -> {
                baseUrl = "https://api.lexo.example/sdk/search/book/explain/headword"
            }
            10 -> {
                baseUrl = "https://api.lexo.example/sdk/search/book/explain/explain"
            }
            11 -> {
                baseUrl = "https://api.lexo.example/sdk/search/book/explain/fuzzy"
            }
        }
        val requestUrl = "$baseUrl?q=${questionStringEncode}&size=${size}&page=${page}"
        return if (moduleTypes.trim().isNotEmpty()) {
            requestUrl + multipleParams(moduleTypes, "bookId")
        } else {
            requestUrl
        }
    }

    private fun multipleModules(moduleTypes: String, srcKey: String): String {
        val split = moduleTypes.split(",").toTypedArray()
        var params = ""
        for (i in split.indices) {
            params = "$params&$srcKey=" + split[i]
        }
        return params
    }

    /**
     * Splits on commas and prefixes every piece with &key=, so ("12,34", "bookId") yields
     * "&bookId=12&bookId=34". Pieces are neither trimmed nor encoded, and an empty piece, as in
     * "12,,34", still produces a bare "&bookId=".
     */
    private fun multipleParams(moduleTypes: String, srcKey: String): String {
        val split = moduleTypes.split(",").toTypedArray()
        var params = ""
        for (i in split.indices) {
            params = "$params&$srcKey=" + split[i]
        }
        return params
    }

    /**
     * 用户设置的typeface
     *
     * @return typeface
     */
    val textTypeface: Typeface?
        get() {
            // The typeface is rebuilt from mTypefacePath on every read, but only when a typeface
            // is already set and the path is non-empty. Otherwise the stored value, possibly null,
            // is returned.
            if (mTypeface != null && !TextUtils.isEmpty(mTypefacePath)) {
                mTypeface = Typeface.createFromFile(mTypefacePath)
            }
            return mTypeface
        }

    /**
     * 用户设置的字体文件路径
     */
    val textTypefacePath: String?
        get() = mTypefacePath


    /**
     * 搜索词
     *
     * text 搜索文字
     * callback 得到搜索结果回调，
     */
    fun sdkGetWordInfoByModules(
        text: String,
        callback: WordSearchInfoCallback,
        modules: String
    ) {
        searchStartTime = System.currentTimeMillis()
        mWordSearchCallback = callback
        isShowDialog = false
        // modules is a comma list sent as repeated fields parameters. An empty or blank string
        // sends no fields filter.
        httpSearchWord(text, modules)
    }

    /**
     * 获取书籍信息
     *
     * callback 得到搜索结果回调，
     */
    fun sdkGetBooks(callback: WordSearchInfoCallback) {
        mWordSearchCallback = callback
        isShowDialog = false
        searchStartTime = System.currentTimeMillis()
        // The book-list reply is passed on as its own toString text, with no jsonToData step.
        httpBooks()
    }

    /**
     * 按类型名搜索，类型名不区分大小写，未匹配时按 WORDS 处理
     */
    fun sdkGetWordSearchType(text: String, callback: WordSearchInfoCallback, type: String, params: String) {
        mWordSearchCallback = callback
        isShowDialog = false
        // Both sides are lowered with the default locale, so "English" and "ENGLISH" both map to
        // 3, and any unknown name, including an empty one, searches as type 1. params becomes the
        // endpoint's repeated filter: strokeFilter for BASIC and bookId for every other type
        // reachable here.
        val searchType = when (type.lowercase(Locale.getDefault())) {
            "WORDS".lowercase(Locale.getDefault()) -> 1
            "EPOCH".lowercase(Locale.getDefault()) -> 5
            "PLACE_NAME".lowercase(Locale.getDefault()) -> 6
            "ENGLISH".lowercase(Locale.getDefault()) -> 3
            "CHINESE_ENGLISH".lowercase(Locale.getDefault()) -> 4
            "BASIC".lowercase(Locale.getDefault()) -> 7
            else -> {
                1
            }
        }
        httpSearchType(text, searchType, params)
    }

    /**
     * 搜索词
     *
     * text 搜索文字
     * callback 得到搜索结果回调，
     * bookIds 书籍id
     */
    fun sdkGetWordByBook(text: String, callback: WordSearchInfoCallback, bookIds: String) {
        mWordSearchCallback = callback
        isShowDialog = false
        searchStartTime = System.currentTimeMillis()
        // bookIds is a comma list sent as repeated bookId parameters to the type 1 endpoint.
        httpSearchByBook(text, bookIds)
    }

    fun sdkGetStructType(text: String, callback: WordSearchInfoCallback) {
        mWordSearchCallback = callback
        isShowDialog = false
        // Type 8 takes no filter, so an empty module list is passed, and jsonToData wraps its
        // reply raw.
        httpSearchType(
            text,
            8,
            ""
        )
    }

    /**
     * 模糊搜索
     */
    fun sdkGetExplainInExplain(text: String, size: Int, page: Int, bookIds: String, callback: WordSearchInfoCallback) {
        mWordSearchCallback = callback
        isShowDialog = false
        // Type 10 selects one of the three paged endpoints. size and page go into the query
        // unchecked.
        httpFuzzySearch(text, size, page, bookIds, 10)
    }

    /**
     * 模糊搜索
     */
    fun sdkGetExplainInHeadword(
        text: String,
        size: Int,
        page: Int,
        bookIds: String,
        callback: WordSearchInfoCallback
    ) {
        mWordSearchCallback = callback
        isShowDialog = false
        // Same path as sdkGetExplainInExplain, with type 9 selecting a different paged endpoint.
        httpFuzzySearch(
            text,
            size,
            page,
            bookIds,
            9
        )
    }

    /**
     * 模糊搜索
     */
    fun sdkGetExplainInFuzzy(
        text: String,
        size: Int,
        page: Int,
        bookIds: String,
        callback: WordSearchInfoCallback
    ) {
        mWordSearchCallback = callback
        isShowDialog = false
        // Same path again, with type 11 selecting the third paged endpoint.
        httpFuzzySearch(
            text,
            size,
            page,
            bookIds,
            11
        )
    }

    /**
     * 初始化，token 不能为空
     */
    fun sdkInit(mToken: String, context: Context) {
        // An empty token logs and returns before any state changes, so initComplete keeps its
        // previous value.
        if (mToken.isNotEmpty()) {
            // GET_SIGNATURES fills packageInfo.signatures, and the MD5 of the first certificate's
            // bytes becomes md5Str. If this throws, the error is only logged, packageInfo and
            // md5Str keep their earlier values, and init goes on.
            try {
                // context.getPackageName()：代表包名
                packageInfo = context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
                val sign = "${SignUtil.md5(packageInfo.signatures[0].toByteArray())}"
                md5Str = sign
            } catch (e: Exception) {
                Log.e("LexoOpenApi", "获取应用签名异常$e")
            }

        } else {
            Log.e("LexoOpenApi", "请检查token是否正确")
            return
        }

        try {
            // initComplete follows the JD constructor: true when it returns and false when it
            // throws, in which case jd keeps whatever it held before.
            jd = JD(mToken, "search", DeviceIds.deviceId(context))
            initComplete = true
        } catch (e: Exception) {
            initComplete = false
            Log.e("LexoOpenApi", "Lexo查词SDK初始化失败", e)

        }

    }

    fun sdkTextSearchDialog(
        activity: Activity,
        text: String?,
        x: Int,
        y: Int
    ) {
        // The flag routes results to the dialog, and the cleared callback means no caller hears
        // about them. If init is incomplete, the search returns before launching, so the dialog
        // opens with no result or error ever sent to it.
        isShowDialog = true
        mWordSearchCallback = null
        // text!! throws for null after the two fields above have already been changed.
        httpSearchWord(text!!, "")
        // The dialog is created after the request is launched and replaces any earlier one, so
        // results go to whichever dialog this field holds when they arrive.
        mWordSearchDialog = WordSearchDialog(
            activity, text,
            mBackgroundColor, mTextColor,
            transparentDialogBackground
        )
        mWordSearchDialog.setPosition(x, y)
        mWordSearchDialog.show(activity.fragmentManager, "word_search_dialog")

    }

    //按类型搜索
    private fun httpSearchType(string: String, type: Int, moduleTypes: String) {
        // Each request replaces the shared result object. The coroutine keeps its own reference,
        // so a reply writes only into the object of its own call.
        val contentBean = WordSearchContentInfoBean()
        mContentBean = contentBean
        val failure = JuDianOpenApiErrorCode().ERROR_AUTH
        val msg = "权限不正确，请检查SDK TOKEN是否正确"
        if (!initComplete) {
            mWordSearchCallback?.onFailed(failure, msg)
            return
        }
        val headerMap: Map<String, String> = getHeaderMap(string, type, moduleTypes)
        val requestUrl: String = getRequestUrl(string, type, moduleTypes)
        CoroutineApiHelper.launchSafely({
            CoroutineApiHelper.searchTypeContent(requestUrl, headerMap)?.let { dto ->
                contentBean.code = 200
                // Types 5, 7 and 8 keep the reply tree as it is, because jsonToData stores them
                // raw. Other types go through asJsonObject, which Gson throws
                // IllegalStateException for when the reply is not a JSON object.
                val dataStr = when (type) {
                    5, 7, 8 -> Gson().toJsonTree(dto).toString()
                    else -> Gson().toJsonTree(dto).asJsonObject.toString()
                }
                contentBean.body = jsonToData(dataStr, type)
            }
            // When the service returns null, body stays null and the caller is told that no data
            // was found, as for an empty reply.
            if (contentBean.body != null) {
                // This handler never pushes to the dialog, unlike the word, fuzzy and by-book
                // searches.
                mWordSearchCallback?.onSuccess(contentBean)
            } else {
                mWordSearchCallback?.onFailed(0, "未找到相关数据")
            }
        }) { t -> failureLogic(t) }
    }

    //模糊搜索
    private fun httpFuzzySearch(
        string: String,
        size: Int,
        page: Int,
        moduleTypes: String,
        type: Int
    ) {
        val contentBean = WordSearchContentInfoBean()
        mContentBean = contentBean
        val failure = JuDianOpenApiErrorCode().ERROR_AUTH
        val msg = "权限不正确，请检查SDK TOKEN是否正确"
        if (!initComplete) {
            mWordSearchCallback?.onFailed(failure, msg)
            return
        }
        // size and page go to both the header builder and the URL builder, so the authorization
        // covers the same paged URL that is requested.
        val headerMap: Map<String, String> = getHeaderMap(string, type, moduleTypes, size, page)
        val requestUrl = getRequestUrl(string, type, moduleTypes, size, page)
        CoroutineApiHelper.launchSafely({
            CoroutineApiHelper.searchContent(requestUrl, headerMap)?.let { dto ->
                contentBean.code = 200
                // jsonToData is always called with 9 here, whatever the fuzzy type, so replies for
                // types 9, 10 and 11 are all wrapped raw in data.
                contentBean.body = jsonToData(
                    Gson().toJsonTree(dto).asJsonObject.toString(),
                    9
                )
            }
            if (contentBean.body != null) {
                mWordSearchCallback?.onSuccess(contentBean)
                if (isShowDialog) {
                    mWordSearchDialog.updateContent(contentBean)
                }
            } else {
                mWordSearchCallback?.onFailed(0, "未找到相关数据")
            }
        }) { t -> failureLogic(t) }
    }

    //分书搜索
    private fun httpSearchByBook(string: String, moduleTypes: String) {
        val contentBean = WordSearchContentInfoBean()
        mContentBean = contentBean
        val failure = JuDianOpenApiErrorCode().ERROR_AUTH
        val msg = "权限不正确，请检查SDK TOKEN是否正确"
        if (!initComplete) {
            mWordSearchCallback?.onFailed(failure, msg)
            return
        }
        // Book search always uses type 1, both for the authorization input and for the URL.
        val headerMap: Map<String, String> = getHeaderMap(string, 1, moduleTypes)
        val requestUrl: String = getRequestUrl(string, 1, moduleTypes)
        CoroutineApiHelper.launchSafely({
            CoroutineApiHelper.searchBookContent(requestUrl, headerMap)?.let { dto ->
                contentBean.code = 200
                contentBean.body = jsonToData(Gson().toJsonTree(dto).asJsonObject.toString(), 1)
            }
            if (contentBean.body != null) {
                mWordSearchCallback?.onSuccess(contentBean)
                if (isShowDialog) {
                    mWordSearchDialog.updateContent(contentBean)
                }
            } else {
                mWordSearchCallback?.onFailed(0, "未找到相关数据")
            }
        }) { t -> failureLogic(t) }
    }

    //获取书籍信息
    private fun httpBooks() {
        val contentBean = WordSearchContentInfoBean()
        mContentBean = contentBean
        val failure = JuDianOpenApiErrorCode().ERROR_AUTH
        val msg = "权限不正确，请检查SDK TOKEN是否正确"
        if (!initComplete) {
            mWordSearchCallback?.onFailed(failure, msg)
            return
        }
        // Type 2 makes getRequestUrl return the fixed book-list address with no query.
        // fetchBookList receives only the headers, so that address is used just for the
        // authorization input.
        val headerMap: Map<String, String> = getHeaderMap("", 2, "")
        CoroutineApiHelper.launchSafely({
            CoroutineApiHelper.fetchBookList(headerMap)?.let { json ->
                contentBean.code = 200
                contentBean.body = json.toString()
            }
            if (contentBean.body != null) {
                mWordSearchCallback?.onSuccess(contentBean)
            } else {
                mWordSearchCallback?.onFailed(0, "未找到相关数据")
            }
        }) { t -> failureLogic(t) }
    }

    //查词，文字弹窗也使用
    private fun httpSearchWord(string: String, moduleTypes: String) {
        val contentBean = WordSearchContentInfoBean()
        mContentBean = contentBean
        val failure = JuDianOpenApiErrorCode().ERROR_AUTH
        val msg = "权限不正确，请检查SDK TOKEN是否正确"
        if (!initComplete) {
            mWordSearchCallback?.onFailed(failure, msg)
            return
        }
        // Type 0 sends moduleTypes as repeated fields parameters. The dialog passes an empty
        // string, so it sends no filter.
        val headerMap: Map<String, String> = getHeaderMap(string, 0, moduleTypes)
        val requestUrl: String = getRequestUrl(string, 0, moduleTypes)
        CoroutineApiHelper.launchSafely({
            CoroutineApiHelper.searchContent(requestUrl, headerMap)?.let { dto ->
                contentBean.code = 200
                contentBean.body = jsonToData(
                    Gson().toJsonTree(dto).asJsonObject.toString(),
                    0
                )
            }
            if (contentBean.body != null) {
                mWordSearchCallback?.onSuccess(contentBean)
                // isShowDialog is read when the reply arrives, so if a later sdk call clears the
                // flag first, this older reply no longer reaches the dialog.
                if (isShowDialog) {
                    mWordSearchDialog.updateContent(contentBean)
                }
            } else {
                mWordSearchCallback?.onFailed(0, "未找到相关数据")
            }
        }) { t -> failureLogic(t) }
    }

    /**
     * Maps a thrown error to a code and message, logs them, then tells the current callback and,
     * while isShowDialog is set, the dialog. HTTP errors keep their status as the code: 429 gets a
     * fixed message, and other statuses pass the server's error body text on as the message.
     * Timeouts, unknown hosts or refused connections, and TLS handshake failures map to the
     * matching JuDianOpenApiErrorCode values. Anything else becomes ERROR_OTHER with the
     * throwable's text.
     */
    internal fun failureLogic(t: Throwable) {
        var error_code = 0
        var msg = ""
        if (t is HttpException) {
            if (t.code() == 429) {
                msg = "请求过于频繁"
            } else {
                val response1 = t.response()
                if (response1 != null) {
                    msg = response1.errorBody()?.string()!!
                }
            }
            error_code = t.code()
        } else if (t is SocketTimeoutException) {
            error_code = JuDianOpenApiErrorCode().ERROR_API_REQUEST_TIMEOUT
            msg = "请求超时"
        } else if (t is UnknownHostException || t is ConnectException) {
            error_code = JuDianOpenApiErrorCode().ERROR_NET
            msg = "网络异常"
        } else if (t is SSLHandshakeException) {
            error_code = JuDianOpenApiErrorCode().ERROR_SSL_HANDSHAKE
            msg = "请检查设备时间设置是否正确"
        } else if (t is EOFException) {
            error_code = 0
            msg = "未找到相关数据"
        } else {
            t.printStackTrace()
            error_code = JuDianOpenApiErrorCode().ERROR_OTHER
            msg = "其他错误:$t"
        }
        Log.e("LexoOpenApi", " $error_code $msg")
        mWordSearchCallback?.onFailed(error_code, msg)
        if (isShowDialog) mWordSearchDialog.showError(error_code, msg)
    }
}
