/*
 * Handles on-page editing of text and image areas in a PDF reader view. It tracks the selected
 * area, the page view that hosts it and an integer edit state, and turns touches, soft-keyboard
 * callbacks and menu commands into calls on the editing objects. Touches arrive through
 * onTouchEvent, hitTestArea and selectAreaAt. They pick a drag mode, rotate screen deltas into
 * page space and pass them to the page view's resize methods. Keyboard input goes through
 * applyTextActionTo, which edits at currentCharItem and then moves the cursor. The draw methods
 * and touch handling share areaRect, editFrame, cropRect, cursorPoint and magnifierRect, while two
 * Handlers blink the cursor and hide the cursor handle on timers.
 */
package com.bririzo.ui.reader;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.bririzo.core.document.CPDFDocument;
import com.bririzo.core.edit.CPDFEditArea;
import com.bririzo.core.edit.CPDFEditCharItem;
import com.bririzo.core.edit.CPDFEditConfig;
import com.bririzo.core.edit.CPDFEditImageArea;
import com.bririzo.core.edit.CPDFEditPage;
import com.bririzo.core.edit.CPDFEditSelection;
import com.bririzo.core.edit.CPDFEditTextArea;
import com.bririzo.core.edit.OnSelectEditAreaChangeListener;
import com.bririzo.core.page.CPDFPage;
import com.bririzo.core.utils.TMathUtils;
import com.bririzo.ui.contextmenu.CPDFContextMenuShowHelper;
import com.bririzo.ui.contextmenu.IContextMenuShowListener;
import com.bririzo.ui.edit.CPDFEditPageDragHelper;
import com.bririzo.ui.edit.CPDFEditPageRenderKeyboardInputListener;
import com.bririzo.ui.edit.CPDFEditTextSelections;
import com.bririzo.ui.utils.CPDFBitmapUtils;
import com.bririzo.ui.utils.CPDFScreenUtils;
import com.bririzo.ui.utils.CPDFTextUtils;
import com.bririzo.ui.widget.selection.CPDFEditPageSelections;
import com.bririzo.ui.widget.selection.IEditSelectionHelper;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller class for text/image area editing, crop processing and operation execution.
 */
public class EditAreaController implements CPDFEditPageRenderKeyboardInputListener {

    /**
     * Tolerance used by drawImageArea when comparing cropScale with the current page scale, so
     * tiny float drift does not rescale cropRect on every frame.
     */
    private final float epsilon = 0.0001f;
    private Context context;

    /**
     * messageHandler carries the repeating blinkWhat messages and magnifierHandler carries the
     * delayed hideMagnifierWhat message. Each is created once by its init method in the
     * constructor.
     */
    private Handler messageHandler;
    private Handler magnifierHandler;

    /**
     * Half of this width is added to the cursor's x, so the drawn line and the handle box beside
     * it share one centre x. The paint's stroke width is set separately from the config.
     */
    private float cursorWidth = 4;
    private Paint cursorPaint;
    private Paint cropBorderPaint;
    private Paint cropMaskPaint;

    private Paint borderPaint;
    private Paint focusPaint;
    private Paint maskPaint;
    protected Paint touchNodePaint;

    /**
     * Bitmap drawn inside magnifierRect under the cursor as its drag handle. applyConfig recycles
     * the previous bitmap before decoding a new one.
     */
    private Bitmap selectBitmap;

    private float touchNodeRadius;
    /**
     * Milliseconds between cursor visibility toggles. Each toggle reposts the next message with
     * this delay, so one full on/off cycle takes twice this value.
     */
    private long blinkInterval = 500;

    /**
     * Pixels kept between the cursor and the viewport edge when setCursorItem scrolls the reader.
     * applyConfig replaces it with the config value.
     */
    private int keyboardMarginBottom = 100;

    private ReaderView readerView;
    private SoftKeyboardHelper keyboardHelper;

    /**
     * blinkWhat is only posted to messageHandler and hideMagnifierWhat only to magnifierHandler,
     * so each removeMessages call targets its own queue.
     */
    private final int blinkWhat = 1;
    private final int hideMagnifierWhat = 2;

    /**
     * Toggled by onCursorBlink. drawCursor maps it to full or zero alpha and still draws the line,
     * so blinking never changes the cursor's geometry.
     */
    private boolean cursorVisible = true;

    /**
     * Guards the blink chain. setActivePageView sets it so that a second call does not post a
     * second repeating message. resetEditing and finishSelection clear it, and the next
     * onCursorBlink then stops reposting.
     */
    private boolean blinkActive;
    /**
     * Cursor's low point in zoomed page-view pixels. drawCursor, moveCursorTo and selectTextAt
     * refresh it. onSizeChanged passes it to the keyboard helper and showSelectionMenu
     * long-presses at it.
     */
    private final PointF cursorPoint = new PointF();

    /**
     * Character place where text is inserted or deleted. Declared volatile so writes from one
     * thread are visible to readers on another.
     */
    private volatile CPDFEditCharItem currentCharItem;

    /**
     * The selected area. Other instances are matched to it by getPtr rather than by reference, and
     * most operations first re-resolve it against a page view's list through findEditArea.
     */
    private volatile CPDFEditArea activeArea = null;
    private CPDFPageView activePageView = null;
    // 10: idle, 11: area frame editing, 12: text cursor, 13: text selection
    private int editState = 10;
    /**
     * Handle or gesture chosen by touchNode on ACTION_DOWN. resizeEdge and resizeCorner read this
     * field instead of taking it as a parameter. Only ACTION_CANCEL resets it to NONE.
     */
    CPDFEditPageDragHelper.EditDragMode dragMode = CPDFEditPageDragHelper.EditDragMode.NONE;

    /**
     * downRawX and downRawY mark where the drag began and let ACTION_UP tell whether anything
     * moved. lastRawX and lastRawY advance after each handled move, so move deltas are
     * incremental.
     */
    private float downRawX;
    private float downRawY;
    private float lastRawX;
    private float lastRawY;
    /**
     * Active area's frame in zoomed view pixels. The draw methods write it, and touchNode and
     * findAreaAt test against it, so hit testing uses the most recently drawn frame.
     */
    private RectF areaRect = new RectF();

    private boolean magnifierShown = false;
    /**
     * During a cursor drag the character is looked up this many pixels above the finger, so the
     * finger does not cover the target position.
     */
    private final int touchOffsetY = 40;
    /**
     * 40 by 40 pixel box under the cursor's low point. The handle bitmap is drawn there and
     * touches there start a cursor drag. drawCursor sets it.
     */
    private final RectF magnifierRect = new RectF();

    /**
     * Frame size recorded when a whole area is copied or cut, and read through the getters. It is
     * zeroed when selected text is copied or cut.
     */
    private int editAreaWidth;
    private int editAreaHeight;

    /**
     * Nonzero value returned by the edit page when a whole area is copied or cut. Zero means the
     * last copy only put plain text on the system clipboard.
     */
    private long clipboardHandle = 0;

    private void clearClipboard() {
        clipboardHandle = 0;
    }

    /**
     * Image area being cropped, or null when no crop is active. cropScale is the page scale at
     * which cropRect's pixel values were last computed.
     */
    private CPDFEditImageArea cropImageArea = null;
    private float cropScale = 1.0f;

    /**
     * Shared scratch frame, overwritten by each draw and hit test. findAreaAt reads whatever the
     * most recent of those left in it.
     */
    RectF editFrame = new RectF();
    /**
     * Crop selection in zoomed view pixels. startCrop initialises it from the image's clip rect,
     * and updateCropRect moves it during drags.
     */
    private RectF cropRect = new RectF();
    /**
     * Crop corner brackets use arms 25 pixels long and 5 pixels thick, fixed in screen pixels at
     * every zoom.
     */
    private final int cropHandleLength = 25;
    private final int cropHandleThickness = 5;

    private CPDFPageView.CropRectChangedCallback cropRectCallback = null;
    private CPDFPageView.CropStatusChangCallback cropStatusCallback = null;

    /**
     * Width over height of the image's clip rect, captured on ACTION_DOWN. resizeCorner splits the
     * drag distance in this ratio so corner drags keep the image's proportions.
     */
    private float aspectRatio = 1.0f;

    /**
     * Clears the cursor and stops blinking before touching the page view. Pending blinkWhat
     * messages are removed because clearing blinkActive alone only ends the chain at the next
     * tick. Leaving cursor mode (state 12) also asks the page view to remove empty edit areas. The
     * state ends at 10 even when no page view is active.
     */
    private void resetEditing() {
        currentCharItem = null;
        blinkActive = false;
        messageHandler.removeMessages(blinkWhat);
        setCursorItem(null, false);
        if (activePageView == null) {
            editState = 10;
            return;
        }
        if (editState == 12) {
            activePageView.removeEmptyEditAreas();
        }
        editState = 10;
        activePageView.invalidate();
    }

    /**
     * Cuts the whole active text area into the edit page's clipboard and stores the returned
     * handle, then puts the area's text on the system clipboard too. If the cut returns a zero
     * handle, the method returns without changing state. Otherwise it records the frame size and
     * goes back to idle.
     */
    void cutTextArea(CPDFPageView pageView, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }

        if (pageView == null) {
            return;
        }

        if (editPage == null || !editPage.isValid()) {
            return;
        }

        // findEditArea resolves the stored activeArea against this page view's current areas. A
        // null or invalid result means the area is not usable on this page, so nothing happens.
        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditTextArea)) {
            return;
        }

        CPDFEditTextArea textArea = (CPDFEditTextArea) area;
        clipboardHandle = editPage.cutTextArea(textArea);
        if (!hasClipboardHandle()) {
            return;
        }

        CPDFTextUtils.setClipData(pageView.getContext(), null, textArea.getAllText());
        RectF renderRect = textArea.getFrame(false);
        if (renderRect == null) {
            return;
        }

        // The int casts truncate toward zero, so a frame 120.9 units wide is stored as 120.
        editAreaWidth = (int) renderRect.width();
        editAreaHeight = (int) renderRect.height();

        editState = 10;
        pageView.invalidate();
    }

    /**
     * Only a CPDFReaderView supplies a context-menu listener. Any other reader view, or a missing
     * listener, makes this a no-op.
     */
    public void dismissContextMenu() {
        if (readerView == null) {
            return;
        }
        if (readerView instanceof CPDFReaderView) {
            CPDFReaderView cpdfReaderView = (CPDFReaderView)readerView;
            IContextMenuShowListener listener = cpdfReaderView.getContextMenuShowListener();
            if (listener == null) {
                return;
            }
            listener.dismissContextMenu();
        }
    }

    /**
     * activePageView is cleared first, so resetEditing (reached through updateEditState) returns
     * before invalidating any page view. setActiveArea(null) reports type 0 to the listener if an
     * area was selected. The native clipboard handle is then dropped, any crop ends, and the
     * keyboard is dismissed.
     */
    public void release() {
        activePageView = null;
        setActiveArea(null);
        updateEditState();
        clearClipboard();
        endCrop();
        if (readerView != null) {
            setKeyboardView(readerView);
        }
    }

    long getClipboardHandle() {
        return clipboardHandle;
    }

    /**
     * Returns the active area only when the point lies inside areaRect and either the controller
     * is in cursor or selection mode or editFrame is empty. In frame editing with a non-empty
     * editFrame, for example 0,0,100,50 left by the last draw, a point inside areaRect still
     * yields null.
     */
    CPDFEditArea findAreaAt(float deviceX, float deviceY) {
        boolean validState = editState == 12 || editState == 13 || editFrame == null || editFrame.isEmpty();
        if (validState && areaRect != null && areaRect.contains(deviceX, deviceY)) {
            return activeArea;
        }
        return null;
    }

    /**
     * Text areas are resized only along their width. Every edge drag becomes a LEFT or RIGHT drag
     * in page space, and zero is passed for the other two deltas. Rotation decides which screen
     * delta feeds which side. On an unrotated page a LEFT drag of +10 sends left=10. At 180
     * degrees the same drag sends a rotated x delta of -10 with the mode still LEFT. drawTextArea
     * places the nodes on the top and bottom midpoints on 90 and 270 degree pages, which is where
     * TOP and BOTTOM apply.
     */
    private void resizeEdge(CPDFPageView pageView, CPDFEditArea area, float edgeDeltaX, float edgeDeltaY) {
        CPDFEditPageDragHelper.EditDragMode mappedMode;
        float left = 0;
        float rotatedDeltaX = 0;

        if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT) {
            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT;
            if (pageView.currentPage.getRotation() != CPDFPageView.PageRotateType.PAGE_ROTATE_180.toInt()) {
                left = edgeDeltaX;
            } else {
                rotatedDeltaX = -edgeDeltaX;
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT) {
            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT;
            if (pageView.currentPage.getRotation() != CPDFPageView.PageRotateType.PAGE_ROTATE_180.toInt()) {
                rotatedDeltaX = edgeDeltaX;
            } else {
                left = -edgeDeltaX;
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TOP) {
            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT;
            if (pageView.currentPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()) {
                left = edgeDeltaY;
            } else {
                rotatedDeltaX = -edgeDeltaY;
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.BOTTOM) {
            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT;
            if (pageView.currentPage.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt()) {
                rotatedDeltaX = edgeDeltaY;
            } else {
                left = -edgeDeltaY;
            }
        } else {
            return;
        }

        // The false flag is used for live drags. ACTION_UP later calls resizeEditArea with zero
        // deltas and true once a drag has moved.
        pageView.resizeEditArea(area, left, 0, rotatedDeltaX, 0, false, mappedMode);
    }

    /**
     * Converts page-view-local coordinates to reader coordinates by adding the page view's left
     * and top. Only a CPDFReaderView has a magnifier to update.
     */
    private void updateMagnifier(float offsetX, float offsetY) {
        if (readerView == null) {
            return;
        }
        if (readerView instanceof CPDFReaderView) {
            CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
            if (activePageView == null) {
                return;
            }
            cpdfReaderView.updateMagnifier(offsetX + activePageView.getLeft(), offsetY + activePageView.getTop(), 0, 0);
        }
    }

    /**
     * Splits the drag length between x and y in the ratio aspectRatio:1, so the resize keeps the
     * image's proportions. Example: aspectRatio 2 and a drag of (3, 4) give hypotenuse 5 and
     * totalRatio 3. That makes cornerAdjustX 10/3 ≈ 3.33 and cornerAdjustY 5/3 ≈ 1.67. The two
     * parts are in a 2:1 ratio and add up to the drag length.
     */
    private void resizeCorner(CPDFPageView pageView, CPDFEditArea area, float cornerDeltaX, float cornerDeltaY) {
        if (pageView == null) {
            return;
        }
        float hypotenuse = (float) Math.sqrt(cornerDeltaX * cornerDeltaX + cornerDeltaY * cornerDeltaY);
        float totalRatio = aspectRatio + 1;
        float cornerAdjustX = aspectRatio * hypotenuse / totalRatio;
        float cornerAdjustY = 1 * hypotenuse / totalRatio;

        CPDFPageView.PageRotateType rotateType = CPDFPageView.PageRotateType.toEnum(pageView.currentPage.getRotation());
        float left = 0;
        float bottom = 0;
        float rotatedDeltaX = 0;
        float rotatedDeltaY = 0;
        CPDFEditPageDragHelper.EditDragMode mappedMode;


        // Each branch accepts only drags whose x and y move the corner in matching directions,
        // both outward or both inward. Mixed drags return without resizing, for example dx >= 0
        // with dy < 0 on an unrotated LEFT_TOP. The screen corner is remapped to the page corner
        // under it for the page rotation, so LEFT_TOP on a 90-degree page becomes LEFT_BOTTOM.
        // Only magnitudes come from the adjust values; the signs come from the branch.
        if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP) {
            switch (rotateType) {
                case PAGE_ROTATE_90:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY >= 0) {
                            left = cornerAdjustX;
                            bottom = 0;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY < 0) {
                            left = -cornerAdjustX;
                            bottom = 0;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = -cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM;
                        } else {
                            return;
                        }
                    }
                    break;
                case PAGE_ROTATE_180:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY >= 0) {
                            left = 0;
                            bottom = 0;
                            rotatedDeltaX = -cornerAdjustX;
                            rotatedDeltaY = cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY <= 0) {
                            left = 0;
                            bottom = 0;
                            rotatedDeltaX = cornerAdjustX;
                            rotatedDeltaY = -cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM;
                        } else {
                            return;
                        }
                    }
                    break;
                case PAGE_ROTATE_270:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY >= 0) {
                            left = 0;
                            bottom = -cornerAdjustY;
                            rotatedDeltaX = -cornerAdjustX;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY <= 0) {
                            left = 0;
                            bottom = cornerAdjustY;
                            rotatedDeltaX = cornerAdjustX;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP;
                        } else {
                            return;
                        }
                    }
                    break;
                // The default branch handles every rotateType other than the three listed above.
                default:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY >= 0) {
                            left = cornerAdjustX;
                            bottom = -cornerAdjustY;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_TOP;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY <= 0) {
                            left = -cornerAdjustX;
                            bottom = cornerAdjustY;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_TOP;
                        } else {
                            return;
                        }
                    }
                    break;
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM) {
            // For the bottom-left corner the accepted pairs are dx >= 0 with dy <= 0 and dx < 0
            // with dy >= 0. The first is right and up (inward), the second left and down
            // (outward).
            switch (rotateType) {
                case PAGE_ROTATE_90:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY <= 0) {
                            left = 0;
                            bottom = 0;
                            rotatedDeltaX = -cornerAdjustX;
                            rotatedDeltaY = cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY >= 0) {
                            left = 0;
                            bottom = 0;
                            rotatedDeltaX = cornerAdjustX;
                            rotatedDeltaY = -cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM;
                        } else {
                            return;
                        }
                    }
                    break;
                case PAGE_ROTATE_180:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY <= 0) {
                            left = 0;
                            bottom = -cornerAdjustY;
                            rotatedDeltaX = -cornerAdjustX;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY >= 0) {
                            left = 0;
                            bottom = cornerAdjustY;
                            rotatedDeltaX = cornerAdjustX;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP;
                        } else {
                            return;
                        }
                    }
                    break;
                case PAGE_ROTATE_270:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY <= 0) {
                            left = cornerAdjustX;
                            bottom = -cornerAdjustY;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_TOP;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY >= 0) {
                            left = -cornerAdjustX;
                            bottom = cornerAdjustY;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_TOP;
                        } else {
                            return;
                        }
                    }
                    break;
                default:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY <= 0) {
                            left = cornerAdjustX;
                            bottom = 0;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY >= 0) {
                            left = -cornerAdjustX;
                            bottom = 0;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = -cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM;
                        } else {
                            return;
                        }
                    }
                    break;
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP) {
            // For the top-right corner the accepted pairs are dx >= 0 with dy <= 0 (right and up,
            // outward) and dx < 0 with dy >= 0 (inward).
            switch (rotateType) {
                case PAGE_ROTATE_90:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY <= 0) {
                            left = -cornerAdjustX;
                            bottom = cornerAdjustY;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_TOP;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY >= 0) {
                            left = cornerAdjustX;
                            bottom = -cornerAdjustY;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_TOP;
                        } else {
                            return;
                        }
                    }
                    break;
                case PAGE_ROTATE_180:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY <= 0) {
                            left = -cornerAdjustX;
                            bottom = 0;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = -cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY >= 0) {
                            left = cornerAdjustX;
                            bottom = 0;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM;
                        } else {
                            return;
                        }
                    }
                    break;
                case PAGE_ROTATE_270:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY <= 0) {
                            left = 0;
                            bottom = 0;
                            rotatedDeltaX = cornerAdjustX;
                            rotatedDeltaY = -cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY >= 0) {
                            left = 0;
                            bottom = 0;
                            rotatedDeltaX = -cornerAdjustX;
                            rotatedDeltaY = cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM;
                        } else {
                            return;
                        }
                    }
                    break;
                default:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY <= 0) {
                            left = 0;
                            bottom = cornerAdjustY;
                            rotatedDeltaX = cornerAdjustX;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY >= 0) {
                            left = 0;
                            bottom = -cornerAdjustY;
                            rotatedDeltaX = -cornerAdjustX;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP;
                        } else {
                            return;
                        }
                    }
                    break;
            }
        } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM) {
            // For the bottom-right corner the accepted pairs are dx >= 0 with dy >= 0 (right and
            // down, outward) and dx < 0 with dy <= 0 (inward).
            switch (rotateType) {
                case PAGE_ROTATE_90:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY >= 0) {
                            left = 0;
                            bottom = cornerAdjustY;
                            rotatedDeltaX = cornerAdjustX;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY <= 0) {
                            left = 0;
                            bottom = -cornerAdjustY;
                            rotatedDeltaX = -cornerAdjustX;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP;
                        } else {
                            return;
                        }
                    }
                    break;
                case PAGE_ROTATE_180:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY >= 0) {
                            left = -cornerAdjustX;
                            bottom = cornerAdjustY;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_TOP;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY <= 0) {
                            left = cornerAdjustX;
                            bottom = -cornerAdjustY;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = 0;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_TOP;
                        } else {
                            return;
                        }
                    }
                    break;
                case PAGE_ROTATE_270:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY >= 0) {
                            left = -cornerAdjustX;
                            bottom = 0;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = -cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY <= 0) {
                            left = cornerAdjustX;
                            bottom = 0;
                            rotatedDeltaX = 0;
                            rotatedDeltaY = cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM;
                        } else {
                            return;
                        }
                    }
                    break;
                default:
                    if (cornerDeltaX >= 0) {
                        if (cornerDeltaY >= 0) {
                            left = 0;
                            bottom = 0;
                            rotatedDeltaX = cornerAdjustX;
                            rotatedDeltaY = -cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM;
                        } else {
                            return;
                        }
                    } else {
                        if (cornerDeltaY <= 0) {
                            left = 0;
                            bottom = 0;
                            rotatedDeltaX = -cornerAdjustX;
                            rotatedDeltaY = cornerAdjustY;
                            mappedMode = CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM;
                        } else {
                            return;
                        }
                    }
                    break;
            }
        } else {
            return;
        }
        // Each mapped corner fills exactly two of the four values. LEFT_TOP uses left and bottom,
        // and LEFT_BOTTOM uses left and the rotated y delta. RIGHT_TOP uses bottom and the rotated
        // x delta, and RIGHT_BOTTOM uses both rotated deltas.
        pageView.resizeEditArea(area, left, bottom, rotatedDeltaX, rotatedDeltaY, false, mappedMode);
    }

    /**
     * Clears crop state and resets cropScale to 1 whether or not a crop was active, and returns
     * true in all cases. The status callback fires on every call, so it can receive onEndCrop
     * without a matching onStartCrop.
     */
    public boolean endCrop() {
        cropImageArea = null;
        cropScale = 1.0f;
        if (cropStatusCallback != null) {
            cropStatusCallback.onEndCrop();
        }
        return true;
    }

    /**
     * The old type code is read before the field changes, so the listener hears only about a
     * change of kind: text to image, image to text, or either to 0 when cleared. Moving from one
     * text area to another fires nothing. Without a reader view the field still changes but no
     * listener is told.
     */
    public void setActiveArea(CPDFEditArea newActiveArea) {
        int oldAreaType = getSelectedAreaType();
        this.activeArea = newActiveArea;
        if (readerView == null) {
            return;
        }
        int newAreaType = getSelectedAreaType();
        OnSelectEditAreaChangeListener listener = readerView.getSelectEditAreaChangeListener();
        if (listener == null) {
            return;
        }
        if (oldAreaType != newAreaType) {
            listener.onSelectEditAreaChange(newAreaType);
        }
    }

    /**
     * Removes the active text or image area from the edit page, closes the menu and resets
     * editing. activeArea itself keeps its reference here.
     */
    void deleteArea(CPDFPageView pageView, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }

        if (pageView == null) {
            return;
        }

        if (editPage == null || !editPage.isValid()) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (area instanceof CPDFEditTextArea) {
            CPDFEditTextArea textArea = (CPDFEditTextArea) area;
            editPage.removeArea(textArea);
        } else if (area instanceof CPDFEditImageArea) {
            CPDFEditImageArea imageArea = (CPDFEditImageArea) area;
            editPage.removeArea(imageArea);
        }

        dismissContextMenu();
        updateEditState();
    }

    /**
     * Hides the keyboard and resets the text editing state.
     */
    public void updateEditState() {
        if (readerView != null) {
            setKeyboardView(readerView);
        }
        resetEditing();
    }

    /**
     * Moves a whole image area. TAP_RECT gives both sides the same delta, so left equals the
     * rotated x delta and bottom equals the rotated y delta. On an unrotated page y is negated
     * because page y grows upward: a drag of (5, 8) sends (5, -8). At 90 degrees the same drag
     * sends (8, 5).
     */
    private void applyTapRectDrag(CPDFPageView pageView, CPDFEditArea area, float dragDeltaX, float dragDeltaY) {
        CPDFPageView.PageRotateType rotateType = CPDFPageView.PageRotateType.toEnum(pageView.currentPage.getRotation());
        float left;
        float bottom;
        float rotatedDeltaX;
        float rotatedDeltaY;
        CPDFEditPageDragHelper.EditDragMode mappedMode;

        switch (rotateType) {
            case PAGE_ROTATE_90:
                mappedMode = CPDFEditPageDragHelper.EditDragMode.TAP_RECT;

                left = dragDeltaY;
                bottom = dragDeltaX;
                rotatedDeltaX = dragDeltaY;
                rotatedDeltaY = dragDeltaX;
                break;
            case PAGE_ROTATE_180:
                mappedMode = CPDFEditPageDragHelper.EditDragMode.TAP_RECT;
                left = -dragDeltaX;
                bottom = dragDeltaY;
                rotatedDeltaX = -dragDeltaX;
                rotatedDeltaY = dragDeltaY;
                break;
            case PAGE_ROTATE_270:
                mappedMode = CPDFEditPageDragHelper.EditDragMode.TAP_RECT;
                left = -dragDeltaY;
                bottom = -dragDeltaX;
                rotatedDeltaX = -dragDeltaY;
                rotatedDeltaY = -dragDeltaX;
                break;
            default:
                mappedMode = CPDFEditPageDragHelper.EditDragMode.TAP_RECT;

                left = dragDeltaX;
                bottom = -dragDeltaY;
                rotatedDeltaX = dragDeltaX;
                rotatedDeltaY = -dragDeltaY;
                break;
        }

        pageView.resizeEditArea(area, left, bottom, rotatedDeltaX, rotatedDeltaY, false, mappedMode);
    }

    /**
     * Text-area counterpart of applyTapRectDrag, using the same rotation table. At 270 degrees a
     * drag of (5, 8) becomes (-8, -5).
     */
    private void applyTapRectMove(CPDFPageView pageView, CPDFEditArea area, float dragDeltaX, float dragDeltaY) {
        CPDFPageView.PageRotateType rotateType = CPDFPageView.PageRotateType.toEnum(pageView.currentPage.getRotation());
        float left;
        float bottom;
        float rotatedDeltaX;
        float rotatedDeltaY;
        CPDFEditPageDragHelper.EditDragMode mappedMode;

        switch (rotateType) {
            case PAGE_ROTATE_90:
                mappedMode = CPDFEditPageDragHelper.EditDragMode.TAP_RECT;

                left = dragDeltaY;
                bottom = dragDeltaX;
                rotatedDeltaX = dragDeltaY;
                rotatedDeltaY = dragDeltaX;
                break;
            case PAGE_ROTATE_180:
                mappedMode = CPDFEditPageDragHelper.EditDragMode.TAP_RECT;
                left = -dragDeltaX;
                bottom = dragDeltaY;
                rotatedDeltaX = -dragDeltaX;
                rotatedDeltaY = dragDeltaY;
                break;
            case PAGE_ROTATE_270:
                mappedMode = CPDFEditPageDragHelper.EditDragMode.TAP_RECT;
                left = -dragDeltaY;
                bottom = -dragDeltaX;
                rotatedDeltaX = -dragDeltaY;
                rotatedDeltaY = -dragDeltaX;
                break;
            default:
                mappedMode = CPDFEditPageDragHelper.EditDragMode.TAP_RECT;

                left = dragDeltaX;
                bottom = -dragDeltaY;
                rotatedDeltaX = dragDeltaX;
                rotatedDeltaY = -dragDeltaY;
                break;
        }

        pageView.resizeEditArea(area, left, bottom, rotatedDeltaX, rotatedDeltaY, false, mappedMode);
    }

    /**
     * Copies only the text to the system clipboard. Unlike copyTextArea it clears the native
     * handle, so getClipboardHandle reports 0 afterwards. The state returns to idle.
     */
    void copyTextToClipboard(CPDFPageView pageView, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }

        if (editPage == null || !editPage.isValid()) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditTextArea)) {
            return;
        }

        CPDFEditTextArea editTextArea = (CPDFEditTextArea) area;
        String text = editTextArea.getAllText();
        clearClipboard();
        CPDFTextUtils.setClipData(pageView.getContext(), null, text);

        editState = 10;
        pageView.invalidate();
    }

    /**
     * Plain setter. Unlike updateEditState, it does not stop the cursor, dismiss the keyboard or
     * invalidate.
     */
    void setEditState(int newState) {
        this.editState = newState;
    }

    /**
     * alpha is passed straight to the image area without a range check.
     */
    void setImageTransparency(CPDFPageView pageView, float alpha) {
        if (readerView == null) {
            return;
        }

        if (pageView == null) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditImageArea)) {
            return;
        }

        CPDFEditImageArea editImageArea = (CPDFEditImageArea) area;
        editImageArea.setTransparency(alpha);
    }

    /**
     * Gives the keyboard helper the current cursor point, page view and margin before applyScroll,
     * so the scroll is computed against the present cursor.
     */
    public void onSizeChanged(int width, int height) {
        if (keyboardHelper != null) {
            keyboardHelper.setTouchPoint(cursorPoint);
            keyboardHelper.setCurrentPageView(activePageView);
            keyboardHelper.setCaretHeight(keyboardMarginBottom);
            keyboardHelper.applyScroll(width, height);
        }
    }

    /**
     * Coordinates go directly to selectCharItemAtPos. The pair (-1, -1) places the cursor after
     * the last character instead. State 12 is set before the lookup, so a miss still leaves cursor
     * mode without a cursor item. On a hit, the char's low point is converted to zoomed pixels for
     * the keyboard helper, and then the keyboard is requested.
     */
    private void selectTextAt(CPDFPageView pageView, float x, float y) {
        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }
        if (!(area instanceof CPDFEditTextArea)) {
            return;
        }
        CPDFEditTextArea editTextArea = (CPDFEditTextArea) area;
        setEditState(12);
        CPDFEditCharItem charItem;

        if (x == -1 && y == -1) {
            charItem = editTextArea.getEndCharPlace();
        } else {
            charItem = editTextArea.selectCharItemAtPos(x, y);
        }

        if (charItem == null) {
            return;
        }
        // Passing true asks setCursorItem to scroll the reader so the cursor is visible.
        // setActivePageView with false starts the blink chain.
        setCursorItem(charItem, true);
        setActivePageView(pageView, false);
        dismissContextMenu();
        PointF pagePoint = new PointF();

        RectF pageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
        pagePoint.set(readerView.getPDFDocument().
                pageAtIndex(pageView.getPageNum())
                .convertPointFromPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), charItem.getLowPoint()));
        TMathUtils.scalePointF(pagePoint, pagePoint, pageView.getScaleValue());
        cursorPoint.set(pagePoint);
        attachKeyboardView(readerView);
    }

    // Edit text action
    private void applyTextAction(int action, String text) {
        // Keyboard callbacks carry no page view, so edits go to the page view that last became
        // active.
        CPDFPageView targetView = activePageView;
        if (targetView == null) {
            return;
        }
        applyTextActionTo(action, text, targetView);
    }

    /**
     * Nothing happens unless the cursor item has a place. Codes 0 to 2 change the text and refresh
     * the area frame, because the frame can grow or shrink. Codes 3 to 6 only move the place. Code
     * 7 does the same DO_BACK as 1 but skips the refresh; onTextInput issues it in a loop and its
     * closing insert refreshes the frame. Any code, including an unknown one that leaves
     * newCharPlace null, ends in moveCursorTo.
     */
    private void applyTextActionTo(int action, String text, CPDFPageView target) {
        if (readerView == null) {
            return;
        }

        if (target == null || currentCharItem == null || currentCharItem.getPlace() == null) {
            return;
        }

        CPDFEditArea area = target.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        CPDFEditTextArea textArea = (CPDFEditTextArea) area;
        CPDFEditCharItem newCharPlace = null;

        switch (action) {
            case 0: // Text insertion
                newCharPlace = textArea.insertText(currentCharItem.getPlace(), text);
                target.refreshEditAreaFrame(textArea);
                break;
            case 1: // Backspace
                newCharPlace = textArea.onAction(currentCharItem.getPlace(), CPDFEditTextArea.Action.DO_BACK);
                target.refreshEditAreaFrame(textArea);
                break;
            case 2: // Newline
                newCharPlace = textArea.insertText(currentCharItem.getPlace(), "\n");
                target.refreshEditAreaFrame(textArea);
                break;
            case 3: // Move left
                newCharPlace = textArea.onAction(currentCharItem.getPlace(), CPDFEditTextArea.Action.DO_LEFT);
                break;
            case 4: // Move right
                newCharPlace = textArea.onAction(currentCharItem.getPlace(), CPDFEditTextArea.Action.DO_RIGHT);
                break;
            case 5: // Move up
                newCharPlace = textArea.onAction(currentCharItem.getPlace(), CPDFEditTextArea.Action.DO_UP);
                break;
            case 6: // Move down
                newCharPlace = textArea.onAction(currentCharItem.getPlace(), CPDFEditTextArea.Action.DO_DOWN);
                break;
            case 7: // Delete
                newCharPlace = textArea.onAction(currentCharItem.getPlace(), CPDFEditTextArea.Action.DO_BACK);
                break;
        }
        // A null result clears the cursor item, because setCursorItem stores whatever it is given.
        moveCursorTo(newCharPlace);
    }

    /**
     * From idle (10), the touched area gets frame editing without a menu. From frame editing (11)
     * it is reselected and a text-area menu follows 100 ms later. From cursor mode (12) it drops
     * to frame editing with that menu. From selection mode (13) it only resets to idle. Every
     * branch first runs updateEditState, which closes the keyboard and clears the cursor.
     */
    void onAreaTouched(CPDFPageView pageView, CPDFEditArea area) {
        if (readerView == null) {
            return;
        }

        if (pageView == null) {
            return;
        }

        if (area == null || !area.isValid()) {
            return;
        }

        int oldState = editState;
        if (oldState == 10) {
            updateEditState();
            setActiveArea(area);
            setEditState(11);
            setActivePageView(pageView, true);
            pageView.invalidate();
        } else if (oldState == 11) {
            updateEditState();
            setEditState(11);
            setActiveArea(area);
            setActivePageView(pageView, true);
            pageView.invalidate();
            showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditTextArea, area);
        } else {
            updateEditState();
            if (oldState != 12) {
                return;
            }
            setActiveArea(area);
            setEditState(11);
            setActivePageView(pageView, true);
            showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditTextArea, area);
        }
    }

    /**
     * Marks the keyboard helper uninitialised and dismisses the keyboard. It then recomputes the
     * navigation bar height, counted only in portrait and only when the bar exists, and the screen
     * height. setCursorItem uses both when the helper reports no viewport height.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        keyboardHelper.setInitialized(false);
        setKeyboardView(readerView);

        if (newConfig != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (CPDFScreenUtils.isHasNavigationBar(readerView.getContext())) {
                    navigationBarHeight = CPDFScreenUtils.getNavigationBarHeight(readerView.getContext());
                } else {
                    navigationBarHeight = 0;
                }
            } else {
                navigationBarHeight = 0;
            }
        }

        if (context != null) {
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * Copies the whole image into the edit page's clipboard and keeps the returned handle. The
     * system clipboard receives an empty string. The frame size is recorded and the page redrawn,
     * but the edit state is left as it was.
     */
    void copyImageArea(CPDFPageView pageView, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }

        if (editPage == null || !editPage.isValid()) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditImageArea)) {
            return;
        }

        CPDFEditImageArea editImageArea = (CPDFEditImageArea) area;
        clipboardHandle = editPage.copyImageArea(editImageArea);
        if (!hasClipboardHandle()) {
            return;
        }

        CPDFTextUtils.setClipData(pageView.getContext(), null, "");
        RectF renderRect = editImageArea.getFrame(false);
        if (renderRect == null) {
            return;
        }

        editAreaWidth = (int) renderRect.width();
        editAreaHeight = (int) renderRect.height();
        pageView.invalidate();
    }

    /**
     * Called for each page's draw, but returns early unless the page holds the active area and a
     * cursor item with both points exists. The low and high points are converted from page space
     * to zoomed pixels and joined by a line shifted half a cursor width to the right. cursorPoint
     * is refreshed on every draw, so later scrolls use the drawn position.
     */
    void drawCursor(Canvas canvas, CPDFPageView canvasPageView) {
        int pageIndex = 0;

        if (canvasPageView == null) {
            return;
        }

        if (activeArea == null) {
            return;
        }

        pageIndex = canvasPageView.getPageNum();
        if (activeArea.getPageNum() != pageIndex) {
            return;
        }

        if (cursorPaint == null) {
            return;
        }

        if (currentCharItem == null || currentCharItem.getHighPoint() == null || currentCharItem.getLowPoint() == null) {
            return;
        }

        // Blinking changes only the alpha, so the off phase still runs the conversions and
        // refreshes cursorPoint.
        cursorPaint.setAlpha(cursorVisible ? 255 : 0);
        PointF lowPoint = new PointF();
        PointF highPoint = new PointF();
        CPDFPage page = readerView.getPDFDocument().pageAtIndex(pageIndex);
        if (page == null || !page.isValid()) {
            return;
        }

        RectF pageRect = readerView.getPageNoZoomSize(canvasPageView.getPageNum());
        lowPoint.set(page.convertPointFromPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), currentCharItem.getLowPoint()));
        TMathUtils.scalePointF(lowPoint, lowPoint, canvasPageView.getScaleValue());
        highPoint.set(page.convertPointFromPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), currentCharItem.getHighPoint()));
        TMathUtils.scalePointF(highPoint, highPoint, canvasPageView.getScaleValue());
        cursorPoint.set(lowPoint);
        canvas.drawLine(lowPoint.x + cursorWidth / 2, lowPoint.y, highPoint.x + cursorWidth / 2, highPoint.y, cursorPaint);
        // The handle box is 40 pixels wide, centred on the cursor line, and 40 pixels tall below
        // the low point. A low point of (100, 300) with cursorWidth 4 gives 82,300 to 122,340.
        // onTouchEvent tests touches against the same rect.
        if (magnifierShown) {
            magnifierRect.set(lowPoint.x + cursorWidth / 2 - 20, lowPoint.y, lowPoint.x + cursorWidth / 2 + 20, lowPoint.y + 2 * 20);
            if (selectBitmap != null) {
                canvas.drawBitmap(selectBitmap, null, magnifierRect, null);
            }
        }
    }

    /**
     * Returning false lets the Handler fall through to its own handleMessage. No redraw is
     * requested here, so the handle vanishes at the next draw.
     */
    private boolean onHideMagnifier(Message msg) {
        magnifierShown = false;
        return false;
    }

    /**
     * Added to screenHeight when setCursorItem has no viewport height from the keyboard helper. It
     * is zero in landscape.
     */
    private int navigationBarHeight = 0;
    private int screenHeight = 0;

    /**
     * Hides the soft keyboard through the helper, using the given view. attachKeyboardView is the
     * matching request to show it.
     */
    public void setKeyboardView(View view) {
        if (keyboardHelper != null) {
            keyboardHelper.dismissKeyboard(view);
        }
    }

    public void attachKeyboardView(View view) {
        if (keyboardHelper != null) {
            keyboardHelper.requestKeyboard(view);
        }
    }

    /**
     * The char's low point is converted to zoomed pixels and stored only when a page view is
     * active; setCursorItem still replaces currentCharItem either way. Each move closes the
     * context menu and hides the cursor handle. setCursorItem with true then scrolls the reader to
     * keep the cursor on screen.
     */
    private void moveCursorTo(CPDFEditCharItem charItem) {
        if (charItem != null) {
            if (activePageView != null) {
                PointF pagePoint = new PointF();
                RectF pageRect = readerView.getPageNoZoomSize(activePageView.getPageNum());
                pagePoint.set(readerView.getPDFDocument().pageAtIndex(activePageView.getPageNum())
                        .convertPointFromPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), charItem.getLowPoint()));
                TMathUtils.scalePointF(pagePoint, pagePoint, activePageView.getScaleValue());
                cursorPoint.set(pagePoint);
                currentCharItem = charItem;
            }
        }

        dismissContextMenu();
        setMagnifierShown(false);
        setCursorItem(charItem, true);
    }

    /**
     * Compares native pointers from getPtr, so two wrapper objects for one area count as the same.
     * A null or invalid argument is never active.
     */
    protected boolean isActiveArea(CPDFEditArea area) {
        if (activeArea == null) {
            return false;
        }

        if (area != null && area.isValid()) {
            return activeArea.getPtr() == area.getPtr();
        }

        return false;
    }

    /**
     * Always stores the item. The scroll only runs when needPostDelayed is true and an active,
     * valid page and context exist. Cursor drags and hit tests pass false and therefore never
     * scroll here.
     */
    private void setCursorItem(CPDFEditCharItem charItem, boolean needPostDelayed) {
        currentCharItem = charItem;
        if (charItem == null) {
            return;
        }

        if (!needPostDelayed) {
            return;
        }

        if (readerView == null) {
            return;
        }

        if (activePageView == null) {
            return;
        }

        Context context = activePageView.getContext();
        if (context == null) {
            return;
        }

        CPDFPage page = activePageView.currentPage;
        if (page == null || !page.isValid()) {
            return;
        }

        int currentPageIndex = activePageView.getPageNum();
        PointF lowPoint = new PointF();
        PointF highPoint = new PointF();
        RectF pageRect = readerView.getPageNoZoomSize(currentPageIndex);
        lowPoint.set(page.convertPointFromPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), charItem.getLowPoint()));
        highPoint.set(page.convertPointFromPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), charItem.getHighPoint()));
        TMathUtils.scalePointF(lowPoint, lowPoint, activePageView.getScaleValue());
        TMathUtils.scalePointF(highPoint, highPoint, activePageView.getScaleValue());
        // Cursor x relative to the reader's left edge, used to decide horizontal scrolling.
        float offsetX = activePageView.getLeft() + lowPoint.x;

        // getLocationOnScreen overwrites the array after the in-window call, so location ends up
        // holding the reader's on-screen position.
        int[] location = new int[2];
        readerView.getLocationInWindow(location);
        readerView.getLocationOnScreen(location);
        Rect rect = new Rect();
        readerView.getLocalVisibleRect(rect);

        // Horizontal scrolling leaves a 200 pixel margin. A cursor left of the reader scrolls 200
        // past it. One beyond the screen width scrolls forward: width 1080 and offsetX 1200 give
        // scrollX 320.
        float scrollX = 0;
        if (offsetX < 0) {
            scrollX = offsetX - 200;
        }
        float screenWidth = CPDFScreenUtils.getScreenWidth(context);
        if (offsetX > screenWidth) {
            scrollX = offsetX - screenWidth + 200;
        }

        // cursorTop combines the reader's page rect with the char's high point. cursorBottom
        // combines the page view's top, the reader's screen y and the char's low point.
        float offsetY = 0;
        float cursorTop = readerView.getPageRect(currentPageIndex).top + highPoint.y;
        float viewportTop = readerView.getOffsetVertical() + readerView.topMargin;
        float cursorBottom = activePageView.getTop() + location[1] + lowPoint.y;

        // When the keyboard helper has no viewport height yet, the bottom falls back to the screen
        // height plus the navigation bar minus the helper's last scroll amount.
        float viewportBottom = keyboardHelper.getViewportHeight();
        if (viewportBottom == 0) {
            viewportBottom = screenHeight + navigationBarHeight - keyboardHelper.getLastScrollAmount();
        }

        // A cursor above the viewport gives a negative offset that also includes the margin. One
        // below it scrolls by the overflow plus the margin: margin 100, cursorBottom 1500 and
        // viewportBottom 1200 give offsetY 400. No scroll happens when both offsets are zero.
        if (cursorTop < viewportTop) {
            offsetY = cursorTop - viewportTop - keyboardMarginBottom;
        } else if (cursorBottom > viewportBottom) {
            offsetY = keyboardMarginBottom + (cursorBottom - viewportBottom);
        }

        if (scrollX != 0 || offsetY != 0) {
            readerView.scrollOffsetTo(scrollX, offsetY);
        }
    }

    /**
     * A null config keeps the current paints. Dash patterns are only applied when present, so a
     * config without one keeps any earlier path effect. The constructor calls this last because it
     * needs the paints, context and readerView already set.
     */
    public void applyConfig(CPDFEditConfig config) {
        if (config == null) {
            return;
        }

        borderPaint.setStrokeWidth(config.getDefaultBoardWidth());
        if (config.getDefaultBorderDashArr() != null) {
            DashPathEffect effect = new DashPathEffect(config.getDefaultBorderDashArr(), 0);
            borderPaint.setPathEffect(effect);
        }

        borderPaint.setColor(config.getDefaultBoardColor());
        focusPaint.setColor(config.getFocusBorderColor());
        focusPaint.setStrokeWidth(config.getFocusBorderWidth());

        cropBorderPaint.setColor(config.getCropImageBorderColor());
        cropBorderPaint.setStrokeWidth(config.getCropImageBorderWidth());
        if (config.getImageCropBorderDashArr() != null) {
            cropBorderPaint.setPathEffect(new DashPathEffect(config.getImageCropBorderDashArr(), 0F));
        }

        cursorPaint.setStrokeWidth(config.getCursorWidth());
        cursorPaint.setColor(config.getCursorColor());

        touchNodeRadius = config.getTouchNodeRadius();
        touchNodePaint.setColor(config.getTouchNodeColor());
        if (selectBitmap != null && !selectBitmap.isRecycled()) {
            selectBitmap.recycle();
            selectBitmap = null;
        }

        selectBitmap = BitmapFactory.decodeResource(context.getResources(), config.getSelectDrawableRes());
        // Every child of the reader is cast to CPDFPageView to receive the left and right
        // selection handle drawables.
        for (int child = 0; child < readerView.getChildCount(); child++) {
            CPDFPageView pageView = (CPDFPageView) readerView.getChildAt(child);
            pageView.updateSelectDrawable(config.getSelectLeftDrawableRes(), config.getSelectRightDrawableRes());
        }

        keyboardMarginBottom = config.getWhenKeyboardShownMarginBottom();
    }

    /**
     * While a display frame is set, the area's display clip frame is drawn; otherwise its clip
     * rect is drawn. The frame is converted to unzoomed view units and multiplied by scaleValue to
     * get pixels. An image being cropped draws the crop overlay and returns. The active image gets
     * a focus frame with four round corner nodes, and any other image a plain border.
     */
    private void drawImageArea(CPDFPage page, Canvas canvas, float scaleValue, CPDFEditImageArea area) {
        if (page == null || !page.isValid()) {
            return;
        }

        if (area == null || !area.isValid()) {
            return;
        }

        int pageNum = page.getPageNum();
        RectF pageSize = readerView.getPageNoZoomSize(pageNum);
        if (area.getDisplayFrame() == null) {
            editFrame.set(page.convertRectFromPage(readerView.isCropMode(), (pageSize.width()), (pageSize.height()), area.getClipRect()));
        } else {
            editFrame.set(page.convertRectFromPage(readerView.isCropMode(), (pageSize.width()), (pageSize.height()), area.getDisplayClipFrame()));
        }
        editFrame.set(editFrame.left * scaleValue, editFrame.top * scaleValue, editFrame.right * scaleValue, editFrame.bottom * scaleValue);

        // areaRect follows the image frame even while cropping, because crop drags pass areaRect
        // to updateCropRect as the frame.
        if (isCropArea(area)) {
            areaRect.set(editFrame);
            // cropRect's pixels were computed at cropScale, so after a zoom they are unscaled and
            // then rescaled. A left edge of 100 at scale 2 becomes 50, then 150 at scale 3.
            if (Math.abs(cropScale - scaleValue) > epsilon) {
                cropRect.set(
                        cropRect.left / cropScale, cropRect.top / cropScale,
                        cropRect.right / cropScale, cropRect.bottom / cropScale);

                cropRect.set(
                        cropRect.left * scaleValue, cropRect.top * scaleValue,
                        cropRect.right * scaleValue, cropRect.bottom * scaleValue);
                cropScale = scaleValue;
            }

            // Four masks darken the parts of the image frame outside cropRect. The top and bottom
            // bands span the full width; the side bands run only between the crop's top and
            // bottom, so no region is painted twice.
            canvas.drawRect(cropRect, cropBorderPaint);
            RectF topMask = new RectF(editFrame.left, editFrame.top, editFrame.right, cropRect.top);
            canvas.drawRect(topMask, cropMaskPaint);

            RectF bottomMask = new RectF(editFrame.left, cropRect.bottom, editFrame.right, editFrame.bottom);
            canvas.drawRect(bottomMask, cropMaskPaint);

            RectF leftMask = new RectF(editFrame.left, cropRect.top, cropRect.left, cropRect.bottom);
            canvas.drawRect(leftMask, cropMaskPaint);

            RectF rightMask = new RectF(cropRect.right, cropRect.top, editFrame.right, cropRect.bottom);
            canvas.drawRect(rightMask, cropMaskPaint);

            // Each corner gets an L-shaped bracket made of two rects. The arms reach
            // cropHandleLength along the edge and are twice cropHandleThickness wide, straddling
            // the crop border.
            RectF topLeftVertical = new RectF(cropRect.left - cropHandleThickness, cropRect.top - cropHandleThickness, cropRect.left + cropHandleThickness, cropRect.top + cropHandleLength);
            RectF topLeftHorizontal = new RectF(cropRect.left - cropHandleThickness, cropRect.top - cropHandleThickness, cropRect.left + cropHandleLength, cropRect.top + cropHandleThickness);

            RectF bottomLeftVertical = new RectF(cropRect.left - cropHandleThickness, cropRect.bottom - cropHandleLength, cropRect.left + cropHandleThickness, cropRect.bottom + cropHandleThickness);
            RectF bottomLeftHorizontal = new RectF(cropRect.left - cropHandleThickness, cropRect.bottom - cropHandleThickness, cropRect.left + cropHandleLength, cropRect.bottom + cropHandleThickness);

            RectF topRightVertical = new RectF(cropRect.right - cropHandleThickness, cropRect.top - cropHandleThickness, cropRect.right + cropHandleThickness, cropRect.top + cropHandleLength);
            RectF topRightHorizontal = new RectF(cropRect.right - cropHandleLength, cropRect.top - cropHandleThickness, cropRect.right + cropHandleThickness, cropRect.top + cropHandleThickness);

            RectF bottomRightVertical = new RectF(cropRect.right - cropHandleThickness, cropRect.bottom - cropHandleLength - cropHandleThickness, cropRect.right + cropHandleThickness, cropRect.bottom);
            RectF bottomRightHorizontal = new RectF(cropRect.right - cropHandleLength, cropRect.bottom - cropHandleThickness - cropHandleThickness, cropRect.right + cropHandleThickness, cropRect.bottom);

            canvas.drawRect(topLeftVertical, touchNodePaint);
            canvas.drawRect(topLeftHorizontal, touchNodePaint);
            canvas.drawRect(bottomLeftVertical, touchNodePaint);
            canvas.drawRect(bottomLeftHorizontal, touchNodePaint);
            canvas.drawRect(topRightVertical, touchNodePaint);
            canvas.drawRect(topRightHorizontal, touchNodePaint);
            canvas.drawRect(bottomRightVertical, touchNodePaint);
            canvas.drawRect(bottomRightHorizontal, touchNodePaint);
            return;
        }
        if (isActiveArea(area)) {
            areaRect.set(editFrame);
            canvas.drawRect(editFrame, focusPaint);
            canvas.drawCircle(editFrame.left, editFrame.top, touchNodeRadius, touchNodePaint);
            canvas.drawCircle(editFrame.right, editFrame.top, touchNodeRadius, touchNodePaint);
            canvas.drawCircle(editFrame.left, editFrame.bottom, touchNodeRadius, touchNodePaint);
            canvas.drawCircle(editFrame.right, editFrame.bottom, touchNodeRadius, touchNodePaint);
        } else {
            canvas.drawRect(editFrame, borderPaint);
        }
    }

    /**
     * areaRect follows this text area only while it is active in frame editing (state 11). In
     * cursor mode areaRect keeps its previous value, which findAreaAt then tests. The resize nodes
     * sit on the midpoints of the sides along which the text width runs. That means left and right
     * on most pages, and top and bottom on 90 or 270 degree pages, matching resizeEdge.
     */
    private void drawTextArea(CPDFPage page, Canvas canvas, float scaleValue, CPDFEditTextArea area) {
        if (page == null || !page.isValid()) {
            return;
        }

        if (area == null || !area.isValid()) {
            return;
        }

        RectF pageSize = readerView.getPageNoZoomSize(page.getPageNum());
        editFrame.set(page.convertRectFromPage(readerView.isCropMode(), (pageSize.width()), (pageSize.height()), area.getFrame(false)));
        editFrame.set(editFrame.left * scaleValue, editFrame.top * scaleValue, editFrame.right * scaleValue, editFrame.bottom * scaleValue);

        if (isActiveArea(area)) {
            canvas.drawRect(editFrame, focusPaint);
            if (editState == 11) {
                areaRect.set(editFrame);

                if (page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_90.toInt() ||
                        page.getRotation() == CPDFPageView.PageRotateType.PAGE_ROTATE_270.toInt()) {
                    canvas.drawCircle(editFrame.centerX(), editFrame.top, touchNodeRadius, touchNodePaint);
                    canvas.drawCircle(editFrame.centerX(), editFrame.bottom, touchNodeRadius, touchNodePaint);
                } else {
                    canvas.drawCircle(editFrame.left, editFrame.centerY(), touchNodeRadius, touchNodePaint);
                    canvas.drawCircle(editFrame.right, editFrame.centerY(), touchNodeRadius, touchNodePaint);
                }
            }
        } else {
            canvas.drawRect(editFrame, borderPaint);
        }
    }

    /**
     * Invalid entries are skipped and each area goes to the drawer for its type. Each draw
     * overwrites editFrame, so afterwards editFrame holds the frame of the last valid area drawn.
     * CopyOnWriteArrayList lets the loop iterate while the list changes elsewhere.
     */
    protected void drawAreas(CPDFPage page, Canvas canvas, CopyOnWriteArrayList<CPDFEditArea> areas, float scaleValue) {
        if (page == null || !page.isValid()) {
            return;
        }

        if (areas == null || areas.isEmpty()) {
            return;
        }

        for (CPDFEditArea area : areas) {
            if (area == null || !area.isValid()) {
                continue;
            }

            if (area instanceof CPDFEditTextArea) {
                CPDFEditTextArea textArea = (CPDFEditTextArea) area;
                drawTextArea(page, canvas, scaleValue, textArea);
            }

            if (area instanceof CPDFEditImageArea) {
                CPDFEditImageArea imageArea = (CPDFEditImageArea) area;
                drawImageArea(page, canvas, scaleValue, imageArea);
            }
        }
    }

    /**
     * The area is captured now. The runnable reads activePageView and its scale when it runs 100
     * ms later on that page view.
     */
    void showContextMenuDelayed(IContextMenuShowListener.ContextMenuType contextMenuType, CPDFEditArea area) {
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }

        if (area == null || !area.isValid()) {
            return;
        }

        CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
        if (activePageView == null) {
            return;
        }

        activePageView.postDelayed(() -> {
            showContextMenu(cpdfReaderView, area, contextMenuType);
        }, 100);
    }

    public void setCropRectCallback(CPDFPageView.CropRectChangedCallback callback) {
        this.cropRectCallback = callback;
    }

    public void setCropStatusCallback(CPDFPageView.CropStatusChangCallback callback) {
        this.cropStatusCallback = callback;
    }

    /**
     * Reverses startCrop's mapping. cropRect pixels are divided by the page scale and converted
     * back to page space: at scale 2, a left edge of 200 becomes 100 before conversion. The image
     * is cut to that rect, crop mode is exited on the page view, the frame is refreshed and the
     * state returns to idle.
     */
    void applyCrop(CPDFPageView pageView) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }

        CPDFEditArea topArea = pageView.findEditArea(activeArea);
        if (topArea == null || !topArea.isValid()) {
            return;
        }

        if (!(topArea instanceof CPDFEditImageArea)) {
            return;
        }

        CPDFEditImageArea area = (CPDFEditImageArea) topArea;
        RectF edit = new RectF();
        RectF size = readerView.getPageNoZoomSize(pageView.currentPage.getPageNum());
        edit.set(cropRect.left / pageView.getScaleValue(), cropRect.top / pageView.getScaleValue(),
                cropRect.right / pageView.getScaleValue(), cropRect.bottom / pageView.getScaleValue());
        edit.set(pageView.currentPage.convertRectToPage(
                readerView.isCropMode(),
                (size.width()),
                (size.height()), edit));

        area.cutWithRect(edit.left, edit.top, edit.right, edit.bottom);
        pageView.exitImageAreaCrop();
        pageView.refreshEditAreaFrame(area);
        setEditState(10);
    }

    /**
     * After rotating and refreshing, the page's list is searched for the entry with the same
     * native pointer, and activeArea is pointed at it directly. This skips setActiveArea and its
     * listener, and the type stays image either way.
     */
    void rotateImageArea(CPDFPageView pageView, float rotation) {
        if (readerView == null) {
            return;
        }

        if (pageView == null) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditImageArea)) {
            return;
        }

        CPDFEditImageArea editImageArea = (CPDFEditImageArea) area;
        editImageArea.rotate(rotation);
        pageView.refreshEditAreaFrame(editImageArea);

        CopyOnWriteArrayList<CPDFEditArea> areas = pageView.getEditAreas();
        if (areas == null) {
            return;
        }

        for (CPDFEditArea item : areas) {
            if (item == null) {
                continue;
            }
            if (item.getPtr() == editImageArea.getPtr()) {
                activeArea = item;
            }
        }
    }

    /**
     * If the keyboard helper last scrolled the reader, the keyboard is hidden and the cursor is
     * placed 400 ms later. Otherwise the selection is still posted with zero delay, so it runs
     * after the current message.
     */
    void selectTextDelayed(CPDFPageView pageView, float viewX, float viewY) {
        if (readerView == null) {
            return;
        }

        if (pageView == null) {
            return;
        }

        int scrollAmount = keyboardHelper.getLastScrollAmount();
        int delay = 0;
        if (scrollAmount > 0) {
            setKeyboardView(readerView);
            delay = 400;
        }

        readerView.postDelayed(() -> {
            selectTextAt(pageView, viewX, viewY);
        }, delay);
    }

    /**
     * Direction 0 mirrors horizontally; any other value mirrors vertically.
     */
    void mirrorImageArea(CPDFPageView pageView, int direction) {
        if (readerView == null) {
            return;
        }

        if (pageView == null) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditImageArea)) {
            return;
        }

        CPDFEditImageArea editImageArea = (CPDFEditImageArea) area;
        if (direction == 0) {
            editImageArea.horizontalMirror();
        } else {
            editImageArea.verticleMirror();
        }
        pageView.refreshEditAreaFrame(editImageArea);
    }

    /**
     * The page view adjusts edit (cropRect) using the frame and the four side deltas. The callback
     * then receives the same rect object, already updated.
     */
    private void updateCropRect(CPDFPageView pageView, RectF frame, RectF edit, float dragLeft, float dragTop, float dragRight, float dragBottom, CPDFEditPageDragHelper.EditDragMode mode) {
        pageView.resizeEditFrame(frame, edit, dragLeft, dragTop, dragRight, dragBottom, mode);
        if (cropRectCallback != null) {
            cropRectCallback.onCropRectChange(edit);
        }
    }

    /**
     * Programmatic selection: resets editing, enters frame editing on this page and redraws. For a
     * text area it hands the area's current selections to the menu helper. That cast expects the
     * reader to be a CPDFReaderView whose listener is a CPDFContextMenuShowHelper.
     */
    public void selectArea(CPDFPageView pageView, CPDFEditArea area) {
        if (pageView == null) {
            return;
        }
        updateEditState();
        setEditState(11);
        setActiveArea(area);
        setActivePageView(pageView, true);
        pageView.invalidate();
        if (area != null && area instanceof CPDFEditTextArea) {
            CPDFEditTextArea textArea = (CPDFEditTextArea) area;
            List<CPDFEditSelection> areaSelections = textArea.getCurrentAreaSelections();
            if (areaSelections != null) {
                CPDFEditTextSelections textSelections = new CPDFEditTextSelections(activePageView, textArea, areaSelections);
                CPDFContextMenuShowHelper menuHelper = (CPDFContextMenuShowHelper) ((CPDFReaderView) readerView)
                        .getContextMenuShowListener();
                if (menuHelper != null) {
                    menuHelper.setEditSelection(textSelections);
                }
            }
        }
    }

    /**
     * The keyboard reports its whole current text together with the previous text, and only the
     * difference is applied. Characters of beforeText after the common prefix are deleted one by
     * one, and then the remaining tail of text is inserted. "hel" to "help" deletes nothing and
     * inserts "p". "cat" to "cot" deletes twice and inserts "ot". "help" to "hel" deletes once and
     * returns without inserting.
     */
    @Override
    public void onTextInput(CharSequence text, CharSequence beforeText) {
        if (text == null) {
            return;
        }
        // An active selection (state 13) is deleted first, so the typed text replaces it.
        if (editState == 13) {
            final CPDFPageView pageView = activePageView;
            if (pageView != null) {
                pageView.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.DELETE);
            }
        }

        // commonPrefix ends as the index of the last character in the matching leading run. It
        // stays -1 when the first characters differ or either string is empty.
        int commonPrefix = -1;
        if (beforeText != null) {
            for (int i = 0; i < beforeText.length() && i < text.length(); i++) {
                if (beforeText.charAt(i) == text.charAt(i)) {
                    commonPrefix = i;
                } else {
                    break;
                }
            }
        }

        if (commonPrefix >= 0) {
            int delCount = beforeText.length() - commonPrefix - 1;
            for (int i = 0; i < delCount; i++) {
                applyTextAction(7, "");
            }
            if (commonPrefix < text.length() - 1) {
                text = text.subSequence(commonPrefix + 1, text.length());
            } else {
                return;
            }
        } else if (beforeText != null) {
            // With no shared prefix, all of beforeText is deleted and the whole new text inserted:
            // "ab" to "xy" deletes twice and inserts "xy". An empty text then inserts an empty
            // string.
            for (int i = 0; i < beforeText.length(); i++) {
                applyTextAction(7, "");
            }
        }

        applyTextAction(0, text.toString());
    }

    @Override
    public void onComposingText(CharSequence text) {
    }

    /**
     * With a selection (state 13) this deletes the selected text; otherwise it sends one backspace
     * at the cursor.
     */
    @Override
    public void onDelete() {
        if (editState == 13) {
            final CPDFPageView pageView = activePageView;
            if (pageView != null) {
                pageView.operateEditTextSelect(CPDFPageView.EditTextSelectFuncType.DELETE);
            }
        } else {
            applyTextAction(1, null);
        }
    }

    /**
     * The Enter key inserts a newline through action 2, which refreshes the area frame.
     */
    @Override
    public void onSection() {
        applyTextAction(2, null);
    }

    /**
     * The arrow keys map to actions 5, 6, 3 and 4. They only move the cursor place and leave the
     * frame as it is.
     */
    @Override
    public void onUp() {
        applyTextAction(5, null);
    }

    @Override
    public void onDown() {
        applyTextAction(6, null);
    }

    @Override
    public void onLeft() {
        applyTextAction(3, null);
    }

    @Override
    public void onRight() {
        applyTextAction(4, null);
    }

    /**
     * Returns 0 for no area or an unrecognised type, 1 for text and 2 for image. setActiveArea
     * compares these codes to decide whether to notify.
     */
    public int getSelectedAreaType() {
        if (activeArea == null) {
            return 0;
        }

        if (activeArea instanceof CPDFEditTextArea) {
            return 1;
        } else if (activeArea instanceof CPDFEditImageArea) {
            return 2;
        }

        return 0;
    }

    /**
     * True from startCrop until endCrop clears cropImageArea.
     */
    public boolean isCropping() {
        return cropImageArea != null;
    }

    /**
     * Inserts the system clipboard text at the cursor as action 0. The native clipboard handle is
     * not consulted, and without a current char item applyTextActionTo does nothing.
     */
    void pasteFromClipboard() {
        if (readerView == null) {
            return;
        }

        if (activeArea == null && currentCharItem == null) {
            return;
        }

        applyTextAction(0, CPDFTextUtils.getClipData(readerView.getContext()));
    }

    /**
     * Only acts in cursor mode. Moving to selection mode hides the cursor and stops the blink
     * chain; other states are left as they are.
     */
    void finishSelection() {
        if (editState == 12) {
            setEditState(13);
            setCursorItem(null, false);
            messageHandler.removeMessages(blinkWhat);
            blinkActive = false;
        }
    }

    float getAspectRatio() {
        return aspectRatio;
    }

    int getEditAreaWidth() {
        return editAreaWidth;
    }

    int getEditAreaHeight() {
        return editAreaHeight;
    }

    public CPDFEditArea getActiveArea() {
        return activeArea;
    }

    /**
     * Registers itself as the reader's keyboard listener, builds the paints, creates both Handlers
     * and reads the screen and navigation bar heights before applyConfig. Handlers built without a
     * Looper bind to the calling thread's Looper, so the controller must be created on a thread
     * that has one.
     */
    public EditAreaController(Context context, ReaderView readerView, CPDFEditConfig config) {
        this.context = context;
        this.readerView = readerView;
        readerView.setRenderKeyboardInputListener(this);
        keyboardHelper = new SoftKeyboardHelper(readerView);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        focusPaint = new Paint();
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setAntiAlias(true);

        cropBorderPaint = new Paint();
        cropBorderPaint.setStyle(Paint.Style.STROKE);
        cropBorderPaint.setAntiAlias(true);

        maskPaint = new Paint();
        maskPaint.setAlpha(100);

        // The crop mask is a semi-transparent grey fill drawn over the image outside the crop
        // rect.
        cropMaskPaint = new Paint();
        cropMaskPaint.setColor(Color.argb(125, 80, 80, 80));
        cropMaskPaint.setStyle(Paint.Style.FILL);

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);

        initMessageHandler();
        initMagnifierHandler();

        screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        touchNodePaint = new Paint();
        touchNodePaint.setAntiAlias(true);
        touchNodePaint.setStyle(Paint.Style.FILL);

        // The navigation bar height is counted in portrait and treated as zero in landscape.
        if (readerView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            navigationBarHeight = CPDFScreenUtils.getNavigationBarHeight(readerView.getContext());
        } else {
            navigationBarHeight = 0;
        }

        applyConfig(config);
    }

    /**
     * Created at most once. Its callback forwards each message to onHideMagnifier.
     */
    private void initMagnifierHandler() {
        if (magnifierHandler == null) {
            magnifierHandler = new Handler(msg -> onHideMagnifier(msg));
        }
    }

    private boolean hasClipboardHandle() {
        return clipboardHandle != 0;
    }

    private void initMessageHandler() {
        if (messageHandler == null) {
            messageHandler = new Handler(msg -> onCursorBlink(msg));
        }
    }

    /**
     * activeArea is first re-resolved through setActiveArea, which may notify the listener. With
     * displayContextMenu, the area's own begin and end places define the selection, and equal
     * places just close the menu. Otherwise a long press at cursorPoint makes the selection, and a
     * failed press also closes the menu. On success the menu is shown and finishSelection moves to
     * state 13.
     */
    void showSelectionMenu(CPDFPageView pageView, IEditSelectionHelper selectionHelper, boolean displayContextMenu) {
        if (selectionHelper == null) {
            return;
        }

        if (readerView == null) {
            return;
        }

        if (pageView == null) {
            return;
        }

        setActiveArea(pageView.findEditArea(activeArea));
        if (activeArea == null || !activeArea.isValid()) {
            return;
        }

        if (!(activeArea instanceof CPDFEditTextArea)) {
            return;
        }

        CPDFEditTextArea editTextArea = (CPDFEditTextArea) activeArea;
        if (!(selectionHelper instanceof CPDFEditPageSelections)) {
            return;
        }

        CPDFEditPageSelections pageSelections = (CPDFEditPageSelections) selectionHelper;
        pageSelections.setCurrentFocusTextArea(editTextArea);
        if (displayContextMenu) {
            CPDFEditCharItem beginItem = editTextArea.getBeginCharPlace();
            CPDFEditCharItem endItem = editTextArea.getEndCharPlace();
            if (beginItem == null || endItem == null || beginItem.equals(endItem)) {
                dismissContextMenu();
                return;
            }
            pageSelections.updateSelections(editTextArea, beginItem, endItem);
        } else {
            if (!pageSelections.onLongPress(cursorPoint.x, cursorPoint.y)) {
                dismissContextMenu();
                return;
            }
        }
        dismissContextMenu();
        pageSelections.showContextMenu();
        finishSelection();
    }

    /**
     * Text editing (areaEditing false) starts blinking, and blinkActive stops repeated calls from
     * stacking blink messages. Frame editing leaves blinking in whatever state it already was.
     */
    public void setActivePageView(CPDFPageView pageView, boolean areaEditing) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }

        // The cursor blinks only while editing text, not the area frame
        if (!areaEditing) {
            if (!blinkActive) {
                messageHandler.sendEmptyMessageDelayed(blinkWhat, blinkInterval);
            }
            blinkActive = true;
        }

        activePageView = pageView;
    }

    /**
     * The menu anchor is the area frame converted to view units. Multiplying by the scale and then
     * by its inverse leaves it unzoomed: 10..110 at scale 2 becomes 20..220 and returns to
     * 10..110. Text areas anchor on their frame, and image areas on their clip rect with the frame
     * as a fallback. Only EditTextArea menus receive the area's selections.
     */
    private void showContextMenu(CPDFReaderView cpdfReaderView, CPDFEditArea area, IContextMenuShowListener.ContextMenuType type) {
        IContextMenuShowListener listener = cpdfReaderView.getContextMenuShowListener();
        if (listener == null) {
            return;
        }
        if (area instanceof CPDFEditTextArea) {
            CPDFEditTextArea textArea = (CPDFEditTextArea) area;
            RectF rectR = new RectF();
            RectF size = readerView.getPageNoZoomSize(activePageView.getPageNum());
            CPDFPage page = activePageView.currentPage;
            if (page == null) {
                return;
            }
            rectR.set(page.convertRectFromPage(readerView.isCropMode(), (size.width()), (size.height()), textArea.getFrame(false)));
            rectR.set(rectR.left * activePageView.getScaleValue(), rectR.top * activePageView.getScaleValue(),
                    rectR.right * activePageView.getScaleValue(), rectR.bottom * activePageView.getScaleValue());
            TMathUtils.scaleRectF(rectR, rectR, 1 / activePageView.getScaleValue());

            CPDFEditTextSelections textSelections = null;
            if (type == IContextMenuShowListener.ContextMenuType.EditTextArea) {
                List<CPDFEditSelection> cPDFEditSelections = textArea.getCurrentAreaSelections();
                if (cPDFEditSelections != null) {
                    textSelections = new CPDFEditTextSelections(activePageView, textArea, cPDFEditSelections);
                }
            }

            listener.showContextMenu(activePageView, type, rectR, textSelections);
        }

        if (area instanceof CPDFEditImageArea) {
            CPDFEditImageArea imageArea = (CPDFEditImageArea) area;
            RectF rectR = new RectF();
            RectF size = readerView.getPageNoZoomSize(activePageView.getPageNum());
            RectF areaRect = imageArea.getClipRect();
            if (areaRect == null) {
                areaRect = imageArea.getFrame(false);
            }
            rectR.set(activePageView.currentPage.convertRectFromPage(readerView.isCropMode(), (size.width()), (size.height()), areaRect));
            rectR.set(rectR.left * activePageView.getScaleValue(), rectR.top * activePageView.getScaleValue(),
                    rectR.right * activePageView.getScaleValue(), rectR.bottom * activePageView.getScaleValue());
            TMathUtils.scaleRectF(rectR, rectR, 1 / activePageView.getScaleValue());
            listener.showContextMenu(activePageView,type, rectR, null);
        }
    }

    /**
     * Converts each search result from page space and merges them into one anchor rect for the
     * search-and-replace menu. RectF.union adopts the first rect while scaledRect is still empty.
     */
    private void showSearchMenu(CPDFReaderView cpdfReaderView, List<RectF> searchResults) {
        RectF scaledRect = new RectF();
        RectF targetRect = readerView.getPageNoZoomSize(activePageView.getPageNum());
        if (activePageView.currentPage == null) {
            return;
        }
        IContextMenuShowListener listener = cpdfReaderView.getContextMenuShowListener();
        if (listener == null) {
            return;
        }

        for (RectF resultRect : searchResults) {
            RectF extractedRect = activePageView.currentPage.convertRectFromPage(readerView.isCropMode(), (targetRect.width()), (targetRect.height()), resultRect);
            if (scaledRect == null) {
                scaledRect = extractedRect;
            } else {
                scaledRect.union(extractedRect);
            }
        }

        scaledRect.set(scaledRect.left * activePageView.getScaleValue(), scaledRect.top * activePageView.getScaleValue(),
                scaledRect.right * activePageView.getScaleValue(), scaledRect.bottom * activePageView.getScaleValue());
        TMathUtils.scaleRectF(scaledRect, scaledRect, 1 / activePageView.getScaleValue());
        listener.showContextMenu(activePageView, IContextMenuShowListener.ContextMenuType.SearchReplace, scaledRect, null);
    }


    /**
     * Same 100 ms post as showContextMenuDelayed, with the result list captured now.
     */
    void showSearchResultsDelayed(List<RectF> displayedSearchResults) {
        if (readerView == null || !(readerView instanceof CPDFReaderView)) {
            return;
        }

        CPDFReaderView cpdfReaderView = (CPDFReaderView) readerView;
        if (activePageView == null) {
            return;
        }

        activePageView.postDelayed(() -> showSearchMenu(cpdfReaderView, displayedSearchResults), 100);
    }

    /**
     * Showing the handle restarts a 3 second timer, after which onHideMagnifier clears the flag.
     * Hiding takes effect at once and leaves any pending hide message queued.
     */
    void setMagnifierShown(boolean shown) {
        this.magnifierShown = shown;
        if (magnifierShown) {
            magnifierHandler.removeMessages(hideMagnifierWhat);
            magnifierHandler.sendEmptyMessageDelayed(hideMagnifierWhat, 3000);
        }
    }

    /**
     * Toggles visibility, reposts itself every blinkInterval and redraws the active page. Once
     * blinkActive is false, the next tick returns without reposting, which ends the chain.
     * Returning true tells the Handler the message was handled.
     */
    private boolean onCursorBlink(Message msg) {
        if (!blinkActive) {
            return true;
        }

        cursorVisible = !cursorVisible;
        messageHandler.sendEmptyMessageDelayed(blinkWhat, blinkInterval);
        if (activePageView != null) {
            activePageView.requestDraw();
        }

        return true;
    }

    /**
     * True only when a crop is active and the given valid image area has the same native pointer
     * as cropImageArea.
     */
    protected boolean isCropArea(CPDFEditArea area) {
        if (cropImageArea == null) {
            return false;
        }

        if (area == null || !area.isValid()) {
            return false;
        }

        if (!(area instanceof CPDFEditImageArea)) {
            return false;
        }

        return cropImageArea.getPtr() == area.getPtr();
    }

    /**
     * Returns true to consume the event. A press on the cursor handle in cursor mode is handled
     * first. After that, frame, crop and cursor drags are handled for the page that holds the
     * active area.
     */
    boolean onTouchEvent(CPDFPageView view, MotionEvent event) {
        // In text cursor mode, a press on the cursor handle starts dragging the cursor
        CPDFEditArea area = activeArea;
        // In cursor mode only a press on the handle box is claimed. touchNode gets no page size
        // and scale 1 here. Any other press returns false, leaving the event to other handlers.
        if (event.getAction() == MotionEvent.ACTION_DOWN && area != null && editState == 12) {
            CPDFEditPageDragHelper.EditDragMode mode = CPDFEditPageDragHelper.touchNode(
                    event.getX(), event.getY(),
                    areaRect, touchNodeRadius * view.getScaleValue(),
                    20, magnifierShown, magnifierRect,
                    view.currentPage.getRotation(),
                    null,  1f,
                    readerView.isCropMode());
            if (mode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR) {
                if (readerView != null) {
                    ((CPDFReaderView) readerView).showMagnifierWindow();
                }
                magnifierHandler.removeMessages(hideMagnifierWhat);
                magnifierShown = true;
                dragMode = mode;
            } else {
                return false;
            }
            return true;
        }

        int pageIndex = view.getPageNum();
        int activePageIndex = -1;

        if (activePageView != null) {
            activePageIndex = activePageView.getPageNum();
        }

        // Only the active page in area editing mode, or an ongoing cursor drag, handles the touch
        if ((activePageIndex == pageIndex && editState == 11) ||
                dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR) {
            // This block runs for frame editing on the active page, or while a cursor drag
            // continues. targetArea is the active area as found in this page view's list.
            CPDFEditArea targetArea = view.findEditArea(area);
            if (targetArea == null || !targetArea.isValid()) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    CPDFDocument pdfDocument = readerView.getPDFDocument();
                    if (pdfDocument == null) {
                        return true;
                    }
                    CPDFPage page = pdfDocument.pageAtIndex(view.getPageNum());
                    RectF size = readerView.getPageNoZoomSize(page.getPageNum());

                    // Handles are found using twice the node radius times the zoom as the hit
                    // radius. While cropping the test runs against cropRect, so the crop corners
                    // are grabbed rather than the image frame.
                    dragMode = CPDFEditPageDragHelper.touchNode(
                            event.getX(), event.getY(),
                            isCropping() ? cropRect : areaRect,
                            touchNodeRadius * 2 * view.getScaleValue(),
                            10, magnifierShown, magnifierRect,
                            view.currentPage.getRotation(),
                            size, view.getScaleValue(),
                            readerView.isCropMode());
                    if (dragMode != CPDFEditPageDragHelper.EditDragMode.NONE) {
                        dismissContextMenu();
                        lastRawX = event.getRawX();
                        downRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        downRawY = event.getRawY();
                        // abs is needed because page-space height is negative, with the bottom
                        // below the top. A clip 200 wide and -100 tall gives ratio 2. A
                        // zero-height clip gives an infinite ratio.
                        if (targetArea instanceof CPDFEditImageArea) {
                            CPDFEditImageArea editImageArea = (CPDFEditImageArea) targetArea;
                            RectF clipRect = editImageArea.getClipRect();
                            aspectRatio = Math.abs(clipRect.width() / clipRect.height());
                        }
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (dragMode != CPDFEditPageDragHelper.EditDragMode.NONE) {
                        if (readerView != null) {
                            ((CPDFReaderView)readerView).setEditAreaMoving(false);
                        }
                        // Raw deltas since the last event, divided by the zoom, give unzoomed
                        // units: 30 pixels at scale 1.5 is 20.
                        float moveX = (event.getRawX() - lastRawX) / view.getScaleValue();
                        float moveY = (event.getRawY() - lastRawY) / view.getScaleValue();

                        if (targetArea instanceof CPDFEditTextArea) {
                            if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.TOP ||
                                    dragMode == CPDFEditPageDragHelper.EditDragMode.BOTTOM) {
                                resizeEdge(view, targetArea, moveX, moveY);
                            } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
                                applyTapRectMove(view, targetArea, moveX, moveY);
                            } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR && readerView != null) {
                                // Cursor drag: the finger point is lifted by touchOffsetY,
                                // unzoomed and converted to page space. The character found there
                                // becomes the cursor without scrolling, and the magnifier follows
                                // 20 pixels above the finger.
                                PointF pagePoint = new PointF();

                                RectF pageRect = readerView.getPageNoZoomSize(view.getPageNum());
                                CPDFPage page = readerView.getPDFDocument().pageAtIndex(view.getPageNum());
                                PointF point = new PointF(event.getX(), event.getY() - touchOffsetY);
                                TMathUtils.scalePointF(point, pagePoint, 1 / view.getScaleValue());
                                pagePoint = page.convertPointToPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), pagePoint);
                                CPDFEditTextArea cpdfTextArea = (CPDFEditTextArea) targetArea;
                                CPDFEditCharItem charItem = cpdfTextArea.selectCharItemAtPos(pagePoint.x, pagePoint.y);
                                if (charItem != null) {
                                    setCursorItem(charItem, false);
                                }
                                view.requestDraw();
                                updateMagnifier(event.getX(), event.getY() - 20f);
                            }
                        }

                        if (targetArea instanceof CPDFEditImageArea) {
                            // Crop drags multiply the deltas back by the zoom, because cropRect
                            // lives in pixels, and negate y as in page space. Corner modes fill
                            // only the two sides they own, and TAP_RECT moves all four.
                            if (isCropping()) {
                                if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP) {
                                    updateCropRect(view, areaRect, cropRect, moveX * view.getScaleValue(), -moveY * view.getScaleValue(), 0, 0, dragMode);
                                } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM) {
                                    updateCropRect(view, areaRect, cropRect, moveX * view.getScaleValue(), 0, 0, -moveY * view.getScaleValue(), dragMode);
                                } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP) {
                                    updateCropRect(view, areaRect, cropRect, 0, -moveY * view.getScaleValue(), moveX * view.getScaleValue(), 0, dragMode);
                                } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM) {
                                    updateCropRect(view, areaRect, cropRect, 0, 0, moveX * view.getScaleValue(), -moveY * view.getScaleValue(), dragMode);
                                } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
                                    updateCropRect(view, areaRect, cropRect, moveX * view.getScaleValue(), -moveY * view.getScaleValue(), moveX * view.getScaleValue(), -moveY * view.getScaleValue(), dragMode);
                                }
                            } else {
                                if (dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_TOP ||
                                        dragMode == CPDFEditPageDragHelper.EditDragMode.LEFT_BOTTOM ||
                                        dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_TOP ||
                                        dragMode == CPDFEditPageDragHelper.EditDragMode.RIGHT_BOTTOM) {
                                    resizeCorner(view, targetArea, moveX, moveY);
                                } else if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_RECT) {
                                    applyTapRectDrag(view, targetArea, moveX, moveY);
                                }
                            }
                        }

                        // The last positions advance only after a handled move, so the next delta
                        // is measured from here.
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        return true;
                    } else {
                        if (readerView != null) {
                            ((CPDFReaderView) readerView).setEditAreaMoving(true);
                        }
                    }

                    return false;
                }
                case MotionEvent.ACTION_UP: {
                    if (readerView != null) {
                        ((CPDFReaderView) readerView).setEditAreaMoving(true);
                    }
                    // Ending a cursor drag closes the magnifier window and keeps the handle bitmap
                    // visible for 3 seconds through setMagnifierShown.
                    if (dragMode == CPDFEditPageDragHelper.EditDragMode.TAP_CURSOR) {
                        if (readerView != null) {
                            ((CPDFReaderView) readerView).dismissMagnifierWindow();
                        }
                        setMagnifierShown(true);
                        return false;
                    }

                    if (targetArea instanceof CPDFEditTextArea) {
                        CPDFEditTextArea editTextArea = (CPDFEditTextArea) targetArea;
                        showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditTextArea, editTextArea);
                    }

                    if (targetArea instanceof CPDFEditImageArea) {
                        CPDFEditImageArea imageArea = (CPDFEditImageArea) targetArea;
                        showContextMenuDelayed(isCropping() ?
                                        IContextMenuShowListener.ContextMenuType.CropImageArea :
                                        IContextMenuShowListener.ContextMenuType.EditImageArea,
                                imageArea);
                        // Clearing the display frames makes drawImageArea fall back to the clip
                        // rect.
                        imageArea.setDisplayFrame(null);
                        imageArea.setDisplayClipFrame(null);
                    }

                    // Only when the up position differs from the down position is a final
                    // resizeEditArea sent, with zero deltas and true. A finger that moves and
                    // returns to the exact start point sends nothing.
                    if (event.getRawX() != downRawX || event.getRawY() != downRawY) {
                        view.resizeEditArea(targetArea, 0, 0, 0, 0, true, dragMode);
                    }

                    return false;
                }
                // Cancel drops the drag mode, so later moves are ignored until the next press
                // picks a handle.
                case MotionEvent.ACTION_CANCEL: {
                    dragMode = CPDFEditPageDragHelper.EditDragMode.NONE;
                    return true;
                }
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Converts the touch from zoomed pixels to unzoomed view units and tests it against the area's
     * frame (text) or clip rect (image). A hit hands off to handleAreaSelection. For text, the
     * touched char is found in page space and stored in currentCharItem; during a crop, null is
     * passed on so no text menu follows.
     */
    boolean hitTestArea(CPDFPageView pageView, CPDFEditArea targetArea, float deviceX, float deviceY) {
        if (readerView == null) {
            return false;
        }

        if (targetArea == null || !targetArea.isValid()) {
            return false;
        }

        int pageIndex = -1;
        CPDFDocument pdfDocument = readerView.getPDFDocument();

        if (pdfDocument == null) {
            return false;
        }

        if (pageView == null) {
            return false;
        }

        pageIndex = pageView.getPageNum();

        CPDFPage page = pdfDocument.pageAtIndex(pageIndex);
        float scaleValue = pageView.getScaleValue();
        RectF pageRect = readerView.getPageNoZoomSize(pageIndex);
        // An empty page size counts as a miss.
        if (pageRect.isEmpty()) {
            return false;
        }

        PointF scaledPoint = new PointF(deviceX, deviceY);
        TMathUtils.scalePointF(scaledPoint, scaledPoint, 1 / scaleValue);
        if (targetArea instanceof CPDFEditTextArea) {
            CPDFEditTextArea textArea = (CPDFEditTextArea) targetArea;
            editFrame.set(page.convertRectFromPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), textArea.getFrame(false)));
            if (!editFrame.contains(deviceX / scaleValue, deviceY / scaleValue)) {
                return false;
            }

            PointF pagePoint = page.convertPointToPage(
                    readerView.isCropMode(),
                    (pageRect.width()), (pageRect.height()), scaledPoint);
            currentCharItem = textArea.selectCharItemAtPos(pagePoint.x, pagePoint.y);
            return handleAreaSelection(pageView, isCropping() ? null : currentCharItem, targetArea);
        }

        if (targetArea instanceof CPDFEditImageArea) {
            CPDFEditImageArea imageArea = (CPDFEditImageArea) targetArea;
            editFrame.set(page.convertRectFromPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), imageArea.getClipRect()));
            if (!editFrame.contains(deviceX / scaleValue, deviceY / scaleValue)) {
                return false;
            }
            return handleAreaSelection(pageView, null, targetArea);

        }

        return false;
    }

    /**
     * A tap on an area from idle selects its frame (state 11) and schedules a menu by type. No
     * menu follows when a char was hit and either the page view has a touch position or a crop is
     * running. A tap on the already active area in states 11 to 13 enters cursor mode instead. A
     * tap on another area first resets; from 11 it selects the new frame, from 12 it selects it
     * without redrawing, and from 13 it stays idle. Every path after the checks returns true.
     */
    private boolean handleAreaSelection(CPDFPageView pageView, CPDFEditCharItem charItem, CPDFEditArea targetArea) {
        if (pageView == null) {
            return false;
        }

        if (targetArea == null || !targetArea.isValid()) {
            return false;
        }

        boolean isSameArea = false;
        if (activeArea != null && activeArea.getPtr() == targetArea.getPtr()) {
            isSameArea = true;
        }

        int oldState = editState;
        if (oldState == 10) {
            updateEditState();
            setActiveArea(targetArea);
            setEditState(11);
            setActivePageView(pageView, true);
            pageView.invalidate();
            if (charItem != null) {
                if (pageView.getTouchPosition() != null || isCropping()) {
                    return true;
                }
                showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditTextArea, targetArea);
            } else {
                if (isCropArea(targetArea)) {
                    showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.CropImageArea, targetArea);
                } else {
                    if (targetArea instanceof CPDFEditTextArea) {
                        showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditTextArea, targetArea);
                    } else {
                        showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditImageArea, targetArea);
                    }
                }
            }
        } else {
            // Same-area tap: cursor mode starts, and the keyboard is requested only if the helper
            // has not scrolled. The handle shows for 3 seconds. When called from hitTestArea,
            // currentCharItem already holds charItem, so the EditText menu is scheduled whenever a
            // char was hit outside a crop. setCursorItem with false does not scroll.
            if ((oldState == 11 || oldState == 12 || oldState == 13) && isSameArea) {
                setEditState(12);
                if (keyboardHelper.getLastScrollAmount() == 0) {
                    attachKeyboardView(readerView);
                }
                setActiveArea(targetArea);
                setActivePageView(pageView, false);

                setMagnifierShown(true);
                if (this.currentCharItem != null && this.currentCharItem.equals(charItem) && !isCropping()) {
                    showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditText, targetArea);
                }
                setCursorItem(charItem, false);
                return true;
            }

            updateEditState();
            if (oldState == 11) {
                setEditState(11);
                setActiveArea(targetArea);
                setActivePageView(pageView, true);
                pageView.invalidate();
                if (isCropping()) {
                    return true;
                }
                if (charItem != null) {
                    showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditTextArea, targetArea);
                } else {
                    showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditImageArea, targetArea);
                }
            } else if (oldState == 12) {
                setActiveArea(targetArea);
                setEditState(11);
                setActivePageView(pageView, true);

                if (isCropping()) {
                    return true;
                }

                showContextMenuDelayed(IContextMenuShowListener.ContextMenuType.EditTextArea, targetArea);
            }
        }
        return true;
    }

    /**
     * Decodes the image through the content resolver, fits it into the current clip rect and asks
     * the edit page to replace the area. A failed open or decode makes the method return false.
     * Once a decoded bitmap reaches the edit page, the selection is cleared and editing reset even
     * if the replacement returns null.
     */
    boolean replaceImage(CPDFPageView pageView, CPDFEditPage editPage, Uri uri) {
        if (uri == null) {
            return false;
        }
        if (readerView == null) {
            return false;
        }
        if (pageView == null) {
            return false;
        }
        if (editPage == null || !editPage.isValid()) {
            return false;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return false;
        }

        if (!(area instanceof CPDFEditImageArea)) {
            return false;
        }

        CPDFEditImageArea imageArea = (CPDFEditImageArea) area;
        ContentResolver contentResolver = readerView.getContext().getContentResolver();
        if (contentResolver == null) {
            return false;
        }

        Bitmap bitmap = null;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
        }
        if (bitmap == null) {
            return false;
        }

        // Fit the new image into the current clip rect, keeping its aspect ratio
        RectF clipRect = imageArea.getClipRect();
        // Fitting keeps the clip width, derives the height from the image ratio and shrinks both
        // if too tall. A clip of 200 by 100 with a square image gives height 200, which exceeds
        // 100, so the result is 100 by 100. Page y grows upward, so the new bottom is the top
        // minus the height.
        float ratio = bitmap.getWidth() * 1.0F / bitmap.getHeight();
        float width = clipRect.width();
        float height = width / ratio;
        if (height > Math.abs(clipRect.height())) {
            height = Math.abs(clipRect.height());
            width = height * ratio;
        }
        clipRect.right = clipRect.left + width;
        clipRect.bottom = clipRect.top - height;
        RectF pageSize = pageView.parentView.getPageNoZoomSize(pageView.getPageNum());
        // editFrame is pulled back so that its left plus the new width stays within the page width
        // and its top is at least the new height.
        if (editFrame.left + width > pageSize.width()) {
            editFrame.left = pageSize.width() - width;
        }
        if (editFrame.top - height < 0) {
            editFrame.top = height;
        }

        CPDFEditImageArea newArea = editPage.replaceEditImageAreaWithBitmap(imageArea, clipRect, bitmap);
        setActiveArea(null);
        dismissContextMenu();
        updateEditState();
        return newArea != null;
    }

    /**
     * inJustDecodeBounds reads only the image dimensions into options, so no pixels load here and
     * the path itself goes to the edit page. The fitting matches the Uri version: a 300 by 150
     * image in a 200-wide clip gives 200 by 100.
     */
    boolean replaceImage(CPDFPageView pageView, CPDFEditPage editPage, String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return false;
        }
        if (readerView == null) {
            return false;
        }
        if (pageView == null) {
            return false;
        }
        if (editPage == null || !editPage.isValid()) {
            return false;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return false;
        }

        if (!(area instanceof CPDFEditImageArea)) {
            return false;
        }

        CPDFEditImageArea imageArea = (CPDFEditImageArea) area;
        RectF clipRect = imageArea.getClipRect();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // Fit the new image into the current clip rect, keeping its aspect ratio
        float ratio = options.outWidth * 1.0F / options.outHeight;
        float width = clipRect.width();
        float height = width / ratio;
        if (height > Math.abs(clipRect.height())) {
            height = Math.abs(clipRect.height());
            width = height * ratio;
        }
        clipRect.right = clipRect.left + width;
        clipRect.bottom = clipRect.top - height;
        RectF pageSize = pageView.parentView.getPageNoZoomSize(pageView.getPageNum());
        if (editFrame.left + width > pageSize.width()) {
            editFrame.left = pageSize.width() - width;
        }
        if (editFrame.top - height < 0) {
            editFrame.top = height;
        }

        CPDFEditImageArea newArea = editPage.replaceEditImageAreaWithBitmap(imageArea, clipRect, imagePath, null);
        setActiveArea(null);
        dismissContextMenu();
        updateEditState();
        return newArea != null;
    }

    /**
     * activeArea is cast to an image area, so it must be one. cropRect starts as the clip rect in
     * zoomed pixels: 50..150 in view units at scale 2 becomes 100..300. cropScale remembers that
     * scale for rescaling in drawImageArea.
     */
    protected boolean startCrop(CPDFPageView pageView, CPDFPage page, float scaleValue) {
        if (pageView == null) {
            return false;
        }
        if (readerView == null) {
            return false;
        }
        if (page == null || !page.isValid()) {
            return false;
        }
        if (activeArea == null) {
            return false;
        }

        cropScale = scaleValue;
        cropImageArea = (CPDFEditImageArea) activeArea;
        RectF pageSize = readerView.getPageNoZoomSize(page.getPageNum());
        cropRect.set(page.convertRectFromPage(readerView.isCropMode(), (pageSize.width()), (pageSize.height()),
                ((CPDFEditImageArea) activeArea).getClipRect()));
        cropRect.set(cropRect.left * scaleValue, cropRect.top * scaleValue, cropRect.right * scaleValue, cropRect.bottom * scaleValue);
        if (cropStatusCallback != null) {
            cropStatusCallback.onStartCrop();
        }
        return true;
    }

    /**
     * A null or empty path saves the image to the gallery; otherwise it is written as PNG to the
     * path. The utility's result is returned.
     */
    boolean saveImage(CPDFPageView pageView, String path) {
        if (readerView == null) {
            return false;
        }
        if (pageView == null) {
            return false;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return false;
        }

        if (!(area instanceof CPDFEditImageArea)) {
            return false;
        }

        CPDFEditImageArea imageArea = (CPDFEditImageArea) area;
        if (TextUtils.isEmpty(path)) {
            return CPDFBitmapUtils.saveImageToGallery2(context, imageArea.getImage());
        }
        return CPDFBitmapUtils.saveBitmap(imageArea.getImage(), path, Bitmap.CompressFormat.PNG);
    }

    /**
     * Copies the whole text area into the edit page's clipboard and keeps the handle. The text
     * also goes to the system clipboard, and the frame size is recorded before returning to idle.
     * A zero handle stops before any of that.
     */
    void copyTextArea(CPDFPageView pageView, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (editPage == null || !editPage.isValid()) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditTextArea)) {
            return;
        }

        CPDFEditTextArea textArea = (CPDFEditTextArea) area;
        clipboardHandle = editPage.copyTextArea(textArea);
        if (!hasClipboardHandle()) {
            return;
        }

        CPDFTextUtils.setClipData(pageView.getContext(), null, textArea.getAllText());
        RectF renderRect = textArea.getFrame(false);
        if (renderRect == null) {
            return;
        }
        editAreaWidth = (int) renderRect.width();
        editAreaHeight = (int) renderRect.height();
        editState = 10;
        pageView.invalidate();
    }

    /**
     * Puts the area's text on the system clipboard and clears the native handle, so
     * getClipboardHandle reports 0. The frame size is recorded and the state returns to idle.
     */
    void cutTextToClipboard(CPDFPageView pageView, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }

        if (editPage == null || !editPage.isValid()) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditTextArea)) {
            return;
        }

        clearClipboard();
        CPDFEditTextArea textArea = (CPDFEditTextArea) area;
        String text = textArea.getAllText();
        CPDFTextUtils.setClipData(pageView.getContext(), null, text);
        RectF renderRect = textArea.getFrame(false);
        editAreaWidth = (int) renderRect.width();
        editAreaHeight = (int) renderRect.height();
        editState = 10;
    }

    /**
     * Scrolls the reader up when the active area's bottom would fall below the keyboard. The frame
     * is converted to unzoomed view units, then multiplied by the reader's PDF scale and offset by
     * the page view's window y.
     */
    public void scrollAreaAboveKeyboard(int keyboardHeight) {
        if (readerView == null || activeArea == null || activePageView == null) {
            return;
        }

        RectF rect = new RectF();
        RectF pageSize = readerView.getPageNoZoomSize(activePageView.getPageNum());
        CPDFPage page = activePageView.currentPage;
        boolean cropMode = readerView.isCropMode();
        RectF frame;
        if (activeArea instanceof CPDFEditTextArea) {
            frame = ((CPDFEditTextArea) activeArea).getFrame(true);
        } else {
            frame = ((CPDFEditImageArea) activeArea).getFrame(true);
        }
        rect.set(page.convertRectFromPage(cropMode, pageSize.width(), pageSize.height(), frame));
        rect.set(rect.left * activePageView.getScaleValue(), rect.top * activePageView.getScaleValue(),
                rect.right * activePageView.getScaleValue(), rect.bottom * activePageView.getScaleValue());
        TMathUtils.scaleRectF(rect, rect, 1.0F / activePageView.getScaleValue());
        float pdfScale = readerView.getPDFScale(0);
        int[] location = new int[2];
        activePageView.getLocationInWindow(location);
        // Example: bottom 400, pdfScale 1.5 and window y 200 give areaBottom 800. With screen
        // height 2000 and keyboard 1300 the visible bottom is 700, so the reader scrolls by 100.
        int areaBottom = (int) (rect.bottom * pdfScale + location[1]);
        int visibleBottom = CPDFScreenUtils.getScreenHeight(readerView.getContext()) - keyboardHeight;
        if (areaBottom > visibleBottom) {
            readerView.scrollOffsetTo(0, areaBottom - visibleBottom);
        }
    }

    /**
     * Cuts the whole image into the edit page's clipboard and keeps the handle. The system
     * clipboard gets an empty string, and the frame size is recorded before returning to idle.
     */
    void cutImageArea(CPDFPageView pageView, CPDFEditPage editPage) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }
        if (editPage == null || !editPage.isValid()) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditImageArea)) {
            return;
        }

        CPDFEditImageArea editImageArea = (CPDFEditImageArea) area;
        clipboardHandle = editPage.cutImageArea(editImageArea);
        if (!hasClipboardHandle()) {
            return;
        }

        CPDFTextUtils.setClipData(pageView.getContext(), null, "");
        RectF renderRect = editImageArea.getFrame(false);
        if (renderRect == null) {
            return;
        }
        editAreaWidth = (int) renderRect.width();
        editAreaHeight = (int) renderRect.height();
        editState = 10;
        pageView.invalidate();
    }

    /**
     * Tests areas in list order and acts only on the first hit; hitTestArea has already updated
     * the state and scheduled menus. A hit on any area other than the crop target ends the crop.
     * No hit clears the selection, resets editing and ends any running crop.
     */
    void selectAreaAt(float deviceX, float deviceY, CPDFPageView pageView, CopyOnWriteArrayList<CPDFEditArea> areas) {
        if (readerView == null) {
            return;
        }
        if (pageView == null) {
            return;
        }

        if (areas == null || areas.isEmpty()) {
            return;
        }

        for (int i = 0; i < areas.size(); i++) {
            CPDFEditArea area = areas.get(i);
            boolean isHit = hitTestArea(pageView, area, deviceX, deviceY);
            if (!isHit) {
                continue;
            }

            CPDFEditTextArea textArea;
            // A hit text area has setFrame called with its own current frame before it becomes
            // active.
            if (area != null) {
                if (area instanceof CPDFEditTextArea) {
                    textArea = (CPDFEditTextArea) area;
                    textArea.setFrame(textArea.getFrame(false), true, false);
                }
            }

            setActiveArea(area);

            if (!isCropArea(area)) {
                endCrop();
            }
            return;
        }

        setActiveArea(null);
        updateEditState();

        if (isCropping()) {
            endCrop();
        }
    }

    /**
     * Applies a menu command to the selected text of the active text area. The begin selection is
     * the one with the smallest top and the end is the one with the largest bottom, compared in
     * zoomed pixels after conversion from page space. Ties keep the earlier index.
     */
    void applySelectionFunc(CPDFPageView pageView, IEditSelectionHelper selectionHelper, CPDFPageView.EditTextSelectFuncType type) {
        if (selectionHelper == null) {
            return;
        }

        if (readerView == null) {
            return;
        }

        if (pageView == null) {
            return;
        }

        CPDFEditArea area = pageView.findEditArea(activeArea);
        if (area == null || !area.isValid()) {
            return;
        }

        if (!(area instanceof CPDFEditTextArea)) {
            return;
        }

        CPDFEditTextArea textArea = (CPDFEditTextArea) area;
        List<CPDFEditSelection> selections = selectionHelper.getSelections();
        if (selections == null || selections.isEmpty()) {
            return;
        }
        int beginSelection = 0, endSelection = 0;
        RectF beginRect = new RectF();
        RectF endRect = new RectF();
        CPDFDocument pdfDocument = readerView.getPDFDocument();
        if (pdfDocument == null) {
            return;
        }
        CPDFPage cpdfPage = pdfDocument.pageAtIndex(pageView.getPageNum());
        float scale = pageView.getScaleValue();
        RectF pageRect = readerView.getPageNoZoomSize(pageView.getPageNum());
        for (int i = 0; i < selections.size(); i++) {
            CPDFEditSelection selection = selections.get(i);
            RectF renderRect = selection.getRectF();
            renderRect = cpdfPage.convertRectFromPage(readerView.isCropMode(), (pageRect.width()), (pageRect.height()), renderRect);
            TMathUtils.scaleRectF(renderRect, renderRect, scale);
            if (beginRect.isEmpty()) {
                beginRect.set(renderRect);
            } else {
                if (beginRect.top > renderRect.top) {
                    beginRect.set(renderRect);
                    beginSelection = i;
                }
            }

            if (endRect.isEmpty()) {
                endRect.set(renderRect);
            } else {
                if (endRect.bottom < renderRect.bottom) {
                    endRect.set(renderRect);
                    endSelection = i;
                }
            }
        }

        CPDFEditSelection beginEditSelection = selections.get(beginSelection);
        CPDFEditSelection endEditSelection = selections.get(endSelection);
        if (beginEditSelection == null || endEditSelection == null) {
            return;
        }

        CPDFEditCharItem tmpCharItem;
        // Delete and cut remove the range and leave the cursor at the returned place. Cut first
        // puts any non-empty text on the system clipboard and clears the native handle and stored
        // size.
        if (type == CPDFPageView.EditTextSelectFuncType.DELETE || type == CPDFPageView.EditTextSelectFuncType.CUT) {
            if (type == CPDFPageView.EditTextSelectFuncType.CUT) {
                String strCut = textArea.getText(beginEditSelection.getBeginPlace(), endEditSelection.getEndPlace());
                if (!TextUtils.isEmpty(strCut)) {
                    CPDFTextUtils.setClipData(pageView.getContext(), null, strCut);
                    clearClipboard();
                    editAreaWidth = 0;
                    editAreaHeight = 0;
                }
            }
            tmpCharItem = textArea.deleteText(beginEditSelection.getBeginPlace(), endEditSelection.getEndPlace());
            if (tmpCharItem == null) {
                return;
            }
        } else if (type == CPDFPageView.EditTextSelectFuncType.COPY) {
            // Copy leaves the text in place. The cursor goes to the right edge, at vertical
            // centre, of the end selection's page-space rect, and the method returns to cursor
            // mode with selections cancelled.
            String strCopy = textArea.getText(beginEditSelection.getBeginPlace(), endEditSelection.getEndPlace());
            if (!TextUtils.isEmpty(strCopy)) {
                CPDFTextUtils.setClipData(pageView.getContext(), null, strCopy);
                clearClipboard();
                editAreaWidth = 0;
                editAreaHeight = 0;
            }

            currentCharItem = textArea.selectCharItemAtPos(selections.get(endSelection).getRectF().right,
                    selections.get(endSelection).getRectF().centerY());

            if (currentCharItem != null) {
                setCursorItem(currentCharItem, true);
            }
            setEditState(12);
            setActivePageView(pageView, false);
            selectionHelper.cancelSelections(false);
            return;
        } else if (type == CPDFPageView.EditTextSelectFuncType.INSERT_TEXT_RANGE) {
            // Insert range replaces the selected range with the system clipboard text.
            tmpCharItem = textArea.insertTextRange(beginEditSelection.getBeginPlace(), endEditSelection.getEndPlace(),
                    CPDFTextUtils.getClipData(pageView.getContext()));
        } else {
            return;
        }

        // Shared tail for text changes: the frame is refreshed, the cursor is set with scrolling,
        // blinking restarts, the selection handles are cancelled and the state returns to cursor
        // mode.
        pageView.refreshEditAreaFrame(textArea);
        setCursorItem(tmpCharItem, true);
        currentCharItem = tmpCharItem;
        setActivePageView(pageView, false);
        selectionHelper.cancelSelections(false);
        setEditState(12);
    }
}
