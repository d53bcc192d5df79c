/*
 * Builds and parses URL query strings from an ordered list of UrlQueryParam pairs. Parameters keep
 * insertion order and duplicates are allowed, because parseQuery, put and addAll only append.
 * buildQuery joins each param's toPairString output with &, and encodedQuery does the same with
 * toEncodedString. appendQuery attaches the plain form to a URL with ? or &.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QueryParamList {
    private static final String paramSeparator = "&", pairSeparator = "=", emptyString = "";
    private static final char questionMark = '?';
    private final List<UrlQueryParam> params;

    public QueryParamList() {
        params = new ArrayList<>();
    }

    // 构造方法 1：从列表初始化
    public QueryParamList(List<UrlQueryParam> initialParams) {
        // Copies the given list, so later changes to either list do not affect the other.
        params = new ArrayList<>(initialParams);
    }

    // 构造方法 2：从映射初始化
    public QueryParamList(Map<String, String> initialParams) {
        // Entries are added in the map's own iteration order, which a HashMap does not fix.
        this();
        for (Map.Entry<String, String> entry : initialParams.entrySet()) {
            params.add(new UrlQueryParam(entry.getKey(), entry.getValue()));
        }
    }

    // 核心方法：将当前参数附加到指定 URL 字符串
    public String appendQuery(String baseUrl) {
        if (baseUrl == null) {
            throw new IllegalArgumentException("Cannot append to null URL");
        }
        String q = buildQuery();
        if (q.equals("")) {
            return baseUrl; // 如果没有参数，直接返回原 URL
        }
        // Uses & when the URL already contains a question mark anywhere. For "/p?a=1" and query
        // b=2 the result is "/p?a=1&b=2"; for "/p" it is "/p?b=2".
        return baseUrl + (baseUrl.indexOf(questionMark) != -1 ? paramSeparator : questionMark) + q;
    }

    // 生成未编码的查询字符串
    public String buildQuery() {
        if (params.size() == 0) {
            return emptyString;
        }
        StringBuilder query = new StringBuilder();
        for (UrlQueryParam param : params) {
            query.append(paramSeparator).append(param.toPairString());
        }
        // For params a=1 and b=2 the builder holds "&a=1&b=2", which gives "a=1&b=2".
        return query.toString().substring(1); // 移除第一个分隔符
    }

    // 生成已编码的查询字符串
    public String encodedQuery() {
        // Each name and value is passed to UrlCodec.encode on its own, so the separators stay as they are.
        if (params.size() == 0) {
            return emptyString;
        }
        StringBuilder query = new StringBuilder();
        for (UrlQueryParam param : params) {
            query.append(paramSeparator).append(param.toEncodedString());
        }
        return query.substring(1); // 移除第一个分隔符
    }

    // 解析并添加查询字符串中的参数
    public void parseQuery(String queryString) {
        if (queryString != null && queryString.length() > 0) {
            // split takes a regular expression, but & and = have no special meaning there, so they
            // split literally. Trailing empty fields are dropped.
            String[] splitField = queryString.split(paramSeparator);
            for (String field : splitField) {
                // A field without = gets an empty value. With more than one =, text after the
                // second is lost: a=b=c gives key a and value b.
                String[] split = field.split(pairSeparator);
                String key = UrlCodec.decode(split[0]);
                String value = split.length > 1 ? UrlCodec.decode(split[1]) : emptyString;

                params.add(new UrlQueryParam(key, value));
            }
        }
    }

    public boolean containsParam(UrlQueryParam nameValuePair3) {
        // Matching uses UrlQueryParam.equals, through List.contains.
        return params.contains(nameValuePair3);
    }

    public int paramCount() {
        return params.size();
    }

    // 返回一个原实例的排序副本（不改变原实例）
    public QueryParamList sortedCopy() {
        // Sorts a copied list, so this instance keeps its order. UrlQueryParam must be Comparable
        // for the sort to work.
        QueryParamList copy = new QueryParamList(this.params);
        Collections.sort(copy.params);
        return copy;
    }
    public void addAll(QueryParamList appendParamsI) {
        // Appends the other list's params after this one's without removing duplicates.
        this.params.addAll(appendParamsI.params);
    }
    public void put(String name,String value) {
        params.add(new UrlQueryParam(name, value));
    }
}
