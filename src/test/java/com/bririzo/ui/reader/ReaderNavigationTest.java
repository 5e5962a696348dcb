/*
 * Robolectric test of page changes in a six page document and the callbacks they report, recorded
 * as strings in one list. Drags, flings and jumps run in continuous then paged mode, each followed
 * by settling the main looper so scrolls end before the page number and offset are checked.
 * Reloading and clearing the document then report their load status.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReaderNavigationTest {

    @Test
    public void scrollFlingAndJumpsChangeThePageAndTellTheCallbacks() throws Exception {
        Viewer v = Viewer.open("one", "two", "three", "four", "five", "six");
        ReaderView r = v.reader;
        List<String> told = new CopyOnWriteArrayList<>();
        r.setReaderViewCallback(new IReaderViewCallback() {
            // Scrolling is noted only the first time, so repeated calls leave one entry.
            public void onScrolling() { if (!told.contains("scrolling")) told.add("scrolling"); }
            public void onEndScroll() { told.add("end"); }
            public void onRecordLastJumpPageNum(int pageNum) { told.add("left " + pageNum); }
            public void onMoveToChild(int pageNum) { told.add("at " + pageNum); }
        });
        r.setDocumentStatusCallback(new IDocumentStatusCallback() {
            public void onLoading() { told.add("loading"); }
            public void onLoadFailed() { told.add("failed"); }
            public void onLoadComplete() { told.add("loaded"); }
        });

        v.drag(100, 400, 0, -300, false);   // pages are 414 px tall: page 1 now crosses the middle
        v.settle(700);
        assertEquals(1, r.getPageNum());
        // Without a fling the offset equals the 300 px dragged.
        assertEquals(300, r.getOffsetVertical(), 0.01f);
        assertEquals(Arrays.asList("scrolling", "at 1", "end"), told);

        told.clear();
        // The same drag with a fling: the reader reaches page 2, and the scroll end is told after
        // the fling stops.
        v.drag(100, 400, 0, -300, true);
        v.settle(1500);
        assertEquals(2, r.getPageNum());
        assertTrue(r.getOffsetVertical() > 600 + 50);   // the fling went on after the finger
        assertEquals(Arrays.asList("scrolling", "at 2"), told.subList(0, 2));
        assertEquals("end", told.get(told.size() - 1));

        told.clear();
        // A jump without animation reports only the new page, not the page left.
        r.setDisplayPageIndex(5, false);
        v.settle(300);
        assertEquals(5, r.getPageNum());
        assertEquals(Arrays.asList("at 5"), told);
        told.clear();
        r.setDisplayPageIndex(1);   // a smooth jump records the page left
        v.settle(300);
        assertEquals(1, r.getPageNum());
        assertEquals(Arrays.asList("left 5", "at 1"), told);

        r.setContinueMode(false);   // paged: a fling goes on to the next page
        v.settle(300);
        told.clear();
        v.drag(100, 300, 0, -100, true);
        v.settle(1000);
        assertEquals(2, r.getPageNum());
        // Paged mode gives each page a view-high slot, so page 2's centre sits at 2.5 view
        // heights, here the offset plus half the view.
        assertEquals(2.5f * r.getHeight(), r.getOffsetVertical() + r.getHeight() / 2f, 1);
        assertTrue(told.contains("at 2"));

        told.clear();
        // Reloading reports loading then loaded and keeps page 2 current.
        r.reloadPages();
        v.waitFor(() -> told.contains("loaded"));
        v.settle(300);
        assertEquals(Arrays.asList("loading", "loaded"), told);
        assertEquals(2, r.getPageNum());
        told.clear();
        // With no document the load reports failed after loading.
        r.setPDFDocument(null);
        v.waitFor(() -> told.contains("failed"));
        assertEquals(Arrays.asList("loading", "failed"), told);
    }
}
