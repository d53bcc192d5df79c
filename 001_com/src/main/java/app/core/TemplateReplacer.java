/*
 * Fills placeholders written as delimiter, tag, delimiter in a template string, taking values from
 * a map. The tags come either from a given set or from scanning the template. Tags absent from the
 * map stay in the text unchanged, and a null map value becomes an empty string.
 */
package app.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class TemplateReplacer {
    public static final String DEFAULT_DELIMITER = "$$";

    // 支持类似 "http://host.example/oss/exception?v=$$version$$&guid=$$guid$$" 请求URL的模板替换
    public static String replaceSetPlaceholders(String template, Map<String, String> data, Set<String> tags){
        String content = template;
        for (String tag : tags){
            if (data.containsKey(tag)){
                String value = data.get(tag);
                if (value == null){
                    value = "";
                }
                // \Q and \E make the pattern literal, so the $$ delimiters are not read as regex
                // syntax. quoteReplacement stops any $ or \ in the value from acting as a group
                // reference.
                content = content.replaceAll("\\Q" + DEFAULT_DELIMITER + tag + DEFAULT_DELIMITER + "\\E", Matcher.quoteReplacement(value));
            }
        }
        return content;
    }
    public static String replaceDefaultPlaceholders(String template, Map<String, String> data){
        return replacePlaceholders(template, DEFAULT_DELIMITER, data);
    }
    public static String replacePlaceholders(String template, String delimiter, Map<String, String> data){
        String content = template;

        Set<String> tags = extractPlaceholders(content, delimiter);
        for (String tag : tags){
            if (data.containsKey(tag)){
                String value = data.get(tag);
                if (value == null){
                    value = "";
                }
                content = content.replaceAll("\\Q" + delimiter + tag + delimiter + "\\E", Matcher.quoteReplacement(value));
            }
        }
        return content;
    }

    public static Set<String> extractPlaceholders(String template, String delimiter){
        Set<String> tags = new HashSet<>();

        int index = 0, head = 0, tail = 0;
        while (index < template.length()){
            head = template.indexOf(delimiter, index);
            if (head == -1){
                break;
            }
            // The closing delimiter is searched for after the opening one. For example,
            // "v=$$ver$$&g=$$guid$$" yields {ver, guid}, and a lone trailing $$ ends the scan.
            tail = template.indexOf(delimiter, head + delimiter.length());
            if (tail == -1){
                break;
            }
            String tag = template.substring(head + delimiter.length(), tail);
            tags.add(tag);
            // Scanning resumes after the closing delimiter, so text between two placeholders is
            // never taken as a tag.
            index = tail + delimiter.length();
        }
        return tags;
    }
}
