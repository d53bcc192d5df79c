package app.core;

/**
 * The level constants run 5, 4, 3, 1; there is no LEVEL_2.
 */
public interface FileDownloadStatusCallback {
    int LEVEL_5 = 5;
    int LEVEL_4 = 4;
    int LEVEL_3 = 3;
    int LEVEL_1 = 1;

    void onResult(ThemeItem themeParsedResult, int code);
}
