/*
 * Records analytics events for the reader app. Each public method packs its arguments into a
 * JSONObject under fixed snake_case keys and hands it, with an event name, to
 * SensorDataManager.trackEvent. A fixed map from page keys to SensorDataPage entries backs page
 * tracking. updateCurrentPage moves the current key into the previous slot, and when the reader
 * opens it also saves the page the reader was opened from. readerClickReadContent reads that saved
 * page to fill its from_page fields, so updateCurrentPage(PAGE_READING) must run before reader
 * clicks are reported. initApp reports cold and hot starts and uses a flag to block further
 * cold-start reports once one has succeeded.
 */
package com.torbedor.iReader.Platform.Collection.behavior

import android.text.TextUtils
import com.torbedor.iReader.DB.SPHelperTemp
import com.torbedor.iReader.account.Account
import com.torbedor.iReader.plugin.K12Rely
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.tools.LOG
import com.torbedor.iReader.tools.Util
import org.json.JSONObject

/**
 *
 * 神策数据搜集工具类
 *
 * 注意:
 *
 * 此工具类会预先定义 pageMap, 直接将要用到的 pageKey 添加到 pageMap 里即可
 *
 */
object SensorDataUtil {

    // ========================================================================
    // 预定义页面名称键值对, 此处必须已预定义, 否则直接抛出异常
    // ========================================================================
    const val PAGE_BOOKSHELF = "bookshelf"
    const val PAGE_MY_BOOKS = "mybooks"
    const val PAGE_BOOK_GROUP = "bookgroup"
    const val PAGE_FEATURED = "featured"
    const val PAGE_LIBRARY = "library"
    const val PAGE_BOOK_CATEGORY = "bookcategory"
    const val PAGE_MINE = "mine"
    const val PAGE_READ_REPORT = "readreport"
    const val PAGE_FINAL = "final"
    const val PAGE_REWARD = "reward"
    const val PAGE_RECHARGE_RECORDS = "rechargerecords"
    const val PAGE_CONSUMPTION_RECORDS = "consumptionrecords"
    const val PAGE_GOLD_PARADISE = "goldparadise"
    const val PAGE_GOLD_DETAILS = "golddetails"
    const val PAGE_VIP = "vip"
    const val PAGE_VIP_PAY_SUCC = "vippaysucc"
    const val PAGE_NOTE = "note"
    const val PAGE_WORD_BOOK = "wordbook"
    const val PAGE_WORDS_BOOK = "wordsbook"
    const val PAGE_INVITATION_CODE = "invitationcode"
    const val PAGE_SETTING = "setting"
    const val PAGE_ACCOUNT_SECURITY = "accountsecurity"
    const val PAGE_MESSAGE = "message"
    const val PAGE_HELP = "help"
    const val PAGE_GRADE_SELECT = "gradeselect"            // 年级选择页
    const val PAGE_PARENT_CENTER = "parentcenter"            // 家长中心页
    const val PAGE_BLACK_LIST = "blacklist"            // 内容黑名单页

    const val PAGE_RANK = "rank"
    const val PAGE_SEARCH = "search"
    const val PAGE_SEARCH_SUG = "searchsug"      // sug页
    const val PAGE_SEARCH_RESULT = "searchresult"
    const val PAGE_SEARCH_SCAN = "searchscan"
    const val PAGE_BOOK_DETAIL = "bookdetail"

    const val PAGE_VIDEO_DETAIL = "videodetail"
    const val PAGE_READING = "reading"          // 阅读器
    const val PAGE_LISTENING = "listening"      // 有声书听书页
    const val PAGE_BOOKS_TTS = "bookstts"       // TTS 听书页
    const val PAGE_BUY = "buy"
    const val PAGE_VIDEO_BUY = "videobuy"       // 视频课购买支付页
    const val PAGE_RECHARGE_SUCC = "rechargesucc"   // 充值成功页


    const val PAGE_VERIFY_PHON_ENUMBER="verifyphonenumber"//手机号码验证页
    const val PAGE_COLLECTION_DETAIL="collectiondetail"//合集详情页

    /**
     * Keys match the PAGE_ constant values. updateCurrentPage rejects any key not listed here, and
     * the page getters fall back to EMPTY_PAGE when a key is missing. The keys wordbook and
     * wordsbook share one display name but remain separate entries.
     */
    val pageMap: HashMap<String, SensorDataPage> = hashMapOf(
            "bookshelf" to SensorDataPage("书架页", "bookshelf"),
            "mybooks" to SensorDataPage("我的书籍页", "mybooks"),
            "bookgroup" to SensorDataPage("批量管理页", "bookgroup"),
            "featured" to SensorDataPage("优选页", "featured"),
            "library" to SensorDataPage("图书馆页", "library"),
            "bookcategory" to SensorDataPage("图书馆图书分类页", "bookcategory"),

            "mine" to SensorDataPage("我的页", "mine"),
            "readreport" to SensorDataPage("阅读报告页", "readreport"),
            "final" to SensorDataPage("我的资产页", "final"),
            "reward" to SensorDataPage("礼品中心页", "reward"),
            "rechargerecords" to SensorDataPage("充值记录页", "rechargerecords"),
            "consumptionrecords" to SensorDataPage("消费记录页", "consumptionrecords"),
            "goldparadise" to SensorDataPage("金币乐园页", "goldparadise"),
            "golddetails" to SensorDataPage("金币明细页", "golddetails"),
            "vip" to SensorDataPage("vip页", "vip"),
            "vippaysucc" to SensorDataPage("会员开通成功页", "vippaysucc"),
            "note" to SensorDataPage("想法/读后感页", "note"),
            "wordbook" to SensorDataPage("单词本页", "wordbook"),
            "wordsbook" to SensorDataPage("单词本页", "wordsbook"),
            "invitationcode" to SensorDataPage("邀请码页", "invitationcode"),
            "setting" to SensorDataPage("设置页", "setting"),
            "accountsecurity" to SensorDataPage("账号与安全页", "accountsecurity"),
            "message" to SensorDataPage("消息中心页", "message"),
            "help" to SensorDataPage("帮助与反馈页", "help"),

            "rank" to SensorDataPage("排行榜页", "rank"),
            "search" to SensorDataPage("搜索页", "search"),
            "searchsug" to SensorDataPage("sug页", "searchsug"),
            "searchresult" to SensorDataPage("搜索结果页", "searchresult"),
            "searchscan" to SensorDataPage("搜索扫一扫页", "searchscan"),
            "bookdetail" to SensorDataPage("书籍详情页", "bookdetail"),
            "videodetail" to SensorDataPage("视频课详情页", "videodetail"),
            "reading" to SensorDataPage("阅读器", "reading"),
            "listening" to SensorDataPage("有声书听书页", "listening"),
            "bookstts" to SensorDataPage("tts听书页", "bookstts"),
            "buy" to SensorDataPage("购买支付页", "buy"),
            "videobuy" to SensorDataPage("视频课购买支付页", "videobuy"),
            "rechargesucc" to SensorDataPage("充值成功页", "rechargesucc"),

            "verifyphonenumber" to SensorDataPage("验证码验证预留手机号页", "verifyphonenumber"),
            "parentcenter" to SensorDataPage("家长中心页", "parentcenter"),
            "blacklist" to SensorDataPage("内容黑名单页", "blacklist"),
            "gradeselect" to SensorDataPage("年级选择页", "gradeselect"),
            "collectiondetail" to SensorDataPage("合集详情页", "collectiondetail"),
    )

    // ========================================================================
    // 以下变量均用于记录页面的浏览顺序和来源
    // ========================================================================

    // 当前页面的 key
    @Volatile
    private var currentPageKey: String = ""

    // 上一个页面的 key
    @Volatile
    private var previousPageKey: String = ""

    // 记录最近一次进入阅读器前的来源页面的 key
    @Volatile
    private var pageBeforeReading: String = ""

    // 记录是否已经上报过冷启动事件
    @Volatile
    private var coldStartReported = false

    /**
     * Shared fallback for any key absent from pageMap, including the keys' starting state, so
     * currentPage, previousPage and readerFromPage never yield null.
     */
    private val EMPTY_PAGE : SensorDataPage = SensorDataPage("", "")

    /**
     * The lookup runs on every read, so the value reflects the latest updateCurrentPage call.
     * Before the first update the key matches no pageMap entry and EMPTY_PAGE is returned.
     */
    val currentPage: SensorDataPage
        get() = pageMap[currentPageKey] ?: EMPTY_PAGE

    val previousPage: SensorDataPage
        get() = pageMap[previousPageKey] ?: EMPTY_PAGE


    // 阅读器的入口键值对
    private val readerFromPage: SensorDataPage
        get() = pageMap[pageBeforeReading] ?: EMPTY_PAGE


    // ========================================================================
    // 以下为对外暴露的核心方法
    // ========================================================================

    /**
     * 收藏页中的优选推荐内容被点击时上报埋点数据
     */
    fun clickFeaturedContent(
            position: String, // 运营位置
            topTab: String    // 一级标签位置
    ) {
        var params = JSONObject()
        params.put("position", position)
        params.put("channel_name", topTab)

        // Uses the two-argument trackEvent form. The eleven-argument overload below reports the
        // same event name with extra optional book, ad and rank fields.
        SensorDataManager.trackEvent("click_featured_content", params)
    }

    /**
     * 收藏-图书馆页面中的优选推荐的内容点击时上报埋点数据
     */
    fun clickLibraryContent(
            content: String,      // 书籍/综合体/排行榜/金币乐园
            channelName: String,  // 一级标签位置
            position: String      //运营位置
    ) {
        var params = JSONObject()
        params.put("content", content)
        params.put("position", position)
        params.put("channel_name", channelName)

        SensorDataManager.trackEvent("click_library_content", params, true)
    }

    /**
     * 点击我的页中的金币乐园按钮时上报埋点数据
     */
    fun clickMineContent(coinNum: Int) {
        // content and position are fixed, so coin_num is the only value that varies between
        // reports.
        var params = JSONObject()
        params.put("content", "金币乐园")
        params.put("position", "gold_paradise")
        params.put("coin_num", coinNum)

        SensorDataManager.trackEvent("click_mine_content", params, true)
    }

    /**
     * 点击气泡时上报
     */
    fun clickModBubble(bubble_name: String, bubble_id: String, activity_name: String, activity_id: String) {
        val params = JSONObject()

        params.put("bubble_id", bubble_id)

        SensorDataManager.trackEvent("click_mod_bubble", params, true)
    }

    /**
     * 点击底部 Tab 栏时上报埋点数据
     */
    fun clickModTabBar(barTab: String) {
        var params = JSONObject()
        // The tab label is stored under the generic key content rather than a tab-specific key.
        params.put("content", barTab)

        SensorDataManager.trackEvent("click_mod_tabbar", params)
    }

    /**
     * 点击按钮时上报埋点数据
     */
    fun clickRankContent(
            topTabType: String,  // 一级标签位置
            rankName: String,
            rankId: String
    ) {
        // Delegates to the five-argument overload with empty strings, so the event's position
        // field is sent as an empty string.
        clickRankContent(topTabType, rankName, rankId, "", "")
    }

    /**
     * 内容黑名单页进入时上报
     */
    fun enterBlacklistPage(bookNum: Int, grade: String) {
        var params = JSONObject()
        params.put("book_num", bookNum)
        params.put("grade", grade)

        SensorDataManager.trackEvent("enter_blacklist_page", params)
    }

    /**
     * 书籍详情页进入时上报书籍详情
     */
    fun enterBookDetailPage(bookId: String?, bookName: String?) {
        var params = JSONObject()
        // A null id or name becomes an empty string, so both keys are always present. book_type is
        // fixed to "1", the same value as BOOK_TYPE_STORE.
        params.put("book_id", bookId ?: "")
        params.put("book_name", bookName ?: "")
        params.put("book_type", "1")

        SensorDataManager.trackEvent("enter_bookdetail_page", params, true)
    }

    /**
     * 有声听书页内容
     */
    fun enterListeningPage(bookId: String, bookName: String, state: String) {
        val params = JSONObject()
        params.put("book_id", bookId)
        params.put("book_name", bookName)
        params.put("state", state)

        SensorDataManager.trackEvent("enter_listening_page", params, true)
    }

    /**
     * 进入家长中心页上报埋点
     */
    fun enterParentCenterPage(
            grade: String, limitTime: String, bookNum: String
    ) {
        // Shadows the parameter so the label can be replaced by a code. For example, "60分钟"
        // becomes "2" and both unlimited labels become "4". Any other string is sent unchanged.
        var limitTime = limitTime
        when (limitTime) {
            "30分钟" -> limitTime = "1"
            "60分钟" -> limitTime = "2"
            "90分钟" -> limitTime = "3"
            "不限制" -> limitTime = "4"
            "无限制" -> limitTime = "4"
            else -> {}
        }
        val params = JSONObject()
        // An empty or null grade falls back to the selected grade id from K12Rely, and to an empty
        // string if that is also null.
        params.put("grade", if (TextUtils.isEmpty(grade)) K12Rely.getSelectedGradeId() ?: "" else grade)
        params.put("book_num", bookNum)
        params.put("limittime", limitTime)

        SensorDataManager.trackEvent("enter_parentcenter_page", params)
    }

    /**
     * 进入排行榜页上报埋点数据
     */
    fun enterRankPage(
            topTabType: String, rankName: String, rankId: String
    ) {
        var params = JSONObject()
        params.put("top_tab_type", topTabType)
        params.put("rank_name", rankName)
        params.put("rank_id", rankId)

        SensorDataManager.trackEvent("enter_rank_page", params, true)
    }

    /**
     * 搜索页页面进入时上报
     */
    fun enterSearchPage() {
        // No properties are added, but the empty object is still passed as the params argument.
        var params = JSONObject()

        SensorDataManager.trackEvent("enter_search_page", params, true)
    }

    /**
     * 搜索结果页进入时的上报
     */
    fun enterSearchResultPage(
            searchTermsType: String, searchTerms: String
    ) {
        val params = JSONObject()
        params.put("search_terms_type", searchTermsType)
        params.put("search_terms", searchTerms)

        SensorDataManager.trackEvent("enter_searchresult_page", params, true)
    }

    /**
     * 进入单词本页面进入时的上报
     */
    fun enterWordsbookPage(unmasteredWordsNum: Int, masteredWordsNum: Int) {
        val params = JSONObject()
        params.put("unmastered_words_num", unmasteredWordsNum)
        params.put("mastered_words_num", masteredWordsNum)

        SensorDataManager.trackEvent("enter_wordsbook_page", params, true)
    }

    /**
     * 冷热启动上报, 参数分别为 ("cold")/("hot")
     */
    fun initApp(startType: String) {
        // Any value other than START_TYPE_COLD or START_TYPE_HOT is logged and dropped before any
        // state is touched.
        if (startType != START_TYPE_COLD && startType != START_TYPE_HOT) {
            LOG.E("TAG_SENSOR_DATA", "SensorDataUtil.initApp, 无效的 startType: $startType")
            return
        }

        // 若冷启动的事件已经上报, 则跳过不重复上报
        if (startType == START_TYPE_COLD && coldStartReported) {

            LOG.E("TAG_SENSOR_DATA", "SensorDataUtil.initApp, 冷启动事件已上报，跳过重复上报")
            return
        }

        // Login is checked first; because && short-circuits, the stored VIP value is read only for
        // a logged-in user.
        val isLogin = PluginRely.isLoginSuccess()
        // The user counts as VIP when the long stored under the user name plus the suffix is
        // greater than the current server-or-phone time. A missing entry reads as -1. For example,
        // a stored 2000 against a time of 1500 gives is_vip "true".
        val isVip = (isLogin && SPHelperTemp.getInstance().getLong(Account.getInstance().userName + "vtim", -1) > Util.getServerTimeOrPhoneTime())

        val params = JSONObject()
        params.put("start_type", startType)
        // Cold starts are tagged with source icon and hot starts with other. is_vip is sent as the
        // string true or false, not as a JSON boolean.
        params.put("start_source", if (startType == START_TYPE_COLD) "icon" else "other")
        params.put("is_vip", isVip.toString())

        // The boolean result decides whether the cold-start flag gets set below.
        val isSuccess = SensorDataManager.trackEvent("init_app", params, false)

        // Returning before the flag is set means a failed cold start can be reported again on a
        // later initApp call.
        if (!isSuccess) {
            LOG.E("TAG_SENSOR_DATA", "SensorDataUtil.initApp, trackEvent 上报失败，startType = $startType")
            return
        }

        // Only cold starts are deduplicated; every hot start is reported.
        if (startType == START_TYPE_COLD) {
            coldStartReported = true
        }
        LOG.E("TAG_SENSOR_DATA", "SensorDataUtil.initApp, startType = $startType, 上报成功")
    }

    /**
     * 阅读器内容点击时上报
     */
    fun readerClickReadContent(
            bookId: String,
            bookName: String,
            bookType: String,  // 书籍类型, "1" 云书籍 "2" 本地书籍
            cid: String,
            cidName: String,
            position: String,
            progress: String
    ) {
        // The !! holds because pageMap is built with the reading key, so page always describes the
        // reader itself.
        val page = pageMap[PAGE_READING]!!
        // Holds the page saved when updateCurrentPage last switched to the reader, or EMPTY_PAGE
        // if that never happened, which leaves the from_page fields empty. For example, going from
        // bookshelf to reading saves bookshelf. Its page and pageType then fill from_page through
        // later navigation, until the reader is entered again.
        val fromPage = readerFromPage

        var params = JSONObject()
        params.put("book_id", bookId)
        params.put("book_name", bookName)
        params.put("book_type", bookType)
        params.put("cid", cid)
        params.put("cid_name", cidName)
        params.put("position", position)
        params.put("progress", progress)
        params.put("page", page.page)
        params.put("page_type", page.pageType)
        params.put("from_page", fromPage.page)
        params.put("from_page_type", fromPage.pageType)

        SensorDataManager.trackEvent("click_reading_content", params, false)
    }

    /**
     * 进入阅读器时上报
     */
    fun readerEnterReadPage(
            bookId: String,
            bookName: String,
            cid: String?,
            cidName: String,
            progress: String?,
            bookType: String,   // 书籍类型 (1云书籍, 2本地书籍)
            pageTurning: String,// 翻页模式
            duration: String
    ) {

        var params = JSONObject()
        params.put("book_id", bookId)
        params.put("book_name", bookName)
        // Nullable cid and progress are sent as empty strings, so both keys are always present.
        params.put("cid", cid ?: "")
        params.put("cid_name", cidName)
        params.put("progress", progress ?: "")
        params.put("book_type", bookType)
        params.put("page_turning", pageTurning)
        params.put("duration", duration)

        SensorDataManager.trackEvent("enter_reading_page", params, true)
    }

    /**
     * 存储页面级数据
     */
    fun savePageDataJsonParams(pageKey: String, key: String?, value: Any?) {
        // A null key or null value makes the call do nothing.
        if (key == null || value == null) {
            return
        }

        val page = pageMap[pageKey] ?: EMPTY_PAGE

        // The params object is created on first use and stored on the page. Later calls for the
        // same page add to it, and a repeated key overwrites its earlier value.
        var params = page.params
        if (params == null) {
            params = JSONObject()
            page.params = params
        }

        params.put(key, value)
    }

    /**
     * 更新当前页, pageKey 必须已在 pageMap 中定义
     */
    fun updateCurrentPage(pageKey: String) {
        // Throws IllegalArgumentException for an undefined key before any tracking state changes.
        require(
                pageMap.containsKey(pageKey),
                { "无效的pageKey: $pageKey，必须在 pageMap 中预先定义" }
        )

        val page = pageMap[pageKey]!!
        // Selecting the page that is already current returns early, so previousPage is not
        // overwritten with that same page.
        if (page == pageMap[currentPageKey]) {
            return
        }

        // The value is captured before currentPageKey changes, so it holds the page the reader was
        // opened from.
        if (pageKey == PAGE_READING) {
            pageBeforeReading = currentPageKey
        }

        // Order matters: the old current key must be copied before it is replaced. Example: with
        // bookshelf current, updateCurrentPage(bookdetail) leaves previous as bookshelf and
        // current as bookdetail.
        previousPageKey = currentPageKey
        currentPageKey = pageKey

        LOG.E("TAG_SENSOR_DATA", "SensorDataUtil, currentPage = $currentPage , previousPage = $previousPage")
    }

    /**
     * 手机号码验证上报
     */
    fun verifyPhoneNumber(grade: String, setPassword: Int, position: String) {
        val params = JSONObject()
        params.put("position", position)
        // Uses the same grade fallback as enterParentCenterPage: the selected grade id when grade
        // is empty, then an empty string.
        params.put("grade", if (TextUtils.isEmpty(grade)) K12Rely.getSelectedGradeId() ?: "" else grade)
        params.put("set_password", setPassword)
        SensorDataManager.trackEvent("click_verifyphonenumber_content", params)
    }


    /**
     * 点击内容按钮时上报
     */
    fun clickRankContent(
            topTabType: String,   // 键值: channel_name
            rankName: String,
            rankId: String,
            channelName: String,  // 键值: position
            position: String
    ) {
        val params = JSONObject()
        params.put("position", channelName)
        params.put("rank_id", rankId)
        params.put("rank_name", rankName)
        params.put("channel_name", topTabType)

        SensorDataManager.trackEvent("click_rank_content", params, true)
    }

    /**
     *
     * 收藏页中的优选推荐内容被点击时上报埋点数据
     *
     * 为空的可选字段不上报
     *
     */
    fun clickFeaturedContent(
            position: String?,    // 运营位置
            channelName: String?, // 收藏页一级 Tab
            bookName: String?,
            bookId: String?,
            content: String?,
            adName: String?,
            adId: String?,
            adSlotId: String?,
            adSlotName: String?,
            rankId: String?,
            rankName: String?
    ) {
        val params = JSONObject()

        // position and channel_name are put without checking. Every other field is added only when
        // TextUtils.isEmpty is false, which excludes both null and the empty string.
        params.put("position", position)
        params.put("channel_name", channelName)

        if (!TextUtils.isEmpty(bookName)) {
            params.put("book_name", bookName)
        }
        if (!TextUtils.isEmpty(bookId)) {
            params.put("book_id", bookId)
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("content", content)
        }
        if (!TextUtils.isEmpty(adName)) {
            params.put("ad_name", adName)
        }
        if (!TextUtils.isEmpty(adId)) {
            params.put("ad_id", adId)
        }
        if (!TextUtils.isEmpty(adSlotId)) {
            params.put("ad_slot_id", adSlotId)
        }
        if (!TextUtils.isEmpty(adSlotName)) {
            params.put("ad_slot_name", adSlotName)
        }
        if (!TextUtils.isEmpty(rankId)) {
            params.put("rank_id", rankId)
        }
        if (!TextUtils.isEmpty(rankName)) {
            params.put("rank_name", rankName)
        }

        // Uses the same event name as the two-argument overload, so both feed one event with
        // different sets of properties.
        SensorDataManager.trackEvent("click_featured_content", params)
    }


    /////////////////////////////////
    /// 冷热启动
    const val START_TYPE_COLD = "cold"// 冷启动
    /**
     * initApp accepts only these two strings and logs and drops anything else.
     */
    const val START_TYPE_HOT = "hot" // 热启动

    /// 书籍类型
    const val BOOK_TYPE_STORE = "1"  //商城书籍
    /**
     * The reader events receive bookType strings with these values, and enterBookDetailPage
     * hard-codes the store value.
     */
    const val BOOK_TYPE_LOCAL = "2"  //本地书籍

    /// 点击付费跳转触发位置
    const val BOOK_BUY_FROM_DETAIL_PRICE = "1"// 书籍详情页书籍价格按钮触发
    const val BOOK_BUY_FROM_LOAD_RESOURCE = "2"// 点击下载跳转购买时触发
    /**
     * Purchase trigger codes are strings and are sent as-is rather than as numbers.
     */
    const val BOOK_BUY_FROM_AUDIO_CHARGE = "3"// 听书计费触发
    const val BOOK_BUY_FROM_READ_TOP_BTN = "4"// 阅读器顶部购买按钮触发
    const val BOOK_BUY_FROM_CATALOG_DOWNLOAD = "5"// 目录页自动下载计费触发
    //////VIP来源
    const val VIP_FROM_MINE_BANNER = "1"// 我的页banner
    const val VIP_FROM_GOLD_PARADISE = "2"// 金币乐园页
    const val VIP_FROM_BOOK_DETAIL = "3"// 书籍详情页
    const val VIP_FROM_BUY_CENTER_BANNER = "4"// 阅读器购买中心Banner
    const val VIP_FROM_BUY_RIGHT_BOTTOM = "5"// 阅读器购买书籍右下角浮窗
    const val VIP_FROM_BUY_LEFT_BOTTOM = "6"// 阅读器购买书籍左下角浮窗
    const val VIP_FROM_COMIC_TRIAL_END = "7"// 阅读器漫画单本书籍试读结束提示框
    //////视频课来源
    const val VIP_FROM_VIDEO_DETAIL = "8"// 课程详情页
    /**
     * Video-course sources continue the VIP_FROM_ numbering, so codes 1 to 11 stay distinct across
     * book and video sources.
     */
    const val VIP_FROM_VIDEO_CHAPTER = "9"// 课程目录页
    const val VIP_FROM_VIDEO_BUY_CENTER_BANNER = "10"// 视频课购买页商品介绍bannner
    const val VIP_FROM_VIDEO_BUY_LEFT_BOTTOM = "11"// 视频课购买页左下角

    ///退出阅读器时触发位置
    const val EXIT_POSITION_BACK_PRESS = "2"//系统退回键
    /**
     * Declared after the back-key code: the menu button is 1 and the system back key is 2.
     */
    const val EXIT_POSITION_MENU = "1"//菜单条返回按钮
}
