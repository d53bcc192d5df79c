package app.core;

/** The texts shown by the fee, download, backup and restore flows in toasts and progress dialogs. */
public class FeeStrings {
    public static final String LOADING = "正在加载...";
    public static final String LOADING_TIP = "正在加载，请稍候...";
    public static final String LOADING_FEE = "正在获取订购信息...";
    public static final String LOADING_CHAP_FEE = "正在获取章节订购信息...";
    public static final String PROGRESS_MESSAGE = "正在处理，请稍候...";
    public static final String PROGRESS_TEXT = "正在下载章节包...";
    public static final String progressMessage = PROGRESS_MESSAGE;
    public static final String progressTitle = "正在下载...";
    public static final String orderingTip = "正在订购，请稍候...";
    public static final String downloadingTip = "正在下载...";
    public static final String feeSuccessTip = "订购成功";
    public static final String chapPackBuySuccess = "章节包购买成功";
    public static final String ADD_BOOKSHELF_SUFFIX = " 已加入书架";
    public static final String SHELF_TOAST_SUFFIX = " 已下载到书架";
    public static final String saveToastSuffix = " 已保存到书架";
    public static final String QR_LOGIN_SUCCESS = "扫码登录成功";
    public static final String DOWNLOAD_FAILED = "下载失败";
    public static final String ALREADY_DOWNLOADING = "已在下载中";
    public static final String NET_ERROR = "网络错误，请检查网络设置";
    public static final String REQUEST_FAILED = "请求失败，请稍后重试";
    public static final String BACKUP_PROGRESS = "正在备份...";
    public static final String BACKUP_SUCCESS = "备份成功";
    public static final String BACKUP_FAILED = "备份失败";
    public static final String BACKUP_BUSY = "正在备份，请稍候";
    public static final String BACKUP_SAVE_FAILED = "备份文件保存失败";
    public static final String RESTORE_PROGRESS = "正在恢复...";
    public static final String RESTORE_SUCCESS = "恢复成功";
    public static final String RESTORE_FAILED = "恢复失败";
    public static final String RESTORE_BUSY = "正在恢复，请稍候";
}
