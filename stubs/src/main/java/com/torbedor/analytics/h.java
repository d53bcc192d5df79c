// Stand-in for the analytics SDK's client (shrunk name h): accepts and records the tracked events; nothing is sent.
package com.torbedor.analytics;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.SuperPropertiesProvider;

public class h {
    private static final h instance = new h();

    /** Event names tracked in this run, in order. */
    public final List<String> events = new ArrayList<>();
    public e config;
    public String loginId;
    public JSONObject superProperties;
    public SuperPropertiesProvider provider;

    public static void m2(Context context, e config) {
        instance.config = config;
    }

    public static h h2() {
        return instance;
    }

    public void g2() {
    }

    public void a(JSONObject properties) {
        a1("$AppInstall", properties);
    }

    public synchronized void d0(String loginId) {
        this.loginId = loginId;
    }

    public synchronized void g1(JSONObject properties) {
        superProperties = properties;
    }

    public synchronized void n0(SuperPropertiesProvider provider) {
        this.provider = provider;
    }

    public synchronized void a1(String eventName, JSONObject properties) {
        events.add(eventName);
    }

    public void flush() {
    }

    public void A() {
    }
}
