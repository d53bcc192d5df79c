// Stand-in for the APM crash SDK extra-data provider (com.apm.insight.AttachUserData).
package com.apm.insight;

import java.util.Map;

public interface AttachUserData {
    Map<? extends String, ? extends String> getUserData(CrashType type);
}
