// Stand-in for the author's private helper library (not served): HTML text to a Spanned.
package f.a.a;

import android.text.Html;
import android.text.Spanned;

public class a {

    /** Parses HTML into styled text; null gives empty text. */
    public static Spanned a(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }
}
