/*
 * Finds keyword matches in a PDF document page by page and steps through them, keeping a per-page
 * cache of match ranges and of their on-screen rectangles. searchKeyword runs the core text
 * searcher on one page and caches the list it returns. searchBegin picks a starting match, and
 * searchForward and searchBackward walk from it, wrapping across page boundaries and both ends of
 * the document. The current page, match index and match range are shared state that
 * getSelectedSelections reads to outline the current match, while getSelections returns every
 * match rectangle of a page. Any change of keyword or mode clears both caches; when a reader view
 * is attached, the document is fetched from it lazily and the view is told which page to show and
 * which pages to redraw.
 */
package com.bririzo.ui.textsearch;

import android.content.Context;
import android.graphics.RectF;
import android.util.SparseArray;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.page.CPDFTextPage;
import com.bririzo.core.page.CPDFTextRange;
import com.bririzo.core.page.CPDFTextSelection;
import com.bririzo.ui.reader.CPDFReaderView;
import com.bririzo.ui.reader.ReaderView;

import java.util.ArrayList;

public class CPDFTextSearcher implements ITextSearcher {

    /**
     * Document being searched; with the view-based constructor it stays null until a method copies
     * it from readerView.
     */
    protected CPDFDocument document;
    /**
     * Passed unchanged to the core searcher; it is set only through setSearchConfig.
     */
    protected String keyword;

    protected Context context;

    /**
     * Bit 1: match case, bit 2: match whole word
     */
    protected int searchMode = 0;

    /**
     * Optional view; when null, no page is shown or redrawn, and getSelectedSelections and
     * getSelections return empty lists.
     */
    protected CPDFReaderView readerView;

    /**
     * Match that getSelectedSelections outlines; it is replaced by searchBegin, searchForward and
     * searchBackward.
     */
    private CPDFTextRange currentTextRange;

    /**
     * Page of the current match; together with currentTextRangeIndex it locates the match inside
     * that page's cached range list.
     */
    private int currentPageIndex;

    private int currentTextRangeIndex;

    /**
     * Kept in step with the bits of searchMode by setSearchConfig and the two setters below;
     * ignoreCase is the inverse of bit value 1 and matchWhole mirrors bit value 2.
     */
    private boolean ignoreCase = true;

    private boolean matchWhole = false;

    /**
     * Per-page cache of match ranges keyed by page index: a missing entry means the page has not
     * been searched under the current keyword and mode, while an empty list means it was searched
     * and holds no match.
     */
    private SparseArray<ArrayList<CPDFTextRange>> docTextRnages = new SparseArray<>();

    /**
     * Per-page cache of view-space rectangles that getSelections builds from the cached ranges.
     */
    private SparseArray<ArrayList<RectF>> docTextRnageRects = new SparseArray<>();


    /**
     * Core searcher of the most recent searchKeyword call, kept so cancelSearch can close it.
     */
    private com.bririzo.core.page.CPDFTextSearcher textSearcher;

    /**
     * Uses the given document with no view, so navigation only updates the index fields.
     */
    public CPDFTextSearcher(Context context, CPDFDocument pdfDocument) {
        this.context = context;
        this.readerView = null;
        this.document = pdfDocument;
    }

    /**
     * Leaves document unset; each method that needs it fetches it from the view on first use.
     */
    public CPDFTextSearcher(Context context, CPDFReaderView readerView) {
        this.context = context;
        this.readerView = readerView;
    }

    /**
     *  set search config
     *
     * @param keyword search keyword
     * @param searchMode search mode
     */
    @Override
    public void setSearchConfig(String keyword, int searchMode) {
        // Both caches are cleared first because cached matches belong to the previous keyword and
        // mode.
        docTextRnages.clear();
        docTextRnageRects.clear();
        this.keyword = keyword;
        this.searchMode = searchMode;
        // Example: searchMode 3 gives ignoreCase false and matchWhole true, and searchMode 0 gives
        // ignoreCase true and matchWhole false. Other bits stay in searchMode but are not
        // reflected in the flags.
        this.ignoreCase = (searchMode & 1) == 0;
        matchWhole = (searchMode & 2) == 2;
    }

    /**
     *  Set whether to ignore case of search characters
     *
     * @param ignoreCase true/false
     */
    @Override
    public void setIgnoreCase(boolean ignoreCase) {
        docTextRnages.clear();
        docTextRnageRects.clear();
        this.ignoreCase = ignoreCase;
        // searchMode is rebuilt from both flags so the core searcher receives the new case rule;
        // for example, ignoreCase false with matchWhole true yields 1 | 2 = 3.
        int value = 0;
        if(!this.ignoreCase){
            value |= 1;
        }
        if(this.matchWhole){
            value |= 2;
        }
        searchMode = value;
    }

    /**
     *  Set whether to match whole word
     *
     * @param matchWhole true/false
     */
    @Override
    public void setMatchWholeWord(boolean matchWhole) {
        docTextRnages.clear();
        docTextRnageRects.clear();
        this.matchWhole = matchWhole;
        // Same rebuild as in setIgnoreCase: matchWhole true with ignoreCase true yields 2.
        int value = 0;
        if(!this.ignoreCase){
            value |= 1;
        }
        if(this.matchWhole){
            value |= 2;
        }
        searchMode = value;
    }

    /**
     *  Get whether to ignore case of search characters
     *
     * @return true/false
     */
    @Override
    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    /**
     *  Get whether to match whole word
     *
     * @return true/false
     */
    @Override
    public boolean isMatchWholeWord() {
        return matchWhole;
    }

    /**
     *  Quit the current search
     */
    @Override
    public void cancelSearch(){
        // Closes the searcher left by the last searchKeyword call, then drops the cached results
        // so a later search starts fresh.
        if(textSearcher != null){
            textSearcher.findClose();
        }
        docTextRnages.clear();
        docTextRnageRects.clear();
        if(readerView != null){
            // Turns off the view's keyword highlighting and redraws it without matches.
            readerView.setSearchingKeyword(false);
            readerView.invalidate();
        }
    }

    /**
     * Search text range for keyword on page range
     *
     * @param pageIndex index of page
     * @return Keyword text index range collection array
     */
    @Override
    public ArrayList<CPDFTextRange> searchKeyword(int pageIndex) {
        // A cache hit returns the stored list, even an empty one, without calling the core
        // searcher.
        ArrayList<CPDFTextRange> cachRanges = docTextRnages.get(pageIndex);
        if (cachRanges != null) {
            return cachRanges;
        }
        if(readerView != null && (document == null)){
            document = readerView.getPDFDocument();
        }
        // Without a document, the null from the cache lookup is returned rather than an empty
        // list.
        if (document == null) {
            return cachRanges;
        }
        ArrayList<CPDFTextRange> ranges = new ArrayList<>();
        CPDFPage pdfPage = document.pageAtIndex(pageIndex);
        // An invalid page or text page yields an empty list that is not cached, so the next call
        // tries again.
        if (pdfPage != null && pdfPage.isValid()) {
            CPDFTextPage textPage = pdfPage.getTextPage();
            if (textPage != null && textPage.isValid()) {
                textSearcher = new com.bririzo.core.page.CPDFTextSearcher();
                // Searching starts at character 0 with the current keyword and mode; if the core
                // searcher cannot start, the empty result is returned uncached.
                boolean started = textSearcher.findStart(textPage,keyword,0, searchMode);

                if (!started) {
                    textSearcher.findClose();
                    return ranges;
                }

                // Matches are collected until findNext returns null; the navigation methods treat
                // this order as the order of matches on the page.
                while (true) {
                    CPDFTextRange result = textSearcher.findNext();
                    if (result != null) {
                        ranges.add(result);
                    }else {
                        break;
                    }
                }
                textSearcher.findClose();
                // Only a search that ran to completion is cached.
                docTextRnages.put(pageIndex, ranges);
            }
        }
        return ranges;
    }

    /**
     *  Select the matching text according to page index and match index
     *
     * @param pageIndex page index
     * @param rangeIndex search range index
     */
    @Override
    public void searchBegin(int pageIndex, int rangeIndex) {
        // The page index is stored and the page shown before matches are checked, so a call that
        // finds no match still changes the current page.
        currentPageIndex = pageIndex;
        if(readerView != null){
            readerView.setDisplayPageIndex(pageIndex);
        }
        ArrayList<CPDFTextRange> ranges = searchKeyword(pageIndex);
        if (ranges.size() == 0) {
            if(readerView != null){
                readerView.setSearchingKeyword(false);
            }
            return;
        }
        // An out-of-range index, like a page with no matches, turns off the view's highlight and
        // keeps the previous currentTextRangeIndex and currentTextRange.
        if (rangeIndex < 0 || ranges.size() <= rangeIndex) {
            if(readerView != null){
                readerView.setSearchingKeyword(false);
            }
            return;
        }
        currentTextRangeIndex = rangeIndex;
        currentTextRange = ranges.get(currentTextRangeIndex);
        if(readerView != null){
            readerView.setSearchingKeyword(true);
        }
    }

    /**
     *  Search forward for the current keyword, when reaching the last page, pass to the first page
     */
    @Override
    public void searchForward() {
        // Example: page 1 has 3 cached matches; from index 1 the next index is 2 on the same page,
        // but from index 2 the next index 3 is past the end, so the walk moves on to later pages.
        int nextIndex = currentTextRangeIndex + 1;
        int lastPageIndex = currentPageIndex;
        ArrayList<CPDFTextRange> cachRanges = docTextRnages.get(currentPageIndex);
        // searchBegin must have run for the current page first, because it fills this cache
        // through searchKeyword.
        if(cachRanges == null){
            return;
        }
        if(readerView != null && (document == null)){
            document = readerView.getPDFDocument();
        }
        if(document == null){
            return;
        }
        if (!(nextIndex < cachRanges.size())) {
            // The current page is the last one, so the scan restarts at page 0; if no other page
            // matches, it lands back on this page's first match.
            if (currentPageIndex + 1 >= document.getPageCount()) {
                boolean searchHit = false;
                for (int i = 0; i < document.getPageCount(); i++) {
                    ArrayList<CPDFTextRange> ranges = searchKeyword(i);
                    if (ranges != null) {
                        if (ranges.size() != 0) {
                            currentPageIndex = i;
                            currentTextRangeIndex = 0;
                            currentTextRange = ranges.get(currentTextRangeIndex);
                            searchHit = true;
                            break;
                        }
                    }
                }
                if(!searchHit){
                    return;
                }
                if(readerView != null){
                    readerView.setDisplayPageIndex(currentPageIndex);
                    // Redraws the page that held the previous match so its highlight is removed.
                    readerView.invalidateChild(lastPageIndex);
                }
            } else {
                boolean searchHit = false;
                int foundPageIndex = 0;
                ArrayList<CPDFTextRange> foundRanges = null;
                // Later pages are searched first; each searchKeyword call fills the cache, so
                // repeated navigation reuses earlier results.
                for (int i = currentPageIndex + 1; i < document.getPageCount(); i++) {
                    ArrayList<CPDFTextRange> ranges = searchKeyword(i);
                    if (ranges != null) {
                        if (ranges.size() != 0) {
                            foundPageIndex = i;
                            foundRanges = ranges;
                            searchHit = true;
                            break;
                        }
                    }
                }
                if (!searchHit) {
                    // No later page matched, so the scan wraps to page 0 and runs up to and
                    // including the current page.
                    for (int i = 0; i < document.getPageCount(); i++) {
                        ArrayList<CPDFTextRange> ranges = searchKeyword(i);
                        if (ranges != null) {
                            if (ranges.size() != 0) {
                                foundPageIndex = i;
                                foundRanges = ranges;
                                searchHit = true;
                                break;
                            }
                        }
                    }
                    if (!searchHit) {
                        return;
                    }
                }
                currentPageIndex = foundPageIndex;
                currentTextRangeIndex = 0;
                if(foundRanges.size() <= currentTextRangeIndex){
                    return;
                }
                currentTextRange = foundRanges.get(currentTextRangeIndex);
                if(readerView != null){
                    readerView.setDisplayPageIndex(currentPageIndex);
                    readerView.invalidateChild(lastPageIndex);
                }
            }
        } else {
            // Still on the same page, so the view scrolls only when that page is off screen.
            currentTextRangeIndex = nextIndex;
            if(cachRanges.size() <= currentTextRangeIndex){
                return;
            }
            currentTextRange = cachRanges.get(currentTextRangeIndex);
            if(readerView == null){
                return;
            }
            if (!readerView.isPageInScreen(currentPageIndex)) {
                readerView.setDisplayPageIndex(currentPageIndex);
            }
        }
        // Redraws the current page so the new match is highlighted.
        if(readerView != null){
            readerView.invalidateChild(currentPageIndex);
        }
    }

    /**
     *  Search backward for the current keyword, when reaching the first page, pass to the last page
     */
    @Override
    public void searchBackward() {
        // Example: current index 0 on page 2 gives -1, so pages are scanned from page 1 downward
        // and the walk lands on the last match of the first page that has one.
        int preRangeIndex = currentTextRangeIndex - 1;
        int lastPageIndex = currentPageIndex;
        ArrayList<CPDFTextRange> cachRanges = docTextRnages.get(currentPageIndex);
        if (preRangeIndex < 0) {
            int prePageIndex = currentPageIndex - 1;
            ArrayList<CPDFTextRange> ranges;
            // On page 0 the scan wraps to the last page and runs downward, so it can return to
            // this page's last match.
            if (prePageIndex < 0) {
                boolean searchHit = false;
                if(readerView != null && (document == null)){
                    document = readerView.getPDFDocument();
                }
                if(document == null){
                    return;
                }
                for (int i = document.getPageCount() - 1; i >= 0; i--) {
                    ranges = searchKeyword(i);
                    if (ranges != null) {
                        if (ranges.size() != 0) {
                            currentPageIndex = i;
                            currentTextRangeIndex = ranges.size() - 1;
                            if(ranges.size() <= currentTextRangeIndex){
                                return;
                            }
                            currentTextRange = ranges.get(currentTextRangeIndex);
                            searchHit = true;
                            break;
                        }
                    }
                }
                if(!searchHit){
                    return;
                }
                if(readerView != null){
                    // The view is moved only if it is not already showing that page.
                    if(currentPageIndex != readerView.getPageNum()){
                        readerView.setDisplayPageIndex(currentPageIndex);
                    }
                }
            } else {
                boolean searchHit = false;
                for (int i = currentPageIndex - 1; i >= 0; i--) {
                    ranges = searchKeyword(i);
                    if (ranges != null) {
                        if (ranges.size() != 0) {
                            currentPageIndex = i;
                            currentTextRangeIndex = ranges.size() - 1;
                            if(ranges.size() <= currentTextRangeIndex){
                                return;
                            }
                            currentTextRange = ranges.get(currentTextRangeIndex);
                            searchHit = true;
                            break;
                        }
                    }
                }
                if(!searchHit){
                    return;
                }
                if(readerView != null){
                    readerView.setDisplayPageIndex(currentPageIndex);
                }
            }
            if(readerView != null){
                readerView.invalidateChild(lastPageIndex);
            }
        } else {
            // As in searchForward, nothing happens while the current page's ranges are not cached.
            if(cachRanges == null){
                return;
            }
            currentTextRangeIndex = preRangeIndex;
            if(cachRanges.size() <= currentTextRangeIndex){
                return;
            }
            currentTextRange = cachRanges.get(currentTextRangeIndex);
            if(readerView == null){
                return;
            }
            if (!readerView.isPageInScreen(currentPageIndex)) {
                readerView.setDisplayPageIndex(currentPageIndex);
            }
        }
        if(readerView != null){
            readerView.invalidateChild(currentPageIndex);
        }
    }

    /**
     *  Get the index of the page currently displayed by searching for text
     *
     * @return Page Index
     */
    @Override
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    /**
     *  Get the Rect collection of the entire selection area on the current page
     *
     * @return The rect collection of screen
     */
    @Override
    public ArrayList<RectF> getSelectedSelections() {
        // Returns at most one rectangle, the union of every selection rect of currentTextRange; a
        // match spanning two lines gives one box covering both lines.
        ArrayList<RectF> result = new ArrayList<>();
        if(readerView != null && (document == null)){
            document = readerView.getPDFDocument();
        }
        if(document == null){
            return result;
        }
        CPDFPage pdfPage = document.pageAtIndex(currentPageIndex);
        if (pdfPage != null && pdfPage.isValid()) {
            CPDFTextPage textPage = pdfPage.getTextPage();
            if (textPage == null || !textPage.isValid()) {
                return result;
            }
            if(readerView != null){
                // The page size without zoom is the target space for convertRectFromPage, which
                // also applies the crop mode; an empty size means the page has no size yet.
                RectF pageRect = readerView.getPageNoZoomSize(currentPageIndex);
                if(pageRect.isEmpty()){
                    return result;
                }
                RectF sumRect = null;
                CPDFTextSelection[] select = textPage.getSelectionsByTextForRange(currentTextRange);
                if(select == null){
                    return result;
                }
                int length = select.length;
                for (int i = 0; i < length; i++) {
                    RectF rect = select[i].getRectF();
                    RectF newRect = pdfPage.convertRectFromPage(readerView.isCropMode(), pageRect.width(), pageRect.height(), rect);
                    if(sumRect == null){
                        sumRect = newRect;
                    }else {
                        sumRect.union(newRect);
                    }
                }
                result.add(sumRect);
                return result;
            }

        }
        return result;
    }

    /**
     * Get all rectangular areas of keywords searched on the page
     *
     * @param pageIndex Page Index
     * @return collect all rectangular areas
     */
    @Override
    public ArrayList<RectF> getSelections(int pageIndex) {
        // Rects are cached per page next to the ranges and cleared together with them in
        // setSearchConfig, the mode setters and cancelSearch.
        ArrayList<RectF> rects = this.docTextRnageRects.get(pageIndex);
        if (rects != null) {
            return rects;
        }
        // Ranges missing from the cache are searched here and stored.
        rects = new ArrayList<>();
        ArrayList<CPDFTextRange> ranges = docTextRnages.get(pageIndex);
        if (ranges == null) {
            ranges = searchKeyword(pageIndex);
            docTextRnages.put(pageIndex, ranges);
        }
        if(readerView != null && (document == null)){
            document = readerView.getPDFDocument();
        }
        if(document == null){
            return rects;
        }
        CPDFPage pdfPage = document.pageAtIndex(pageIndex);
        if (pdfPage != null && pdfPage.isValid()) {
            CPDFTextPage textPage = pdfPage.getTextPage();
            if (textPage == null || !textPage.isValid()) {
                return rects;
            }
            if(readerView != null){
                RectF pageRect = readerView.getPageNoZoomSize(pageIndex);
                if(!pageRect.isEmpty()){
                    // Adds one rectangle per text selection rather than per match, so a match that
                    // spans lines adds several entries.
                    for (CPDFTextRange range : ranges) {
                        CPDFTextSelection[] select = textPage.getSelectionsByTextForRange(range);
                        int length = select == null ? 0:select.length;
                        for (int i = 0; i < length; i++) {
                            RectF rect = select[i].getRectF();
                            RectF newRect = pdfPage.convertRectFromPage(readerView.isCropMode(), pageRect.width(), pageRect.height(),rect);
                            rects.add(newRect);
                        }
                    }
                }
            }
            // The list is cached once the page is valid, even when it stayed empty because there
            // was no view or no page size.
            docTextRnageRects.put(pageIndex, rects);
        }
        return rects;
    }
}
