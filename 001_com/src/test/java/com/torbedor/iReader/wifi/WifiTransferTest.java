package com.torbedor.iReader.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.wifi.socket.SocketServer;
import com.torbedor.read.edu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.core.WifiServerManager;

/** Wi-Fi transfer: a book sent from a browser to the phone's transfer server lands in the book folder. */
@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {

    private static final String BOUNDARY = "--------------------------7d930d2f57dcbec";

    @Test
    public void sentBookLandsInTheBookFolder() throws Exception {
        PATH.init(); // the folders the start makes
        byte[] book = "第一章 开始\n正文。".getBytes(StandardCharsets.UTF_8);
        WifiServerManager.getInstance().startServer();
        try {
            String reply = post("/?action=addBook", multipart("book.txt", book));
            assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.contains("\"code\":0"));
            assertArrayEquals(book, Files.readAllBytes(new File(PATH.getBookDir(), "book.txt").toPath()));

            // a connection that ends before the Content-Length it announced is refused and leaves nothing
            byte[] cut = multipart("cut.txt", book);
            String refused = post("/?action=addBook", cut, cut.length + 1000);
            assertTrue(refused, refused.startsWith("HTTP/1.1 500"));
            assertTrue(!new File(PATH.getBookDir(), "cut.txt").exists());
            assertTrue(!new File(PATH.getBookDir(), "cut.txt.tmp").exists());
        } finally {
            WifiServerManager.getInstance().stopServer();
        }
    }

    /** On Wi-Fi the transfer screen shows its address and hides its not-on-Wi-Fi prompt; off Wi-Fi the prompt shows. */
    @Test
    public void noWifiPromptShowsOnlyOffWifi() throws Exception {
        PATH.init();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiSendActivity screen = Robolectric.setupActivity(WifiSendActivity.class);
        try {
            assertTrue(screen.findViewById(R.id.httpip).isShown());
            assertFalse(screen.findViewById(R.id.httpip_no_wifi).isShown());
            screen.updateNetState(WifiSendActivity.WIFI_STATE_OFF);
            assertTrue(screen.findViewById(R.id.httpip_no_wifi).isShown());
        } finally {
            WifiServerManager.getInstance().stopServer();
        }
    }

    /** A book that arrives while the received-book note closes opens the note again with its name. */
    @Test
    public void bookArrivingWhileTheNoteClosesIsShown() throws Exception {
        PATH.init();
        WifiSendActivity screen = Robolectric.setupActivity(WifiSendActivity.class);
        try {
            screen.onFileReceived("a.txt");
            ShadowLooper.idleMainLooper(); // the note opens and shows the name; it starts to close 4 s later, for 0.6 s
            new Handler(Looper.getMainLooper()).postDelayed(() -> screen.onFileReceived("b.txt"), 4300);
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            TextView name = (TextView) screen.findViewById(R.id.wifi_receive_file);
            assertTrue(name.isShown());
            assertEquals("b.txt", name.getText().toString());
        } finally {
            WifiServerManager.getInstance().stopServer();
        }
    }

    /** A damaged .zyepubzip unpacked into the shared zyepub folder takes back only what it wrote: the books already there stay. */
    @Test
    public void damagedZyepubZipLeavesTheOtherBooks() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "zyepub");
        File other = new File(dir, "old/old.zyepub");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), new byte[]{1});
        File zip = new File(dir.getParentFile(), "new.zyepubzip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"new/a.txt", "new/b.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[100]);
            }
        }
        byte[] bytes = Files.readAllBytes(zip.toPath());
        int name = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("new/b.txt"); // in its local header
        bytes[name + 9 + (bytes[name - 2] & 0xff)] = (byte) 0xff; // its deflated data now starts with a reserved block type
        Files.write(zip.toPath(), bytes);

        assertFalse(Zip.unZipFile(zip, dir.getPath()));
        assertTrue(other.exists());
        assertFalse(new File(dir, "new/a.txt").exists());
    }

    /** A sender that connects again after losing its link still gets the server's exit notice. */
    @Test
    public void reconnectedSenderGetsTheExitNotice() throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SocketServer server = new SocketServer(port);
        server.start();
        Socket[] links = new Socket[5]; // the last is the reconnect; the four before it were left open
        try {
            for (int i = 0; i < links.length; i++) {
                links[i] = connect(port);
            }
            Thread.sleep(300);
            server.stop();
            links[4].setSoTimeout(5000);
            byte[] notice = "<SOAP-BEGIN>server_exit</SOAP-END>".getBytes(StandardCharsets.UTF_8);
            byte[] got = new byte[notice.length];
            new java.io.DataInputStream(links[4].getInputStream()).readFully(got);
            assertArrayEquals(notice, got);
        } finally {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the server's delayed close
            for (Socket link : links) {
                if (link != null) {
                    link.close();
                }
            }
        }
    }

    private static byte[] multipart(String name, byte[] content) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((BOUNDARY + "\r\nContent-Disposition: form-data; name=\"Filename\"\r\n\r\n" + name + "\r\n"
                + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"Upload\"\r\n\r\nSubmit Query\r\n"
                + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    private static String post(String path, byte[] body) throws Exception {
        return post(path, body, body.length);
    }

    private static String post(String path, byte[] body, int declaredLength) throws Exception {
        Socket socket = connect(WifiServerManager.SERVER_PORT);
        try {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(("POST " + path + " HTTP/1.1\r\nContent-Length: " + declaredLength + "\r\n"
                    + "Content-Type: multipart/form-data; boundary=" + BOUNDARY.substring(2) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            if (declaredLength > body.length) {
                socket.shutdownOutput();
            }
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                reply.write(b);
                String text = reply.toString("UTF-8");
                int head = text.indexOf("\r\n\r\n");
                if (head > 0 && text.endsWith("}")) {
                    break;
                }
            }
            return reply.toString("UTF-8");
        } finally {
            socket.close();
        }
    }

    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("localhost", port);
            } catch (java.net.ConnectException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
