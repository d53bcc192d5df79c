package com.torbedor.iReader.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.PATH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.core.StarDbHelper;
import app.core.StarDictWord;

/** Dictionary and English helper: a word or phrase of the chosen level is looked up in the app's word dictionary. */
@RunWith(RobolectricTestRunner.class)
public class EnglishDictTest {

    static void installDictionary() {
        File file = new File(PATH.getMarketDir() + "star" + StarDbHelper.DB_VERSION);
        file.getParentFile().mkdirs();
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
}
