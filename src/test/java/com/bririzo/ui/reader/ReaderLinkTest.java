/*
 * Robolectric test that adds two link annotations to page 0 of a three page PDF with PDFBox, opens
 * it in the reader and taps each link. A go-to link scrolls the reader to its page, while a URI
 * link starts a view intent for the URI and leaves the page as it was.
 */
package com.bririzo.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReaderLinkTest {

    @Test
    public void tappedLinksGoToTheirPageOrHandTheUriOn() throws Exception {
        File pdf = Viewer.pdf("links", "one", "two");
        try (PDDocument pd = Loader.loadPDF(pdf)) {
            PDActionGoTo goTo = new PDActionGoTo();
            PDPageFitDestination destination = new PDPageFitDestination();
            // The destination fits page index 2, the third page, in the view.
            destination.setPage(pd.getPage(2));
            goTo.setDestination(destination);
            PDActionURI uri = new PDActionURI();
            uri.setURI("https://example.com/doc");
            link(pd, 600, goTo);   // on screen at y 85..100 px
            link(pd, 500, uri);    // at y 137..153 px
            pd.save(pdf);
        }
        Viewer v = Viewer.open(pdf);
        ReaderView r = v.reader;
        v.settle(300);

        // Inside the go-to link's span of 85..100 px.
        tap(v, 80, 92);
        v.settle(300);
        assertEquals(2, r.getPageNum());

        // Jumps back without animation and waits for page 0's view before tapping again.
        r.setDisplayPageIndex(0, false);
        v.waitFor(() -> v.page(0) != null);
        v.settle(300);
        // Inside the URI link's span of 137..153 px.
        tap(v, 80, 145);
        Intent started = shadowOf(v.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/doc", started.getDataString());
        assertEquals(0, r.getPageNum());
    }

    /**
     * Adds a link 200 by 30 PDF units at x 72 and bottom y on page 0, where y grows upward from
     * the page's bottom.
     */
    private static void link(PDDocument pd, float y, PDAction action) throws Exception {
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(72, y, 200, 30));
        link.setAction(action);
        pd.getPage(0).getAnnotations().add(link);
    }

    private static void tap(Viewer v, float x, float y) {
        // Sends a down, then an up at the same point after 50 ms of main looper time, both with
        // the same down time, so the view sees a short tap.
        long down = SystemClock.uptimeMillis();
        v.touch(down, down, MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        v.touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
    }
}
