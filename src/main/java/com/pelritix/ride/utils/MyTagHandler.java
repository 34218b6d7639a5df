/*
 * Html.TagHandler that marks the text between numbered opening and closing tags as a clickable
 * span that is colored, bold and not underlined. handleTag records where each opening tag starts
 * in the output. On the matching closing tag, it attaches a TagSpan over that range, and the span
 * forwards clicks with its index to the optional callback.
 */
package com.pelritix.ride.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelritix.ride.R;

import org.xml.sax.XMLReader;

/**
 * Turns &lt;tag0&gt;..&lt;tagN&gt; in Html.fromHtml text into highlighted spans; a click on one
 * reports (tagCount, N) to the callback, if any.
 */
public class MyTagHandler implements Html.TagHandler {

    private final Context context;
    private final TagClickCallback callback;
    private final int tagCount;
    private final int[] starts;

    public MyTagHandler(Context context, TagClickCallback callback, int tagCount) {
        this.context = context;
        this.callback = callback;
        this.tagCount = tagCount;
        // One start slot per valid index; a negative tagCount gives an empty array, so every tag
        // is then ignored.
        this.starts = new int[Math.max(tagCount, 0)];
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (!tag.toLowerCase().startsWith("tag")) {
            return;
        }
        int index;
        try {
            // Parses what follows the first three characters, so "tag12" gives 12, while "tagx"
            // fails to parse and is skipped.
            index = Integer.parseInt(tag.substring(3));
        } catch (NumberFormatException e) {
            return;
        }
        // Indices outside 0 to tagCount-1 are left as plain text.
        if (index < 0 || index >= starts.length) {
            return;
        }
        if (opening) {
            // A second opening tag with the same index overwrites the earlier start.
            starts[index] = output.length();
        } else if (output.length() > starts[index]) {
            output.setSpan(new TagSpan(index), starts[index], output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private class TagSpan extends ClickableSpan {
        private final int index;

        TagSpan(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View widget) {
            if (callback != null) {
                callback.tagClick(widget, tagCount, index);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ContextCompat.getColor(context, R.color.main_colors));
            ds.setFakeBoldText(true);
            ds.setUnderlineText(false);
        }
    }

    public interface TagClickCallback {
        void tagClick(View view, int tagCount, int index);
    }
}
