/*
 * Applies custom typefaces to views and to styled text. applyTypeface walks a view tree and sets
 * the typeface on each TextView. htmlWithTypefaces parses an HTML string resource and covers its
 * bold and italic runs with TitleColorSpan spans built from the given typefaces.
 */
package ninja.sesame.app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ninja.sesame.app.views.TitleColorSpan;

public class TypefaceUtils {

    public static Typeface loadFromAsset(Context context, String assetPath) {
        return Typeface.createFromAsset(context.getAssets(), assetPath);
    }

    public static void applyTypeface(View view, Typeface typeface) {
        applyTypefaceRecursive(view, typeface, 0);
    }

    /**
     * A ViewGroup is descended into rather than styled itself; only TextView leaves, including
     * subclasses such as Button, receive the typeface.
     */
    private static void applyTypefaceRecursive(View view, Typeface typeface, int recursionLevel) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypefaceRecursive(group.getChildAt(i), typeface, recursionLevel + 1);
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTypeface(typeface);
        }
    }

    /**
     * Works on a SpannableString copy, so the input is left untouched. Each StyleSpan of the
     * matching style stays in place and gains a TitleColorSpan over the same range.
     */
    public static Spanned replaceStyleTypeface(Spanned spanned, int style, Typeface typeface) {
        Spannable replaced = new SpannableString(spanned);
        StyleSpan[] styleSpans = replaced.getSpans(0, replaced.length(), StyleSpan.class);

        for (int i = 0; i < styleSpans.length; i++) {
            StyleSpan span = styleSpans[i];
            if (span.getStyle() != style) continue;
            replaced = setTypefaceSpan(replaced, replaced.getSpanStart(span), replaced.getSpanEnd(span), typeface);
        }

        return replaced;
    }

    /**
     * Html.fromHtml turns <b> and <i> into bold and italic StyleSpans, which the two passes look
     * for; a null typeface skips its pass.
     */
    public static Spanned htmlWithTypefaces(Context context, int htmlStringResourceId, Typeface bold, Typeface italic) {
        Spanned output = Html.fromHtml(context.getString(htmlStringResourceId));

        if (bold != null) {
            output = replaceStyleTypeface(output, Typeface.BOLD, bold);
        }

        if (italic != null) {
            output = replaceStyleTypeface(output, Typeface.ITALIC, italic);
        }

        return output;
    }


    /**
     * Adds the span to the given spannable itself and returns it. SPAN_EXCLUSIVE_EXCLUSIVE keeps
     * text inserted at either edge outside the span.
     */
    public static Spannable setTypefaceSpan(Spannable spannable, int start, int end, Typeface typeface) {
        spannable.setSpan(new TitleColorSpan(typeface), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
