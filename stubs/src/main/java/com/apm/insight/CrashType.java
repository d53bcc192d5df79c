// Stand-in for the APM crash SDK crash kinds (com.apm.insight.CrashType).
package com.apm.insight;

public enum CrashType {
    LAUNCH, JAVA, CUSTOM_JAVA, NATIVE, ANR, DART, ALL
}
