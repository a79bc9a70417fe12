package com.opentok.runtime;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The threads that connect publishers and subscribers and deliver listener calls.
 */
public class Workers {
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    public static ScheduledExecutorService getScheduledExecutorService() {
        return executor;
    }
}
