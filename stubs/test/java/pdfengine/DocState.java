/*
 * Stand-in engine: what the engine keeps for one open document (a CPDFDocument's docPtr), and how
 * it writes the document out.
 */
package pdfengine;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.PDCryptFilterDictionary;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.StandardSecurityHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class DocState {

    /** Encryption algorithm ids, as CPDFDocument.PDFDocumentEncryptAlgo reads them. */
    static final int ALGO_RC4 = 0;
    static final int ALGO_AES128 = 1;
    static final int ALGO_AES256 = 2;
    static final int ALGO_NONE = 3;

    /** Save types, as CPDFDocument.PDFDocumentSaveType passes them. */
    static final int SAVE_INCREMENTAL = 1;
    static final int SAVE_REMOVE_SECURITY = 3;

    private static final byte[] PADDING = {
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    /** The loaded document. */
    public PDDocument pd;
    /** The password that opened it, or null. */
    public String password;
    /** Set by every change, cleared by a save. */
    public boolean dirty;
    /** Set when the parser had to rebuild a broken cross-reference table. */
    public boolean repaired;
    /** The passwords a save that keeps security writes; a null owner password becomes a random one. */
    public String userPassword;
    public String ownerPassword;
    /** The permissions a save that keeps security writes. */
    public AccessPermission permissions;
    /** The algorithm (ALGO_*) a save that keeps security writes. */
    public int encryptAlgorithm;
    /** Set once passwords, permissions or the algorithm were changed after loading. */
    public boolean securityChanged;

    public DocState(PDDocument pd, String password) {
        this.pd = pd;
        this.password = password;
        permissions = new AccessPermission();
        encryptAlgorithm = ALGO_NONE;
        if (pd.isEncrypted()) {
            PDEncryption encryption = pd.getEncryption();
            permissions = new AccessPermission(encryption.getPermissions());
            encryptAlgorithm = algorithmOf(encryption);
            String pwd = password == null ? "" : password;
            if (isOwnerPassword(pwd)) {
                ownerPassword = pwd;
                userPassword = recoverUserPassword(pwd);
            } else {
                userPassword = pwd;
            }
        }
    }

    private static int algorithmOf(PDEncryption encryption) {
        if (encryption.getVersion() >= 5) {
            return ALGO_AES256;
        }
        PDCryptFilterDictionary filter = encryption.getStdCryptFilterDictionary();
        if (encryption.getVersion() == 4 && filter != null
                && COSName.AESV2.equals(filter.getCryptFilterMethod())) {
            return ALGO_AES128;
        }
        return ALGO_RC4;
    }

    private byte[] documentId() {
        COSArray ids = pd.getDocument().getDocumentID();
        if (ids != null && ids.size() > 0 && ids.getObject(0) instanceof COSString) {
            return ((COSString) ids.getObject(0)).getBytes();
        }
        return new byte[0];
    }

    /** Whether the password is the loaded document's owner password (false when not encrypted). */
    public boolean isOwnerPassword(String pwd) {
        if (!pd.isEncrypted() || pwd == null) {
            return false;
        }
        PDEncryption e = pd.getEncryption();
        try {
            return new StandardSecurityHandler().isOwnerPassword(pwd, e.getOwnerKey(), e.getUserKey(),
                    e.getPermissions(), documentId(), e.getRevision(), e.getLength() / 8, e.isEncryptMetaData());
        } catch (IOException ex) {
            return false;
        }
    }

    /** Whether the password is the loaded document's user password (false when not encrypted). */
    public boolean isUserPassword(String pwd) {
        if (!pd.isEncrypted() || pwd == null) {
            return false;
        }
        PDEncryption e = pd.getEncryption();
        try {
            return new StandardSecurityHandler().isUserPassword(pwd, e.getOwnerKey(), e.getUserKey(),
                    e.getPermissions(), documentId(), e.getRevision(), e.getLength() / 8, e.isEncryptMetaData());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The user password behind an owner password. Revisions 2-4 keep it recoverable; for AES-256 it is
     * not, and the owner password then stands for it too, so the document stays closed to others.
     */
    private String recoverUserPassword(String owner) {
        PDEncryption e = pd.getEncryption();
        if (e.getRevision() >= 5) {
            return owner;
        }
        try {
            byte[] padded = new StandardSecurityHandler().getUserPassword(
                    owner.getBytes(StandardCharsets.ISO_8859_1), e.getOwnerKey(), e.getRevision(), e.getLength() / 8);
            for (int i = 0; i <= padded.length; i++) {
                if (Arrays.equals(Arrays.copyOfRange(padded, i, padded.length),
                        Arrays.copyOfRange(PADDING, 0, padded.length - i))) {
                    return new String(padded, 0, i, StandardCharsets.ISO_8859_1);
                }
            }
        } catch (IOException ex) {
            // falls through
        }
        return owner;
    }

    /** Whether a save that keeps security writes the document encrypted. */
    boolean keepsEncryption() {
        boolean hasPassword = !isEmpty(userPassword) || !isEmpty(ownerPassword);
        return securityChanged ? hasPassword : pd.isEncrypted();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Writes the document: incrementally (its loaded bytes plus the changes), in full with its
     * security (the loaded one or the one set since), or in full without security. Clears dirty.
     */
    public void write(OutputStream out, int saveType) throws IOException {
        if (saveType == SAVE_INCREMENTAL && !securityChanged && pd.getDocument().getStartXref() > 0) {
            pd.saveIncremental(out);
        } else {
            boolean removing = pd.isAllSecurityToBeRemoved();
            if (saveType == SAVE_REMOVE_SECURITY || !keepsEncryption()) {
                pd.setAllSecurityToBeRemoved(true);
            } else {
                String owner = isEmpty(ownerPassword) ? UUID.randomUUID().toString() : ownerPassword;
                StandardProtectionPolicy policy = new StandardProtectionPolicy(owner,
                        userPassword == null ? "" : userPassword, permissions);
                int algorithm = encryptAlgorithm == ALGO_NONE ? ALGO_AES128 : encryptAlgorithm;
                policy.setEncryptionKeyLength(algorithm == ALGO_AES256 ? 256 : 128);
                policy.setPreferAES(algorithm != ALGO_RC4);
                pd.protect(policy);
            }
            try {
                pd.save(out);
            } finally {
                pd.setAllSecurityToBeRemoved(removing);
            }
        }
        dirty = false;
    }
}
