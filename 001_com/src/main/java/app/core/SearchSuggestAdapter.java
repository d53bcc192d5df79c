/*
 * Backs a search-suggestion list that shows matching history entries first and suggestions after
 * them. updateHistoryMatches and updateSuggestions each store the current keyword and their list,
 * then notify the view. getCount, getItem and getView all index history first and suggestions
 * after it. Suggestions whose title equals a history entry are dropped at the moment they are set,
 * so history must be updated before suggestions for that filter to see it.
 */
package app.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchSuggestAdapter extends BaseAdapter {

    private Context context;
    /**
     * Both arrays start empty rather than null, so counting and indexing work before any update.
     */
    private SearchSuggestion[] suggestions = new SearchSuggestion[0];
    private String keyword = "";
    private String[] historyItems = new String[0];

    public SearchSuggestAdapter(Context context) {
        this.context = context;
    }

    private SpannableString highlight(String text, String keyword) {
        SpannableString ss = new SpannableString(text);
        try {
            Pattern pattern = Pattern.compile(keyword);
            Matcher matcher = pattern.matcher(ss);
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                ss.setSpan(new ForegroundColorSpan(Color.rgb(232, 85, 77)),
                        start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Throwable t) {
        }
        return ss;
    }

    /**
     * Filtering uses exact String.equals against the history held now: history ["a"] with
     * suggestions titled "a" and "b" keeps only "b", and getCount becomes 2.
     */
    public void updateSuggestions(String keyword, SearchSuggestion[] suggestions) {
        this.keyword = keyword;
        if (this.historyItems == null || suggestions == null) {
            this.suggestions = suggestions == null ? new SearchSuggestion[0] : suggestions;
            notifyDataSetChanged();
            return;
        }

        // hints is sized for the case where nothing is filtered, then trimmed by Arrays.copyOf to
        // the kept count.
        SearchSuggestion[] hints = new SearchSuggestion[suggestions.length];
        int hints_length = 0;
        for (int i = 0; i < suggestions.length; i++) {
            SearchSuggestion item = suggestions[i];
            int j;
            for (j = 0; j < historyItems.length; j++) {
                if (item.title.equals(historyItems[j])) {
                    break;
                }
            }
            if (j == historyItems.length) {
                hints[hints_length] = item;
                hints_length++;
            }
        }
        this.suggestions = Arrays.copyOf(hints, hints_length);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.historyItems.length + this.suggestions.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns a String for history rows and a SearchSuggestion for the rest; with two history
        // entries, position 3 maps to suggestions[1].
        if (historyItems != null && historyItems.length > 0) {
            if (position < historyItems.length) {
                return historyItems[position];
            } else {
                return this.suggestions[position - historyItems.length];
            }
        } else {
            return this.suggestions[position - (historyItems == null ? 0 : historyItems.length)];
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.book_list__search_suggest_item_view, parent, false);
        }
        TextView contentView = (TextView) convertView.findViewById(R.id.searching_view__content_item_view__title);

        String text;
        // The book icon is the default and is replaced for history rows and author-type
        // suggestions.
        Drawable icon = context.getResources().getDrawable(R.drawable.book_list__search_suggest_item_view__book_icon);
        if (position < historyItems.length) {
            text = historyItems[position];
            icon = context.getResources().getDrawable(R.drawable.searching_view__content_item_view__history_icon);
        } else {
            SearchSuggestion suggestion = suggestions[position - historyItems.length];
            text = suggestion.title;
            // type 1 gets the author icon
            if (suggestion.type == 1) {
                icon = context.getResources().getDrawable(R.drawable.book_list__search_suggest_item_view__author_icon);
            }
        }
        // Util.searchKeyWords2Html receives the row text and the keyword last stored by either
        // update method.
        final CharSequence highlightedText = Util.searchKeyWords2Html(text, keyword);
        contentView.setText(highlightedText);
        contentView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The plain text, without styling, is kept as the tag so the row's term can be read back
        // from the view.
        convertView.setTag(text);
        return convertView;
    }

    public void updateHistoryMatches(String keyword, String[] paramVal) {
        this.keyword = keyword;
        // A null list is stored as an empty array, which keeps historyItems non-null for getCount
        // and getView.
        historyItems = paramVal == null ? new String[0] : paramVal;
        notifyDataSetChanged();
    }

    /**
     * Clears both lists but keeps the last keyword.
     */
    public void reset() {
        suggestions = new SearchSuggestion[0];
        historyItems = new String[0];
        notifyDataSetChanged();
    }

    /** Drops the suggestions of the previous keyword before a new one is looked up. */
    public void cancelPending() {
        reset();
    }
}
