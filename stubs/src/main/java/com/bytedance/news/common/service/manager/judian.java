// Stand-in for the service lookup (com.bytedance.news.common.service.manager.judian, a shrunk name).
package com.bytedance.news.common.service.manager;

import com.bytedance.apm.internal.ApmDelegate;
import com.bytedance.services.slardar.config.IConfigManager;

public final class judian {
    private judian() {
    }

    /** The implementation of a service interface, or null when none is known. */
    @SuppressWarnings("unchecked")
    public static <T> T search(Class<T> service) {
        if (service == IConfigManager.class) {
            ApmDelegate delegate = ApmDelegate.d.search;
            delegate.c();
            return (T) delegate.a_4;
        }
        return null;
    }
}
