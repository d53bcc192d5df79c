/*
 * Returns the supported book extensions by copying BookFileFilter.EXTENDED_BOOK_EXTENSIONS into a
 * list in order. An empty array yields code -1 with a null body instead of success.
 */
package com.torbedor.iReader.wifi.action;

import java.util.ArrayList;

import app.core.ApiResult;
import app.core.BookFileFilter;
import app.core.HttpConnection;

/**
 * 返回书籍支持类型
 */
public class GetSupportType extends AbsAction {

    @Override
    public ApiResult handle(String httpConnection, HttpConnection httpCon) throws Exception {
        ApiResult<ArrayList<String>> result = new ApiResult<ArrayList<String>>();

        ArrayList<String> supportTypes = new ArrayList<String>();

        // Order and duplicates are kept exactly as in the array.
        for (int i = 0; i < BookFileFilter.EXTENDED_BOOK_EXTENSIONS.length; i++) {
            supportTypes.add(BookFileFilter.EXTENDED_BOOK_EXTENSIONS[i]);
        }

        // The list is empty only when the shared array is empty.
        if (supportTypes.size() == 0) {
            result.code = -1;
            result.body = null;
            result.message = "未找到支持的文件类型";
        } else {
            result.code = successCode;
            result.body = supportTypes;
            result.message = successMessage;
        }

        return result;
    }

}
