package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookshelfIntentRouter;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;
import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The link router: ireader://, page:// and plugin:// links open the screen they name. */
@RunWith(RobolectricTestRunner.class)
public class LinkRouterTest {

    @Test
    public void ireaderLinkOpensItsWebPage() throws Exception {
        ActivityOnline host = host();
        BookshelfIntentRouter.handleIntent(host, new Intent(Intent.ACTION_VIEW,
                Uri.parse("ireader://com.torbedor.read.edu/openurl?url=" + Uri.encode("https://k12.bookco.example/a.html"))));
        ShadowLooper.idleMainLooper();
        Intent started = nextStarted();
        assertEquals(ActivityOnline.class.getName(), started.getComponent().getClassName());
        assertEquals("https://k12.bookco.example/a.html", started.getStringExtra("url"));

        // a page off the app's servers goes to the browser
        BookshelfIntentRouter.handleIntent(host, new Intent(Intent.ACTION_VIEW,
                Uri.parse("ireader://com.torbedor.read.edu/openurl?url=" + Uri.encode("http://127.0.0.1:1/a.html"))));
        ShadowLooper.idleMainLooper();
        started = nextStarted();
        assertNull(started.getComponent());
        assertEquals(Uri.parse("http://127.0.0.1:1/a.html"), started.getData());
    }

    @Test
    public void pageAndPluginLinksPickTheirScreen() throws Exception {
        ActivityOnline host = host();
        assertTrue(PageRouter.openUrl(host, "page://main/ClubPlayerActivity", null));
        assertEquals(ClubPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a plugin page not installed yet opens the plugin loader in place, asking for that plugin
        assertTrue(PageRouter.openUrl(host, "plugin://pluginwebdiff_k12mine/SettingFragment", null));
        assertNull(nextStarted());
        BaseFragment top = host.getCoverFragmentManager().getTopFragment();
        assertTrue(top instanceof LoadPluginFragment);
        assertEquals("pluginwebdiff_k12mine", top.getArguments().getString(LoadPluginPresenter.KEY_PLUGIN_ID));

        // a page nobody has, or a plain web link from a web page, is not taken
        assertFalse(PageRouter.openUrl(host, "page://main/NoSuchPage", null));
        assertFalse(PageRouter.openUrlWithWebFlag(true, host, "http://127.0.0.1:1/b.html", null, false));
        assertNull(nextStarted());

        // asked for a new window, a web page gets its own container screen
        assertTrue(PageRouter.openUrlWithNewActivity(host, "http://127.0.0.1:1/b.html", null, -1, false));
        Intent started = nextStarted();
        assertEquals(ActivityContainer.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/b.html", started.getStringExtra("url"));
    }

    @Test
    public void closebackLinkOpensTheBookAndLeavesNoWelcomeScreenBehind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WelcomeDialogHelper.recordNetWarnAllowed(); // the agreement was answered at an earlier start
        SPHelper.getInstance().setString("key_disable_start", ""); // no rest hours: the test runs at any hour
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        DBAdapter.getInstance().open();
        File file = new File(PATH.getBookDir() + "Closeback Harbour.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "Chapter 1\nThe harbour.".getBytes("UTF-8"));
        for (BookItem old; (old = DBAdapter.getInstance().queryBookID(97001)) != null; ) {
            DBAdapter.getInstance().deleteBook(old.mFile);
        }
        BookItem book = new BookItem(file.getPath());
        book.mName = "Closeback Harbour";
        book.mBookID = 97001;
        DBAdapter.getInstance().insertBook(book);

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo(); // the phone reports the welcome screen on top
        top.topActivity = new ComponentName(app, WelcomeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ireader://app/readbook?bookid=97001&closeback=true")); // sent by another app
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, link).setup().get();
        for (long end = System.currentTimeMillis() + 20000; !welcome.isFinishing() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(welcome.isFinishing()); // Back from the reader leaves the program
        Intent reader = nextStarted();
        assertEquals(Activity_BookBrowser_TXT.class.getName(), reader.getComponent().getClassName());
        assertEquals(file.getPath(), reader.getStringExtra("FilePath"));
    }

    @Test
    public void contentLinkWhoseProviderGivesNoStreamOpensTheBookItNames() throws Exception {
        ActivityOnline host = host();
        File file = new File(PATH.getBookDir() + "Shared.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "Chapter 1\nThe harbour.".getBytes("UTF-8"));
        Uri link = Uri.parse("content://org.example.files/root" + file.getPath()); // a file app's link; its provider is no FileProvider
        ProviderInfo files = shadowOf(host.getPackageManager()).addProviderIfNotPresent(new ComponentName("org.example", "org.example.Files"));
        files.authority = "org.example.files";
        shadowOf(host.getPackageManager()).addOrUpdateProvider(files);
        shadowOf(host.getContentResolver()).registerInputStreamSupplier(link, () -> {
            throw new SecurityException("not exported");
        });
        BookshelfIntentRouter.handleIntent(host, new Intent(Intent.ACTION_VIEW, link));
        ShadowLooper.idleMainLooper();
        assertEquals(file.getPath(), nextStarted().getStringExtra("FilePath"));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A screen on top, as Android reports it to the app. */
    private static ActivityOnline host() {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ActivityOnline.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOnline.class);
        intent.putExtra("url", "http://127.0.0.1:1/page.html");
        ActivityOnline a = Robolectric.buildActivity(ActivityOnline.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return a;
    }
}
