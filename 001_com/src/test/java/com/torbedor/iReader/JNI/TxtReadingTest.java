package com.torbedor.iReader.JNI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

/** Reading a TXT book: it opens, its chapters are found, and pages turn forward and back. */
@RunWith(RobolectricTestRunner.class)
public class TxtReadingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gbkBookOpensAndPagesTurn() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            text.append("第").append(c).append("章 开始\n");
            for (int p = 0; p < 60; p++) {
                text.append("Chapter ").append(c).append(" paragraph ").append(p).append(" with enough words to fill a line.\n");
            }
        }
        File book = tmp.newFile("book.txt");
        Files.write(book.toPath(), text.toString().getBytes(Charset.forName("GBK")));
        final ArrayList<Integer> events = new ArrayList<Integer>();
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
            }
        };
        UICore reader = new UICore(new JNIHandler() {
            @Override
            public Handler getHandler() {
                return handler;
            }
        });
        reader.createMainView(RuntimeEnvironment.getApplication());
        reader.setConfigFontSize(40);
        reader.onSurfaceChange(1080, 1920);

        assertEquals(0, reader.openBook(book.getPath(), null));
        ShadowLooper.idleMainLooper();
        assertTrue(reader.isBookOpened());
        assertTrue(events.toString(), events.contains(90004));
        assertTrue(reader.openPosition(core.createPosition(1, 0, false), false));
        assertEquals(3, reader.getCatalogCount());

        String first = reader.getPositionContent();
        assertTrue(reader.onNextPage(1080, 1920));
        assertNotEquals(first, reader.getPositionContent());
        assertTrue(reader.onPrevPage(1080, 1920));
        assertEquals(first, reader.getPositionContent());

        reader.close();
        assertFalse(reader.isBookOpened());
    }
}
