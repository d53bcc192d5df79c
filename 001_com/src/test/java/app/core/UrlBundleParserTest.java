package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlBundleParserTest {

    @Test
    public void fragmentOverridesQueryAndValuesAreDecoded() {
        Bundle b = UrlBundleParser.parse("https://example.com/cb?code=a%20b&state=1#state=2");
        assertEquals("a b", b.getString("code"));
        assertEquals("2", b.getString("state"));
    }

    @Test
    public void aRedirectWithAnEmptyValueIsParsed() {
        Bundle b = UrlBundleParser.parse("https://example.com/cb?code=abc&state=");
        assertEquals("abc", b.getString("code"));
        assertEquals("", b.getString("state"));
    }

    @Test
    public void malformedUrlGivesEmptyBundle() {
        assertTrue(UrlBundleParser.parse("not a url").isEmpty());
    }
}
