package com.torbedor.nocket.keepalive;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;

import com.torbedor.nocket.service.NocketService;

import app.core.Logger;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class KeepAliveService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        /**
         * 远端取起NocketService
         */
        try {
            Logger.debug("onStartJob:" + params.getJobId());
            Intent intent = new Intent(getApplicationContext(), NocketService.class);
            intent.putExtra(NocketService.DO_COMMAND_EXTRA, NocketService.CMD_START);
            startService(intent);
        } catch (Throwable e) {
        	Logger.logError(e);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
