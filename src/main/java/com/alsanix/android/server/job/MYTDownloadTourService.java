package com.alsanix.android.server.job;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

/**
 * The service that downloads and installs a tour in the background.
 */
public class MYTDownloadTourService extends JSABackgroundJobIntentService {

    public MYTDownloadTourService() {
        super(MYTDownloadTourService.class.getSimpleName());
    }

    @Override
    protected JSABackgroundJob<?> createJob() {
        return new MYTDownloadTourFileJob();
    }
}
