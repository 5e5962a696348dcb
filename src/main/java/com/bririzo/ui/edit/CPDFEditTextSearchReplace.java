/*
 * Runs a keyword search over the editable text areas of a PDF document and keeps the hits for each
 * page in a sparse array keyed by page index. Callers step through the hits with a page/selection
 * cursor, replace one hit or all of them, and the reader view scrolls to show the current hit.
 * findSelections must run first, because it fills the results that every navigation and replace
 * method reads. After a single replace, updatePage searches the edited page again and moves the
 * cursor if that page has no hit left at the old slot. The document comes from the first
 * constructor, or it is fetched from the reader view the first time it is needed.
 */
package com.bririzo.ui.edit;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditCharRange;
import com.bririzo.core.edit.CPDFEditFindSelection;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.reader.CPDFReaderView;

import java.util.ArrayList;

public class CPDFEditTextSearchReplace {

  /**
   * Search-mode bits are combined with OR: 0x2 asks for whole words and 0x1 for case-sensitive
   * matching, so 0x3 means both; the "No"/"Insensitive" constants are zero and add nothing.
   */
  public static final int SearchModeNoMatchWholeWord = 0;
  public static final int SearchModeMatchWholeWord = 0x2;

  public static final int SearchModeCaseInsensitive = 0;
  public static final int SearchModeCaseSensitive = 0x1;

  protected CPDFReaderView readerView;
  protected Context context;
  protected CPDFDocument document;
  protected String keyword;
  protected int searchMode = SearchModeNoMatchWholeWord | SearchModeCaseInsensitive;

  /**
   * Hits per page index, in the order the page's find returned them; only pages with at least one
   * hit are stored, it is null until reset or updatePage creates it, and replaceAll sets it back
   * to null.
   */
  private SparseArray<ArrayList<CPDFEditFindSelection>> currentResultSparse = null;
  /**
   * Hits edited by the latest replace or replaceAll; it is cleared before each of them fills it.
   */
  private SparseArray<ArrayList<CPDFEditFindSelection>> replaceSelectionSPArray = null;

  /**
   * Cursor into the results: a page index plus an index into that page's list, with -1 meaning no
   * hit is selected.
   */
  private int currentSelectionIndex = -1;
  private int currentPageIndex = 0;
  private boolean selectNextAfterReplace = true;
  /**
   * Set by findSelections; replace refuses to run while it is false, and searchForward, when it is
   * false, returns the current hit without advancing.
   */
  private boolean selectCurrent = false;
  private boolean ignoreCase = true;
  private boolean matchWhole = false;
  /**
   * Vertical offset in pixels that gotoCurrentPage last scrolled to; a new scroll on the same page
   * that lands within maxOffset (100) of it is skipped, so nearby hits do not make the view jump.
   */
  private int maxOffset = 100;
  private int lastOffset = 0;

  /**
   * With no reader view, gotoCurrentPage does nothing and findCurrentPageSelection returns null.
   */
  public CPDFEditTextSearchReplace(Context context, CPDFDocument document) {
    this.context = context;
    readerView = null;
    this.document = document;
  }

  /**
   * The document is left unset here and fetched from the reader view on first use.
   */
  public CPDFEditTextSearchReplace(Context context, CPDFReaderView readerView) {
    this.context = context;
    this.readerView = readerView;
  }

  /**
   * Derives both flags from the mode bits but does not search again; for example, mode 0x2 gives
   * matchWhole true and ignoreCase true. Results change only on the next findSelections.
   */
  public void setSearchConfig(String keywords, int searchMode) {
    keyword = keywords;
    this.searchMode = searchMode;
    boolean matchWholeFlag = false;
    if ((searchMode & SearchModeMatchWholeWord) == SearchModeMatchWholeWord) {
      matchWholeFlag = true;
    }
    boolean caseInsensitive = true;
    if ((searchMode & SearchModeCaseSensitive) == SearchModeCaseSensitive) {
      caseInsensitive = false;
    }
    ignoreCase = caseInsensitive;
    matchWhole = matchWholeFlag;
  }

  /**
   * Clears all stored results through reset, then searches only the page the view is showing and
   * returns the hit at position offset on that page. The hit is not stored, and the method returns
   * null when there is no view, the offset is negative or past the page's hits.
   */
  private CPDFEditFindSelection findCurrentPageSelection(int offset) {
    reset();
    if (readerView == null) {
      return null;
    }
    if (offset < 0) {
      return null;
    }
    currentPageIndex = readerView.getPageNum();
    currentSelectionIndex = -1;
    ArrayList<CPDFEditFindSelection> selections = getSelectionsAtPage(currentPageIndex);
    if (selections != null) {
      if (offset < selections.size()) {
        return selections.get(offset);
      }
    }
    return null;
  }

  /**
   * Screen height in pixels, used as the visible bound when deciding whether a hit needs
   * scrolling.
   */
  private static int getScreenHeight(Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
  }

  /**
   * Get text selections at page.
   *
   * @param pageIndex The page index.
   * @return Array of all found text selection at page.
   */
  private synchronized ArrayList<CPDFEditFindSelection> getSelectionsAtPage(int pageIndex) {
    if (document == null) {
      if (readerView != null) {
        document = readerView.getPDFDocument();
      }
    }
    if (document == null) {
      return null;
    }
    if (pageIndex < 0 || pageIndex >= document.getPageCount()) {
      return null;
    }
    CPDFPage page = document.pageAtIndex(pageIndex);
    if (page == null || !page.isValid()) {
      return null;
    }
    CPDFEditPage editPage = page.getEditPage(false);
    if (editPage != null && editPage.isValid()) {
      if (!editPage.findStart(keyword, searchMode, 0)) {
        editPage.findClose();
        return null;
      }
      ArrayList<CPDFEditFindSelection> selections = editPage.getFinSelections();
      editPage.findClose();
      return selections;
    }
    return null;
  }

  /**
   * Makes the current hit visible. With no valid hit it only switches pages; otherwise it converts
   * the hit's text-area frame from page space to view space using the page's unzoomed size, scales
   * it, and adds the view's window position to get a screen y.
   */
  private void gotoCurrentPage() {
    // A search made on the document alone has no view to scroll.
    if (readerView == null) {
      return;
    }
    float scale = readerView.getPDFScale(0);
    int[] readerViewPt = new int[2];
    readerView.getLocationInWindow(readerViewPt);
    CPDFPage page = readerView.getPDFDocument().pageAtIndex(currentPageIndex);
    ArrayList<CPDFEditFindSelection> selectionArray = currentResultSparse.get(currentPageIndex);
    if (selectionArray == null
        || currentSelectionIndex < 0
        || currentSelectionIndex >= selectionArray.size()
        || page == null) {
      if (readerView.getPageNum() != currentPageIndex) {
        readerView.setDisplayPageIndex(currentPageIndex);
        lastOffset = 0;
      }
      return;
    }
    CPDFEditTextArea tea = selectionArray.get(currentSelectionIndex).getTextArea();
    RectF teaRect = tea.getFrame(false);
    RectF pageSize = readerView.getPageNoZoomSize(page.getPageNum());
    RectF rectOnPage = new RectF();
    rectOnPage.set(
        page.convertRectFromPage(readerView.isCropMode(), pageSize.width(), pageSize.height(),
            teaRect));
    // Bottom edge of the hit in window pixels.
    float bottom = rectOnPage.bottom * scale + readerViewPt[1];
    if (bottom >= getScreenHeight(context)) {
      int top = (int) bottom;
      // Equal precedence of % and / groups this as top - (top % h) / 2 - h / 2; with h = 2000 and
      // bottom 2500, top = 2500 - 250 - 1000 = 1250.
      top = top - top % getScreenHeight(context) / 2 - getScreenHeight(context) / 2;
      if (Math.abs(top - lastOffset) <= maxOffset && readerView.getPageNum() == currentPageIndex) {
        return;
      }
      lastOffset = top;
      readerView.setDisplayPageIndex(currentPageIndex, new Point(0, top));
    } else {
      if (lastOffset > 0 || readerView.getPageNum() != currentPageIndex) {
        readerView.setDisplayPageIndex(currentPageIndex);
      }
      lastOffset = 0;
    }
  }

  /**
   * Clears the existing sparse array instead of replacing it, so any reference already returned by
   * findSelections or getCurrentSearchResult is emptied too.
   */
  private void reset() {
    if (currentResultSparse != null) {
      currentResultSparse.clear();
    } else {
      currentResultSparse = new SparseArray<>();
    }
    currentSelectionIndex = -1;
    currentPageIndex = 0;
  }

  /**
   * Only use for replace.
   *
   * @hide
   */
  private synchronized SparseArray<ArrayList<CPDFEditFindSelection>> updatePage(int pageIndex) {
    if (currentResultSparse == null) {
      currentResultSparse = new SparseArray<>();
    }
    currentResultSparse.remove(pageIndex);
    if (document == null) {
      if (readerView != null) {
        document = readerView.getPDFDocument();
      }
    }
    if (document == null) {
      return null;
    }
    CPDFPage page = document.pageAtIndex(pageIndex);
    if (page == null || !page.isValid()) {
      return null;
    }
    CPDFEditPage editPage = page.getEditPage(false);
    if (editPage != null && editPage.isValid()) {
      if (!editPage.findStart(keyword, searchMode, 0)) {
        editPage.findClose();
        return null;
      }
      ArrayList<CPDFEditFindSelection> selections = editPage.getFinSelections();
      // No hit is left on this page, so the page is not stored again and the cursor must leave it.
      if (selections == null || selections.size() <= 0) {
        boolean selected = false;
        for (int index = pageIndex + 1; index < document.getPageCount(); index++) {
          ArrayList<CPDFEditFindSelection> array = currentResultSparse.get(index);
          if (array != null) {
            if (array.size() > 0) {
              currentPageIndex = index;
              currentSelectionIndex = 0;
              selected = true;
              if (selectNextAfterReplace) {
                gotoCurrentPage();
              }
              break;
            }
          }
        }

        if (!selected) {
          // Wraps to the pages before the cursor page; the edited page itself is excluded because
          // it has no hits now.
          for (int index = 0; index < currentPageIndex; index++) {
            ArrayList<CPDFEditFindSelection> array = currentResultSparse.get(index);
            if (array != null) {
              if (array.size() > 0) {
                currentPageIndex = index;
                currentSelectionIndex = 0;
                selected = true;
                if (selectNextAfterReplace) {
                  gotoCurrentPage();
                }
                break;
              }
            }
          }
        }
        // No page has hits anymore, so the cursor returns to page 0 with no hit selected.
        if (!selected) {
          reset();
        }
      } else {
        currentResultSparse.put(pageIndex, selections);
        currentPageIndex = pageIndex;
        if (currentSelectionIndex >= selections.size()) {
          currentSelectionIndex = 0;
          boolean selected = false;
          for (int index = currentPageIndex + 1; index < document.getPageCount(); index++) {
            ArrayList<CPDFEditFindSelection> array = currentResultSparse.get(index);
            if (array != null) {
              if (array.size() > 0) {
                currentPageIndex = index;
                currentSelectionIndex = 0;
                selected = true;
                if (selectNextAfterReplace) {
                  gotoCurrentPage();
                }
                break;
              }
            }
          }
          if (!selected) {
            // Unlike the branch above, this wrap includes the edited page, which still has hits,
            // so it can settle on its hit 0.
            for (int index = 0; index <= currentPageIndex; index++) {
              ArrayList<CPDFEditFindSelection> array = currentResultSparse.get(index);
              if (array != null) {
                if (array.size() > 0) {
                  currentPageIndex = index;
                  currentSelectionIndex = 0;
                  selected = true;
                  if (selectNextAfterReplace) {
                    gotoCurrentPage();
                  }
                  break;
                }
              }
            }
          }
        }
      }
      editPage.findClose();
      return currentResultSparse;
    }
    return null;
  }

  /**
   * Also forgets the record of replaced hits.
   */
  public void clear() {
    reset();
    replaceSelectionSPArray = null;
  }

  /**
   * Searches every page with the current keyword and mode, keeps the pages with hits, and puts the
   * cursor on hit 0 of the first such page. With no hits, the cursor stays at page 0 with index
   * -1. The returned array is the live result store.
   */
  public synchronized SparseArray<ArrayList<CPDFEditFindSelection>> findSelections() {
    reset();
    selectCurrent = true;
    if (document == null) {
      if (readerView != null) {
        document = readerView.getPDFDocument();
      }
    }
    if (document == null) {
      return null;
    }
    boolean selected = false;
    for (int idx = 0; idx < document.getPageCount(); idx++) {
      ArrayList<CPDFEditFindSelection> selections = getSelectionsAtPage(idx);
      if (selections != null && selections.size() > 0) {
        currentResultSparse.put(idx, selections);
        selected = true;
      }
    }
    if (selected) {
      currentSelectionIndex = 0;
      // Only pages with hits were stored, so the first non-null entry is the first page with hits.
      for (int idx = 0; idx < document.getPageCount(); idx++) {
        ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(idx);
        if (selections != null) {
          currentPageIndex = idx;
          break;
        }
      }
    }
    return currentResultSparse;
  }

  public SparseArray<ArrayList<CPDFEditFindSelection>> getAllReplaceSelections() {
    return replaceSelectionSPArray;
  }

  public int getCurrentPageIndex() {
    return currentPageIndex;
  }

  public SparseArray<ArrayList<CPDFEditFindSelection>> getCurrentSearchResult() {
    return currentResultSparse;
  }

  public int getCurrentSelectionIndex() {
    return currentSelectionIndex;
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  public boolean isMatchWholeWord() {
    return matchWhole;
  }

  public boolean isSelectCurrent() {
    return selectCurrent;
  }

  /**
   * Replaces only the current hit. The range returned by the text area is saved on the selection,
   * and replaceSelectionSPArray then holds just this one hit.
   */
  public boolean replace(String replaceString) {
    if (!selectCurrent) {
      return false;
    }
    if (currentResultSparse == null) {
      return false;
    }
    if (currentPageIndex < 0) {
      return false;
    }
    if (currentSelectionIndex < 0) {
      return false;
    }
    ArrayList<CPDFEditFindSelection> selectionArray = currentResultSparse.get(currentPageIndex);
    if (selectionArray == null || selectionArray.size() == 0) {
      return false;
    }
    if (currentSelectionIndex < selectionArray.size()) {
      CPDFEditFindSelection selection = selectionArray.get(currentSelectionIndex);
      if (selection == null) {
        return false;
      }
      CPDFEditTextArea textArea = selection.getTextArea();
      if (textArea == null) {
        return false;
      }
      if (selection.getCharRange() == null) {
        return false;
      }
      CPDFEditCharRange replacedRange = textArea.replaceText(selection.getCharRange(), replaceString);
      selection.setCharReplaceRange(replacedRange);
      if (replaceSelectionSPArray == null) {
        replaceSelectionSPArray = new SparseArray<>();
      }
      replaceSelectionSPArray.clear();
      ArrayList<CPDFEditFindSelection> array = new ArrayList<>();
      array.add(selection);
      replaceSelectionSPArray.put(currentPageIndex, array);
      CPDFPage pdfPage = document.pageAtIndex(currentPageIndex);
      // A text area left with no text is removed from the page's edit layer.
      if (TextUtils.isEmpty(textArea.getAllText())) {
        CPDFEditPage page = pdfPage.getEditPage(false);
        if (page != null && page.isValid()) {
          page.removeArea(textArea);
        }
      }
      // When selecting next is off, selectCurrent turns false, so a further replace returns false
      // until searchForward or findSelections sets it again.
      if (selectNextAfterReplace) {
        selectCurrent = true;
      } else {
        selectCurrent = false;
      }
      updatePage(currentPageIndex);
      return true;
    }
    return false;
  }

  /**
   * Replaces every stored hit and records the edited ones per page. Afterwards the results are
   * null and the cursor is -1, so navigation and replace return null or false until findSelections
   * runs again.
   */
  public boolean replaceAll(String replaceString) {
    if (currentResultSparse == null) {
      return false;
    }
    if (document == null) {
      if (readerView != null) {
        document = readerView.getPDFDocument();
      }
    }
    if (document == null) {
      return false;
    }
    if (replaceSelectionSPArray == null) {
      replaceSelectionSPArray = new SparseArray<>();
    }
    replaceSelectionSPArray.clear();
    // Pages and hits are visited from last to first, so text earlier on a page is still untouched
    // when a later hit's stored range is replaced; replaceArray therefore lists each page's hits
    // in reverse order.
    for (int i = document.getPageCount() - 1; i >= 0; i--) {
      ArrayList<CPDFEditFindSelection> array = currentResultSparse.get(i);
      if (array == null) {
        continue;
      }
      ArrayList<CPDFEditFindSelection> replaceArray = new ArrayList<>();
      CPDFPage pdfPage = document.pageAtIndex(i);
      for (int j = array.size() - 1; j >= 0; j--) {
        CPDFEditFindSelection selection = array.get(j);
        if (selection != null) {
          CPDFEditTextArea textArea = selection.getTextArea();
          if (textArea != null) {
            CPDFEditCharRange replacedRange = textArea.replaceText(selection.getCharRange(), replaceString);
            if (replacedRange != null) {
              selection.setCharReplaceRange(replacedRange);
              replaceArray.add(selection);
            }
            if (TextUtils.isEmpty(textArea.getAllText())) {
              CPDFEditPage page = pdfPage.getEditPage(false);
              if (page != null && page.isValid()) {
                page.removeArea(textArea);
              }
            }
          }
        }
      }
      if (replaceArray.size() > 0) {
        replaceSelectionSPArray.put(i, replaceArray);
      }
    }
    currentResultSparse = null;
    currentPageIndex = -1;
    currentSelectionIndex = -1;
    return true;
  }

  /**
   * Steps to the previous hit on the page. Otherwise it takes the last hit of the nearest earlier
   * page with hits and leaves the cursor unchanged, returning null, if none exists.
   */
  public CPDFEditFindSelection searchBackward() {
    if (currentResultSparse == null) {
      return null;
    }
    if (currentPageIndex < 0) {
      return null;
    }
    ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(currentPageIndex);
    if (selections == null
        || selections.size() == 0) {
      return null;
    }

    CPDFEditFindSelection reslut = null;
    if (currentSelectionIndex - 1 >= 0 && currentSelectionIndex - 1 < selections.size()) {
      currentSelectionIndex = currentSelectionIndex - 1;
      selectCurrent = true;
      gotoCurrentPage();
      reslut = selections.get(currentSelectionIndex);
    } else {
      ArrayList<CPDFEditFindSelection> array = null;
      int pageIdx = -1;
      if (currentPageIndex >= 1) {
        for (int index = currentPageIndex - 1; index >= 0; index--) {
          ArrayList<CPDFEditFindSelection> tmpArray = currentResultSparse.get(index);
          if (tmpArray == null || tmpArray.size() <= 0) {
            continue;
          }
          pageIdx = index;
          array = tmpArray;
          break;
        }
      } else {
        // From page 0 the scan runs from the page count down to page 0, so it takes the last page
        // with hits, which may be page 0 itself; SparseArray returns null for the absent key at
        // the page count.
        for (int index = document.getPageCount(); index >= currentPageIndex; index--) {
          ArrayList<CPDFEditFindSelection> tmpArray = currentResultSparse.get(index);
          if (tmpArray == null || tmpArray.size() <= 0) {
            continue;
          }
          pageIdx = index;
          array = tmpArray;
          break;
        }
      }
      if (array != null && pageIdx >= 0) {
        currentPageIndex = pageIdx;
        currentSelectionIndex = array.size() - 1;
        gotoCurrentPage();
        reslut = array.get(currentSelectionIndex);
        selectCurrent = true;
      }
    }
    return reslut;
  }

  /**
   * Has three cases. When selectCurrent is false, it returns the hit the cursor already names and
   * marks it selected, which covers a replace after which updatePage has already moved the cursor.
   * A negative page index starts from the first hit in the document. Otherwise it advances within
   * the page, or to hit 0 of the next page with hits, wrapping to page 0.
   */
  public CPDFEditFindSelection searchForward() {
    if (currentResultSparse == null) {
      return null;
    }
    if (document == null) {
      if (readerView != null) {
        document = readerView.getPDFDocument();
      }
    }
    if (document == null) {
      return null;
    }
    ArrayList<CPDFEditFindSelection> selections = null;
    CPDFEditFindSelection reslut = null;
    if (!selectCurrent) {
      ArrayList<CPDFEditFindSelection> currentSelections = currentResultSparse.get(currentPageIndex);
      if (currentSelections == null || currentSelectionIndex < 0 || currentSelectionIndex >= currentSelections.size()) {
        return null;
      }

      selectCurrent = true;
      selections = currentResultSparse.get(currentPageIndex);
      reslut = selections.get(currentSelectionIndex);
    } else if (currentPageIndex < 0) {
      int pageIdx = -1;
      for (int index = 0; index < document.getPageCount(); index++) {
        selections = currentResultSparse.get(index);
        if (selections == null || selections.size() <= 0) {
          continue;
        }
        pageIdx = index;
        currentSelectionIndex = 0;
        break;
      }
      if (pageIdx < 0) {
        return null;
      }
      currentPageIndex = pageIdx;
      gotoCurrentPage();
      reslut = selections.get(currentSelectionIndex);
    } else {
      selections = currentResultSparse.get(currentPageIndex);
      if (selections == null || selections.size() == 0) {
        return null;
      }
      if (currentSelectionIndex < selections.size() - 1) {
        currentSelectionIndex = currentSelectionIndex + 1;
        gotoCurrentPage();
        reslut = selections.get(currentSelectionIndex);
      } else {
        ArrayList<CPDFEditFindSelection> array = null;
        int pageIdx = -1;
        // Example: hits on pages 2 and 5 with the cursor on page 5's last hit; pages after 5 have
        // none, so the wrap loop below picks page 2 and the cursor becomes (2, 0).
        for (int index = currentPageIndex + 1; index < document.getPageCount(); index++) {
          ArrayList<CPDFEditFindSelection> selectArray = currentResultSparse.get(index);
          if (selectArray == null || selectArray.size() <= 0) {
            continue;
          }
          pageIdx = index;
          array = selectArray;
          break;
        }
        if (array == null || pageIdx < 0) {
          for (int index = 0; index <= currentPageIndex; index++) {
            ArrayList<CPDFEditFindSelection> selectArray = currentResultSparse.get(index);
            if (selectArray == null || selectArray.size() <= 0) {
              continue;
            }
            pageIdx = index;
            array = selectArray;
            break;
          }
        }
        if (array == null || pageIdx < 0) {
          return null;
        }
        currentPageIndex = pageIdx;
        currentSelectionIndex = 0;
        gotoCurrentPage();
        reslut = array.get(currentSelectionIndex);
      }
    }
    return reslut;
  }

  public void selectNextAfterReplace(boolean selectable) {
    selectNextAfterReplace = selectable;
  }

  /**
   * Accepts only a position that exists in the stored results; on failure the cursor is left
   * unchanged.
   */
  public boolean setCurrentSelection(int pageIndex, int selectionIndex) {
    if (pageIndex < 0 || selectionIndex < 0) {
      return false;
    }
    if (currentResultSparse == null) {
      return false;
    }
    ArrayList<CPDFEditFindSelection> selections = currentResultSparse.get(pageIndex);
    if (selections == null || selections.size() <= selectionIndex) {
      return false;
    }
    currentPageIndex = pageIndex;
    currentSelectionIndex = selectionIndex;
    gotoCurrentPage();
    return true;
  }

  /**
   * Rebuilds searchMode from both flags, so matchWhole true with caseInsensitive false gives 0x3;
   * stored results keep the old mode until findSelections runs again.
   */
  public void setIgnoreCase(boolean caseInsensitive) {
    this.ignoreCase = caseInsensitive;
    int mode = 0;
    if (matchWhole) {
      mode |= SearchModeMatchWholeWord;
    }
    if (!ignoreCase) {
      mode |= SearchModeCaseSensitive;
    }
    searchMode = mode;
  }

  /**
   * Rebuilds searchMode the same way as setIgnoreCase, keeping the current case setting.
   */
  public void setMatchWholeWord(boolean matchWholeWord) {
    this.matchWhole = matchWholeWord;
    int mode = 0;
    if (matchWholeWord) {
      mode |= SearchModeMatchWholeWord;
    }
    if (!ignoreCase) {
      mode |= SearchModeCaseSensitive;
    }
    searchMode = mode;
  }
}
