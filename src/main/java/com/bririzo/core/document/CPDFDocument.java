/*
 * Wraps a native PDF document handle (docPtr) and routes opening, saving, page editing, bookmarks,
 * signatures, watermarks and permissions through native calls. Opening turns a Uri or a path into
 * a read-only descriptor, decides whether writing back is allowed, and passes the descriptor to
 * nativeLoadDocument; a successful load allocates the page cache. Java-side caches of pages,
 * bookmarks, the outline root, watermarks and signatures mirror native objects. They are released
 * whenever page order changes or the document closes, so old wrappers are not reused. Many native
 * calls run under the shared CPDFPage.lockObj monitor, and most entry points first test isValid,
 * which means docPtr is non-zero. Non-incremental saves close the document and set a flag that
 * tells callers to reload.
 */
package com.bririzo.core.document;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.form.CPDFSignatureWidget;
import com.bririzo.core.common.CPDFDocumentException;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.rsa.MD5Utils;
import com.bririzo.core.signature.CPDFSignature;
import com.bririzo.core.utils.TFileUtils;
import com.bririzo.core.watermark.CPDFWatermark;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import k0.UriFile;

/**
 * One document instance is reused across loads. close() zeroes docPtr but keeps uri, absolutePath,
 * fileName and password, so reload() can reopen the same source after a save has closed the
 * document.
 */
public class CPDFDocument {

    /**
     * Set to true after a save that closed the document or rewrote it elsewhere. It is cleared
     * only when a load succeeds, and callers read it through shouleReloadDocument().
     */
    private boolean shouleReloadDocument;
    /**
     * Native document handle; zero means nothing is loaded or the document was closed, which is
     * what isValid tests. It is volatile so that unsynchronized isValid checks on other threads
     * see the zero written by close().
     */
    private volatile long docPtr;
    private Context context;
    private Uri uri;
    private int fd;
    private long fileAccessPtr;
    /**
     * Decided while opening. save() throws CANNOT_WRITE while this is false, and a load that the
     * native side reports as repaired forces it to false.
     */
    private boolean isCanWrite;
    private String fileName;
    /**
     * Path of the loaded file on disk. It may be empty when a content Uri has no mapped path. The
     * saveAs variants compare against it to refuse overwriting the open file.
     */
    private String absolutePath;
    /**
     * Filled lazily by getPermissionsInfo and replaced by setPermissionsInfo only on success.
     * close() clears it, so the next call asks the native side again.
     */
    private CPDFDocumentPermissionInfo permissionInfo;
    private CPDFInfo info;
    /**
     * Page wrappers keyed by zero-based page index, filled on demand by pageAtIndex.
     * releaseAllPages closes every entry and empties the map after any change to page order.
     */
    private ConcurrentHashMap<Integer, CPDFPage> pages;
    private long originalFileSize = 0;
    /**
     * -1 means the value has not been fetched yet; the version getters cache the first native
     * answer.
     */
    private int majorVersion = -1;
    private int minorVersion = -1;
    private int reVersion = -1;
    private String buildTag;
    /**
     * Synchronized list loaded lazily by getBookmarks; null means not loaded. hasBookmark only
     * looks here, so it reports nothing until the list is loaded.
     */
    private List<CPDFBookmark> bookmarks;
    /**
     * Cached outline root, released and nulled by releaseAllOutlines and replaced by
     * newOutlineRoot.
     */
    private CPDFOutline outlineRoot;
    /**
     * Every wrapper returned by createWatermark or getWatermark is added here so
     * releaseAllWatermarks can release it. Each getWatermark call adds a new entry, even for an
     * index fetched before.
     */
    private ArrayList<CPDFWatermark> watermarks = new ArrayList<>();
    /**
     * Stored after a successful load with a non-empty password and reused by reload(). getPassword
     * fills it from the native side when it is null.
     */
    private String password;

    /**
     * The default capacity of the signatures array is 10
     */
    private int signatureCapacity = 10;
    /**
     * must be initialized after signatureCount
     */
    private SparseArray<CPDFSignature> signatures = null;

    /**
     * Only stores the context. docPtr stays 0, so every method treats the document as invalid
     * until an open succeeds.
     */
    public CPDFDocument(Context context) {
        shouleReloadDocument = false;
        this.context = context;
    }

    /**
     * Builds an empty native document and returns null if the handle is 0. uri, absolutePath and
     * isCanWrite are never set here, so save() on such a document throws CANNOT_WRITE; saveAs with
     * an explicit target is the way to write it.
     */
    public static CPDFDocument createDocument(Context context) {
        long docPtr = nativeCreateDocument();
        if (docPtr == 0) {
            return null;
        }
        CPDFDocument document = new CPDFDocument(context);
        document.docPtr = docPtr;
        document.pages = new ConcurrentHashMap<Integer, CPDFPage>(0);
        return document;
    }

    /**
     * 通过 Uri 方式加载 pdf 文件
     * @param uri The Uri of the file
     * @return
     */
    public CPDFDocument.PDFDocumentError open(Uri uri) {
        // Same as open(uri, null): no password.
        return open(uri, null);
    }

    /**
     * 通过 Uri 方式加载 pdf 文件
     *
     * @param uri      The Uri of the file
     * @param password 文件密码，无密码传 null
     * @return
     */
    public CPDFDocument.PDFDocumentError open(Uri uri, String password) {
        // A null Uri fails with PDFDocumentErrorFile before any resolver work is done.
        if (null == uri) {
            return PDFDocumentError.PDFDocumentErrorFile;
        }
        // Built up front because its isReadOnly result decides the content-Uri branch below.
        UriFile uriFile = UriFile.fromUri(context, uri);
        // For this one hard-coded provider authority, loading always goes through the Uri as
        // read-only and skips every write check.
        if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
            return loadByUri(uri, password, false);
        }
        //判断是否有写权限
        boolean hasWritePermission;
        // For this other hard-coded authority, write access comes from the calling-or-self Uri
        // permission grant instead of TFileUtils.isCanWrite.
        if ("com.microsoft.skydrive.content.StorageAccessProvider".equals(uri.getAuthority())) {
            hasWritePermission = context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            hasWritePermission = TFileUtils.isCanWrite(context, uri);
        }
        // May be empty when the Uri cannot be mapped to a file path; emptiness chooses between
        // loading by path and loading by Uri.
        String selfPath = TFileUtils.toPath(context, uri);
        // Decision table. Uri writable and no path: load by Uri, writable unless UriFile reports
        // read-only. Uri writable with a path: load by path if that file is writable, else by Uri
        // marked writable. Uri not writable: load by path if the path exists and its file is
        // writable, else by Uri read-only.
        if (hasWritePermission) {
            if (TextUtils.isEmpty(selfPath)) {
                //不能直接获取到文件路径，这种情况可能是 content:// 类型的
                if (uriFile.isReadOnly()) {
                    return loadByUri(uri, password, false);
                } else {
                    return loadByUri(uri, password, true);
                }
            } else {
                //根据 selfPath 判断是否有写权限
                File selfFile = new File(selfPath);
                return TFileUtils.isCanWrite(selfFile) ? loadByAbsolutePath(uri, selfPath, password) : loadByUri(uri, password, true);
            }
        } else {
            //没有写权限
            if (!TextUtils.isEmpty(selfPath) && TFileUtils.isCanWrite(new File(selfPath))) {
                //有写权限
                return loadByAbsolutePath(uri, selfPath, password);
            } else {
                //没有写权限，这种情况可能是 content:// 类型的
                return loadByUri(uri, password, false);
            }
        }
    }

    /**
     * 通过绝对路径方式加载 pdf 文件
     *
     * @param absoltePath 文件路径
     * @return
     */
    public PDFDocumentError open(String absoltePath) {
        // Same as open(path, null).
        return open(absoltePath, null);
    }

    /**
     * 通过绝对路径方式加载 pdf 文件
     * @param absoltePath 文件路径
     * @param password 文件密码，无密码传 null
     * @return
     */
    public PDFDocumentError open(String absoltePath, String password) {
        // Passes a null Uri, so loadByAbsolutePath derives the Uri from the path and checks
        // writability itself.
        return loadByAbsolutePath(null, absoltePath, password);
    }

    /**
     * 通过 fd 方式加载 pdf
     * @param fileDescriptor 文件描述符
     * @return
     */
    private PDFDocumentError open(int fileDescriptor) {
        return open(fileDescriptor, null);
    }

    /**
     * 通过 fd 方式加载 pdf
     *
     * @param fileDescriptor 文件描述符
     * @param password       文件密码，无密码传 null
     * @return
     */
    private PDFDocumentError open(int fileDescriptor, String password) {
        // The whole load holds CPDFPage.lockObj, so it cannot interleave with renders, saves or
        // closes that synchronize on the same monitor.
        synchronized (CPDFPage.lockObj) {
            // Throws only when a handle exists and the native side reports it locked. A valid,
            // unlocked document falls through to another nativeLoadDocument.
            if (docPtr != 0 && isLocked()) {
                throw new IllegalStateException("Can't open the document twice!");
            }
            // The native int result maps through toEnum, and unlisted codes become
            // PDFDocumentErrorUnknown. getPageCount below returns 0 unless docPtr is non-zero by
            // then.
            PDFDocumentError error = PDFDocumentError.toEnum(nativeLoadDocument(fileDescriptor, password));
            if (error == PDFDocumentError.PDFDocumentErrorSuccess) {
                int pageCount = getPageCount();
                // A new page cache sized to the page count replaces any earlier map reference.
                pages = new ConcurrentHashMap<Integer, CPDFPage>(pageCount);
                // Preloads bookmarks so hasBookmark works right after opening; openWithoutPreload
                // skips this step.
                getBookmarks();
                // A file the native side repaired while loading is marked not writable, so save()
                // throws CANNOT_WRITE rather than writing back to the source.
                if (hasRepaired()) {
                    isCanWrite = false;
                }
                // A null or empty password leaves the stored one untouched, so reload() keeps
                // using whatever was remembered before.
                if (!TextUtils.isEmpty(password)) {
                    this.password = password;
                }
                shouleReloadDocument = false;
            }
            return error;
        }
    }

    /**
     * 加载 pdf 文件，不会预加载书签
     *
     * @param pfd      ParcelFileDescriptor 将通过 detachFd 获取文件描述符
     * @param password 文件密码 无密码传 null
     * @return
     */
    public PDFDocumentError openWithoutPreload(ParcelFileDescriptor pfd, String password) {
        // Follows the same steps as the private descriptor load but skips the bookmark preload.
        // detachFd hands the raw descriptor to native code, so pfd must not be used afterwards.
        // uri, path and isCanWrite are not set here, so save() works only if an earlier open set
        // them.
        synchronized (CPDFPage.lockObj) {
            if (docPtr != 0 && isLocked()) {
                throw new IllegalStateException("Can't open the document twice!");
            }
            PDFDocumentError error = PDFDocumentError.toEnum(nativeLoadDocument(pfd.detachFd(), password));
            if (error == PDFDocumentError.PDFDocumentErrorSuccess) {
                int pageCount = getPageCount();
                pages = new ConcurrentHashMap<Integer, CPDFPage>(pageCount);
                if (hasRepaired()) {
                    isCanWrite = false;
                }
                if (!TextUtils.isEmpty(password)) {
                    this.password = password;
                }
                shouleReloadDocument = false;
            }
            return error;
        }
    }

    /**
     * 重新加载当前文件
     *
     * @return
     */
    public CPDFDocument.PDFDocumentError reload() {
        // Reuses the password stored by the last successful load or by getPassword.
        return reload(password);
    }

    /**
     * 重新加载当前文件
     *
     * @param password 文件密码
     * @return
     */
    public CPDFDocument.PDFDocumentError reload(String password) {
        // Reopens the stored uri read-only and loads through the private descriptor path, which
        // rebuilds the page cache and bookmarks. If the current handle is still valid and locked,
        // that load throws IllegalStateException; after a save that closed the document, docPtr is
        // 0 and the check passes.
        ParcelFileDescriptor pfd;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "r");
            // Failures map as follows: a null descriptor gives NoReadPermission,
            // FileNotFoundException gives ErrorFile, and SecurityException gives ErrorSecurity.
            if (pfd == null) return PDFDocumentError.PDFDocumentErrorNoReadPermission;
        } catch (FileNotFoundException e) {
            return PDFDocumentError.PDFDocumentErrorFile;
        } catch (SecurityException e) {
            return PDFDocumentError.PDFDocumentErrorSecurity;
        }
        return open(pfd.detachFd(), password);
    }

    /**
     * 判断当前文档是否可以增量保存 外部不允许直接调用，可以先调用 save(PDFDocumentSaveType.PDFDocumentSaveIncremental)，
     * save(PDFDocumentSaveType type) 内部会判断
     *
     * @return
     */
    public boolean canSaveIncrementally() {
        // Returns false for an invalid document; otherwise the native side decides.
        if (!isValid()) {
            return false;
        }
        return nativeCanSaveIncrementally(docPtr);
    }

    /**
     * 增量保存到原有路径
     *
     * @return
     * @throws CPDFDocumentException CANNOT_WRITE FILE_NOT_FOUND INVALID_PARAMETER
     */
    public boolean save() throws CPDFDocumentException {
        // Defaults to an incremental save. An invalid document returns false instead of throwing.
        if (!isValid()) {
            return false;
        }
        return save(PDFDocumentSaveType.PDFDocumentSaveIncremental);
    }

    /**
     * 保存到原有路径
     *
     * @param type PDFDocumentSaveType
     * @return
     * @throws CPDFDocumentException CANNOT_WRITE FILE_NOT_FOUND INVALID_PARAMETER
     */
    public boolean save(PDFDocumentSaveType type) throws CPDFDocumentException {
        // Same save without font subsetting.
        return save(type, false);
    }

    /**
     * 保存到原有路径
     *
     * @param type PDFDocumentSaveType
     * @param fontSubset 字体子集化
     * @return
     * @throws CPDFDocumentException CANNOT_WRITE FILE_NOT_FOUND INVALID_PARAMETER
     */
    public boolean save(PDFDocumentSaveType type, boolean fontSubset) throws CPDFDocumentException {
        // Checks run in order: validity (returns false), write permission (throws CANNOT_WRITE),
        // then routing by type. A SecurityException from any branch is rethrown as CANNOT_WRITE.
        if (!isValid()) {
            return false;
        }
        if (!isCanWrite) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_WRITE);
        }
        try {
            switch (type) {
                case PDFDocumentSaveIncremental:
                    // An incremental save writes straight into this.uri opened with "rw". The
                    // descriptor is closed after the write, and the document stays open.
                    if (canSaveIncrementally()) {
                        ParcelFileDescriptor pfd;
                        try {
                            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
                            if (pfd == null) {
                                throw new CPDFDocumentException(CPDFDocumentException.ErrType.FILE_NOT_FOUND);
                            }
                        } catch (FileNotFoundException e) {
                            throw new CPDFDocumentException(CPDFDocumentException.ErrType.FILE_NOT_FOUND);
                        }
                        try {
                            // getFd, unlike detachFd, leaves ownership with pfd, which is why the
                            // finally block can close it after the native write.
                            return save(pfd.getFd(), type, fontSubset);
                        } finally {
                            try {
                                pfd.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        //如果不能增量保存，采用 copy 示保存
                        return saveByTempFile(type, fontSubset);
                    }
                // Full rewrites and security removal first write a copy to a cache file and then
                // copy it over uri. The non-incremental save closes the document on success, so
                // callers must reload, and shouleReloadDocument returns true.
                case PDFDocumentSaveNoIncremental:
                case PDFDocumentSaveRemoveSecurity:
                    return saveByTempFile(type, fontSubset);
                default:
                    // Reached only by a save type without a case above.
                    throw new CPDFDocumentException(CPDFDocumentException.ErrType.INVALID_PARAMETER);
            }
        } catch (SecurityException e) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_WRITE);
        }
    }

    /**
     * 保存当前文档到指定文件中
     *
     * @param fileDescriptor 文件描述符
     * @param type           PDFDocumentSaveType
     * @return
     */
    public boolean save(int fileDescriptor, PDFDocumentSaveType type) {
        // Same as the three-argument descriptor save without font subsetting.
        return save(fileDescriptor, type, false);
    }

    /**
     * 保存当前文档到指定文件中，如果 uri 和当前加载的 uri 一样，则无法保存，需要换个 uri
     *
     * @param uri 设定文件 uri 路径
     * @param isRmovePwd  是否移除安全措施
     * @return
     * @throws CPDFDocumentException CANNOT_SAVEAS_CURRENTFILE  CANNOT_WRITE FILE_NOT_FOUND INVALID_PARAMETER
     */
    public boolean saveAs(Uri uri, boolean isRmovePwd) throws CPDFDocumentException {
        // Same as the three-argument Uri saveAs without font subsetting.
        return saveAs(uri, isRmovePwd, false);
    }


    /**
     * 保存当前文档到指定文件中，如果 uri 和当前加载的 uri 一样，则无法保存，需要换个 uri
     *
     * @param uri 设定文件 uri 路径
     * @param isRmovePwd  是否移除安全措施
     * @param fontSubset  字体子集化
     * @return
     * @throws CPDFDocumentException CANNOT_SAVEAS_CURRENTFILE  CANNOT_WRITE FILE_NOT_FOUND INVALID_PARAMETER
     */
    public boolean saveAs(Uri uri, boolean isRmovePwd, boolean fontSubset) throws CPDFDocumentException {
        // Returns false for an invalid document and throws INVALID_PARAMETER for a null target.
        // The same-file test uses Uri.equals, so it compares the Uri value, not the file behind
        // it.
        if (!isValid()) {
            return false;
        }
        if (uri == null) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.INVALID_PARAMETER);
        }
        //相同 uri 不能保存到原来的文件路径中
        if (uri.equals(this.uri)) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_SAVEAS_CURRENTFILE);
        } else if (!TFileUtils.isCanWrite(context, uri)) {
            String path = TFileUtils.toPath(context, uri);
            if (TextUtils.isEmpty(path)) {
                throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_WRITE);
            }
            File file = new File(path);
            if (!file.exists() || !TFileUtils.isCanWrite(file)) {
                //文件不存在 或者没有写入权限
                throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_WRITE);
            }
            UriFile uriFile = UriFile.fromFile(file);
            uri = uriFile.getUri();
        }
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            // The remove flag picks RemoveSecurity, otherwise NoIncremental. Both are
            // non-incremental, so on success the descriptor save closes this document and sets the
            // reload flag.
            return save(pfd.getFd(), isRmovePwd ? PDFDocumentSaveType.PDFDocumentSaveRemoveSecurity : PDFDocumentSaveType.PDFDocumentSaveNoIncremental, fontSubset);
        } catch (FileNotFoundException e) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.FILE_NOT_FOUND);
        } catch (SecurityException e) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_WRITE);
        } finally {
            // pfd stays null if opening threw, so it is only closed when opening succeeded;
            // closing does not affect the already finished native write.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 保存当前文档到指定文件中
     *
     * @param absolutePath 文件绝对路径
     * @param isRmovePwd   是否移除安全措施
     * @return
     */
    public boolean saveAs(String absolutePath, boolean isRmovePwd) throws CPDFDocumentException {
        // Goes through a file Uri and descriptor rather than the native path writer, with font
        // subsetting off.
        return fontSubsetSaveAs(absolutePath, isRmovePwd, false);
    }

    /**
     * 保存当前文档到指定文件中
     *
     * @param absolutePath  文件绝对路径
     * @param isRmovePwd    是否移除安全措施
     * @param useNativeSave true 为原生方式保存，false 为 uri 方式
     * @return
     * @throws CPDFDocumentException
     */
    public boolean saveAs(String absolutePath, boolean isRmovePwd, boolean useNativeSave) throws CPDFDocumentException {
        // With useNativeSave, the private path save writes directly to the path. That save sets
        // the reload flag but, unlike the descriptor route, does not close the document.
        if (useNativeSave) {
            if (!isValid()) {
                return false;
            }
            // The target is prepared before the same-path check, so a preparation failure raises
            // INVALID_PARAMETER even when the path equals the open file.
            if (!TFileUtils.checkAndCreateWritableFile(absolutePath)) {
                throw new CPDFDocumentException(CPDFDocumentException.ErrType.INVALID_PARAMETER);
            }
            if (TextUtils.equals(absolutePath, this.absolutePath)) {
                throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_SAVEAS_CURRENTFILE);
            }
            return save(absolutePath, isRmovePwd ? PDFDocumentSaveType.PDFDocumentSaveRemoveSecurity : PDFDocumentSaveType.PDFDocumentSaveNoIncremental, false);
        } else {
            // Without useNativeSave this is the descriptor route with font subsetting off.
            return saveAs(absolutePath, isRmovePwd);
        }
    }

    /**
     * 保存当前文档到指定文件中
     *
     * @param absolutePath  文件绝对路径
     * @param isRmovePwd    是否移除安全措施
     * @param useNativeSave true 为原生方式保存，false 为 uri 方式
     * @param fontSubset  字体子集化
     * @return
     * @throws CPDFDocumentException
     */
    public boolean saveAs(String absolutePath, boolean isRmovePwd, boolean useNativeSave, boolean fontSubset) throws CPDFDocumentException {
        // Same as the three-flag overload, except that fontSubset is forwarded on both routes.
        if (useNativeSave) {
            if (!isValid()) {
                return false;
            }
            if (!TFileUtils.checkAndCreateWritableFile(absolutePath)) {
                throw new CPDFDocumentException(CPDFDocumentException.ErrType.INVALID_PARAMETER);
            }
            if (TextUtils.equals(absolutePath, this.absolutePath)) {
                throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_SAVEAS_CURRENTFILE);
            }
            return save(absolutePath, isRmovePwd ? PDFDocumentSaveType.PDFDocumentSaveRemoveSecurity : PDFDocumentSaveType.PDFDocumentSaveNoIncremental, fontSubset);
        } else {
            return fontSubsetSaveAs(absolutePath, isRmovePwd, fontSubset);
        }
    }

    /**
     * @param absolutePath
     * @param qualityLevel   实际作用范围在 0-120 之间 可使用 quality 获取 quality 在 30,
     *                       60，90，120 这四个值，数值越大，压缩后图片质量越高
     * @return
     * @throws CPDFDocumentException
     */
    public boolean saveAsCompressOptimize(String absolutePath, int qualityLevel) throws CPDFDocumentException {
        // Returns false for an invalid document before the quality range is checked.
        if (!isValid()) {
            return false;
        }
        // Accepted range is (0, 120]. For example, 0 and 121 throw, while the enum levels 30, 60,
        // 90 and 120 all pass.
        if (qualityLevel <= 0 || qualityLevel > 120) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.INVALID_PARAMETER, "The quality must be between (0,120]");
        }
        if (!TFileUtils.checkAndCreateWritableFile(absolutePath)) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.INVALID_PARAMETER);
        }
        //相同 uri 不能保存到原来的文件路径中
        if (TextUtils.equals(absolutePath, this.absolutePath)) {
            // Compared by path string only, after the target has been prepared.
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_SAVEAS_CURRENTFILE);
        } else {
            // Removes whatever is at the target. An "rw" descriptor does not truncate, so an
            // existing longer file could otherwise leave old bytes after the new output.
            new File(absolutePath).delete();
        }
        //创建uri
        File newFile = new File(absolutePath);
        UriFile uriFile = UriFile.fromFile(newFile);
        Uri uri = uriFile.getUri();
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            // The compression write holds the page lock. On success the document closes and the
            // reload flag is set, as with non-incremental saves; on failure the document stays
            // open.
            synchronized (CPDFPage.lockObj) {
                boolean ret = nativeSaveAsCompressOptimize(docPtr, qualityLevel, pfd.getFd());
                if (ret) {
                    shouleReloadDocument = true;
                    close();
                    return true;
                }
                return false;
            }
        } catch (FileNotFoundException e) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.FILE_NOT_FOUND);
        } catch (SecurityException e) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_WRITE);
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean saveAsCompressOptimize(String absolutePath, PDFDocumentCompressLevel compressLevel) throws CPDFDocumentException {
        // Maps the level to its quality number; for example, MEDIUM becomes 90.
        return saveAsCompressOptimize(absolutePath, compressLevel.quality);
    }

    /**
     * 保存当前文档到指定文件中
     *
     * @param fileDescriptor 文件描述符
     * @param type           PDFDocumentSaveType
     * @param fontSubset 字体子集化
     * @return
     */
    public boolean save(int fileDescriptor, PDFDocumentSaveType type, boolean fontSubset) {
        // The lock covers the validity check and the native write, so a close on another thread
        // cannot zero docPtr between them. On success, non-incremental types set the reload flag
        // and close the document, while the incremental type keeps it open. On failure the
        // document stays open and the flag is unchanged.
        synchronized (CPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            boolean ret = nativeSaveAsCopy(docPtr, fileDescriptor, type.id, fontSubset);
            if (ret) {
                if (type != PDFDocumentSaveType.PDFDocumentSaveIncremental) {
                    shouleReloadDocument = true;
                    close();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * 保存当前文档到指定文件中
     *
     * @param absolutePath   保存绝对路径
     * @param type           PDFDocumentSaveType
     * @param fontSubset     字体子集化
     * @return
     */
    private boolean save(String absolutePath, PDFDocumentSaveType type, boolean fontSubset) {
        // Path-based counterpart of the descriptor save. It sets the reload flag for
        // non-incremental types but never closes the document, so the handle remains usable after
        // a successful write.
        synchronized (CPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            boolean ret = nativeSaveAsByFilePath(docPtr, absolutePath, type.id, fontSubset);
            if (ret) {
                if (type != PDFDocumentSaveType.PDFDocumentSaveIncremental) {
                    shouleReloadDocument = true;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 将签名写入当前文档并指定防篡改模式
     *
     * @param widget        需要防篡改签名的签名控件
     * @param reason        签名理由
     * @param location      签名位置
     * @param contact       联系人
     * @param date          签名时间
     * @param issuser       签署人
     * @param mdp           需要指定防篡改模式
     * @return
     */
    public boolean writeSignature(CPDFSignatureWidget widget, String reason, String location, String contact, String date, String issuser, PDFDocMdpP mdp) {
        // Prefers the loaded file path. Without one, it writes through a descriptor on the loaded
        // Uri, and with neither it returns false. The path route needs a non-empty reason and
        // passes issuser; the descriptor route passes no issuser. Any exception on the Uri route
        // becomes false.
        if (!TextUtils.isEmpty(absolutePath)) {
            return writeSignatureToPath(widget,absolutePath,reason,location,contact,date,issuser,mdp);
        } else if (uri != null){
            try {
                ContentResolver contentResolver = getContext().getContentResolver();
                InputStream inputStream = contentResolver.openInputStream(uri);
                ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri,"r");
                // detachFd gives the raw descriptor to the native writer, which owns it from here
                // on.
                int fd = pfd.detachFd();
                // The Uri string is passed as the path argument; the overload only checks that it
                // is non-empty.
                boolean success = writeSignatureToPath(widget,fd,uri.toString(),reason,location,contact,date,mdp);
                inputStream.close();
                return success;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Rejects an invalid document, an invalid widget, a negative descriptor or an empty path
     * before calling native code. On success, cached signature wrappers are cleared so later
     * getPdfSignature calls fetch fresh ones.
     */
    private boolean writeSignatureToPath(CPDFSignatureWidget widget, int fd, String path, String reason, String location, String contact, String date, PDFDocMdpP mdp) {
        if (!isValid()) return false;
        if (widget == null || !widget.isValid()) return false;
        if (fd < 0) return false;
        if (TextUtils.isEmpty(path)) return false;
        boolean ret = nativeWriteSignatureFdToPath(docPtr,widget.getAnnotPtr(),fd,path,reason, location, contact, date, mdp.id);
        if (ret){
            clearSignaturesArr();
        }
        // Grows the cache when signatures outgrow it: the capacity becomes twice the count and a
        // new, empty array replaces the old one. For example, 11 signatures against a capacity of
        // 10 give 22.
        if (getSignatureCount() > signatureCapacity) {
            signatureCapacity = getSignatureCount() *2;
            signatures = new SparseArray<CPDFSignature>(signatureCapacity);
        }
        return ret;
    }

    /**
     * Beyond the shared checks, this requires a non-empty reason that differs from the path
     * string. The cache clearing and growth work as in the descriptor overload.
     */
    private boolean writeSignatureToPath(CPDFSignatureWidget widget, String path, String reason, String location, String contact, String date, String issuser, PDFDocMdpP mdp) {
        if (!isValid()) return false;
        if (widget == null || !widget.isValid()) return false;
        if (TextUtils.isEmpty(path)) return false;
        if (TextUtils.isEmpty(reason)) return false;
        if (reason.equals(path)) return false;
        boolean ret = nativeWriteSignatureToPath(docPtr,widget.getAnnotPtr(),path,reason, location, contact, date, issuser, mdp.id);
        if (ret){
            clearSignaturesArr();
        }
        if (getSignatureCount() > signatureCapacity) {
            signatureCapacity = getSignatureCount() *2;
            signatures = new SparseArray<CPDFSignature>(signatureCapacity);
        }
        return ret;
    }


    /**
     * 判断当前文档是否有效
     * @return
     */
    public boolean isValid() {
        //非 0 为有效
        return docPtr != 0;
    }

    /**
     * 获取当前文档的生成 Tag
     * @return
     */
    public String getBuildTag() {
        // Cached once non-empty. The call takes no document handle, so it works before anything is
        // opened.
        if (TextUtils.isEmpty(buildTag)) {
            buildTag = nativeGetBuildTag();
        }
        return buildTag;
    }

    /**
     * Set by the loaders; stays null for documents from createDocument.
     */
    public Uri getUri() {
        return uri;
    }

    public Context getContext() {
        return context;
    }

    /**
     * May be empty after a Uri load whose path could not be resolved.
     */
    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isCanWrite() {
        return isCanWrite;
    }

    /**
     * 当前文档是否有未保存的修改
     *
     * @return boolean
     */
    public boolean hasChanges() {
        // Returns false for an invalid document; the dirty check runs under the page lock.
        if (!isValid()) {
            return false;
        }
        synchronized (CPDFPage.lockObj) {
            return nativeIsDirty(docPtr);
        }
    }

    /**
     * Java wrappers for outlines, bookmarks, watermarks, pages and signatures are released first,
     * while their native document still exists, and only then is the handle closed. uri, path,
     * password, buildTag and reVersion are kept, which is what reload() relies on.
     */
    public void close() {
        synchronized (CPDFPage.lockObj) {
            releaseAllOutlines();

            releaseAllBookmarks();

            releaseAllWatermarks();

            releaseAllPages();

            clearSignaturesArr();

            nativeClose(docPtr);
            permissionInfo = null;
            info = null;
            majorVersion = -1;
            minorVersion = -1;
            originalFileSize = 0;
            // fd and docPtr return to 0, so isValid turns false and later calls return their
            // invalid defaults.
            fd = 0;
            docPtr = 0;
            System.runFinalization();
        }
    }

    /**
     * Returns 0 for an invalid document, which also makes page loops run zero times.
     */
    public int getPageCount() {
        if (!isValid()) {
            return 0;
        }
        return nativeGetPageCount(docPtr);
    }

    /**
     * Returns -1 for a null page or an invalid document; otherwise the native side gives the
     * index.
     */
    public int indexOfPage(CPDFPage page) {
        if (page == null || !isValid()) {
            return -1;
        }
        return nativeGetPageIndex(docPtr, page);
    }

    /**
     * 获取页面宽高
     *
     * @param index 页码
     * @return 宽高
     */
    public RectF getPageSize(int index) {
        // Returns null for an invalid document; the index goes to native code without a range
        // check here.
        if (!isValid()) {
            return null;
        }
        return nativeGetPageSize(docPtr, index);
    }

    /**
     * 获取对应页
     * @param pageIndex 获取页对应索引
     * @return CPDFPage
     */
    public CPDFPage pageAtIndex(int pageIndex) {
        // A cached wrapper is returned only while it is valid. A missing or closed one is fetched
        // again under the lock and stored, so the next call for the same index hits the cache.
        if (!isValid()) {
            return null;
        }
        CPDFPage page = pages != null ? pages.get(pageIndex) : null;
        if ((page == null || !page.isValid()) && docPtr != 0) {
            synchronized (CPDFPage.lockObj) {
                page = nativeGetPage(docPtr, pageIndex);
                if (page != null) {
                    pages.put(pageIndex, page);
                }
            }
        }
        return page;
    }

    /**
     * 渲染页面
     *
     * @param bitmap       目标 bitmap
     * @param pageIndex    当前页码
     * @param sizeX        显示区域宽，同时用于计算缩放比例
     * @param sizeY        显示区域高
     * @param startX       显示区域 bitmap 左上 x
     * @param startY       显示区域 bitmap 左上 y
     * @param displayX     刷新区域 bitmap 左上 x
     * @param displayY     刷新区域 bitmap 左上 y
     * @param displaySizeX 刷新区域宽
     * @param displaySizeY 刷新区域高
     * @param option       传给 CPDFPage.renderPage 的附加参数
     * @param isAnnot      是否显示注释
     * @param keepRatio    保持宽高比
     * @return 是否绘制成功
     */
    public boolean renderPageAtIndex(Bitmap bitmap, int pageIndex, int sizeX, int sizeY, int startX,
                                     int startY, int displayX, int displayY, int displaySizeX,
                                     int displaySizeY, int option, boolean isAnnot, boolean keepRatio) {
        // The page is fetched and rendered under one hold of the lock. The pageAtIndex lock inside
        // is reentrant for the same thread.
        if (!isValid()) {
            return false;
        }
        synchronized (CPDFPage.lockObj) {
            CPDFPage page = pageAtIndex(pageIndex);
            if (page != null && page.isValid()) {
                RectF pageRectF = page.getSize();
                if (pageRectF == null) {
                    return false;
                }
                // Scale comes from the target width alone. For example, a page 612 wide drawn into
                // sizeX 1224 gives scale 2.0, and keepRatio is handed on to renderPage.
                float scaleX = sizeX / pageRectF.width();
                return page.renderPage(bitmap, scaleX, sizeX, sizeY, startX, startY, displayX, displayY, displaySizeX, displaySizeY, option, isAnnot, keepRatio);
            }
        }
        return false;
    }

    /**
     * 截图页面，按 1 倍缩放渲染
     * @param bitmap 目标 bitmap
     * @param pageIndex 当前页码
     * @param sizeX 显示区域 bitmap 宽
     * @param sizeY 显示区域 bitmap 高
     * @param startX 显示区域 bitmap 左上 x
     * @param startY 显示区域 bitmap 左上 y
     * @param displayX 刷新区域 bitmap 左上 x
     * @param displayY 刷新区域 bitmap 左上 y
     * @param displaySizeX 刷新区域 bitmap 宽
     * @param displaySizeY 刷新区域 bitmap 高
     * @param option 传给 CPDFPage.renderPage 的附加参数
     * @param isAnnot 是否显示注释
     * @param keepRatio 保持宽高比
     * @return 是否绘制成功
     */
    public boolean renderPageScreenShotAtIndex(Bitmap bitmap, int pageIndex, int sizeX, int sizeY, int startX,
                                     int startY, int displayX, int displayY, int displaySizeX,
                                     int displaySizeY, int option, boolean isAnnot, boolean keepRatio) {
        // Same path as renderPageAtIndex but with the scale fixed at 1. Here the page size only
        // serves as a null check.
        if (!isValid()) {
            return false;
        }
        synchronized (CPDFPage.lockObj) {
            CPDFPage page = pageAtIndex(pageIndex);
            if (page != null && page.isValid()) {
                RectF pageRectF = page.getSize();
                if (pageRectF == null) {
                    return false;
                }
                float scaleX = 1f;
                return page.renderPage(bitmap, scaleX, sizeX, sizeY, startX, startY, displayX, displayY, displaySizeX, displaySizeY, option, isAnnot, keepRatio);
            }
        }
        return false;
    }

    /**
     * 内部调用
     * 外部需要新建一个已在 document 中打开的 page 需要手动调用 insert page 方法插入到 document 中
     * @return page 指针
     */
    public CPDFPage copyPage(int index) {
        // Returns a new native page for index. It is not put into the page cache, and addPage is
        // needed to place it in a document.
        if (!isValid())
            return null;
        synchronized (CPDFPage.lockObj) {
            return nativeCopyPage(docPtr, index);
        }
    }

    /**
     * 获取 pdf 文档权限
     *
     * @return PDFDocumentPermissions
     */
    public PDFDocumentPermissions getPermissions() {
        // Returns None for an invalid document and maps unlisted native codes to None.
        if (!isValid()) return PDFDocumentPermissions.PDFDocumentPermissionsNone;
        return PDFDocumentPermissions.toEnum(nativeGetPermissions(docPtr));
    }

    /**
     * 获取细化的文档权限
     *
     * @return CPDFDocumentPermissionInfo
     */
    public CPDFDocumentPermissionInfo getPermissionsInfo() {
        // Fetched once and cached until close or a successful setPermissionsInfo.
        if (!isValid()) return null;
        if (permissionInfo != null) return permissionInfo;
        permissionInfo = nativeGetPermissionsInfo(docPtr);
        return permissionInfo;
    }

    /**
     * 设置文档细化权限信息
     *
     * @param permissionInfo CPDFDocumentPermissionInfo
     * @return boolean
     */
    public boolean setPermissionsInfo(CPDFDocumentPermissionInfo permissionInfo) {
        // Passes the seven flags to native code in a fixed order. On success, the caller's object
        // itself becomes the cached permissions.
        if (!isValid() || permissionInfo == null) {
            return false;
        }
        boolean ret = nativeSetPermissionsInfo(docPtr, permissionInfo.isAllowsPrinting(), permissionInfo.isAllowsHighQualityPrinting(), permissionInfo.isAllowsCopying(), permissionInfo.isAllowsDocumentChanges(), permissionInfo.isAllowsDocumentAssembly(), permissionInfo.isAllowsCommenting(), permissionInfo.isAllowsFormFieldEntry());
        if (ret) {
            this.permissionInfo = permissionInfo;
        }
        return ret;
    }

    /**
     * 重新设置文档密码权限
     *
     * @param password String
     * @return boolean
     */
    public boolean setUserPassword(String password) {
        // Changes the native user password only. The stored password field stays as it was, so
        // reload() still uses the earlier one.
        if (!isValid()) {
            return false;
        }
        return nativeSetUserPassword(docPtr, password);
    }

    /**
     * 重新设置文档密码权限
     *
     * @param password String
     * @return boolean
     */
    public boolean setOwnerPassword(String password) {
        // Changes the native owner password only; the stored password field is not updated.
        if (!isValid()) {
            return false;
        }
        return nativeSetOwnerPassword(docPtr, password);
    }

    /**
     * 检测时有密码保护
     *
     * @return boolean
     */
    public boolean isEncrypted() {
        // Returns false for an invalid document.
        if (!isValid()) {
            return false;
        }
        return nativeIsEncrypted(docPtr);
    }

    /**
     * 当前文档是否被锁定
     *
     * @return boolean
     */
    public boolean isLocked() {
        // Returns false for an invalid document. The descriptor loads use this to refuse a second
        // load over a locked handle.
        if (!isValid()) {
            return false;
        }
        return nativeIsLocked(docPtr);
    }

    /**
     * Checks if the user password for the receiving document matches the entered argument.
     *
     * @param password password
     * @return boolean
     */
    public boolean checkPassword(String password, boolean isOwnerpwd) {
        // isOwnerpwd chooses which password the native side checks against.
        if (!isValid()) {
            return false;
        }
        return nativeCheckPassword(docPtr, password, isOwnerpwd);
    }

    /**
     * Checks if the owner password for the receiving document matches that in the raw entered argument.
     *
     * @param password String
     * @return boolean
     */
    public boolean checkOwnerPassword(String password) {
        if (!isValid()) {
            return false;
        }
        return nativeCheckOwnerPassword(docPtr, password);
    }

    /**
     * 是否可以更改密码
     *
     * @return boolean
     */
    public boolean checkOwnerUnlocked() {
        // Returns false for an invalid document; otherwise the native side decides.
        if (!isValid()) {
            return false;
        }
        return nativeCheckOwnerUnlocked(docPtr);
    }

    /**
     * 获取之前设置的 password
     *
     * @return String
     */
    public String getPassword() {
        // The stored field wins. Only when it is null does the native side answer, and a non-null
        // answer is cached. convertType refuses to run when this is non-empty.
        if (!isValid()) {
            return null;
        }
        if (password == null) {
            password = nativeGetPassword(docPtr);
        }
        return password;
    }

    /**
     * 检测当前文档是否被修复
     *
     * @return boolean
     */
    public boolean hasRepaired() {
        // Checked right after each load to take away write access.
        if (!isValid()) {
            return false;
        }
        return nativeHasRepaired(docPtr);
    }

    /**
     * Returns NoEncryptAlgo for an invalid document and for unlisted native codes.
     */
    public PDFDocumentEncryptAlgo getEncryptAlgorithm() {
        if (!isValid()) {
            return PDFDocumentEncryptAlgo.PDFDocumentNoEncryptAlgo;
        }
        return PDFDocumentEncryptAlgo.toEnum(nativeGetEncryptAlgorithm(docPtr));
    }

    /**
     * Sends the algorithm's id to native code.
     */
    public boolean setEncryptAlgorithm(PDFDocumentEncryptAlgo algo) {
        if (!isValid()) {
            return false;
        }
        return nativeSetEncryptAlgorithm(docPtr, algo.id);
    }

    /**
     * The first native answer is cached; -1 means not yet fetched. close() resets the major and
     * minor caches but not reVersion.
     */
    public int getMajorVersion() {
        if (majorVersion != -1) {
            return majorVersion;
        }
        majorVersion = nativeGetMajorVersion();
        return majorVersion;
    }

    public int getMinorVersion() {
        if (minorVersion != -1) {
            return minorVersion;
        }
        minorVersion = nativeGetMinorVersion();
        return minorVersion;
    }

    public int getReVersion() {
        if (reVersion != -1)
            return reVersion;
        reVersion = nativeGetReVersion();
        return reVersion;
    }


    /**
     * 获取签名数量
     *
     * @return the number of signatures
     */
    public int getSignatureCount() {
        // The native count is read under CPDFSignature.lockObj, a different monitor from the page
        // lock. As a side effect the signature cache is created on first use with capacity max(2 ×
        // count, capacity); for example, 3 signatures give max(6, 10) = 10.
        if (!isValid()) {
            return 0;
        }
        int signatureCount;
        synchronized (CPDFSignature.lockObj) {
            signatureCount = nativeGetSignatureCount(docPtr);
        }
        if (signatures == null) {
            signatureCapacity = Math.max(signatureCount * 2, signatureCapacity);
            signatures = new SparseArray<CPDFSignature>(signatureCapacity);
        }
        return signatureCount;
    }

    /**
     * 获取签名
     *
     * @param index index
     * @return CPDFSignature
     */
    public CPDFSignature getPdfSignature(int index) {
        if (!isValid()) {
            return null;
        }
        // The index is checked against a fresh native count, which also creates the cache if it is
        // missing.
        if (index >= 0 && index < getSignatureCount()) {
            if (signatures == null) {
                signatureCapacity = Math.max(getSignatureCount() * 2, signatureCapacity);
                signatures = new SparseArray<CPDFSignature>(signatureCapacity);
            }
            // A valid cached wrapper is returned directly. Otherwise the wrapper is fetched from
            // native code and cached only if it is valid, so an invalid result leaves the slot
            // empty and the call returns null.
            CPDFSignature signature = signatures.get(index);
            if (signature != null && signature.isValid()) {
                return signature;
            } else {
                signature = nativeGetPdfSignature(docPtr, index);
                if (signature != null && signature.isValid()) {
                    signatures.append(index, signature);
                    return signature;
                }
            }
        }
        return null;
    }

    /**
     * 获取签名
     *
     * @param annotation 获取签名字段
     * @return CPDFSignature
     */
    public CPDFSignature getPdfSignature(CPDFSignatureWidget annotation) {
        // A null or invalid widget returns null; otherwise the widget resolves its own signature
        // against this document.
        if (annotation == null || !annotation.isValid()) {
            return null;
        }
        return annotation.getSignature(this);
    }

    /**
     * 为当前文档增加书签
     *
     * @param bookmark CPDFBookmark
     * @return boolean
     */
    public boolean addBookmark(CPDFBookmark bookmark) {
        // Native code returns a bookmark pointer, and 0 means failure. On success the wrapper
        // receives both pointers and joins the cached list only if that list is loaded; otherwise
        // the next getBookmarks reads it from native code.
        if (!isValid()) {
            return false;
        }
        if (bookmark == null)
            return false;
        long bookmarkPtr = nativeAddBookmark(docPtr, bookmark.getPageIndex(), bookmark.getTitle(), bookmark.getDate());
        if (bookmarkPtr == 0) {
            return false;
        }
        bookmark.documentPtr = this.docPtr;
        bookmark.bookmarkPtr = bookmarkPtr;
        if (bookmarks != null)
            bookmarks.add(bookmark);
        return true;
    }

    /**
     * 移除文档中某页书签
     *
     * @param pageIndex int
     * @return boolean
     */
    public boolean removeBookmark(int pageIndex) {
        // Negative page indexes are rejected. After native removal, only the first cached bookmark
        // on that page is removed and released. The method returns true on native success even
        // when nothing was cached.
        if (!isValid()) return false;
        if (pageIndex < 0) return false;
        boolean ret = nativeRemoveBookmark(docPtr, pageIndex);
        if (ret) {
            if (bookmarks != null && bookmarks.size() > 0) {
                int index = 0;
                for (; index < bookmarks.size(); index++) {
                    if (bookmarks.get(index).getPageIndex() == pageIndex) {
                        break;
                    }
                }
                if (index < bookmarks.size()) {
                    CPDFBookmark bookmark = bookmarks.remove(index);
                    if (bookmark != null) {
                        bookmark.release();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 获取文档书签
     *
     * @return
     */
    public List<CPDFBookmark> getBookmarks() {
        // Loaded once and cached; a null native array becomes an empty list. Returns null for an
        // invalid document.
        if (!isValid()) {
            return null;
        }
        if (bookmarks == null) {
            if (bookmarks != null) {
                return bookmarks;
            }
            if (docPtr != 0) {
                CPDFBookmark[] bookmarkArray = nativeGetBookmarks(docPtr);
                if (bookmarkArray == null) {
                    bookmarks = Collections.synchronizedList(new ArrayList<CPDFBookmark>());
                } else {
                    bookmarks = Collections.synchronizedList(new ArrayList<CPDFBookmark>(Arrays.asList(bookmarkArray)));
                }
            }
        }
        return bookmarks;
    }

    /**
     * 查看某页是否有书签
     *
     * @param pageIndex int
     * @return boolean
     */
    public boolean hasBookmark(int pageIndex) {
        // Checks only the cached list. Before getBookmarks runs, or after a page change released
        // the list, it returns false.
        if (!isValid()) {
            return false;
        }
        if (bookmarks != null) {
            for (CPDFBookmark bookmark : bookmarks) {
                if (bookmark.getPageIndex() == pageIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 在指定位置插入空白页
     *
     * @param index  插入位置的索引
     * @param width  空白页宽
     * @param height 空白页高
     * @return CPDFPage 返回新添加的页
     */
    public CPDFPage insertBlankPage(int index, float width, float height) {
        // After the native insert, the new page's wrapper is fetched first and then every cache is
        // dropped, because indexes after the insertion point have shifted. The returned wrapper is
        // not in the page cache, so the release below leaves it open.
        if (!isValid()) {
            return null;
        }
        if (docPtr == 0 || !nativeInsertPage(docPtr, index, width, height)) {
            return null;
        }
        CPDFPage page = nativeGetPage(docPtr, index);
        if (page == null) {
            return null;
        }
        releaseAllOutlines();
        releaseAllBookmarks();
        releaseAllWatermarks();
        releaseAllPages();
        return page;
    }

    /**
     * pdf 文档插入图片
     */
    public enum PDFDocumentImageMode {
        /**
         * Ids are sent to the native image-insert calls as imageMode.id.
         */
        PDFDocumentImageModeScaleToFill(0),
        PDFDocumentImageModeScaleAspectFit(1),
        PDFDocumentImageModeScaleAspectFill(2),
        PDFDocumentImageModeCenter(3),
        PDFDocumentImageModeTop(4),
        PDFDocumentImageModeBottom(5),
        PDFDocumentImageModeLeft(6),
        PDFDocumentImageModeRight(7),
        PDFDocumentImageModeTopLeft(8),
        PDFDocumentImageModeTopRight(9),
        PDFDocumentImageModeBottomLeft(10),
        PDFDocumentImageModeBottomRight(11),
        ;
        public int id;

        PDFDocumentImageMode(int id) {
            this.id = id;
        }

        /**
         * Unlisted ids fall back to ScaleToFill. This int overload sits beside the generated
         * valueOf(String).
         */
        public static PDFDocumentImageMode valueOf(int id) {
            for (PDFDocumentImageMode mode : values()) {
                if (mode.id == id) {
                    return mode;
                }
            }
            return PDFDocumentImageModeScaleToFill;
        }
    }

    /**
     * 文档插入图片，使用 PDFDocumentImageModeScaleAspectFit 模式
     */
    public CPDFPage insertPageWithImagePath(int index, float pageWidth, float pageHeight, String imagePath) {
        // Same as the five-argument version with ScaleAspectFit.
        return insertPageWithImagePath(index, pageWidth, pageHeight, imagePath, PDFDocumentImageMode.PDFDocumentImageModeScaleAspectFit);
    }

    /**
     * 文档插入图片
     *
     * @param index      接受导入页的索引
     * @param imagePath  图片路径
     * @param pageWidth  添加的空白 page width
     * @param pageHeight 添加的空白 page height
     * @param imageMode  图片适配模式 PDFDocumentImageMode
     * @return CPDFPage 返回新添加的页
     */
    public CPDFPage insertPageWithImagePath(int index, float pageWidth, float pageHeight, String imagePath, PDFDocumentImageMode imageMode) {
        // Follows insertBlankPage: native insert, fetch the new page, drop all caches, return the
        // uncached wrapper. Native failure or a null page returns null.
        if (!isValid()) {
            return null;
        }
        if (docPtr == 0 || !nativeInsertPageWidthImagePath(docPtr, index, pageWidth, pageHeight, imagePath, imageMode.id)) {
            return null;
        }
        CPDFPage page = nativeGetPage(docPtr, index);
        if (page == null) {
            return null;
        }
        releaseAllOutlines();
        releaseAllBookmarks();
        releaseAllWatermarks();
        releaseAllPages();
        return page;
    }

    /**
     * 文档插入图片，使用 PDFDocumentImageModeScaleAspectFit 模式
     */
    public CPDFPage insertPageWithImage(int index, float pageWidth, float pageHeight, int imageIndex) {
        // Same as the five-argument version with ScaleAspectFit.
        return insertPageWithImage(index, pageWidth, pageHeight, imageIndex, PDFDocumentImageMode.PDFDocumentImageModeScaleAspectFit);
    }

    /**
     * 文档插入图片
     *
     * @param index      接受导入页的索引
     * @param imageIndex 图片Index
     * @param pageWidth  添加的空白 page width
     * @param pageHeight 添加的空白 page height
     * @param imageMode  图片适配模式 PDFDocumentImageMode
     * @return CPDFPage 返回新添加的页
     */
    public CPDFPage insertPageWithImage(int index, float pageWidth, float pageHeight, int imageIndex, PDFDocumentImageMode imageMode) {
        // Same sequence as the image-path insert, with an image index in place of a path.
        if (!isValid()) {
            return null;
        }
        if (docPtr == 0 || !nativeInsertPageWithImage(docPtr, index, pageWidth, pageHeight, imageIndex, imageMode.id)) {
            return null;
        }
        CPDFPage page = nativeGetPage(docPtr, index);
        if (page == null) {
            return null;
        }
        releaseAllOutlines();
        releaseAllBookmarks();
        releaseAllWatermarks();
        releaseAllPages();
        return page;
    }

    /**
     * Export annotations to an XFDF file.
     *
     * @param xfdfFilePath The absolute path of the xfdf file.
     * @param pdfFilePath  The absolute path of the export pdf file.
     * @return If the operation succeeded the value will true, otherwise false.
     */
    public boolean exportAnnotations(String xfdfFilePath, String pdfFilePath) {
        // Returns false for an invalid document; otherwise the native side reports success.
        if (!isValid()) {
            return false;
        }
        return nativeExportAnnotations(docPtr, xfdfFilePath, pdfFilePath);
    }

    /**
     * Returns false for an invalid document; the widget export itself is native.
     */
    private boolean exportWidgets(String xfdfFilePath, String pdfFilePath) {
        if (!isValid()) {
            return false;
        }
        return nativeExportWidgets(docPtr, xfdfFilePath, pdfFilePath);
    }

    /**
     * Export custom widgets.
     *
     * @param xfdfFilePath  The absolute path of the xfdf file.
     * @param pdfFilePath   The absolute path of the exported PDF file.
     * @param customWidgets User - defined custom Widgets.
     * @return If the operation succeeded the value will true, otherwise false.
     */
    private boolean exportCustomWidgets(String xfdfFilePath, String pdfFilePath, String[] customWidgets) {
        // Passes the custom widget names on to native code as they are.
        if (!isValid()) {
            return false;
        }
        return nativeExportCustomWidgets(docPtr, xfdfFilePath, pdfFilePath, customWidgets);
    }

    /**
     * On success, each cached page drops its annotation wrappers so the next reads include the
     * imported ones. The page wrappers themselves stay cached.
     */
    public boolean importAnnotations(String xfdfFilePath, String pdfFilePath) {
        if (!isValid()) {
            return false;
        }
        boolean ret = nativeImportAnnotations(docPtr, xfdfFilePath, pdfFilePath);
        if (ret) {
            if (pages != null && pages.size() > 0) {
                for (Map.Entry<Integer, CPDFPage> entry : pages.entrySet()) {
                    CPDFPage cpdfPage = entry.getValue();
                    if (cpdfPage == null) {
                        continue;
                    }
                    cpdfPage.releaseAllAnnotations();
                }
            }
        }
        return ret;
    }

    /**
     * Same annotation-cache reset as importAnnotations after a successful custom-widget import.
     */
    private boolean importCustomWidgets(String xfdfFilePath, String pdfFilePath) {
        if (!isValid()) {
            return false;
        }
        boolean ret = nativeImportCustomWidgets(docPtr, xfdfFilePath, pdfFilePath);
        if (ret) {
            if (pages != null && pages.size() > 0) {
                for (Map.Entry<Integer, CPDFPage> entry : pages.entrySet()) {
                    CPDFPage cpdfPage = entry.getValue();
                    if (cpdfPage == null) {
                        continue;
                    }
                    cpdfPage.releaseAllAnnotations();
                }
            }
        }
        return ret;
    }

    /**
     * Set document info.
     *
     * @param info The document info.
     * @return If the operation succeeded the value will true, otherwise false.
     */
    public boolean setInfo(CPDFInfo info) {
        // Returns false for an invalid document or a null info; the eight fields go to native code
        // in a fixed order.
        if (!isValid() || info == null) return false;
        // this.info is not updated here, because getInfo() always asks the native side.
        return nativeSetInfo(docPtr, info.getTitle(), info.getAuthor(), info.getSubject(), info.getCreator(), info.getProducer(), info.getCreationDate(), info.getModificationDate(), info.getKeywords());
    }

    /**
     * Get Document info.
     *
     * @return The CPDFInfo.
     */
    public CPDFInfo getInfo() {
        // Each call fetches afresh and overwrites the cached field.
        if (!isValid()) {
            return null;
        }
        info = nativeGetInfo(docPtr);
        return info;
    }

    /**
     * Result codes of a load. Non-negative ids come from nativeLoadDocument, while
     * NoReadPermission and some file errors are also returned directly by the Java loaders. toEnum
     * maps any unlisted code to Unknown; for example, 7 becomes Unknown.
     */
    public enum PDFDocumentError {
        PDFDocumentErrorNoReadPermission(-2),
        PDFDocumentNotVerifyLicense(-1),
        PDFDocumentErrorSuccess(0),
        PDFDocumentErrorUnknown(1),
        PDFDocumentErrorFile(2),
        PDFDocumentErrorFormat(3),
        PDFDocumentErrorPassword(4),
        PDFDocumentErrorSecurity(5),
        PDFDocumentErrorPage(6);
        private int id;

        PDFDocumentError(int id) {
            this.id = id;
        }

        public static PDFDocumentError toEnum(int id) {
            for (PDFDocumentError e : values()) {
                if (e.id == id)
                    return e;
            }
            return PDFDocumentErrorUnknown;
        }
    }

    /**
     * 加密权限
     */
    public enum PDFDocumentPermissions {
        /**
         * toEnum maps unlisted native codes to None, the same value returned for an invalid
         * document.
         */
        PDFDocumentPermissionsNone(0),
        PDFDocumentPermissionsUser(1),
        PDFDocumentPermissionsOwner(2);
        public int id;

        PDFDocumentPermissions(int id) {
            this.id = id;
        }

        public static PDFDocumentPermissions toEnum(int id) {
            for (PDFDocumentPermissions permissions : values()) {
                if (permissions.id == id) {
                    return permissions;
                }
            }
            return PDFDocumentPermissionsNone;
        }
    }

    /**
     * 加密算法
     */
    public enum PDFDocumentEncryptAlgo {
        /**
         * toInt exposes the id sent to native code; unlisted codes map to NoEncryptAlgo.
         */
        PDFDocumentRC4(0), PDFDocumentAES128(1), PDFDocumentAES256(2), PDFDocumentNoEncryptAlgo(3);
        private int id;

        PDFDocumentEncryptAlgo(int id) {
            this.id = id;
        }

        public int toInt() {
            return this.id;
        }

        public static PDFDocumentEncryptAlgo toEnum(int id) {
            for (PDFDocumentEncryptAlgo algo : values()) {
                if (algo.id == id)
                    return algo;
            }
            return PDFDocumentNoEncryptAlgo;
        }
    }

    /**
     * 文档类型
     */
    public enum PDFDocumentType {
        /**
         * convertType sends ordinal(), not the type field. The two agree because the ids run 0 to
         * 8 in declaration order.
         */
        PDFType(0),
        PDFTypeA1a(1),
        PDFTypeA1b(2),
        PDFTypeA2a(3),
        PDFTypeA2u(4),
        PDFTypeA2b(5),
        PDFTypeA3a(6),
        PDFTypeA3u(7),
        PDFTypeA3b(8);
        public int type;

        PDFDocumentType(int type) {
            this.type = type;
        }

        /**
         * Unlisted values fall back to plain PDFType.
         */
        public static PDFDocumentType valueOf(int index) {
            for (PDFDocumentType type : values()) {
                if (type.type == index) {
                    return type;
                }
            }
            return PDFType;
        }
    }

    /**
     * Quality numbers for saveAsCompressOptimize, all within its (0, 120] range. valueOf(int) maps
     * any other number to STANDARD; for example, 45 gives STANDARD.
     */
    public enum PDFDocumentCompressLevel {
        MICRO(30),
        STANDARD(60),
        MEDIUM(90),
        HIGH(120);
        public int quality;

        public static PDFDocumentCompressLevel valueOf(int quality) {
            for (PDFDocumentCompressLevel level : values()) {
                if (level.quality == quality) {
                    return level;
                }
            }
            return STANDARD;
        }

        PDFDocumentCompressLevel(int quality) {
            this.quality = quality;
        }
    }

    /**
     * 防篡改签名模式
     */
    public enum PDFDocMdpP {
        /**
         * 签名后的PDF禁止所有修改。
         */
        PDFDocMdpPForbidAllModify(1),
        /**
         * 允许表单填写和添加数字签名。
         */
        PDFDocMdpPAllowFillForm(2),
        /**
         * 允许页面注释、表单填写和另一个签名。
         */
        PDFDocMdpPAllowAnnotation(3);
        /**
         * Sent to native signature writing as mdp.id; valueOf maps unlisted ids to
         * ForbidAllModify.
         */
        public int id;

        PDFDocMdpP(int id) {
            this.id = id;
        }

        public static PDFDocMdpP valueOf(int id) {
            for (PDFDocMdpP type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return PDFDocMdpPForbidAllModify;
        }
    }

    /**
     * True after a save that closed the document or rewrote it elsewhere by path, until the next
     * successful load.
     */
    public boolean shouleReloadDocument() {
        return shouleReloadDocument;
    }

    /**
     * 确保 OutputIntent 目录下的 intent.icc 存在并返回其路径，目录创建失败时返回 "error"
     *
     * @return Output path
     */
    public String checkOutputIntentPath() {
        // The directory sits under the app files directory and is created on first use.
        String outputIntentsPathDir = context.getFilesDir().getAbsolutePath() + File.separator
                + "OutputIntent";
        File file = new File(outputIntentsPathDir);
        if (!file.exists() && !file.mkdirs()) {
            return "error";
        }

        AssetManager assets = context.getAssets();
        try {
            File outPutFile = new File(outputIntentsPathDir, "intent.icc");
            String md5 = MD5Utils.md5(outPutFile);
            // The file is rewritten from the bundled asset only when its digest differs from this
            // fixed value, so an intact copy is reused.
            if (!md5.equals("3947129e0967089c736f91a2989d89d8")) {
                try (InputStream inputStream = assets.open("outputintent" + File.separator +
                        "intent.icc");
                     OutputStream fileOutputStream = new FileOutputStream(outPutFile)) {
                    TFileUtils.copyByStream(inputStream, fileOutputStream);
                }
            }
            // Only reached without an I/O error. On failure "error" is returned instead of the
            // file path.
            outputIntentsPathDir = outPutFile.getAbsolutePath();
        } catch (IOException | CPDFDocumentException e) {
            e.printStackTrace();
            return "error";
        }
        return outputIntentsPathDir;
    }

    /**
     * Refuses when a password is known, then converts using the output intent path. If that path
     * could not be prepared, the string "error" is what native code receives.
     */
    public boolean convertType(PDFDocumentType type) {
        if (!isValid()) {
            return false;
        }
        if (!TextUtils.isEmpty(getPassword())) {
            return false;
        }
        return nativeConvertType(docPtr, type.ordinal(), checkOutputIntentPath());
    }

    /**
     * Maps unlisted native values to plain PDFType.
     */
    public PDFDocumentType getType() {
        return PDFDocumentType.valueOf(nativeGetType(docPtr));
    }


    /**
     * 保存类型
     */
    public enum PDFDocumentSaveType {
        /**
         * Ids go to native saves. Incremental is the only type that leaves the document open after
         * a descriptor save.
         */
        PDFDocumentSaveIncremental(1), PDFDocumentSaveNoIncremental(2), PDFDocumentSaveRemoveSecurity(3);
        private int id;

        PDFDocumentSaveType(int id) {
            this.id = id;
        }
    }

    /**
     * Background, Bates and header/footer getters return a fresh native object on each call, or
     * null for an invalid document.
     */
    public CPDFBackground getBackground() {
        if (!isValid()) {
            return null;
        }
        return nativeGetBackground(docPtr);
    }

    public CPDFBates getBates() {
        if (!isValid()) {
            return null;
        }
        return nativeGetBates(docPtr);
    }

    public CPDFHeaderFooter getHeaderFooter() {
        if (!isValid()) {
            return null;
        }
        return nativeGetHeaderFooter(docPtr);
    }

    /**
     * The whole extraction holds the page lock, so code synchronized on it waits until the
     * extraction finishes. The listener is called with page index, image index and total count and
     * returns a string to native code.
     */
    public boolean extractImage(String path, ExtractImageListener listener) {
        if (!isValid()) {
            return false;
        }
        synchronized (CPDFPage.lockObj) {
            return nativeExtractImage(docPtr, path, listener);
        }
    }

    /**
     * Same as the whole-document extraction but limited to the given page indexes.
     */
    public boolean extractImage(String path, int[] pageIndexArray, ExtractImageListener listener) {
        if (!isValid()) {
            return false;
        }
        synchronized (CPDFPage.lockObj) {
            return nativeExtractImage(docPtr, path, pageIndexArray, listener);
        }
    }

    /**
     * Returns false for an invalid document; otherwise the native side decides.
     */
    public boolean isImageDoc() {
        if (!isValid()) {
            return false;
        }
        return nativeIsImageDoc(docPtr);
    }

    /**
     * 获取页码 label
     *
     * @param pageIndex
     * @return
     */
    public String getPageLabel(int pageIndex) {
        // Returns null for an invalid document; the index is not range-checked here.
        if (!isValid()) {
            return null;
        }
        return nativeGetPageLabel(docPtr, pageIndex);
    }

    /**
     * The previous cached root is released before a new one replaces it, so only one root wrapper
     * is held.
     */
    public CPDFOutline newOutlineRoot() {
        if (!isValid()) {
            return null;
        }
        if (outlineRoot != null) {
            outlineRoot.release();
        }
        outlineRoot = nativeNewOutlineRoot(docPtr);
        return outlineRoot;
    }

    /**
     * Fetched once and cached until releaseAllOutlines or close.
     */
    public CPDFOutline getOutlineRoot() {
        if (!isValid()) {
            return null;
        }
        if (outlineRoot != null) {
            return outlineRoot;
        }
        outlineRoot = nativeGetOutlineRoot(docPtr);
        return outlineRoot;
    }

    /**
     * 交换页面
     *
     * @param fromPageIndex
     * @param toPageIndex
     * @return
     */
    public boolean exchangePage(int fromPageIndex, int toPageIndex) {
        // Equal indexes return true without a native call. A successful swap drops every cache,
        // because page positions changed.
        if (!isValid()) {
            return false;
        }
        if (fromPageIndex == toPageIndex)
            return true;
        boolean ret = nativeExchangePage(docPtr, fromPageIndex, toPageIndex);
        if (ret) {
            releaseAllOutlines();
            releaseAllBookmarks();
            releaseAllWatermarks();
            releaseAllPages();
            return true;
        }
        return false;
    }

    /**
     * 移除页面
     *
     * @param pageIndexes
     * @return
     */
    public boolean removePages(int[] pageIndexes) {
        // Sorts the caller's array in place, then removes from the highest index down so earlier
        // removals do not shift later ones. For example, [2, 0, 5] becomes [0, 2, 5] and is
        // removed as 5, 2, 0. It stops at the first failure and returns false, but caches are
        // dropped either way, since some pages may already be gone.
        if (pageIndexes == null || pageIndexes.length <= 0) {
            return false;
        }
        if (!isValid()) {
            return false;
        }
        boolean ret = false;
        Arrays.sort(pageIndexes);
        for (int i = pageIndexes.length - 1; i >= 0; i--) {
            ret = nativeRemovePage(docPtr, pageIndexes[i]);
            if (!ret) {
                break;
            }
        }
        releaseAllOutlines();
        releaseAllBookmarks();
        releaseAllWatermarks();
        releaseAllPages();
        return ret;
    }

    /**
     * 在某个位置添加一页
     * <p>
     * 如果调用 copyPage() 生成需要插入的 page，为了防止内存残留，insert page 方法不会将新建的 page 插入到 pagePool,
     * 需要手动添加，且记得调用 releaseAllOutlines() releaseAllBookmarks() releaseAllWatermarks() 方法
     *
     * @param page
     * @param toPageIndex
     * @return
     */
    public boolean addPage(CPDFPage page, int toPageIndex) {
        // Performs only the native insert. It releases no cache, so cached page wrappers keep
        // their old indexes until the caller releases them.
        if (!isValid()) {
            return false;
        }
        if (page == null || !page.isValid()) {
            return false;
        }
        synchronized (CPDFPage.lockObj) {
            return nativeAddPage(docPtr, page.getPagePtr(), toPageIndex);
        }
    }

    /**
     * 从另一个文档导入页面到当前文档
     *
     * @param document
     * @param fromStartPageIndex
     * @param fromEndPageIndex
     * @param importToPageIndex
     * @return
     */
    public boolean importPages(CPDFDocument document, int fromStartPageIndex, int fromEndPageIndex, int importToPageIndex) {
        // The destination may equal the page count, which appends. The zero-based inclusive range
        // becomes a one-based sequence; for example, 0 to 2 becomes "1-3".
        if (!isValid() || document == null) {
            return false;
        }
        if (importToPageIndex > getPageCount()) {
            return false;
        }
        if (fromStartPageIndex > fromEndPageIndex) {
            return false;
        }
        String pageSeq = String.format("%d-%d", fromStartPageIndex + 1, fromEndPageIndex + 1);
        boolean ret = nativeImportPages(docPtr, document, pageSeq, importToPageIndex);
        if (ret) {
            releaseAllOutlines();
            releaseAllBookmarks();
            releaseAllWatermarks();
            releaseAllPages();
            return true;
        }
        return false;
    }

    /**
     * Indexes are joined in the given order, one-based; for example, {0, 4, 7} becomes "1,5,8".
     * Duplicates are passed through as given.
     */
    public boolean importPages(CPDFDocument document, int[] selectedPageIndexs, int importToPageIndex) {
        if (!isValid() || document == null) {
            return false;
        }
        if (importToPageIndex > getPageCount()) {
            return false;
        }
        if (selectedPageIndexs == null || selectedPageIndexs.length <= 0) {
            return false;
        }
        StringBuilder pageSeq = new StringBuilder();
        int size = selectedPageIndexs.length;
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                pageSeq.append(",");
            }
            pageSeq.append(selectedPageIndexs[i] + 1);
        }
        boolean ret = nativeImportPages(docPtr, document, pageSeq.toString(), importToPageIndex);
        if (ret) {
            releaseAllOutlines();
            releaseAllBookmarks();
            releaseAllWatermarks();
            releaseAllPages();
            return true;
        }
        return false;
    }

    /**
     * 将某页移动到某个位置
     *
     * @param fromPageIndex
     * @param toPageIndex
     * @return
     */
    public boolean movePage(int fromPageIndex, int toPageIndex) {
        if (!isValid()) {
            return false;
        }
        if (fromPageIndex == toPageIndex)
            return true;
        boolean ret = nativeMovePage(docPtr, fromPageIndex, toPageIndex);
        if (ret) {
            releaseAllOutlines();
            releaseAllBookmarks();
            releaseAllWatermarks();
            releaseAllPages();
            return true;
        }
        return false;
    }

    /**
     * 创建水印
     *
     * @param type
     * @return
     */
    public CPDFWatermark createWatermark(CPDFWatermark.Type type) {
        // The new wrapper is tracked so releaseAllWatermarks can release it.
        if (!isValid()) {
            return null;
        }
        CPDFWatermark watermark = nativeCreateWatermark(docPtr, type.id);
        if (watermark == null) {
            return null;
        }
        watermarks.add(watermark);
        return watermark;
    }

    /**
     * 获取指定水印
     *
     * @return
     */
    public CPDFWatermark getWatermark(int index) {
        // The index is bounded by the native count; each call tracks a new wrapper.
        if (!isValid()) {
            return null;
        }
        if (index < 0 || index >= getWatermarkCount()) {
            return null;
        }
        CPDFWatermark watermark = nativeGetWatermark(docPtr, index);
        if (watermark == null) {
            return null;
        }
        watermarks.add(watermark);
        return watermark;
    }

    /**
     * 获取水印数量
     *
     * @return
     */
    public int getWatermarkCount() {
        // Returns 0 for an invalid document.
        if (!isValid()) {
            return 0;
        }
        return nativeGetWatermarkCount(docPtr);
    }

    /**
     * 移除所有 signStamp
     */
    public boolean removeAllSignStamps() {
        // Each page drops its sign stamps and then its signs. The loop stops at the first page
        // that fails, and pages before it stay changed.
        if (!isValid()) {
            return false;
        }
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            CPDFPage pdfPage = pageAtIndex(i);
            if (pdfPage == null) {
                return false;
            }
            if (!pdfPage.removeAllSignStamps() || !pdfPage.removeAllSign()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 移除所有Form注解
     */
    public boolean removeAllFormAnnotations() {
        // Runs page by page and stops at the first failure; earlier pages keep their changes.
        if (!isValid()) {
            return false;
        }
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            CPDFPage pdfPage = pageAtIndex(i);
            if (!pdfPage.removeAllFormAnnotations()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 拍平所有注解
     */
    public boolean flattenAllPages(CPDFPage.PDFFlattenOption flattenOption) {
        // Flattens page by page with the same option and stops at the first failure.
        if (!isValid()) {
            return false;
        }
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            CPDFPage pdfPage = pageAtIndex(i);
            if (!pdfPage.flatten(flattenOption)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 应用所有页面的密文标记
     */
    public boolean applyRedactions() {
        // Applies redactions page by page and stops at the first failure, leaving earlier pages
        // redacted.
        if (!isValid()) {
            return false;
        }
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            CPDFPage pdfPage = pageAtIndex(i);
            if (!pdfPage.applyRedactions()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取 DocPtr 地址
     *
     * @return
     */
    public long getDocPtr() {
        // Returns 0 for an invalid document, the same value isValid tests.
        if (!isValid()) {
            return 0;
        }
        return docPtr;
    }

    /**
     * 移除所有注释
     *
     * @return
     */
    public boolean removeAllAnnotations() {
        // Clears annotations page by page and stops at the first failure.
        if (!isValid()) {
            return false;
        }
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            CPDFPage cpdfPage = pageAtIndex(i);
            if (!cpdfPage.removeAllAnnotations()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 复位表单
     *
     * @return
     */
    public boolean resetAllForm() {
        // The lock is taken per page, so other threads synchronized on it can run between pages.
        if (!isValid()) {
            return false;
        }
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            synchronized (CPDFPage.lockObj) {
                CPDFPage pdfPage = pageAtIndex(i);
                if (pdfPage == null) {
                    return false;
                }
                if (!pdfPage.resetAllForm()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 删除所有书签
     */
    public void releaseAllBookmarks() {
        // Runs only when the list is non-empty; it releases each bookmark and drops the list, so
        // the next getBookmarks reloads from native code.
        if (bookmarks != null && bookmarks.size() > 0) {
            for (CPDFBookmark bookmark : bookmarks) {
                bookmark.release();

            }
            bookmarks.clear();
            bookmarks = null;
        }
    }

    /**
     * 删除所有大纲
     */
    public void releaseAllOutlines() {
        // Releases the cached root under the page lock and forgets it, so getOutlineRoot refetches
        // it.
        if (outlineRoot != null) {
            synchronized (CPDFPage.lockObj) {
                outlineRoot.release();
                outlineRoot = null;
            }
        }
    }

    /**
     * 删除所有水印
     */
    public void releaseAllWatermarks() {
        // Each release runs under the page lock. The list is emptied but kept, so createWatermark
        // can keep adding to it.
        if (watermarks != null && watermarks.size() > 0) {
            for (CPDFWatermark watermark : watermarks) {
                if (watermark != null) {
                    synchronized (CPDFPage.lockObj) {
                        watermark.release();

                    }
                }
            }
            watermarks.clear();
        }
    }


    /**
     * Empties the cache but keeps the array and its capacity.
     */
    private void clearSignaturesArr() {
        if (signatures == null) return;
        signatures.clear();
    }

    /**
     * 删除所有 page
     */
    public void releaseAllPages() {
        // Each cached page is closed under the page lock and the map is emptied. Wrappers that
        // callers still hold become invalid, and pageAtIndex fetches new ones.
        if (pages != null && pages.size() > 0) {
            for (Map.Entry<Integer, CPDFPage> entry : pages.entrySet()) {
                CPDFPage page = entry.getValue();
                if (page == null) {
                    continue;
                }
                synchronized (CPDFPage.lockObj) {
                    page.close();
                }
            }
            pages.clear();
        }
    }

    /**
     * 结束所有已加载页面的文本编辑
     */
    public void releaseTextEdit() {
        // Ends editing only on cached pages that are still valid; pages never fetched are not
        // touched.
        if (pages != null && !pages.isEmpty()) {
            for (Map.Entry<Integer, CPDFPage> entry : pages.entrySet()) {
                CPDFPage page = entry.getValue();
                if (page == null || !page.isValid()) {
                    continue;
                }
                synchronized (CPDFPage.lockObj) {
                    page.endEdit();
                }
            }
        }
    }

    /**
     * Scans pages in order for the signature widget that matches the signature and stops at the
     * first match. Native removal runs whether or not a widget was found. On success, the form is
     * reset and the listener told only when a widget matched, and the signature cache is cleared.
     */
    public boolean removeSignature(CPDFSignature signature, boolean bufSaveOrSaveAs, SignatureRemoveListener listener) {
        if (signature == null || !signature.isValid()) {
            return false;
        }
        boolean found = false;
        CPDFSignatureWidget widget = null;
        for (int i = 0; i < getPageCount(); i++) {
            // pageAtIndex loads every scanned page into the page cache as a side effect.
            for (CPDFAnnotation annotation : pageAtIndex(i).getAnnotations()) {
                if (!(annotation instanceof CPDFSignatureWidget)) continue;
                widget = (CPDFSignatureWidget) annotation;
                found = widget.checkSignatureToWidget(signature);
                if (found) break;
            }
            if (found) {
                break;
            }
        }

        boolean ret = nativeRemoveSignature(docPtr, signature.getSignaturePtr(), bufSaveOrSaveAs);
        if (ret) {
            if (found) {
                widget.resetForm();
                if (listener != null) {
                    listener.onSignatureRemove(widget);
                }
            }
            clearSignaturesArr();
        }
        return ret;
    }

    /**
     * Called by the extraction with page index, image index and total image count; the returned
     * string goes back to native code.
     */
    public interface ExtractImageListener {
        String extractImageCallback(int pageIndex, int imageIndex, int totalImage);
    }

    /**
     * Called after a successful removal, with the widget whose form was just reset.
     */
    public interface SignatureRemoveListener {
        void onSignatureRemove(CPDFSignatureWidget widget);
    }

    /**
     * Returns a new native handle, or 0 on failure, which createDocument turns into null.
     */
    private native static long nativeCreateDocument();

    private native long nativeAddBookmark(long documentPtr, int pageIndex, String title, String date);

    private native boolean nativeAddPage(long docPtr, long pagePtr, int index);

    private native boolean nativeCanSaveIncrementally(long documentPtr);

    private native boolean nativeCheckOwnerPassword(long documentPtr, String password);

    private native boolean nativeCheckOwnerUnlocked(long documentPtr);

    private native boolean nativeCheckPassword(long documentPtr, String password, boolean isOwnerpwd);

    private native boolean nativeClose(long documentPtr);

    private native boolean nativeConvertType(long documentPtr, int type, String outputIntentPath);

    private native CPDFPage nativeCopyPage(long docPtr, int index);

    private native CPDFWatermark nativeCreateWatermark(long docPtr, int type);

    private native boolean nativeExchangePage(long docPtr, int fromPageIndex, int toPageIndex);

    private native boolean nativeExportAnnotations(long docPtr, String xfdfFilePath, String pdfFilePath);

    private native boolean nativeExportCustomWidgets(long docPtr, String xfdfFilePath, String pdfFilePath, String[] filterList);

    private native boolean nativeExportWidgets(long docPtr, String xfdfFilePath, String pdfFilePath);

    private native boolean nativeExtractImage(long docPtr, String path, ExtractImageListener listener);

    private native boolean nativeExtractImage(long docPtr, String path, int[] pageArray, ExtractImageListener listener);

    private native CPDFBackground nativeGetBackground(long docPtr);

    private native CPDFBates nativeGetBates(long docPtr);

    private native CPDFBookmark[] nativeGetBookmarks(long documentPtr);

    private native String nativeGetBuildTag();

    private native int nativeGetEncryptAlgorithm(long documentPtr);

    private native CPDFHeaderFooter nativeGetHeaderFooter(long docPtr);

    private native CPDFInfo nativeGetInfo(long documentPtr);

    private native int nativeGetMajorVersion();

    private native int nativeGetMinorVersion();

    private native CPDFOutline nativeGetOutlineRoot(long docPtr);

    private native CPDFPage nativeGetPage(long docPtr, int index);

    private native int nativeGetPageCount(long documentPtr);

    private native int nativeGetPageIndex(long docPtr, CPDFPage page);

    private native String nativeGetPageLabel(long docPtr, int pageIndex);

    private native RectF nativeGetPageSize(long docPtr, int index);

    private native String nativeGetPassword(long documentPtr);

    private native CPDFSignature nativeGetPdfSignature(long documentPtr, int index);

    private native int nativeGetPermissions(long documentPtr);

    private native CPDFDocumentPermissionInfo nativeGetPermissionsInfo(long documentPtr);

    private native int nativeGetReVersion();

    private native int nativeGetSignatureCount(long documentPtr);

    private native int nativeGetType(long documentPtr);

    private native CPDFWatermark nativeGetWatermark(long docPtr, int index);

    private native int nativeGetWatermarkCount(long docPtr);

    private native boolean nativeHasRepaired(long documentPtr);

    private native boolean nativeImportAnnotations(long docPtr, String xfdfFilePath, String pdfFilePath);

    private native boolean nativeImportCustomWidgets(long docPtr, String xfdfFilePath, String pdfFilePath);

    private native boolean nativeImportPages(long docPtr, CPDFDocument document, String pageSeq,
                                             int importToPageIndex);

    private native boolean nativeInsertPage(long docPtr, int index, float pageWidth, float pageHeight);

    private native boolean nativeInsertPageWidthImagePath(long docPtr, int index, float pageWidth,
                                                          float pageHeight, String imagePath, int mode);

    private native boolean nativeInsertPageWithImage(long docPtr, int index, float pageWidth,
                                                     float pageHeight, int imageIndex, int mode);

    private native boolean nativeIsDirty(long documentPtr);

    private native boolean nativeIsEncrypted(long documentPtr);

    private native boolean nativeIsImageDoc(long docPtr);

    private native boolean nativeIsLocked(long documentPtr);

    /**
     * Takes no document handle; its int result is mapped through PDFDocumentError.toEnum.
     */
    private native int nativeLoadDocument(int fd, String password);

    private native boolean nativeMovePage(long docPtr, int fromPageIndex, int toPageIndex);

    private native CPDFOutline nativeNewOutlineRoot(long docPtr);

    private native CPDFSignature nativePdfSignatureByWidget(long documentPtr);

    private native boolean nativeRemoveBookmark(long documentPtr, int pageIndex);

    private native boolean nativeRemovePage(long docPtr, int index);

    private native boolean nativeRemoveSignature(long documentPtr, long signaturePtr, boolean bufSaveOrSaveAs);

    private native boolean nativeSaveAsByFilePath(long documentPtr, String filePath, int type, boolean fontSubset);

    private native boolean nativeSaveAsCompressOptimize(long docPtr, int quality, int fd);
    /**
     * type receives PDFDocumentSaveType.id; the descriptor is supplied by the caller.
     */
    private native boolean nativeSaveAsCopy(long documentPtr, int fileDescriptor, int type, boolean fontSubset);

    private native boolean nativeSetEncryptAlgorithm(long documentPtr, int algorithm);

    private native boolean nativeSetInfo(long docPtr, String title, String author, String subject,
                                         String creator, String producer, String creationDate, String modifiedDate, String keywords);

    private native boolean nativeSetOwnerPassword(long documentPtr, String password);

    private native boolean nativeSetPermissionsInfo(long docPtr, boolean anAllowsPrinting,
                                                    boolean anAllowsHighQualityPrinting, boolean anAllowsCopying,
                                                    boolean anAllowsDocumentChanges, boolean anAllowsDocumentAssembly,
                                                    boolean anAllowsCommenting, boolean anAllowsFormFieldEntry);

    private native boolean nativeSetUserPassword(long documentPtr, String password);

    private native boolean nativeWriteSignatureToPath(long docPtr, long annotPtr, String filePath, String reason,
                                                      String location, String contact, String date, String issuser, int mdp);

    private native boolean nativeWriteSignatureFdToPath(long docPtr, long annotPtr, int fd, String filePath, String reason,
                                                        String location, String contact, String date, int mdp);

    /**
     * Turns the path into a file Uri, opens it "rw" and uses the descriptor save. A success there
     * closes this document. Preparation failures throw INVALID_PARAMETER, and reusing the open
     * file's path throws CANNOT_SAVEAS_CURRENTFILE.
     */
    private boolean fontSubsetSaveAs(String absolutePath, boolean isRemovePwd, boolean fontSubset) throws CPDFDocumentException {
        if (!isValid()) {
            return false;
        }
        if (!TFileUtils.checkAndCreateWritableFile(absolutePath)) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.INVALID_PARAMETER);
        }
        if (TextUtils.equals(absolutePath, this.absolutePath)) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_SAVEAS_CURRENTFILE);
        }
        File file = new File(absolutePath);
        UriFile uriFile = UriFile.fromFile(file);
        Uri uri = uriFile.getUri();
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            return save(pfd.getFd(), isRemovePwd ? PDFDocumentSaveType.PDFDocumentSaveRemoveSecurity : PDFDocumentSaveType.PDFDocumentSaveNoIncremental, fontSubset);
        } catch (FileNotFoundException e) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.FILE_NOT_FOUND);
        } catch (SecurityException e) {
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_WRITE);
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean saveAsCopyByIncreamental() throws CPDFDocumentException {
        // The temporary name joins the current time in milliseconds and the file name, as in
        // "save-<millis>-<fileName>", in the cache directory.
        File file = TFileUtils.createWritableFile(context.getCacheDir().getAbsolutePath(), String.format("save-%d-%s", System.currentTimeMillis(), fileName));
        if (file == null) {
            return false;
        }
        UriFile uriFile = UriFile.fromFile(file);
        boolean ret = false;
        Uri uri = uriFile.getUri();
        //已经创建好 file 和 uri
        try {
            //copy 文件到 file
            ret = TFileUtils.copyByUri(context, this.uri, uri);
        } catch (CPDFDocumentException e) {
            if (file != null && file.exists()) {
                file.delete();
            }
            throw e;
        }
        if (!ret) {
            return ret;
        }
        ParcelFileDescriptor pfd = null;
        try {
            pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
            // Incremental writes into the temporary copy, so the document stays open.
            ret = save(pfd.getFd(), PDFDocumentSaveType.PDFDocumentSaveIncremental);
            if (!ret) {
                return ret;
            }
        } catch (FileNotFoundException e) {
            if (file != null && file.exists()) {
                file.delete();
            }
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.FILE_NOT_FOUND);
        } catch (SecurityException e) {
            if (file != null && file.exists()) {
                file.delete();
            }
            throw new CPDFDocumentException(CPDFDocumentException.ErrType.CANNOT_WRITE);
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The updated copy is written back over the source Uri and the temporary file is deleted.
        ret = TFileUtils.copyByUri(context, uri, this.uri);
        if (file != null && file.exists()) {
            file.delete();
        }
        return ret;
    }

    /**
     * Writes the full save into a cache file through saveAs, then copies it over uri. The
     * temporary Uri differs from uri, so the same-file check in saveAs passes. saveAs closes this
     * document on success, so the copy back reads only the temporary file.
     */
    private boolean saveByTempFile(PDFDocumentSaveType type, boolean fontSubset) throws CPDFDocumentException {
        File file = TFileUtils.createWritableFile(context.getCacheDir().getAbsolutePath(),
                String.format("save-%d-%s", System.currentTimeMillis(), fileName));
        if (file == null) {
            return false;
        }
        UriFile uriFile = UriFile.fromFile(file);
        boolean ret = false;
        Uri uri = uriFile.getUri();
        try {
            // The remove-security type turns on the saveAs remove flag; the other types write a
            // plain full copy.
            ret = saveAs(uri, type == PDFDocumentSaveType.PDFDocumentSaveRemoveSecurity, fontSubset);
        } catch (CPDFDocumentException e) {
            if (file != null && file.exists()) {
                file.delete();
            }
            throw e;
        }
        if (!ret) {
            return ret;
        }
        // The temporary file is deleted after the copy back, whatever that copy returns.
        ret = TFileUtils.copyByUri(context, uri, this.uri);
        if (file != null && file.exists()) {
            file.delete();
        }
        return ret;
    }

    /**
     * 根据绝对路径加载本地 pdf 文件
     *
     * @param uri
     * @param absoltePath
     * @param password
     * @return
     */
    private PDFDocumentError loadByAbsolutePath(Uri uri, String absoltePath, String password) {
        // An empty path fails with ErrorFile. fileName and absolutePath are stored before opening,
        // so they stay set even when the load fails.
        if (TextUtils.isEmpty(absoltePath)) {
            return PDFDocumentError.PDFDocumentErrorFile;
        }
        File file = new File(absoltePath);
        UriFile uriFile = UriFile.fromFile(file);
        this.fileName = uriFile.getName();
        this.absolutePath = absoltePath;
        // A caller Uri that TFileUtils reports as writable is kept and marked writable. Otherwise
        // the Uri is derived from the path and its writability checked again.
        if (uri == null || !TFileUtils.isCanWrite(context, uri)) {
            this.uri = TFileUtils.toUri(absoltePath);
            isCanWrite = TFileUtils.isCanWrite(context, this.uri);
        } else {
            this.uri = uri;
            isCanWrite = true;
        }
        try {
            // Opened read-only for loading; saves open their own "rw" descriptors later.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(this.uri, "r");
            if (pfd == null) return PDFDocumentError.PDFDocumentErrorNoReadPermission;
            return open(pfd.detachFd(), password);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return PDFDocumentError.PDFDocumentErrorFile;
        } catch (SecurityException e) {
            return PDFDocumentError.PDFDocumentErrorNoReadPermission;
        }
    }

    /**
     * 根据 uri 加载 pdf 文件
     *
     * @param uri
     * @param password
     * @param isCanWrite
     * @return
     */
    private PDFDocumentError loadByUri(Uri uri, String password, boolean isCanWrite) {
        // Stores the name, a possibly empty path, the Uri and the writability chosen by the
        // caller, then loads through a read-only descriptor. A null descriptor or
        // SecurityException gives NoReadPermission, and FileNotFoundException gives ErrorFile.
        UriFile uriFile = UriFile.fromUri(context, uri);
        this.fileName = uriFile.getName();

        this.absolutePath = TFileUtils.toPath(context, uri);
        this.uri = uri;
        this.isCanWrite = isCanWrite;
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(this.uri, "r");
            if (pfd == null) return PDFDocumentError.PDFDocumentErrorNoReadPermission;
            return open(pfd.detachFd(), password);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return PDFDocumentError.PDFDocumentErrorFile;
        } catch (SecurityException e) {
            return PDFDocumentError.PDFDocumentErrorNoReadPermission;
        }

    }

}
