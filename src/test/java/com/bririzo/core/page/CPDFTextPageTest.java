/*
 * Tests text extraction, word and range selection by position, and search on a one-line page. It
 * uses the text "Hello big world", in which "Hello" covers characters 0 to 4, "big" 6 to 8 and
 * "world" 10 to 14, and checks search results as character offsets and lengths.
 */
package com.bririzo.core.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.document.CPDFDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CPDFTextPageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CPDFTextPage textPage(String text) throws Exception {
        CPDFDocument document = new CPDFDocument(RuntimeEnvironment.getApplication());
        document.open(TestPdfs.make(folder.getRoot(), "t.pdf", text).getAbsolutePath());
        return document.pageAtIndex(0).getTextPage();
    }

    /**
     * Collects every hit as "location+length", joined by spaces, and closes the searcher whether
     * or not the search started.
     */
    private static String find(CPDFTextPage page, String keyword, int mode) {
        CPDFTextSearcher searcher = new CPDFTextSearcher();
        List<String> found = new ArrayList<>();
        if (searcher.findStart(page, keyword, 0, mode)) {
            for (CPDFTextRange range = searcher.findNext(); range != null; range = searcher.findNext()) {
                found.add(range.location + "+" + range.length);
            }
        }
        searcher.findClose();
        return String.join(" ", found);
    }

    @Test
    public void selectsWordsAndRangesAndFindsText() throws Exception {
        CPDFTextPage page = textPage("Hello big world");
        // A range running past the end of the text returns the whole line.
        assertEquals("Hello big world", page.getText(new CPDFTextRange(0, 100)));

        // "big" starts after "Hello " (61.3 points of 24pt Helvetica) from x 72.
        CPDFTextRange big = page.getWordRangeAtPos(140, 705);
        // "big" covers characters 6, 7 and 8.
        assertEquals(6, big.location);
        assertEquals(3, big.length);
        CPDFTextSelection[] selections = page.getSelectionsByTextForRange(big);
        assertEquals(1, selections.length);
        RectF rect = selections[0].getRectF();
        assertTrue(rect.left < 140 && rect.right > 140 && rect.top > 705 && rect.bottom < 705);
        // A point at y 600, well below the line, hits no word and gives null.
        assertNull(page.getWordRangeAtPos(140, 600));

        // From the selection's left edge to the far right of the line: "big world".
        CPDFTextRange between = page.getRangeBetweenPos(rect.left, rect.centerY(), 500, rect.centerY());
        assertEquals("big world", page.getText(between));

        // Mode 0 finds the lowercase "o" at 4 and 11 for "O", mode 1 finds none, mode 2 finds no
        // "wor" inside "world", and mode 3 finds the whole word at 10.
        assertEquals("4+1 11+1", find(page, "O", 0));
        assertEquals("", find(page, "O", 1));
        assertEquals("", find(page, "wor", 2));
        assertEquals("10+5", find(page, "world", 3));
    }
}
