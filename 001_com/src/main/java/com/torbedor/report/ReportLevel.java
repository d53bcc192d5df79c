/*
 * Three report severities, each storing its lowercase label in value.
 */
package com.torbedor.report;

public enum ReportLevel {

    ERROR("error"),
    WARNING("warning"),
    INFO("info");
    private final String value;

    ReportLevel(String name) {
        this.value = name;
    }
}
