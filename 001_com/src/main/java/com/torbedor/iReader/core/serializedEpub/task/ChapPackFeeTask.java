/*
 * Interprets a chapter-pack fee response and reports the download info to observers. The raw JSON
 * arrives through the constructor's resultUrl and is read only when resetTask runs. feeType
 * selects which response layout is expected. A recognised success marks the task finished and
 * notifies observers with true and a ChapPackFeeInfo. Any other outcome on a handled feeType,
 * including a thrown exception, calls restartTask.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import app.core.FeeStrings;
import app.core.StringUtil;

final class ChapPackFeeTask extends FeeTask {

    private ChapPackFeeInfo feeInfo;
    private int feeType;

    public ChapPackFeeTask(String resultUrl, int feeType, ChapPackFeeInfo feeInfo) {
        super(resultUrl);
        this.feeType = feeType;
        this.feeInfo = feeInfo;
    }

    @Override
    public int getBookId() {
        return super.getBookId();
    }

    @Override
    public final String getKey() {
        // The prefix makes this key differ from the plain key that the base class builds.
        return "ChapPackFeeTask_" + super.getKey();
    }

    @Override
    public void resetTask() {
        try {
            JSONObject jsonObject;

            // A feeType other than 1, 2 or 3 matches no case, so the method returns without
            // finishing or restarting the task.
            switch (feeType) {
                case 3:
                case 2:
                    jsonObject = new JSONObject(resultUrl);
                    String Result = jsonObject.optString("Result");
                    String Data = jsonObject.optString("Data");
                    if (StringUtil.isEmptyNull(Result) || StringUtil.isEmptyNull(Data)) {
                        restartTask();
                        return;
                    }

                    // Only a Result equal to "chapPackDownload", ignoring case, is handled; any
                    // other Result restarts the task.
                    if (Result.equalsIgnoreCase("chapPackDownload")) {
                        jsonObject = new JSONObject(Data);
                        JSONObject charging = jsonObject.optJSONObject("Charging");
                        if (charging != null) {
                            int status = charging.optInt("status", -1000);
                            // Status 0 or -1 counts as bought, and a missing status defaults to
                            // -1000, which restarts. The toast and message 601 are sent before
                            // DownLoadInfo is checked, so they go out even when the task then
                            // restarts.
                            if (status == 0 || status == -1) {
                                APP.showToast(FeeStrings.chapPackBuySuccess);
                                APP.sendEmptyMessage(601);
                                String chapPackDownloadInfo = jsonObject.optString("DownLoadInfo");
                                if (!StringUtil.isEmptyNull(chapPackDownloadInfo)) {
                                    // DownLoadInfo is itself a JSON string, which fastjson parses
                                    // into a new ChapPackFeeInfo; the feeInfo given to the
                                    // constructor is not used on this path.
                                    ChapPackFeeInfo info = JSON.parseObject(chapPackDownloadInfo, ChapPackFeeInfo.class);
                                    markFinished();
                                    notifyObservers(true, info);
                                } else {
                                    restartTask();
                                }
                            } else {
                                restartTask();
                            }
                        } else {
                            restartTask();
                        }
                    } else {
                        restartTask();
                    }
                    break;

                case 1:
                    jsonObject = new JSONObject(resultUrl);
                    int code = jsonObject.optInt("code", -1);

                    // If the response has no body, reading from it throws, and the catch below
                    // restarts the task.
                    JSONObject body = jsonObject.optJSONObject("body");
                    int maxChapId = body.optInt("maxChapId", 0);
                    String fileName = body.optString("fileName", "");
                    int type = body.optInt("type", -1);
                    String downLoadUrl = body.optString("downUrl");

                    // Success needs code 0 and a body type other than 0, and a missing type
                    // defaults to -1, which passes. For example, code 0 with type 2 fills feeInfo,
                    // while code 0 with type 0 restarts.
                    if (code == 0 && type != 0) {
                        String assetInfo = body.optString("assetInfo");

                        // Fills the caller's feeInfo object and hands that same object to
                        // observers.
                        feeInfo.bookName = fileName;
                        feeInfo.downloadURL = downLoadUrl;
                        feeInfo.endIndex = maxChapId;
                        feeInfo.assetInfo = assetInfo;
                        markFinished();
                        notifyObservers(true, feeInfo);
                    } else {
                        restartTask();
                    }
                    break;
            }
        } catch (Exception e) {
            // A parse failure is reported to the crash handler and logged before the task
            // restarts.
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
            restartTask();
        }
    }
}
