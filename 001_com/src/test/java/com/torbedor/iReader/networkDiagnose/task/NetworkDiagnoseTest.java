package com.torbedor.iReader.networkDiagnose.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.read.edu.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ResponseBean;
import app.core.ServerAddress;
import server.LoopbackServer;

/** Network check: the diagnose screen's checks run one after another: name lookup, then the page and the file fetch. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class NetworkDiagnoseTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final List<String> results = new CopyOnWriteArrayList<>();

    @Test
    public void checksRunInOrderAndReportWhatTheyFound() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/zybook3/network.html", ex -> {
            byte[] ok = "ok\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        site.start();
        String base = "http://127.0.0.1:" + site.getAddress().getPort();
        try {
            final boolean[] finished = new boolean[1];
            new TaskQueue().setOnFinishListener(() -> finished[0] = true)
                    .addTask(new DnsResolveTask(record("dns", r -> r.getAddress()), "localhost"))
                    .addTask(new HttpDiagnoseTask(record("page", r -> r.getResponse().trim()), base + "/zybook3/network.html"))
                    .addTask(new HttpDiagnoseTask(record("file", r -> r.getResponse().trim()), base + "/missing.txt"))
                    .start();
            long end = System.currentTimeMillis() + 10000;
            while (!finished[0] && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertTrue(results.toString(), finished[0]);
            assertEquals("dns 127.0.0.1", results.get(0));
            assertEquals("page ok", results.get(1));
            assertTrue(results.get(2), results.get(2).startsWith("file failed")); // a missing file counts as unreachable
        } finally {
            site.stop(0);
        }
    }

    @Test
    public void theDiagnoseScreenChecksTheServerTheCustomHostNames() throws Exception {
        LoopbackServer site = LoopbackServer.start(dir.getRoot()); // the app's server serves its check page and check file
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, site.host()).commit();
        ServerEnvConfig.applyConfig();
        try {
            Activity screen = Robolectric.buildActivity(NetworkDiagnoseActivity.class).setup().get();
            TextView link = screen.findViewById(R.id.diagnose_tv_link_result);
            TextView file = screen.findViewById(R.id.diagnose_tv_cdn_result);
            View done = screen.findViewById(R.id.diagnose_tv_screenshot); // shown when every check has answered
            long end = System.currentTimeMillis() + 15000;
            while (done.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertTrue(link.getText().toString(), link.getText().toString().endsWith(APP.getString(R.string.diagnose_normal)));
            assertTrue(file.getText().toString(), file.getText().toString().endsWith(APP.getString(R.string.diagnose_normal)));
        } finally {
            site.stop();
            IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit().clear().commit();
            ServerEnvConfig.customHost = "";
        }
    }

    @Test
    public void aCheckFileAnsweringOtherThanOkMakesTheResultAbnormal() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().endsWith(".txt") ? "busy" : "ok").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        site.start();
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit()
                .putString(ServerEnvConfig.KEY_CUSTOM_HOST, "http://127.0.0.1:" + site.getAddress().getPort()).commit();
        ServerEnvConfig.applyConfig();
        try {
            Activity screen = Robolectric.buildActivity(NetworkDiagnoseActivity.class).setup().get();
            TextView result = screen.findViewById(R.id.diagnose_tv_result);
            View done = screen.findViewById(R.id.diagnose_tv_screenshot);
            long end = System.currentTimeMillis() + 15000;
            while (done.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            assertEquals(APP.getString(R.string.diagnose_result_abnormal), result.getText().toString());
        } finally {
            site.stop(0);
            IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode()).edit().clear().commit();
            ServerEnvConfig.customHost = "";
        }
    }

    @Test
    public void aCancelledCheckIsSkippedAndTheQueueStillFinishes() throws Exception {
        final boolean[] finished = new boolean[1];
        TaskQueue queue = new TaskQueue();
        HttpDiagnoseTask page = new HttpDiagnoseTask(record("page", r -> r.getResponse()), "http://127.0.0.1:9/network.html");
        // as the screen does: a failed lookup cancels the page check of that host and takes it off the queue
        DnsResolveTask dns = new DnsResolveTask(new DiagnoseTask.Callback<ServerAddress>() {
            public void onFailure(DiagnoseException e) {
            }

            public void onSuccess(ServerAddress a) {
                page.cancel();
                queue.removeTask(page);
            }
        }, "localhost");
        queue.setOnFinishListener(() -> finished[0] = true).addTask(dns).addTask(page).start();
        long end = System.currentTimeMillis() + 10000;
        while (!finished[0] && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(finished[0]);
        assertTrue(results.toString(), results.isEmpty()); // the page was never fetched
    }

    /** A check with an empty address fails at once, and the queue goes on to the next check. */
    @Test
    public void aCheckWithoutAnAddressFailsAndTheQueueGoesOn() throws Exception {
        final boolean[] finished = new boolean[1];
        new TaskQueue().setOnFinishListener(() -> finished[0] = true)
                .addTask(new DnsResolveTask(record("no host", r -> r.getAddress()), ""))
                .addTask(new HttpDiagnoseTask(record("no page", r -> r.getResponse()), ""))
                .addTask(new DnsResolveTask(record("dns", r -> r.getAddress()), "localhost"))
                .start();
        long end = System.currentTimeMillis() + 10000;
        while (!finished[0] && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(results.toString(), finished[0]);
        assertTrue(results.toString(), results.containsAll(java.util.Arrays.asList("no host failed", "no page failed", "dns 127.0.0.1")));
    }

    /** The DNS server check passes over an IPv6 server and reports the next, public one. */
    @Test
    public void dnsServerCheckSkipsAnIpv6ServerForALaterPublicOne() {
        org.robolectric.shadows.ShadowSystemProperties.override("net.dns1", "fe80::1");
        org.robolectric.shadows.ShadowSystemProperties.override("net.dns2", "8.8.8.8");
        new DnsServerTask(record("server", r -> r.getDnsServer())).start();
        assertEquals("[server 8.8.8.8]", results.toString());
    }

    private <T> DiagnoseTask.Callback<T> record(String name, java.util.function.Function<T, String> what) {
        return new DiagnoseTask.Callback<T>() {
            public void onFailure(DiagnoseException e) {
                results.add(name + " failed");
            }

            public void onSuccess(T result) {
                results.add(name + " " + what.apply(result));
            }
        };
    }
}
