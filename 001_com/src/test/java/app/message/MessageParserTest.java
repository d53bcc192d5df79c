package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torbedor.iReader.exception.JSONCodeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

    @Test
    public void messageListReplyGivesItemsAndPage() throws Exception {
        ApiResponse<MessageResult> resp = MessageParser.parseList("{\"code\":0,\"body\":{"
                + "\"list\":[{\"id\":7,\"title\":\"New book\",\"is_read\":1,\"ext\":{\"desc\":\"d\",\"banner_url\":\"b\"}},"
                + "{\"id\":8,\"title\":\"Plain\"}],"
                + "\"page\":{\"has_next\":1,\"end_id\":8,\"page_size\":20,\"total_record\":2}}}");
        assertEquals(2, resp.data.getList().size());
        MessageItem first = resp.data.getList().get(0);
        assertEquals(7, first.getId());
        assertEquals("New book", first.getTitle());
        assertEquals("b", first.getBannerUrl());
        assertNull(resp.data.getList().get(1).getBannerUrl());
        assertEquals(8, resp.data.getPage().getEndId());
    }

    @Test
    public void failedOrCodelessReplyThrowsWithServerMessage() throws Exception {
        try {
            MessageParser.parseList("{\"code\":3,\"msg\":\"expired\"}");
            fail();
        } catch (JSONCodeException e) {
            assertEquals("code:3 msg:expired", e.getMessage());
        }
        try {
            MessageParser.parseResult("{\"msg\":\"none\"}");
            fail();
        } catch (JSONCodeException e) {
            assertEquals(-1, e.mCode);
            assertEquals("none", e.getMessage());
        }
    }
}
