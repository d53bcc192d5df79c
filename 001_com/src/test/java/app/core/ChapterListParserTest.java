package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.JNI.parser.ChapterItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The CHM catalogue (.hhc) that ChmBook reads through ChapterListParser. */
@RunWith(RobolectricTestRunner.class)
public class ChapterListParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void nestedListsGiveLevelsNamesAndPaths() throws Exception {
        File hhc = tmp.newFile("toc.hhc");
        Files.write(hhc.toPath(), ("<HTML><BODY>\n<UL>\n<LI> <OBJECT type=\"text/sitemap\">\n"
                + "<param name=\"Name\" value=\"Part One\">\n<param name=\"Local\" value=\"p1.htm\">\n</OBJECT>\n"
                + "<UL>\n<LI> <OBJECT type=\"text/sitemap\">\n<param name=\"Name\" value=\"Chapter 1\">\n"
                + "<param name=\"Local\" value=\"c1.htm\">\n</OBJECT>\n</UL>\n"
                + "<LI> <OBJECT type=\"text/sitemap\">\n<param name=\"Name\" value=\"Part Two\">\n"
                + "<param name=\"Local\" value=\"p2.htm\">\n</OBJECT>\n</UL>\n</BODY></HTML>\n").getBytes(StandardCharsets.UTF_8));

        List<ChapterItem> chapters = new ChapterListParser().parseChapters(hhc.getPath(), "UTF-8");

        assertEquals(3, chapters.size());
        FileBrowserItem part1 = (FileBrowserItem) chapters.get(0);
        FileBrowserItem chapter1 = (FileBrowserItem) chapters.get(1);
        FileBrowserItem part2 = (FileBrowserItem) chapters.get(2);
        assertEquals("Part One", part1.mName);
        assertEquals("p1.htm", part1.path);
        assertTrue(part1.directory);
        assertEquals(1, chapter1.mLevel);
        assertEquals("c1.htm", chapter1.path);
        assertEquals(0, part2.mLevel);
        assertFalse(part2.directory);
    }

    /** A CHM compiled with chmcmd (intro page, toc.hhc, three pages) opens with its catalogue; its header alone does not. */
    @Test
    public void compiledChmOpensWithItsCatalogue() throws Exception {
        File chm = tmp.newFile("garden.chm");
        byte[] bytes = Files.readAllBytes(new File(getClass().getResource("/garden.chm").toURI()).toPath());
        Files.write(chm.toPath(), bytes);
        com.torbedor.iReader.read.Book.ChmBook book = new com.torbedor.iReader.read.Book.ChmBook(chm.getPath());
        book.loadContent();
        assertEquals(4, book.chapterParser.getChapterList().size());
        assertEquals("Part 1", book.chapterParser.getChapterList().get(1).mName);

        Files.write(chm.toPath(), java.util.Arrays.copyOf(bytes, 0x78));
        ChmParser header = new ChmParser();
        header.init(chm.getPath(), tmp.newFolder().getPath());
        assertFalse(header.open(false));
    }

    /** A CHM frame whose LZX header turns on the x86 call (E8) translation gives back the call's relative target. */
    @Test
    public void e8CallTargetIsTranslatedBack() {
        byte[] in = {0x00, (byte) 0x80, (byte) 0xf4, 0x01, 0x00, 0x30, 0x00, 0x01, // E8 size 1000, raw block of 16
                1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, // repeat offsets
                'a', (byte) 0xe8, 100, 0, 0, 0, 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k'};
        LzxDecoder lzx = new LzxDecoder();
        lzx.initWindow(15);
        lzx.resetBlock(0);
        assertTrue(lzx.decode(0, in, 16));
        assertEquals(99, lzx.getContent()[2]); // absolute 100 at position 1
    }

    /** A CHM cut short inside its directory header (a broken download) does not open. */
    @Test
    public void chmCutInsideItsDirectoryHeaderDoesNotOpen() throws Exception {
        File chm = tmp.newFile("cut.chm");
        byte[] bytes = Files.readAllBytes(new File(getClass().getResource("/garden.chm").toURI()).toPath());
        Files.write(chm.toPath(), java.util.Arrays.copyOf(bytes, 0x78 + 16));
        ChmParser parser = new ChmParser();
        parser.init(chm.getPath(), tmp.newFolder().getPath());
        assertFalse(parser.open(false));
    }
}
