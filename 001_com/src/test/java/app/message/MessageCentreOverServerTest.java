package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ServerEnvConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import server.LoopbackServer;

/** The message centre: the app's own list, read and has-new requests over the loopback server, parsed by the app. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "server")
public class MessageCentreOverServerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private LoopbackServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        server = LoopbackServer.start(dir.getRoot());
        IreaderApplication.getInstance().getSharedPreferences(ServerEnvConfig.PREFS_NAME, APP.getPreferenceMode())
                .edit().putString(ServerEnvConfig.KEY_CUSTOM_HOST, server.host()).commit();
        ServerEnvConfig.applyConfig();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void listIsPagedNewestFirstAndReadingLowersTheNewCount() throws Exception {
        server.addMessage("notify", "first", "a", "");
        server.addMessage("other", "elsewhere", "b", "");
        server.addMessage("notify", "second", "c", "");
        server.addMessage("notify", "third", "d", "");

        MessageResult page = fetch("down", 0);
        assertEquals(2, page.getList().size());
        assertEquals("third", page.getList().get(0).getTitle());
        assertEquals(1, page.getPage().getHasNext());
        MessageResult next = fetch("up", page.getPage().getEndId());
        assertEquals(1, next.getList().size());
        assertEquals("first", next.getList().get(0).getTitle());
        assertEquals(0, next.getPage().getHasNext());

        AtomicReference<Object> read = new AtomicReference<>();
        new MessageService().fetchById("?ca=ClientApi_Message.Read", "notify", page.getList().get(0).getId(), callback(read));
        assertTrue(await(read) instanceof ApiResponse);
        AtomicReference<Object> count = new AtomicReference<>();
        new MessageService().checkNewCount("?ca=ClientApi_Message.HasNew", "notify", callback(count));
        assertEquals(2, new JSONObject((String) await(count)).getJSONObject("body").getJSONObject("notify").getInt("num"));
    }

    private MessageResult fetch(String turn, int lastId) throws Exception {
        final AtomicReference<Object> got = new AtomicReference<>();
        new MessagePageFetcher().fetchPage("?ca=ClientApi_Message.List", "notify", turn, lastId, 2,
                new HttpCallback<ApiResponse<MessageResult>>() {
                    @Override
                    public void onFailure(Exception e) {
                        got.set(e);
                    }

                    @Override
                    public void onComplete(ApiResponse<MessageResult> result) {
                        got.set(result);
                    }
                });
        return ((ApiResponse<MessageResult>) await(got)).data;
    }

    private static <T> ActionCallback<T> callback(final AtomicReference<Object> got) {
        return new ActionCallback<T>() {
            @Override
            public void onActionFailed(T error) {
                got.set(new AssertionError(String.valueOf(error)));
            }

            @Override
            public void onActionSuccess(T result) {
                got.set(result);
            }
        };
    }

    private static Object await(AtomicReference<Object> got) throws Exception {
        for (int i = 0; i < 500 && got.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (got.get() instanceof Throwable) {
            throw new AssertionError("request failed", (Throwable) got.get());
        }
        return got.get();
    }
}
