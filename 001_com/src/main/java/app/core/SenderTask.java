/*
 * Periodic event-sending task. run first reports any play-session bundle through ApmReporter, then
 * returns false if the session has no events or its payload cannot be parsed. Otherwise it builds
 * packs from the parsed response, adds the builder's pending packs and uploads each non-empty
 * pack. Every upload is subject to a SendBackoff gate, a per-window count limit and a sample rate.
 * The outcomes are split into sent and failed lists and passed back through updatePacks. The
 * backoff level goes up after server errors, goes down after enough successes, and is saved under
 * prefixed preference keys.
 */
package app.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class SenderTask extends BaseEventTask {
    /**
     * Single interval value, in the same millisecond units as other time values here, that
     * getIntervals returns.
     */
    public static final long[] DEFAULT_INTERVALS = {10000};
    /**
     * Its level, failCount, hits, lastTimeMs and windowStart fields are changed directly by run,
     * and its sender_ prefix begins the preference keys that run writes.
     */
    public SendBackoff backoff;

    public SenderTask(RequestConfig requestConfig) {
        super(requestConfig);
        this.backoff = new SendBackoff("sender_", requestConfig.senderConfig);
    }

    @Override
    public long[] getIntervals() {
        return DEFAULT_INTERVALS;
    }

    @Override
    public boolean run() {
        long now = System.currentTimeMillis();
        PlaySession playSession = this.requestConfig.playSession;
        if (playSession != null) {
            // A null bundle means nothing is reported for the play session.
            Bundle bundle = playSession.getBundle(now, 50000L);
            if (bundle != null) {
                ApmReporter.with(this.requestConfig.session.getSessionId()).put("play_session", bundle);
                ApmReporter.with(this.requestConfig.session.getSessionId()).report();
            }
        }
        PackBuilder packBuilder = this.requestConfig.getPackBuilder();
        SessionState sessionState = this.requestConfig.session;
        // With no events, no upload is tried, the backoff state is left untouched and the result
        // is false.
        if (sessionState.getEventCount() == 0) {
            return false;
        }
        PlaySession currentSession = this.requestConfig.playSession;
        // Only an active play session adds the access entry to the session state.
        if (currentSession != null && currentSession.isActive()) {
            sessionState.put("access", com.bytedance.apm.common.utility.b.d(com.bytedance.apm.common.utility.b.f(sessionState.context)));
        }
        JSONObject response = DeviceUtils.parseResponse(sessionState.getPayload());
        // A null parse result is logged and ends the run with false before any pack is built.
        if (response == null) {
            AppLogger.logThrowable(null);
            return false;
        }
        HeaderCustomCallback headerCustomCallback = ApmReporter.getHeaderCustomCallback();
        if (headerCustomCallback != null) {
            headerCustomCallback.onResult(response);
        }
        ArrayList<DataPack> builtPacks = packBuilder.buildPacks(response);
        PackBuilder updateBuilder = this.requestConfig.getPackBuilder();
        ArrayList sentPacks = new ArrayList();
        ArrayList<DataPack> failedPacks = new ArrayList<>();
        SendBackoff sendBackoff = this.backoff;
        boolean allowed = true;
        // Gate check: once LEVELS[level][0] ms have passed since lastTimeMs, failCount restarts at
        // 1 and lastTimeMs moves to now. Otherwise the run is blocked when failCount has reached
        // LEVELS[level][2], and each allowed run raises failCount by one. Example with a limit of
        // 3: the run that resets the window passes, the next two pass, and the fourth run in the
        // same window is blocked.
        if (sendBackoff.isActive()) {
            long checkTime = System.currentTimeMillis();
            if (checkTime - sendBackoff.lastTimeMs >= SendBackoff.LEVELS[sendBackoff.level][0]) {
                sendBackoff.failCount = 1;
                sendBackoff.lastTimeMs = checkTime;
            } else if (sendBackoff.failCount >= SendBackoff.LEVELS[sendBackoff.level][2]) {
                allowed = false;
            } else {
                sendBackoff.failCount++;
            }
        }
        // When blocked, every newly built pack is marked failed and nothing is sent, yet the run
        // still returns true.
        if (!allowed) {
            failedPacks.addAll(builtPacks);
            updateBuilder.updatePacks(sentPacks, failedPacks, builtPacks);
            return true;
        }
        RequestConfig requestConfig = this.requestConfig;
        SenderConfig senderConfig = requestConfig.senderConfig;
        SessionState state = requestConfig.session;
        ArrayList allPacks = new ArrayList();
        if (!builtPacks.isEmpty()) {
            allPacks.addAll(builtPacks);
        }
        // Pending packs from earlier runs come after the new ones. If a pending pack is skipped or
        // meets a server error, it goes into neither list, because only newly built packs are
        // added to failedPacks in those cases.
        ArrayList<DataPack> pendingPacks = updateBuilder.getPendingPacks();
        if (!pendingPacks.isEmpty()) {
            allPacks.addAll(pendingPacks);
        }
        // Having nothing to send still counts as a successful run.
        if (allPacks.size() <= 0) {
            return true;
        }
        // The URLs are built once and shared by every upload in the loop.
        String[] urls = CommonParams.buildUrls(this.requestConfig, state.getPayload(), false);
        boolean launchAllowed = senderConfig.launchAllowed;
        for (DataPack dataPack : (ArrayList<DataPack>) allPacks) {
            byte[] data = dataPack.data;
            // Packs with null or empty data are counted as sent without making a request.
            if (data != null && data.length > 0) {
                // non-zero means the pack is held back by the rate limit or the sample rate
                int skip;
                rateCheck:
                {
                    // Count window, applied only when sampleRate is above 0. While now is before
                    // windowStart + windowMillis, at most maxCount packs pass. After that,
                    // windowStart moves forward by whole windows and the count restarts at 1.
                    // Example: windowStart 0, window 60000 and now 150000 give a new windowStart
                    // of 120000.
                    if (senderConfig.sampleRate > 0) {
                        long windowMillis = senderConfig.getWindowMillis();
                        long sendTime = System.currentTimeMillis();
                        long windowStart = senderConfig.windowStart;
                        if (sendTime < windowMillis + windowStart) {
                            int count = senderConfig.count;
                            if (count >= senderConfig.maxCount) {
                                skip = 1;
                                break rateCheck;
                            }
                            senderConfig.count = count + 1;
                        } else {
                            senderConfig.windowStart = windowStart + ((sendTime - windowStart) / windowMillis) * windowMillis;
                            senderConfig.count = 1;
                        }
                    }
                    int sampleRate = senderConfig.sampleRate;
                    // A rate of 0 or less never holds a pack back here, and a rate of 10000 or
                    // more always does. In between, a pack is held back when nextInt(10000) falls
                    // below the rate, so 2500 holds back about one pack in four.
                    if (sampleRate < 10000 && (sampleRate <= 0 || sampleRate >= 10000 || new Random().nextInt(10000) >= senderConfig.sampleRate)) {
                        skip = 0;
                    } else {
                        skip = 1;
                    }
                }
                // A held-back pack counts as failed only if it was built in this run.
                if (skip != 0) {
                    if (builtPacks.contains(dataPack)) {
                        failedPacks.add(dataPack);
                    }
                } else {
                    int statusCode;
                    // While launchAllowed is false, non-launch packs are not uploaded. They are
                    // treated as a 200 success instead, so they update the success count and land
                    // in sentPacks.
                    if (!dataPack.isLaunch() && !launchAllowed) {
                        AppLogger.log("no launch pack.", null);
                        statusCode = 200;
                    } else {
                        statusCode = LogUploader.sendPack(urls, dataPack.data, senderConfig);
                    }
                    // A server error, when the backoff is active, raises the level by one up to
                    // the last LEVELS row, resets failCount to 1 and hits to 0, and saves the time
                    // and level. At the last row, only hits is reset.
                    if (LogUploader.isServerError(statusCode)) {
                        SendBackoff errorBackoff = this.backoff;
                        if (errorBackoff.isActive()) {
                            if (errorBackoff.level < SendBackoff.LEVELS.length - 1) {
                                long downgradeTime = System.currentTimeMillis();
                                errorBackoff.level++;
                                errorBackoff.failCount = 1;
                                errorBackoff.hits = 0;
                                errorBackoff.lastTimeMs = downgradeTime;
                                errorBackoff.windowStart = downgradeTime;
                                errorBackoff.senderConfig.preferences.edit()
                                        .putLong(CacheDirs.concat(new StringBuilder(), errorBackoff.prefix, "downgrade_time"), downgradeTime)
                                        .putInt(CacheDirs.concat(new StringBuilder(), errorBackoff.prefix, "downgrade_index"), errorBackoff.level).apply();
                            } else {
                                errorBackoff.hits = 0;
                            }
                        }
                        if (builtPacks.contains(dataPack)) {
                            dataPack.status = statusCode;
                            failedPacks.add(dataPack);
                        }
                        // Leaving the loop here leaves every later pack out of both lists for this
                        // run.
                        break;
                    } else if (statusCode != 200) {
                        dataPack.status = statusCode;
                        failedPacks.add(dataPack);
                    } else {
                        SendBackoff successBackoff = this.backoff;
                        // Each success raises hits by one until hits reaches LEVELS[level][1] or
                        // more than 1800000 ms have passed since windowStart. At that point the
                        // level drops by one when above zero, hits restarts at 1, and the new time
                        // and level are saved. At level 0 nothing changes at that point.
                        if (successBackoff.isActive()) {
                            long successTime = System.currentTimeMillis();
                            int hits = successBackoff.hits;
                            if (hits >= SendBackoff.LEVELS[successBackoff.level][1] || successTime - successBackoff.windowStart > 1800000) {
                                if (successBackoff.level > 0) {
                                    long upgradeTime = System.currentTimeMillis();
                                    successBackoff.level--;
                                    successBackoff.failCount = 1;
                                    successBackoff.hits = 1;
                                    successBackoff.lastTimeMs = upgradeTime;
                                    successBackoff.windowStart = upgradeTime;
                                    successBackoff.senderConfig.preferences.edit()
                                            .putLong(CacheDirs.concat(new StringBuilder(), successBackoff.prefix, "downgrade_time"), upgradeTime)
                                            .putInt(CacheDirs.concat(new StringBuilder(), successBackoff.prefix, "downgrade_index"), successBackoff.level).apply();
                                }
                            } else {
                                successBackoff.hits = hits + 1;
                            }
                        }
                        sentPacks.add(dataPack);
                    }
                }
            } else {
                sentPacks.add(dataPack);
            }
        }
        // Set to true exactly when at least one pack failed.
        this.requestConfig.sent = failedPacks.size() > 0;
        // Skipped when the loop recorded nothing, as when the first pack is a pending one that
        // meets a server error.
        if (sentPacks.size() > 0 || failedPacks.size() > 0) {
            updateBuilder.updatePacks(sentPacks, failedPacks, builtPacks);
        }
        AppLogger.log("sender " + sentPacks.size() + " " + allPacks.size(), null);
        return true;
    }

    @Override
    public long getTimeout() {
        // Same window length that the count limit in run uses.
        return this.requestConfig.senderConfig.getWindowMillis();
    }

    @Override
    public String getName() {
        return "sender";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
