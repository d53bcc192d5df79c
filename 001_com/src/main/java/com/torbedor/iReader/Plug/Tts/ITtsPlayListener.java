package com.torbedor.iReader.Plug.Tts;

public interface ITtsPlayListener {
    void onInitComplete(boolean success, int flags, String[] localVoiceIds, String[] localVoiceNames,
                        String[] onlineVoiceIds, String[] onlineVoiceNames);

    void onStatusChange(TTSStatus status);

    void onError(ErrorCode errorCode);

    void onNeedMoreContent(LoadDirction direction, TTSContent pending);

    void onContentComplete(TTSContent content);

    void onContentChange(TTSContent content);
}
