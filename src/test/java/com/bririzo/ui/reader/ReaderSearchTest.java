package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bririzo.ui.textsearch.ITextSearcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest {

    /** Asserts the x range of the screenshot's highlighted pixels (all hits, or the focused one), give or take 2 px. */
    static void hits(Viewer v, boolean focused, int left, int right) {
        Bitmap shot = Viewer.screenshot(v.reader);
        int lo = -1, hi = -1;
        for (int x = 0; x < shot.getWidth(); x++) {
            for (int y = 0; y < shot.getHeight(); y++) {
                int c = shot.getPixel(x, y);
                boolean hit = Color.red(c) > 200 && Color.blue(c) < (focused ? 120 : 200) && (!focused || Color.green(c) < 215);
                if (hit) {
                    lo = lo < 0 ? x : lo;
                    hi = x;
                    break;
                }
            }
        }
        assertTrue(lo + "-" + hi, Math.abs(lo - left) <= 2 && Math.abs(hi - right) <= 2);
    }

    @Test
    public void searchFindsHighlightsStepsAcrossPagesAndCancels() throws Exception {
        Viewer v = Viewer.open("fox one fox", "no match", "the fox");
        ITextSearcher searcher = v.reader.getTextSearcher();
        searcher.setSearchConfig("fox", 0);
        assertEquals(2, searcher.searchKeyword(0).size());
        assertEquals(0, searcher.searchKeyword(1).size());
        assertEquals(1, searcher.searchKeyword(2).size());

        // on page 0 the first "fox" lies at x 38..56 px, the second at 79..98
        searcher.searchBegin(0, 0);
        v.settle(300);
        assertTrue(v.reader.isSearchingKeyword());
        hits(v, false, 38, 98);
        hits(v, true, 38, 53);
        searcher.searchForward();
        v.settle(300);
        hits(v, true, 82, 98);
        searcher.searchForward();   // past page 1, which has none
        v.settle(300);
        assertEquals(2, searcher.getCurrentPageIndex());
        assertEquals(2, v.reader.getPageNum());
        hits(v, true, 59, 74);
        searcher.searchBackward();   // back to the last hit of page 0
        v.settle(300);
        assertEquals(0, v.reader.getPageNum());
        hits(v, true, 82, 98);

        searcher.cancelSearch();
        v.settle(300);
        assertFalse(v.reader.isSearchingKeyword());
        hits(v, false, -1, -1);   // none

        searcher.setSearchConfig("", 0);   // the engine refuses an empty keyword
        assertTrue(searcher.searchKeyword(0).isEmpty());
        searcher.searchBegin(0, 0);
        assertFalse(v.reader.isSearchingKeyword());
    }

    @Test
    public void aChangedModeSearchesAnewAndAClearedSearchStepsBackSafely() throws Exception {
        Viewer v = Viewer.open("fox Fox foxes");
        ITextSearcher searcher = v.reader.getTextSearcher();
        searcher.setSearchConfig("fox", 0);
        searcher.searchBegin(0, 1);
        v.settle(300);   // the page draws its three hits
        assertEquals(3, searcher.getSelections(0).size());
        searcher.setIgnoreCase(false);
        assertEquals(2, searcher.getSelections(0).size());   // not "Fox"
        searcher.setMatchWholeWord(true);
        assertEquals(1, searcher.searchKeyword(0).size());   // nor "foxes"
        searcher.cancelSearch();
        searcher.searchBackward();   // from hit 1, with no ranges kept: stays
        assertEquals(0, searcher.getCurrentPageIndex());
    }
}
