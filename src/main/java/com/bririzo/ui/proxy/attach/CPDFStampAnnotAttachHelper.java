/*
 * On a press, places a stamp annotation of the kind chosen in the stamp attributes at the touch
 * point, then switches the reader back to browse mode. onInit must run and setPDFPage must supply
 * a page before any event is handled. Each touch event first recomputes defaultWidth from the
 * current view sizes. Only ACTION_DOWN then creates the annotation, sizes its rectangle for the
 * stamp type and the page rotation, converts it to page coordinates and adds it to the page view.
 * Each failure path after creation deletes the new annotation, and every path of onTouchEvent
 * returns false.
 */
package com.bririzo.ui.proxy.attach;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.MotionEvent;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFStampAnnotation;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.ui.attribute.CPDFReaderAttribute;
import com.bririzo.ui.attribute.CPDFStampAttr;
import com.bririzo.ui.reader.CPDFPageView;
import com.bririzo.ui.reader.CPDFReaderView;

import java.io.File;

public class CPDFStampAnnotAttachHelper implements IAnnotAttachHelper {

    protected CPDFReaderView readerView;
    protected CPDFPageView pageView;
    protected CPDFReaderAttribute readerAttribute;

    protected CPDFPage tpdfPage;
    /**
     * Side length in unzoomed page units; it stays 100 until all four view sizes are positive, and
     * after that it is recomputed on every event.
     */
    private float defaultWidth = 100.f;

    @Override
    public void onDraw(Canvas canvas) {
    }

    @Override
    public void onInit(CPDFReaderView readerView, CPDFPageView pageView) {
        this.readerView = readerView;
        this.pageView = pageView;
        this.readerAttribute = readerView.getReaderAttribute();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(readerView == null || pageView == null || tpdfPage == null) return false;

        // When any view size is still zero, the previous defaultWidth is kept.
        if (readerView.getWidth() > 0 &&
                readerView.getHeight() > 0 &&
                pageView.getWidth() > 0 &&
                pageView.getHeight() > 0) {
            // A portrait page view is sized from widths and a landscape one from heights: widths
            // 1080 and 1000 at scale 2 give 1000 / 8 / 2 = 62.5.
            if (pageView.getWidth() < pageView.getHeight()) {
                defaultWidth = Math.min(readerView.getWidth(), pageView.getWidth()) / 8 / pageView.getScaleValue();
            } else {
                defaultWidth = Math.min(readerView.getHeight(), pageView.getHeight()) / 8 / pageView.getScaleValue();
            }
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // The annotation exists on the page from here on, so every later failure must delete
            // it.
            CPDFStampAnnotation stampAnnotation = (CPDFStampAnnotation) tpdfPage.addAnnot(CPDFAnnotation.Type.STAMP);

            if(stampAnnotation != null && stampAnnotation.isValid()) {
                // Paired with enableListenAttrChanged after the annotation is added to the page
                // view, so the setup calls in between are bracketed by the two.
                stampAnnotation.disableListenAttrChanged(false);
            } else {
                return false;
            }

            CPDFStampAttr stampAttr = readerAttribute.getAnnotAttribute().getStampAttr();

            RectF rect;
            // Dividing by the scale puts the touch point in the same unzoomed space as
            // defaultWidth and getPageNoZoomSize.
            float x = event.getX() / pageView.getScaleValue();
            float y = event.getY() / pageView.getScaleValue();
            // The page rotation picks which corner the new rectangle grows from, and which side
            // the fixed width is applied to.
            int rotate = tpdfPage.getRotation();
            switch (stampAttr.getStampType()) {
                case STANDARD_STAMP:
                    RectF pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pageRectF.isEmpty()) { tpdfPage.deleteAnnotation(stampAnnotation); return false; }
                    // Setting the standard stamp gives the annotation a rectangle of its own,
                    // whose proportions are read below to keep the stamp's aspect ratio.
                    stampAnnotation.setStandardStamp(stampAttr.getStandardStamp());
                    RectF annotRect = stampAnnotation.getRect();
                    // Converted into view-layout coordinates so that its width and height are
                    // measured in the same orientation as x and y.
                    RectF annotRectCorrect = tpdfPage.convertRectFromPage(readerView.isCropMode(), pageRectF.width(), pageRectF.height(), annotRect);
                    annotRect.set(annotRectCorrect);
                    float width = defaultWidth;
                    CPDFStampAnnotation.StandardStamp standardStamp = stampAttr.getStandardStamp();
                    // These five stamps are placed at a quarter of the default width.
                    if (standardStamp == CPDFStampAnnotation.StandardStamp.ACCEPTED ||
                            standardStamp == CPDFStampAnnotation.StandardStamp.REJECTED ||
                            standardStamp == CPDFStampAnnotation.StandardStamp.PRIVATEACCEPTED ||
                            standardStamp == CPDFStampAnnotation.StandardStamp.PRIVATEREJECTED ||
                            standardStamp == CPDFStampAnnotation.StandardStamp.PRIVATERADIOMARK) {
                        width = defaultWidth / 4;
                    }
                    // Here the rectangle's top-left is always the touch point; at 90 and 270 the
                    // fixed length is the height and the width follows the ratio. At rotation 0,
                    // width 60 and a 200×50 stamp give (x, y, x+60, y+15).
                    if (stampAnnotation.isAllowCorrectAnnotationAp()) {
                        switch (rotate) {
                            case 0:
                                annotRect.set(x, y, x + width, y + width *
                                        Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 90:
                                annotRect.set(x, y, x + width *
                                        Math.abs(annotRect.width() / annotRect.height()), y + width);
                                break;
                            case 180:
                                annotRect.set(x, y, x + width, y + width *
                                        Math.abs(annotRect.height() / annotRect.width())
                                );
                                break;
                            case 270:
                                annotRect.set(x, y, x + width *
                                        Math.abs(annotRect.width() / annotRect.height()), y + width);
                                break;
                        }
                    } else {
                        // Here the rectangle grows from the touch point in a direction set by the
                        // rotation: right and down at 0, left and down at 90, left and up at 180,
                        // right and up at 270. Any other rotation leaves the converted rectangle
                        // unchanged.
                        switch (rotate) {
                            case 0:
                                annotRect.set(x, y, x + width,
                                        y + width * Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 90:
                                annotRect.set(x - width * Math.abs(annotRect.width() / annotRect.height()),
                                        y,
                                        x,
                                        y + width);
                                break;
                            case 180:
                                annotRect.set(x - width,
                                        y - width * Math.abs(annotRect.height() / annotRect.width()),
                                        x,
                                        y
                                );
                                break;
                            case 270:
                                annotRect.set(
                                        x,
                                        y - width,
                                        x + width * Math.abs(annotRect.width() / annotRect.height()),
                                        y
                                );
                                break;
                        }
                    }
                    // Converted back to page coordinates before it is stored, matching the
                    // conversion made before the rotation cases.
                    annotRectCorrect = tpdfPage.convertRectToPage(readerView.isCropMode(), pageRectF.width(), pageRectF.height(), annotRect);
                    annotRect.set(annotRectCorrect);
                    stampAnnotation.setRect(annotRect);
                    stampAnnotation.updateAp();
                    break;
                // Follows the same steps as the standard stamp, but always at the full
                // defaultWidth.
                case TEXT_STAMP:
                    RectF textpageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (textpageRect.isEmpty()) { tpdfPage.deleteAnnotation(stampAnnotation); return false; }
                    stampAnnotation.setTextStamp(stampAttr.getTextStamp());
                    annotRect = stampAnnotation.getRect();
                    annotRectCorrect = tpdfPage.convertRectFromPage(readerView.isCropMode(), textpageRect.width(), textpageRect.height(), annotRect);
                    annotRect.set(annotRectCorrect);
                    if (stampAnnotation.isAllowCorrectAnnotationAp()) {
                        switch (rotate) {
                            case 0:
                                annotRect.set(x, y, x + defaultWidth, y + defaultWidth *
                                        Math.abs(annotRect.height() / annotRect.width()));
                                break;
                            case 90:
                                annotRect.set(x, y, x + defaultWidth *
                                        Math.abs(annotRect.width() / annotRect.height()), y + defaultWidth);
                                break;
                            case 180:
                                annotRect.set(x, y, x + defaultWidth, y + defaultWidth *
                                        Math.abs(annotRect.height() / annotRect.width())

                                );
                                break;
                            case 270:
                                annotRect.set(x, y, x + defaultWidth *
                                        Math.abs(annotRect.width() / annotRect.height()), y + defaultWidth);
                                break;
                        }
                    } else {
                        switch (rotate) {
                            case 0:
                                annotRect.set(x,
                                        y,
                                        x + defaultWidth,
                                        y + defaultWidth *
                                                Math.abs(annotRect.height() / annotRect.width())
                                );
                                break;
                            case 90:
                                annotRect.set(
                                        x - defaultWidth *
                                                Math.abs(annotRect.width() / annotRect.height()),
                                        y,
                                        x,
                                        y + defaultWidth
                                );
                                break;
                            case 180:
                                annotRect.set(
                                        x - defaultWidth,
                                        y - defaultWidth *
                                                Math.abs(annotRect.height() / annotRect.width()),
                                        x,
                                        y
                                );
                                break;
                            case 270:
                                annotRect.set(
                                        x,
                                        y - defaultWidth,
                                        x + defaultWidth *
                                                Math.abs(annotRect.width() / annotRect.height()),
                                        y
                                );
                                break;
                        }
                    }
                    annotRectCorrect = tpdfPage.convertRectToPage(readerView.isCropMode(), textpageRect.width(), textpageRect.height(), annotRect);
                    annotRect.set(annotRectCorrect);

                    stampAnnotation.setRect(annotRect);
                    stampAnnotation.updateAp();
                    break;

                case IMAGE_STAMP:
                    String path = stampAttr.getImagePath();
                    File f = new File(path);
                    // A missing or unreadable image file removes the new annotation and declines
                    // the event.
                    if(f.exists() && f.canRead()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inJustDecodeBounds fills only outWidth and outHeight, without allocating
                        // pixels, so the aspect ratio can be read cheaply.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        int rotation = 0;
                        // Any failure while reading EXIF data leaves the rotation at 0.
                        try {
                            ExifInterface exif = new ExifInterface(path);
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                                rotation = 90;
                            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                                rotation = 180;
                            }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                                rotation = 270;
                            }
                        } catch (Exception ignored) {
                        }
                        // A quarter turn swaps the image's sides, so the height comes from
                        // outWidth / outHeight: a 400×300 image rotated 90 at width 100 gets
                        // height 133.3.
                        if (rotation == 90 || rotation == 270) {
                            rect = new RectF(x, y, x + defaultWidth,
                                    y + (defaultWidth * options.outWidth / options.outHeight));
                        } else {
                            rect = new RectF(x, y, x + defaultWidth, y + (defaultWidth * options.outHeight / options.outWidth));
                        }
                        // Unlike the other types, this rectangle is built straight in view-layout
                        // coordinates and converted to the page once, with no per-rotation cases.
                        pageRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
                        if (pageRectF.isEmpty()) { tpdfPage.deleteAnnotation(stampAnnotation); return false; }

                        annotRectCorrect = tpdfPage.convertRectToPage(readerView.isCropMode(), pageRectF.width(), pageRectF.height(), rect);
                        rect.set(annotRectCorrect);

                        stampAnnotation.setRect(rect);
                        // PNG files are decoded into a mutable bitmap, turned to match the EXIF
                        // orientation and used directly as the appearance; other files are handed
                        // to setImageStamp by path.
                        if(path.endsWith(".png")) {
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inMutable = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
                            if(rotation != 0) {
                                int bitmapWidth = bitmap.getWidth();
                                int bitmapHeight = bitmap.getHeight();
                                Matrix matrix = new Matrix();
                                matrix.setRotate(rotation);
                                // Rotating with the matrix produces a new bitmap whose sides are
                                // swapped for 90 and 270.
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
                            }
                            stampAnnotation.updateApWithBitmap(bitmap);
                        } else {
                            stampAnnotation.setImageStamp(path);
                            stampAnnotation.updateAp();
                        }
                    } else {
                        tpdfPage.deleteAnnotation(stampAnnotation);
                        return false;
                    }
                    break;

                case DIGITAL_STAMP:
                    CPDFStampAnnotation.DigitalStamp digitalStamp = stampAttr.getDigitalStamp();
                    // A missing digital stamp removes the new annotation and declines the event.
                    if (digitalStamp == null) { tpdfPage.deleteAnnotation(stampAnnotation); return false; }
                    RectF pdfRectF = readerView.getPageNoZoomSize(pageView.getPageNum());
                    if (pdfRectF.isEmpty()) { tpdfPage.deleteAnnotation(stampAnnotation); return false; }
                    // A defaultWidth square at the touch point is converted from page coordinates,
                    // and its converted proportions drive the rotation cases below in the same way
                    // as for the text stamp.
                    rect = new RectF(x, y, x + defaultWidth, y + defaultWidth);
                    annotRectCorrect = tpdfPage.convertRectFromPage(readerView.isCropMode(), pdfRectF.width(), pdfRectF.height(), rect);
                    rect.set(annotRectCorrect);
                    if (stampAnnotation.isAllowCorrectAnnotationAp()) {
                        switch (rotate) {
                            case 0:
                                rect.set(x, y, x + defaultWidth, y + defaultWidth *
                                        Math.abs(rect.height() / rect.width()));
                                break;
                            case 90:
                                rect.set(x, y, x + defaultWidth *
                                        Math.abs(rect.width() / rect.height()), y + defaultWidth);
                                break;
                            case 180:
                                rect.set(x, y, x + defaultWidth, y + defaultWidth *
                                        Math.abs(rect.height() / rect.width())

                                );
                                break;
                            case 270:
                                rect.set(x, y, x + defaultWidth *
                                        Math.abs(rect.width() / rect.height()), y + defaultWidth);
                                break;
                        }
                    } else {
                        switch (rotate) {
                            case 0:
                                rect.set(x,
                                        y,
                                        x + defaultWidth,
                                        y + defaultWidth *
                                                Math.abs(rect.height() / rect.width())
                                );
                                break;
                            case 90:
                                rect.set(
                                        x - defaultWidth *
                                                Math.abs(rect.width() / rect.height()),
                                        y,
                                        x,
                                        y + defaultWidth
                                );
                                break;
                            case 180:
                                rect.set(
                                        x - defaultWidth,
                                        y - defaultWidth *
                                                Math.abs(rect.height() / rect.width()),
                                        x,
                                        y
                                );
                                break;
                            case 270:
                                rect.set(
                                        x,
                                        y - defaultWidth,
                                        x + defaultWidth *
                                                Math.abs(rect.width() / rect.height()),
                                        y
                                );
                                break;
                        }
                    }
                    annotRectCorrect = tpdfPage.convertRectToPage(readerView.isCropMode(), pdfRectF.width(), pdfRectF.height(), rect);
                    rect.set(annotRectCorrect);

                    stampAnnotation.setDigitalStamp(digitalStamp);
                    stampAnnotation.setRect(rect);
                    stampAnnotation.updateAp();
                    break;

                // Any other stamp type removes the new annotation and declines the event.
                default:
                    tpdfPage.deleteAnnotation(stampAnnotation);
                    return false;
            }

            // After a successful placement the reader leaves stamp mode and clears the focused
            // type, so each press in stamp mode places one stamp.
            readerView.setTouchMode(CPDFReaderView.TouchMode.BROWSE);
            readerView.setCurrentFocusedType(CPDFAnnotation.Type.UNKNOWN);
            // The signature flag is copied from the attributes, whatever its value.
            if (stampAttr.isSignature()){
                stampAnnotation.setStampSignature(true);
            }else {
                stampAnnotation.setStampSignature(false);
            }
            // The annotation is handed to the page view before attribute listening is turned back
            // on.
            pageView.addAnnotation(stampAnnotation, true);

            stampAnnotation.enableListenAttrChanged();
        }
        return false;
    }

    @Override
    public void setPDFPage(CPDFPage pdfPage) {
        this.tpdfPage = pdfPage;
    }
}
