package com.torbedor.iReader.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.PATH;

import android.speech.tts.TextToSpeech;

import com.torbedor.iReader.dict.DictParaphrasisInfo;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Tts.TTSEnglishWordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.core.StarDbHelper;
import app.core.StarDictWord;

/** Dictionary and English helper: a word or phrase of the chosen level is looked up in the app's word dictionary. */
@RunWith(RobolectricTestRunner.class)
public class EnglishDictTest {

    static void installDictionary() {
        File file = new File(PATH.getMarketDir() + "star" + StarDbHelper.DB_VERSION);
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table stardict (id integer primary key, word text, phonetic text, exchange text, translation text, tag text, reg text)");
        db.execSQL("insert into stardict values (1, 'went', 'went', '0:go', 'v. 去(go 的过去式)', 'chz cet4', '')");
        db.execSQL("insert into stardict values (2, 'look after', '', '', '照顾', 'chz', '')");
        db.execSQL("insert into stardict values (3, 'ubiquitous', '', '', 'adj. 无处不在的', 'gre', '')");
        db.close();
    }

    @Test
    public void wordsOfTheLevelAreFound() {
        installDictionary();
        EnglishDataManager.setStarTag(EnglishDataManager.CHZ_LEVEL);

        StarDictWord went = EnglishDataManager.getWord("Went");
        assertEquals("v. 去(go 的过去式)", went.translation);
        assertEquals("go", went.getOriginWord());
        assertEquals(went, EnglishDataManager.getWordById(1));
        assertEquals("照顾", EnglishDataManager.getPhrase("Look After").translation);
        // a word of another level is not in this pupil's dictionary, and phrases are no words
        assertNull(EnglishDataManager.getWord("ubiquitous"));
        assertNull(EnglishDataManager.getWord("look after"));

        assertTrue(EnglishDataManager.isMostlyEnglish("He went home."));
        assertFalse(EnglishDataManager.isMostlyEnglish("他回家了 home"));
    }

    /** Without the dictionary plugin the reader's dictionary looks a word up in the app's own dictionary and reads it aloud. */
    @Test
    public void aWordIsLookedUpAndReadAloud() throws Exception {
        new File(PATH.getMarketDir() + "star" + StarDbHelper.DB_VERSION).delete();
        PluginDict plugin = (PluginDict) PluginFactory.createPlugin("plugin_dict2");
        final DictParaphrasisInfo[] found = new DictParaphrasisInfo[1];
        com.torbedor.iReader.plugin.PluginRely.IDict dict = plugin.initDictEngine();
        installDictionary(); // the bundled dictionary arrives after the reader opened the dictionary
        dict.translateWord("Went", new TranslateWordListener() {
            public void TranslateOk(DictParaphrasisInfo info) { found[0] = info; }
            public void TranslateOk(android.view.View view) { }
            public void TranslateError() { }
        });
        assertEquals("went", found[0].mYbsInfos[0].mDjFy);
        assertEquals("v.", found[0].mYbsInfos[0].mCxsInfo[0].mCx);
        assertEquals("去(go 的过去式)", found[0].mYbsInfos[0].mCxsInfo[0].mJxs[0]);

        TTSEnglishWordManager.getInstance().stop();
        DictWrapper.pronounceWord("went");
        for (int i = 0; i < 100 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        assertEquals("went", engine.getLastSpokenText());
    }
}
