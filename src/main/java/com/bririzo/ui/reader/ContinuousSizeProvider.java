/*
 * Computes where each document page sits in a continuous-scroll reader, and the total scrollable
 * content size. layoutPages reads the mode flags, view size, margins and padding settings from the
 * ReaderView. It then picks one of three layouts: side-by-side pairs (optionally with a lone cover
 * page first), a left-to-right strip, or a single column. Each page size is scaled by zoom and a
 * fit scale, the pages are stacked with pageSpacing, and they are centred when the content is
 * smaller than the view. The setters only store zoom, page sizes and fit mode and return this for
 * chaining. layoutPages must run afterwards before getPageRect, the content size getters and
 * getPageScale reflect them.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.max;

public class ContinuousSizeProvider extends PageSizeProvider {

    /**
     * Total scrollable size produced by layoutPages, margins included where the chosen layout adds
     * them; both keep their previous values when layoutPages returns early for lack of page sizes.
     */
    private float contentWidth;
    private float contentHeight;
    /**
     * One rect per page, in content coordinates and in the same order as pageSizes; each layout
     * builds a new list, so rects handed out earlier keep their old positions.
     */
    private ArrayList<RectF> pageRects;
    private List<RectF> pageSizes;
    /**
     * Selects which scaling the strip and single-column layouts use; the double-page layout code
     * is the same either way.
     */
    private boolean fitMode = false;
    /**
     * In double-page layouts evenMaxWidth is the widest page in the left column and oddMaxWidth
     * the widest in the right; their sum sets the scale shared by every pair.
     */
    private float evenMaxWidth = 0;
    private float oddMaxWidth = 0;
    private float maxPageWidth = 0;
    private float maxPageHeight = 0;
    private float pairMaxWidth = 0;
    private float pairMaxHeight = 0;

    /**
     * Read on every layoutPages call for the view size, mode flags, margins, horizontal padding
     * and page-width settings.
     */
    private ReaderView readerView;

    /**
     * Returns the source size multiplied by zoom, or an empty rect past the end; layouts multiply
     * it again by their own fit scale, so final sizes are source size times zoom times scale.
     */
    private RectF getScaledPageSize(int i) {
        return pageSizes != null && pageSizes.size() != 0 && pageSizes.size() > i
                ? scaleRect(pageSizes.get(i), zoom) : new RectF();
    }

    @Override
    public float getContentWidth() {
        return contentWidth;
    }

    @Override
    public float getContentHeight() {
        return contentHeight;
    }

    @Override
    public void layoutPages() {
        // Nothing is reset on this path, so the previous pageRects and content size remain in use.
        if (pageSizes == null || pageSizes.size() == 0) {
            return;
        }
        float pageGap = pageSpacing;
        evenMaxWidth = 0;
        oddMaxWidth = 0;
        pairMaxWidth = 0;
        pairMaxHeight = 0;
        maxPageWidth = 0;
        maxPageHeight = 0;
        boolean verticalMode = readerView.isVerticalMode();
        boolean isCoverPageMode = readerView.isCoverPageMode();
        boolean isDoublePageMode = readerView.isDoublePageMode();
        int size = pageSizes.size();
        // Pages are added in index order below, so each add(i, …) appends and keeps pageRects
        // index-aligned with pageSizes.
        pageRects = new ArrayList<>(size);
        viewWidth = readerView.getWidth();
        viewHeight = readerView.getHeight();

        contentWidth = 0;
        contentHeight = 0;

        // The two halves differ only in how the horizontal strip and the single column are scaled
        // and padded; the double-page code is repeated unchanged.
        if (fitMode) {
            if (isDoublePageMode || !verticalMode) {
                // This combined test is true exactly when verticalMode is set, so together with
                // the outer test it selects double-page vertical mode, and its else branch handles
                // horizontal mode.
                if ((isDoublePageMode || verticalMode) && (!isDoublePageMode || verticalMode || isCoverPageMode) && (!isDoublePageMode || verticalMode || !isCoverPageMode)) {
                    // Without a cover page, pairs start at index 0, with even indices on the left
                    // and odd indices on the right.
                    if (isDoublePageMode && verticalMode && !isCoverPageMode) {
                        // Rows start below an offset of topMargin. keyboardMargin and bottomMargin are
                        // added to the height afterwards.
                        contentHeight = readerView.topMargin;
                        // 计算左右两列页面的最大宽度
                        for (int i = 0; i < size; i += 2) {
                            RectF pageSize = pageSizes.get(i);
                            evenMaxWidth = max(evenMaxWidth, pageSize.width());
                            if (i + 1 < size) {
                                RectF pageSize1 = pageSizes.get(i + 1);
                                oddMaxWidth = max(oddMaxWidth, pageSize1.width());
                            }
                        }
                        // 根据计算出的宽度调整和布局页面
                        float scale = (viewWidth - pageGap) / (evenMaxWidth + oddMaxWidth);
                        // The scale fits both column maxima plus one gap into the view width.
                        // Example: viewWidth 1000, pageGap 20 and column widths 600 and 400 give
                        // scale 0.98, contentWidth 1000 at zoom 1, and leftGap 588.
                        contentWidth = (evenMaxWidth + oddMaxWidth) * scale * zoom + pageGap;
                        float leftGap = evenMaxWidth * scale * zoom;
                        float maxWidth = max(viewWidth, contentWidth);
                        // startX centres the pair block only when it is narrower than the view;
                        // once zoom makes contentWidth exceed viewWidth it is 0.
                        float startX = (maxWidth - contentWidth) / 2;
                        for (int i = 0; i < size; i += 2) {
                            RectF pageSize1 = getScaledPageSize(i);
                            RectF rectF = scaleRect(pageSize1, scale);
                            // Left pages are right-aligned to leftGap, so every pair meets at the
                            // same seam; with leftGap 588, a 500-wide left page starts at x 88 and
                            // its right partner at 608.
                            float translateX = leftGap - rectF.width() + startX;
                            float translateY = contentHeight;
                            rectF.offset(translateX, translateY);
                            pageRects.add(i, rectF);

                            // On a final row holding one page, rectF2 stays empty, so its zero
                            // height leaves the row height to the left page.
                            RectF rectF2 = new RectF();
                            if (i + 1 < size) {
                                RectF pageSize2 = getScaledPageSize(i + 1);
                                RectF rectF1 = scaleRect(pageSize2, scale);
                                rectF2.set(rectF1);
                                rectF2.offset(pageGap + leftGap + startX, translateY);
                                pageRects.add(i + 1, rectF2);
                            }
                            // Each row advances by its taller page plus the gap; the gap after the
                            // last row is taken off after the loop.
                            contentHeight += max(rectF.height(), rectF2.height()) + pageGap;
                        }
                        contentHeight -= pageGap;
                        contentHeight += readerView.keyboardMargin;
                        // Short content moves every page down by half the spare height, while
                        // contentHeight itself stays unchanged.
                        if (contentHeight < viewHeight) {
                            float delta = (viewHeight - contentHeight) / 2;
                            for (RectF rectF2 : pageRects) {
                                rectF2.offset(0, delta);
                            }
                        }

                    } else {
                        // In cover-page mode, page 0 gets a row of its own and pairs start at
                        // index 1.
                        if (!isDoublePageMode || !verticalMode || !isCoverPageMode) {
                            return;
                        }
                        // Page 0 counts toward the left column width; odd indices form the left
                        // column and even indices from 2 form the right.
                        evenMaxWidth = pageSizes.get(0).width();
                        for (int i = 1; i < size; i += 2) {
                            RectF pageSize = pageSizes.get(i);
                            evenMaxWidth = max(evenMaxWidth, pageSize.width());
                            if (i + 1 < size) {
                                RectF pageSize1 = pageSizes.get(i + 1);

                                oddMaxWidth = max(oddMaxWidth, pageSize1.width());
                            }
                        }
                        float scale = (viewWidth - pageGap) / (evenMaxWidth + oddMaxWidth);
                        contentWidth = (evenMaxWidth + oddMaxWidth) * scale * zoom + pageGap;
                        float leftGap = evenMaxWidth * scale * zoom;
                        float maxWidth = max(viewWidth, contentWidth);
                        float startX = (maxWidth - contentWidth) / 2;
                        RectF rectF = scaleRect(getScaledPageSize(0), scale);
                        // The cover is centred across the whole pair width rather than aligned to
                        // the seam.
                        float translateX = (contentWidth - rectF.width()) / 2 + startX;
                        rectF.offset(translateX, readerView.topMargin);
                        pageRects.add(0, rectF);
                        // Pair rows start one gap below the cover; this cover layout does not add
                        // keyboardMargin.
                        contentHeight = rectF.height() + pageGap + readerView.topMargin;
                        for (int i = 1; i < size; i += 2) {
                            RectF rectF2 = new RectF();
                            RectF pageSize1 = getScaledPageSize(i);
                            RectF rectF1 = scaleRect(pageSize1, scale);
                            float leftX = leftGap - rectF1.width() + startX;
                            float translateY = contentHeight;
                            rectF1.offset(leftX, translateY);
                            pageRects.add(i, rectF1);
                            if (i + 1 < size) {
                                RectF pageSize2 = getScaledPageSize(i + 1);
                                rectF2.set(scaleRect(pageSize2, scale));
                                rectF2.offset(pageGap + leftGap + startX, translateY);
                                pageRects.add(i + 1, rectF2);
                            }
                            contentHeight += max(rectF1.height(), rectF2.height()) + pageGap;
                        }
                        contentHeight -= pageGap;
                        if (contentHeight < viewHeight) {
                            float delta = (viewHeight - contentHeight) / 2;
                            for (RectF rectF2 : pageRects) {
                                rectF2.offset(0, delta);
                            }
                        }

                    }
                    // Added after centring, so bottomMargin extends the scroll range without moving
                    // any page.
                    contentHeight += readerView.bottomMargin;
                } else {
                    // Horizontal strip. The largest width and the largest height are collected
                    // separately and may come from different pages.
                    for (int i = 0; i < size; i++) {
                        RectF pageSize = pageSizes.get(i);
                        maxPageWidth = max(maxPageWidth, pageSize.width());
                        maxPageHeight = max(maxPageHeight, pageSize.height());
                    }

                    float scale;
                    float pageAspect = maxPageWidth / maxPageHeight;
                    // The box of the largest width and height is fitted to the view by its
                    // limiting side. Example: a 800×1200 box in a 1000×2000 view has aspect 0.667
                    // > 0.5, so scale is 1000/800 = 1.25 and the box becomes 1000×1500.
                    if (pageAspect > viewWidth / viewHeight) {
                        scale = viewWidth / maxPageWidth;
                    } else {
                        scale = viewHeight / maxPageHeight;
                    }
                    // Because contentHeight is at least the view height, pages shrunk by zoom are
                    // still centred within the view.
                    contentHeight = max(maxPageHeight * zoom * scale, viewHeight);
                    for (int i = 0; i < size; i++) {
                        RectF rectF = scaleRect(getScaledPageSize(i), scale);
                        // Each page is centred vertically, but never placed above topMargin.
                        float centeredY = (max(viewHeight, contentHeight) - rectF.height()) / 2;
                        float translateY;
                        if (centeredY > readerView.topMargin) {
                            translateY = centeredY;
                        } else {
                            translateY = readerView.topMargin;
                        }
                        // contentWidth doubles as the running x position while pages are placed
                        // left to right, and it ends up one gap too long, which the line after the
                        // loop removes.
                        rectF.offset(contentWidth, translateY);
                        contentWidth += rectF.width() + pageGap;
                        pageRects.add(i, rectF);
                    }
                    contentWidth -= pageGap;
                    contentHeight += readerView.keyboardMargin;
                    // A strip narrower than the view is shifted right by half the spare width.
                    if (contentWidth < viewWidth) {
                        float delta = (viewWidth - contentWidth) / 2;
                        for (RectF rectF2 : pageRects) {
                            rectF2.offset(delta, 0);
                        }
                    }
                    // When neither condition holds, topMargin and bottomMargin are left out of
                    // contentHeight.
                    if (contentHeight >= viewHeight || maxPageHeight >= contentHeight) {
                        contentHeight += readerView.topMargin + readerView.bottomMargin;
                        return;
                    }

                }
            } else {
                // Single-column vertical layout in fit mode; horizontalPadding is placed inside or
                // outside the content width according to paddingInsideContent.
                contentHeight = readerView.topMargin;
                // Example: viewWidth 1000, zoom 2 and horizontalPadding 20 give zoomedWidth 2000
                // and paddedWidth 1960.
                float zoomedWidth = viewWidth * zoom;
                // 左右边距计入内容宽度时，页面按扣除边距后的宽度缩放
                float paddedWidth = zoomedWidth - readerView.horizontalPadding * 2;
                // With equalPageWidths, every page is scaled to the same target width. Otherwise one
                // scale taken from the widest page is shared, so narrower pages keep their
                // relative size.
                if (readerView.equalPageWidths) {
                    // With paddingInsideContent the padding lies within contentWidth. Otherwise
                    // contentWidth is the padded width, and pages are centred within the larger of
                    // it and the view, so the padding falls outside the content.
                    if (readerView.paddingInsideContent) {
                        contentWidth = zoomedWidth;
                    } else {
                        contentWidth = (viewWidth - readerView.horizontalPadding * 2) * zoom;
                    }
                    for (int i = 0; i < size; i++) {
                        RectF pageSize = getScaledPageSize(i);
                        float targetWidth = readerView.paddingInsideContent ? paddedWidth : contentWidth;
                        // pageSize already includes zoom, so dividing the target by its width
                        // makes every page exactly targetWidth wide, whatever its source size.
                        RectF rectF = scaleRect(pageSize, targetWidth / pageSize.width());
                        float defaultMaxWidth = readerView.paddingInsideContent ? contentWidth : max(viewWidth, contentWidth);
                        float startX = (defaultMaxWidth - rectF.width()) / 2;
                        float startY = contentHeight;
                        rectF.offset(startX, startY);
                        contentHeight += rectF.height() + pageGap;
                        pageRects.add(i, rectF);
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        RectF pageSize = pageSizes.get(i);
                        maxPageWidth = max(maxPageWidth, pageSize.width());
                    }
                    boolean paddingInsideContent = readerView.paddingInsideContent;
                    float availableWidth = viewWidth - (paddingInsideContent ? 0 : readerView.horizontalPadding * 2);
                    // Without paddingInsideContent, the widest page fills the view width less both
                    // paddings at zoom 1.
                    float scale = availableWidth / maxPageWidth;
                    float scaledMaxWidth = maxPageWidth * scale;
                    if (paddingInsideContent) {
                        // Here availableWidth equals viewWidth, so contentWidth works out to the
                        // larger of viewWidth times zoom and viewWidth.
                        contentWidth = max(scaledMaxWidth * zoom, viewWidth);
                    } else {
                        contentWidth = scaledMaxWidth * zoom;
                    }
                    for (int i = 0; i < size; i++) {
                        RectF pageSize = getScaledPageSize(i);
                        // With paddingInsideContent the shared scale is replaced for each page, so
                        // each page comes out paddedWidth wide.
                        if (readerView.paddingInsideContent) {
                            scale = paddedWidth / pageSize.width();
                        }
                        RectF rectF = scaleRect(pageSize, scale);
                        float defaultMaxWidth = readerView.paddingInsideContent ? contentWidth : max(viewWidth, contentWidth);
                        float startX = (defaultMaxWidth - rectF.width()) / 2;
                        float startY = contentHeight;
                        rectF.offset(startX, startY);
                        contentHeight += rectF.height() + pageGap;
                        pageRects.add(i, rectF);
                    }
                }
                // The gap after the last page is removed before keyboardMargin is added.
                contentHeight -= pageGap;
                contentHeight += readerView.keyboardMargin;
                if (contentHeight < viewHeight) {
                    // This centring offset also subtracts topMargin. This path returns before
                    // bottomMargin is added.
                    float delta = (viewHeight - readerView.topMargin - contentHeight) / 2;
                    for (RectF rectF2 : pageRects) {
                        rectF2.offset(0, delta);
                    }
                    return;
                }
                contentHeight += readerView.bottomMargin;
            }

        } else {
            if (isDoublePageMode || !verticalMode) {
                // Same double-page pair and cover layouts as in fit mode.
                if ((isDoublePageMode || verticalMode) && (!isDoublePageMode || verticalMode || isCoverPageMode) && (!isDoublePageMode || verticalMode || !isCoverPageMode)) {
                    if (isDoublePageMode && verticalMode && !isCoverPageMode) {
                        contentHeight = readerView.topMargin;
                        for (int i = 0; i < size; i += 2) {
                            RectF pageSize = pageSizes.get(i);
                            evenMaxWidth = max(evenMaxWidth, pageSize.width());
                            if (i + 1 < size) {
                                RectF pageSize1 = pageSizes.get(i + 1);
                                oddMaxWidth = max(oddMaxWidth, pageSize1.width());
                            }
                        }

                        float scale = (viewWidth - pageGap) / (evenMaxWidth + oddMaxWidth);
                        contentWidth = (evenMaxWidth + oddMaxWidth) * scale * zoom + pageGap;
                        float leftGap = evenMaxWidth * scale * zoom;
                        float maxWidth = max(viewWidth, contentWidth);
                        float startX = (maxWidth - contentWidth) / 2;

                        for (int i = 0; i < size; i += 2) {
                            RectF rectF = scaleRect(getScaledPageSize(i), scale);
                            float translateX = leftGap - rectF.width() + startX;
                            float translateY = contentHeight;
                            rectF.offset(translateX, translateY);
                            pageRects.add(i, rectF);
                            RectF rectF2 = new RectF();
                            if (i + 1 < size) {
                                RectF pageSize2 = getScaledPageSize(i + 1);
                                RectF rectF1 = scaleRect(pageSize2, scale);
                                rectF2.set(rectF1);

                                rectF2.offset(pageGap + leftGap + startX, translateY);
                                pageRects.add(i + 1, rectF2);
                            }
                            contentHeight += max(rectF.height(), rectF2.height()) + pageGap;
                        }

                        contentHeight -= pageGap;
                        contentHeight += readerView.keyboardMargin;
                        if (contentHeight < viewHeight) {
                            float delta = (viewHeight - contentHeight) / 2;
                            for (RectF rectF2 : pageRects) {
                                rectF2.offset(0, delta);
                            }
                        }

                    } else {
                        if (!isDoublePageMode || !verticalMode || !isCoverPageMode) {
                            return;
                        }
                        evenMaxWidth = pageSizes.get(0).width();
                        for (int i = 1; i < size; i += 2) {
                            RectF pageSize = pageSizes.get(i);
                            evenMaxWidth = max(evenMaxWidth, pageSize.width());
                            if (i + 1 < size) {
                                RectF pageSize1 = pageSizes.get(i + 1);
                                oddMaxWidth = max(oddMaxWidth, pageSize1.width());
                            }
                        }
                        float scale = (viewWidth - pageGap) / (evenMaxWidth + oddMaxWidth);
                        contentWidth = (evenMaxWidth + oddMaxWidth) * scale * zoom + pageGap;
                        float leftGap = evenMaxWidth * scale * zoom;
                        float maxWidth = max(viewWidth, contentWidth);
                        float startX = (maxWidth - contentWidth) / 2;
                        RectF rectF = scaleRect(getScaledPageSize(0), scale);
                        float translateX = (contentWidth - rectF.width()) / 2 + startX;
                        rectF.offset(translateX, readerView.topMargin);
                        pageRects.add(0, rectF);
                        contentHeight = rectF.height() + pageGap + readerView.topMargin;
                        for (int i = 1; i < size; i += 2) {
                            RectF rectF2 = new RectF();
                            RectF pageSize1 = getScaledPageSize(i);
                            RectF rectF1 = scaleRect(pageSize1, scale);
                            float leftX = leftGap - rectF1.width() + startX;
                            float translateY = contentHeight;
                            rectF1.offset(leftX, translateY);
                            pageRects.add(i, rectF1);
                            if (i + 1 < size) {
                                RectF pageSize2 = getScaledPageSize(i + 1);
                                rectF2.set(scaleRect(pageSize2, scale));
                                rectF2.offset(pageGap + leftGap + startX, translateY);
                                pageRects.add(i + 1, rectF2);
                            }
                            contentHeight += max(rectF1.height(), rectF2.height()) + pageGap;
                        }
                        contentHeight -= pageGap;
                        if (contentHeight < viewHeight) {
                            float delta = (viewHeight - contentHeight) / 2;
                            for (RectF rectF2 : pageRects) {
                                rectF2.offset(0, delta);
                            }
                        }

                    }
                    contentHeight += readerView.bottomMargin;
                } else {
                    for (int i = 0; i < size; i++) {
                        RectF pageSize = pageSizes.get(i);
                        maxPageHeight = max(maxPageHeight, pageSize.height());
                    }
                    // The tallest page fills the view height at zoom 1; zoom itself enters through
                    // getScaledPageSize, and widths follow each page's aspect ratio.
                    float scale = viewHeight / maxPageHeight;
                    // contentHeight is the zoomed view height rather than the scaled page height;
                    // pages are centred in it but never placed above topMargin.
                    contentHeight = viewHeight * zoom;
                    for (int i = 0; i < size; i++) {
                        RectF pageSize = getScaledPageSize(i);
                        RectF rectF = scaleRect(pageSize, scale);
                        float centeredY = (max(viewHeight, contentHeight) - rectF.height()) / 2;
                        float translateY;
                        if (centeredY > readerView.topMargin) {
                            translateY = centeredY;
                        } else {
                            translateY = readerView.topMargin;
                        }
                        rectF.offset(contentWidth, translateY);
                        pageRects.add(i, rectF);
                        contentWidth += rectF.width() + pageGap;
                    }
                    contentWidth -= pageGap;
                    contentHeight += readerView.keyboardMargin;
                    if (contentWidth < viewWidth) {
                        float delta = (viewWidth - contentWidth) / 2;
                        for (RectF rectF2 : pageRects) {
                            rectF2.offset(delta, 0);
                        }
                    }
                    if (contentHeight >= viewHeight || maxPageHeight >= contentHeight) {
                        contentHeight += readerView.topMargin + readerView.bottomMargin;
                        return;
                    }

                }
            } else {
                // Single-column vertical layout without fit mode; horizontalPadding is not
                // applied.
                contentHeight = readerView.topMargin;
                if (readerView.equalPageWidths) {
                    // Every page is scaled to exactly viewWidth times zoom, whatever its aspect
                    // ratio.
                    contentWidth = viewWidth * zoom;
                    for (int i = 0; i < size; i++) {
                        RectF pageSize = getScaledPageSize(i);
                        RectF rectF = scaleRect(pageSize, contentWidth / pageSize.width());
                        float defaultMaxWidth = max(viewWidth, contentWidth);
                        float startX = (defaultMaxWidth - rectF.width()) / 2;
                        float startY = contentHeight;
                        rectF.offset(startX, startY);
                        contentHeight += rectF.height() + pageGap;
                        pageRects.add(i, rectF);
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        RectF pageSize = pageSizes.get(i);
                        maxPageWidth = max(maxPageWidth, pageSize.width());
                        maxPageHeight = max(maxPageHeight, pageSize.height());
                    }
                    // The widest page fills the view width at zoom 1; narrower pages keep their
                    // relative size and are centred.
                    float scale = viewWidth / maxPageWidth;
                    // maxPageWidth times scale equals viewWidth, so this is viewWidth times zoom.
                    contentWidth = maxPageWidth * scale * zoom;
                    for (int i = 0; i < size; i++) {
                        RectF pageSize = getScaledPageSize(i);
                        RectF rectF = scaleRect(pageSize, scale);
                        float defaultMaxWidth = max(viewWidth, contentWidth);
                        float startX = (defaultMaxWidth - rectF.width()) / 2;
                        float startY = contentHeight;
                        rectF.offset(startX, startY);
                        pageRects.add(i, rectF);
                        contentHeight += rectF.height() + pageGap;
                    }
                }
                contentHeight -= pageGap;
                contentHeight += readerView.keyboardMargin;
                // Short content is centred vertically; unlike the fit-mode column, bottomMargin is
                // still added afterwards.
                if (contentHeight < viewHeight) {
                    float delta = (viewHeight - contentHeight) / 2;
                    for (RectF rectF2 : pageRects) {
                        rectF2.offset(0, delta);
                    }
                }
                contentHeight += readerView.bottomMargin;
            }

        }
    }

    @Override
    RectF getPageSize(int i) {
        // Returns the unscaled source size as given to setPageSizes, or a new empty rect past the
        // end.
        return pageSizes != null && pageSizes.size() != 0 && pageSizes.size() > i ? pageSizes.get(i) : new RectF();
    }

    @Override
    public RectF getPageRect(int i) {
        // Returns the stored rect itself, not a copy, so a caller that changes it alters the
        // layout until the next layoutPages; any index out of range, negative included, gives a
        // new empty rect.
        return pageRects != null && pageRects.size() != 0 && pageRects.size() > i && i >= 0
                ? pageRects.get(i) : new RectF();
    }

    /**
     * Multiplies all four edges, so a rect at the origin stays there and only its size changes.
     */
    private RectF scaleRect(RectF rectF, float f) {
        return new RectF(rectF.left * f, rectF.top * f, rectF.right * f, rectF.bottom * f);
    }

    @Override
    public PageSizeProvider setZoom(float f) {
        // Only stores the value; page rects and content size change on the next layoutPages call.
        this.zoom = f;
        return this;
    }

    @Override
    public PageSizeProvider setPageSizes(List<RectF> list) {
        // Keeps the caller's list itself, so later changes to that list show up in the next
        // layout.
        this.pageSizes = list;
        return this;
    }

    @Override
    public PageSizeProvider setFitMode(boolean fitMode) {
        // Takes effect only when layoutPages runs again.
        this.fitMode = fitMode;
        return this;
    }

    public ContinuousSizeProvider(ReaderView readerView) {
        this.readerView = readerView;
    }

    /**
     * Returns laid-out width over source width; for example, an 800-wide page laid out 1000 wide
     * gives 1.25. Falls back to 1 before any layout, for an index out of range, or when either
     * rect is empty.
     */
    @Override
    float getPageScale(int i) {
        float scale = 1;
        if (pageSizes != null && pageRects != null && pageSizes.size() != 0 && pageRects.size() != 0 && pageSizes.size() > i && pageRects.size() > i) {
            RectF pageRect = pageSizes.get(i);
            RectF rectF = pageRects.get(i);
            if (pageRect != null && !pageRect.isEmpty() && rectF != null && !rectF.isEmpty()) {
                scale = rectF.width() / pageRect.width();
            }
        }
        return scale;
    }
}
