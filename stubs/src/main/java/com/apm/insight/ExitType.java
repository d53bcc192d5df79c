// Stand-in for the APM crash SDK process-exit handling (com.apm.insight.ExitType).
package com.apm.insight;

public enum ExitType {
    NONE, EXCEPTION, KILL
}
