/*
 * Tests that passwords, the encryption algorithm and permissions set on an unencrypted document
 * take effect in the copy saved from it. The copy is then opened once with the user password and
 * once with the owner password, and each reports its own permission level and checks.
 */
package com.bririzo.core.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bririzo.core.TestPdfs;
import com.bririzo.core.document.CPDFDocument.PDFDocumentEncryptAlgo;
import com.bririzo.core.document.CPDFDocument.PDFDocumentError;
import com.bririzo.core.document.CPDFDocument.PDFDocumentPermissions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CPDFDocumentSecurityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void passwordsPermissionsAndAlgorithmTakeEffectOnSave() throws Exception {
        File pdf = TestPdfs.make(tmp.getRoot(), "plain.pdf", "text");
        File secured = new File(tmp.getRoot(), "secured.pdf");
        CPDFDocument document = new CPDFDocument(context);
        document.open(pdf.getAbsolutePath());
        assertFalse(document.isEncrypted());
        // An unencrypted document reports no permission level and no algorithm, yet counts as
        // owner-unlocked.
        assertEquals(PDFDocumentPermissions.PDFDocumentPermissionsNone, document.getPermissions());
        assertEquals(PDFDocumentEncryptAlgo.PDFDocumentNoEncryptAlgo, document.getEncryptAlgorithm());
        assertTrue(document.checkOwnerUnlocked());

        assertTrue(document.setUserPassword("user"));
        assertTrue(document.setOwnerPassword("owner"));
        assertTrue(document.setEncryptAlgorithm(PDFDocumentEncryptAlgo.PDFDocumentAES256));
        // The permission set denies printing and allows copying, as the user-side checks below
        // read back.
        assertTrue(document.setPermissionsInfo(new CPDFDocumentPermissionInfo(false, false, true, true, true, true, true)));
        assertTrue(document.saveAs(secured.getAbsolutePath(), false));

        CPDFDocument asUser = new CPDFDocument(context);
        // Opened with the user password, the copy is encrypted but not locked, uses AES-256 and
        // grants only user permissions.
        assertEquals(PDFDocumentError.PDFDocumentErrorSuccess, asUser.open(secured.getAbsolutePath(), "user"));
        assertTrue(asUser.isEncrypted());
        assertFalse(asUser.isLocked());
        assertEquals(PDFDocumentEncryptAlgo.PDFDocumentAES256, asUser.getEncryptAlgorithm());
        assertEquals(PDFDocumentPermissions.PDFDocumentPermissionsUser, asUser.getPermissions());
        assertFalse(asUser.getPermissionsInfo().isAllowsPrinting());
        assertTrue(asUser.getPermissionsInfo().isAllowsCopying());
        // Either password passes checkPassword with a matching flag, but "user" fails as the owner
        // password; without owner rights the user password cannot be changed.
        assertTrue(asUser.checkPassword("user", false));
        assertTrue(asUser.checkPassword("owner", true));
        assertFalse(asUser.checkOwnerPassword("user"));
        assertFalse(asUser.checkOwnerUnlocked());
        assertFalse(asUser.setUserPassword("other"));

        CPDFDocument asOwner = new CPDFDocument(context);
        asOwner.open(secured.getAbsolutePath(), "owner");
        // The owner password gives owner permissions and unlocks the owner level.
        assertEquals(PDFDocumentPermissions.PDFDocumentPermissionsOwner, asOwner.getPermissions());
        assertTrue(asOwner.checkOwnerUnlocked());
    }
}
