/*
 * Builds the URL query string for requesting book chapters or audio programs from a list of node
 * ids. The ids are joined into one comma-separated value. In article mode that value is sent alone
 * as programId. Otherwise, device, user and item fields chosen by chapter type are added, signed
 * through AccountLoginBase, and then programId is set. Util turns the map into the query string.
 */
package app.core;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Map;

public class BookUrlBuilder {

    public static String buildUrl(int chapterType, int bookId, ArrayList<Integer> nodeIdList, boolean requestArticle, int privilege) {
        // Joins ids with commas and no trailing comma, e.g. [3, 7, 9] gives "3,7,9"; an empty list
        // gives "".
        final StringBuilder nodeIdListBuilder = new StringBuilder();
        for(int i = 0; i < nodeIdList.size(); i++) {
            nodeIdListBuilder.append(nodeIdList.get(i));
            if(i < nodeIdList.size() - 1) {
                nodeIdListBuilder.append(",");
            }
        }
        Map<String, String> urlParam = new ArrayMap<String, String>();
        // Article requests carry only programId and skip the device, user and signing steps.
        if(requestArticle) {
            urlParam.put("programId", nodeIdListBuilder.toString());
        } else {
            // Type 26 sends the ids as chapterId with a quality level; type 27 sends them as
            // programId under albumId; any other type reaches signing with an empty map.
            if(chapterType == 26) {
                urlParam.put("devId", DeviceInfor.getOriginIMEI());
                urlParam.put("bookId", String.valueOf(bookId));
                urlParam.put("chapterId",nodeIdListBuilder.toString());
                urlParam.put("usrName", Account.getInstance().getUserName());
                urlParam.put("quality", String.valueOf(privilege));

            } else if(chapterType == 27) {
                urlParam.put("devId", DeviceInfor.getOriginIMEI());
                urlParam.put("albumId",String.valueOf(bookId));
                urlParam.put("programId",nodeIdListBuilder.toString());
                urlParam.put("usrName", Account.getInstance().getUserName());
            }
            AccountLoginBase.signParamsWithHash(urlParam);
            // Put after signing, so for type 26 programId is absent when the signing step runs;
            // for type 27 it rewrites the same value.
            urlParam.put("programId",nodeIdListBuilder.toString());
        }
        return Util.getUrledParamStr(urlParam);
    }

    /**
     * Wraps one node id in a list and always takes the signed, non-article path.
     */
    public static String buildSingleUrl(int chapterType, int bookId, int nodeId, int privilege) {
        ArrayList<Integer> chapterIdList = new ArrayList<Integer>();
        chapterIdList.add(nodeId);
        return buildUrl(chapterType, bookId, chapterIdList, false, privilege);
    }
}
