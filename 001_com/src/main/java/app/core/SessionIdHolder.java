/*
 * Resolves a session id by trying several sources in turn, treating null, empty and "0" as
 * missing. It tries the set id, then the cached id, then AppContext's id, which is kept as the set
 * id. Last comes com.apm.insight.runtime.f.judian().d(), whose value is cached.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;

public final class SessionIdHolder {
    private String sessionId = null;
    private String cachedId = null;
    private int cacheVersion = -1;

    public SessionIdHolder(Context context) {
    }

    public boolean hasId() {
        return this.sessionId != null;
    }

    public void setSessionId(String id) {
        this.sessionId = id;
        com.apm.insight.runtime.f.judian().f(id);
    }

    public String getSessionId() {
        String id = this.sessionId;
        if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
            return id;
        }
        id = this.cachedId;
        if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
            return id;
        }
        id = this.sessionId = AppContext.getInstance().getId();
        if (!TextUtils.isEmpty(id) && !"0".equals(id)) {
            return id;
        }
        id = com.apm.insight.runtime.f.judian().d();
        this.cachedId = id;
        return id;
    }
}
