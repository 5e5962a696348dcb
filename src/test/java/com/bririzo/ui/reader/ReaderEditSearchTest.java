/*
 * Robolectric tests of case insensitive search and replace in edit mode, over a document whose
 * page 0 has one "hello" and page 1 two. The search config is set before findSelections, which
 * fills a hit list per page and makes page 0's first hit current. Forward and backward steps then
 * move across pages, and a replace edits the page text and searches that page again.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.ui.edit.CPDFEditTextSearchReplace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Edit search and replace in the reader's content editing, begun behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ReaderEditSearchTest {

    /**
     * Reads the whole text of the first text area on a page, straight from the document's edit
     * page rather than the page view.
     */
    private static String text(EditReader r, int pageNum) {
        return r.reader.getPDFDocument().pageAtIndex(pageNum).getEditPage(false).getEditTextAreas().get(0).getAllText();
    }

    @Test
    public void findsAWordAcrossPagesMovesBetweenHitsAndReplacesThem() throws Exception {
        EditReader r = EditReader.editing();
        CPDFEditTextSearchReplace search = r.reader.getEditTextSearchReplace();
        search.setSearchConfig("hello", CPDFEditTextSearchReplace.SearchModeCaseInsensitive);
        SparseArray<ArrayList<CPDFEditFindSelection>> hits = search.findSelections();
        assertEquals(1, hits.get(0).size());
        assertEquals(2, hits.get(1).size());
        assertEquals(0, search.getCurrentPageIndex());
        assertEquals(0, search.getCurrentSelectionIndex());

        CPDFEditFindSelection hit = search.searchForward();   // on to page 1, which is shown
        assertEquals(hits.get(1).get(0), hit);
        // Stepping onto another page's hit also scrolls the reader there, which happens later,
        // hence the wait.
        r.waitFor(() -> r.reader.getPageNum() == 1);
        assertEquals(hits.get(1).get(1), search.searchForward());
        assertEquals(hits.get(1).get(0), search.searchBackward());
        r.frame();   // the page draws its hits

        // Replaces the current hit, page 1's first "hello", as the text shows, leaving page 1 with
        // one hit.
        assertTrue(search.replace("bye"));
        assertEquals("Say bye and hello again", text(r, 1));
        assertEquals(1, search.getCurrentSearchResult().get(1).size());   // page 1 searched anew
        r.frame();   // and the replaced range
        // Replace all changes every remaining hit on both pages and clears the search result.
        assertTrue(search.replaceAll("Bye"));
        assertEquals("Bye world", text(r, 0));
        assertEquals("Say bye and Bye again", text(r, 1));
        assertNull(search.getCurrentSearchResult());
    }

    @Test
    public void replacingTheLastHitOnAPageMovesOnToTheNextPagesHits() throws Exception {
        EditReader r = EditReader.editing();
        CPDFEditTextSearchReplace search = r.reader.getEditTextSearchReplace();
        search.setSearchConfig("hello", CPDFEditTextSearchReplace.SearchModeCaseInsensitive);
        SparseArray<ArrayList<CPDFEditFindSelection>> hits = search.findSelections();
        assertTrue(search.replace("bye"));   // page 0's only hit: page 1's first is selected and shown
        assertEquals(1, search.getCurrentPageIndex());
        assertEquals(0, search.getCurrentSelectionIndex());
        r.waitFor(() -> r.reader.getPageNum() == 1);
        // After the replace, forward steps from page 1's first hit to its second, matching the hit
        // list found before.
        assertEquals(hits.get(1).get(1), search.searchForward());
    }

    @Test
    public void aSearchOnTheDocumentAloneMovesBetweenHits() throws Exception {
        EditReader r = EditReader.editing();
        // Built from the activity and document alone, with no reader view, it still steps from
        // page 0's only hit to page 1's first and back again.
        CPDFEditTextSearchReplace search = new CPDFEditTextSearchReplace(r.activity, r.reader.getPDFDocument());
        search.setSearchConfig("hello", CPDFEditTextSearchReplace.SearchModeCaseInsensitive);
        SparseArray<ArrayList<CPDFEditFindSelection>> hits = search.findSelections();
        assertEquals(hits.get(1).get(0), search.searchForward());
        assertEquals(hits.get(0).get(0), search.searchBackward());
        // Selecting page 1's second hit by page and index succeeds.
        assertTrue(search.setCurrentSelection(1, 1));
    }
}
