/*
 * Builds styled text for a FontTextHelper off the main thread and then applies it to the helper's
 * TextView. doInBackground reads the context, text size, colour and shared typeface from
 * FontTextHelper and passes them, with text, to SpannableTextBuilder.build. onPostExecute runs on
 * the UI thread: it sets the typeface when one exists, then sets the text, then requests layout.
 */
package app.core

import android.graphics.Typeface
import android.os.AsyncTask
import android.text.SpannableStringBuilder
import font.FontTextHelper

class SpannableTextTask(val host: FontTextHelper, val text: String) : AsyncTask<String, Void, SpannableStringBuilder>() {

    public override fun doInBackground(vararg params: String): SpannableStringBuilder {
        return SpannableTextBuilder.build(
            FontTextHelper.getContext(host),
            text,
            FontTextHelper.getTextSize(host),
            FontTextHelper.getTextColor(
                host
            ),
            FontTextHelper.getTypeface()
        )
    }

    public override fun onPostExecute(result: SpannableStringBuilder) {
        super.onPostExecute(result)
        val myTypeface: Typeface? = FontTextHelper.getTypeface()
        if (myTypeface != null) {
            FontTextHelper.getTextView(host)!!.setTypeface(myTypeface)
        }
        FontTextHelper.getTextView(host)!!.text = result
        FontTextHelper.getTextView(host)!!.requestLayout()
    }
}
