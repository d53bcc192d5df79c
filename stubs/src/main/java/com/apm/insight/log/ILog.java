// Stand-in for the APM log SDK logger (com.apm.insight.log.ILog).
package com.apm.insight.log;

public interface ILog {
    void i(String tag, String message);
}
