/*
 * Adds two bookmarks, removes one, creates an outline root, sets document info and moves a page on
 * a three-page PDF. It saves in place, closes and reopens the file to check that each change
 * persisted. The page move is made after the bookmarks exist, and the surviving bookmark's page
 * index must follow it.
 */
package com.bririzo.core.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bririzo.core.TestPdfs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CPDFDocumentNavigationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bookmarksOutlineAndInfoAreSavedWithTheDocument() throws Exception {
        File pdf = TestPdfs.make(tmp.getRoot(), "nav.pdf", "one", "two", "three");
        CPDFDocument document = new CPDFDocument(context);
        document.open(pdf.getAbsolutePath());
        assertTrue(document.getBookmarks().isEmpty());
        assertNull(document.getOutlineRoot());

        // Bookmarks go on the first and last of the three pages.
        assertTrue(document.addBookmark(new CPDFBookmark(0, "Start", "D:20240101000000Z")));
        assertTrue(document.addBookmark(new CPDFBookmark(2, "End", "D:20240102000000Z")));
        assertTrue(document.hasBookmark(2));
        assertTrue(document.removeBookmark(0));
        assertFalse(document.hasBookmark(0));
        assertTrue(document.newOutlineRoot().isValid());
        assertTrue(document.setInfo(new CPDFInfo("Title", "Author", "Subject", "Creator", "Producer",
                "D:20240101000000Z", "D:20240102000000Z", "a, b")));
        // Moving page 2 to the front is expected to carry the "End" bookmark with it, so it reads
        // back with page index 0.
        assertTrue(document.movePage(2, 0));
        // save writes back to the path the document was opened from, and that same path is
        // reopened below.
        assertTrue(document.save());
        document.close();

        CPDFDocument reopened = new CPDFDocument(context);
        reopened.open(pdf.getAbsolutePath());
        List<CPDFBookmark> bookmarks = reopened.getBookmarks();
        assertEquals(1, bookmarks.size());
        assertEquals("End", bookmarks.get(0).getTitle());
        assertEquals(0, bookmarks.get(0).getPageIndex());
        assertEquals("D:20240102000000Z", bookmarks.get(0).getDate());
        assertTrue(reopened.getOutlineRoot().isValid());
        CPDFInfo info = reopened.getInfo();
        assertEquals("Title", info.getTitle());
        assertEquals("a, b", info.getKeywords());
        // The creation date comes back as the exact string that was set.
        assertEquals("D:20240101000000Z", info.getCreationDate());
    }
}
