/*
 * Stand-in for the native engine behind com.bririzo.core.page.CPDFTextSearcher: a Robolectric shadow
 * of its natives. A search handle holds the text page's text, the keyword, the mode and the place
 * to go on from.
 */
package pdfengine;

import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSearcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CPDFTextSearcher.class, isInAndroidSdk = false)
public class ShadowCPDFTextSearcher {

    static final int MATCH_CASE = 1;
    static final int WHOLE_WORD = 2;

    static final class Search {
        final String text;
        final String keyword;
        final boolean matchCase;
        final boolean wholeWord;
        int from;

        Search(String text, String keyword, boolean matchCase, boolean wholeWord, int from) {
            this.text = text;
            this.keyword = keyword;
            this.matchCase = matchCase;
            this.wholeWord = wholeWord;
            this.from = from;
        }

        CPDFTextRange next() {
            int length = keyword.length();
            for (int i = from; i + length <= text.length(); i++) {
                if (text.regionMatches(!matchCase, i, keyword, 0, length)
                        && (!wholeWord || (!isWordChar(i - 1) && !isWordChar(i + length)))) {
                    from = i + length;
                    return new CPDFTextRange(i, length);
                }
            }
            from = text.length();
            return null;
        }

        private boolean isWordChar(int index) {
            return index >= 0 && index < text.length() && Character.isLetterOrDigit(text.charAt(index));
        }
    }

    @Implementation
    protected long nativeFindStart(long textPagePtr, String keyword, int startIndex, int searchMode) {
        TextPageState text = Engine.get(textPagePtr);
        if (text == null || keyword.isEmpty()) {
            return 0;
        }
        return Engine.put(new Search(text.text, keyword, (searchMode & MATCH_CASE) != 0,
                (searchMode & WHOLE_WORD) != 0, Math.max(0, startIndex)));
    }

    @Implementation
    protected CPDFTextRange nativeFindNext(long searcherPtr) {
        Search search = Engine.get(searcherPtr);
        return search == null ? null : search.next();
    }

    @Implementation
    protected void nativeFindClose(long searcherPtr) {
        Engine.release(searcherPtr);
    }
}
