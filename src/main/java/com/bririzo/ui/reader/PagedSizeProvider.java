/*
 * Lays out page rectangles for a reader view. Each page gets a scaled rectangle at an absolute
 * position inside one scrollable content area, using one of six arrangements picked from the
 * view's double-page, vertical and cover-page flags. setPageSizes and setZoom only store their
 * inputs. layoutPages then reads the view's size, margins and flags, scales each page by zoom and
 * a fit ratio, offsets it, and builds contentWidth and contentHeight as it goes. The getters only
 * return what the last layoutPages call stored, so layoutPages must run again after inputs or the
 * view size change.
 */
package com.bririzo.ui.reader;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PagedSizeProvider extends PageSizeProvider{
    /**
     * Total height of the laid-out content, rebuilt from zero by each layoutPages call, including
     * margins and keyboardMargin.
     */
    private float contentHeight;
    private float contentWidth;
    /**
     * Unscaled page rectangles indexed by page, as passed to setPageSizes. getZoomedRect scales
     * all four edges, so a non-zero left or top here also moves the laid-out page.
     */
    private List<RectF> originalRects;
    /**
     * Supplies the view size, the mode flags, scrollLocked, equalPageWidths and the side, top,
     * bottom and keyboard margins read during layout.
     */
    private ReaderView readerView;
    private float scratchWidth = 0;
    private float scratchHeight = 0;
    /**
     * Widest pair (sum of two page widths) and tallest page of any pair, used by the double-page
     * branches to pick one fit ratio.
     */
    private float pairWidth = 0;
    private float pairHeight = 0;
    /**
     * Largest single page width and height, used by the single-page branches; the two maxima may
     * come from different pages.
     */
    private float maxPageWidth = 0;
    private float maxPageHeight = 0;
    /**
     * One rectangle per page in content coordinates, indexed like originalRects and replaced on
     * each layout.
     */
    private ArrayList<RectF> pageRects;
    private boolean fitMode = false;

    public PagedSizeProvider(ReaderView readerView) {
        this.readerView = readerView;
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
        // With no page sizes, the previous pageRects and content size are kept as they were.
        if (originalRects == null || originalRects.size() == 0) {
            return;
        }
        // Read once so every branch below uses the same spacing.
        float spacing = pageSpacing;
        scratchWidth = 0;
        scratchHeight = 0;
        pairWidth = 0;
        pairHeight = 0;
        maxPageWidth = 0;
        maxPageHeight = 0;

        boolean verticalMode = readerView.isVerticalMode();
        boolean coverPageMode = readerView.isCoverPageMode();
        boolean doublePageMode = readerView.isDoublePageMode();
        int pageSize = originalRects.size();

        // A fresh list, so getPageRect never mixes rectangles from two layouts.
        pageRects = new ArrayList<>(pageSize);
        viewWidth = readerView.getWidth();
        viewHeight = readerView.getHeight();
        contentWidth = 0;
        contentHeight = 0;
        // Single-page vertical mode: pages stack top to bottom and contentHeight grows with each
        // one.
        if (!doublePageMode && verticalMode) {
            for (int i = 0; i < pageSize; i++) {
                RectF originalRect = originalRects.get(i);
                maxPageWidth = Math.max(maxPageWidth,originalRect.width());
                maxPageHeight = Math.max(maxPageHeight,originalRect.height());
            }

            // Example: a view 1080 wide at zoom 1.5 with sideMargin 20 gives 1620 - 40 = 1580.
            float limitScreenWidth = viewWidth * zoom - readerView.sideMargin *2f ;
            if (readerView.equalPageWidths) {
                float zoomRatio = 0;
                // Fits the largest page box to the view by its tighter side. Example: max 600x800
                // in a 1080x1920 view gives 0.75 > 0.5625, so zoomRatio = 1080 / 600 = 1.8.
                if (maxPageWidth / maxPageHeight > viewWidth / viewHeight) {
                    zoomRatio = viewWidth / maxPageWidth;
                } else {
                    zoomRatio = viewHeight / maxPageHeight;
                }
                if(readerView.scrollLocked){
                    // With scroll lock the content is never narrower than the view.
                    contentWidth = Math.max(maxPageWidth * zoomRatio * zoom, viewWidth);
                }else{
                    float limitWidth = viewWidth - readerView.sideMargin * 2f;
                    float fitWidth = maxPageWidth * zoomRatio;
                    // Math.max of the ternary and limitWidth always evaluates to limitWidth, so
                    // contentWidth is (viewWidth - sideMargin * 2) * zoom whatever the page
                    // sizes are.
                    contentWidth = Math.max(fitWidth <= limitWidth ? fitWidth : limitWidth, limitWidth) * zoom;
                }
                // getZoomedRect already includes zoom, so dividing a target width by the zoomed
                // width gives every page the same final width. Example: a 600 wide page at zoom
                // 1.5 is 900 wide; a target of 1580 gives ratio 1.7556 and width 1580.
                for (int i = 0; i < pageSize; i++) {
                    RectF pRect = getZoomedRect(i);
                    float ratio = readerView.scrollLocked ? limitScreenWidth / pRect.width() :contentWidth/pRect.width();
                    RectF pageRect = scaleRect(pRect, ratio);
                    //水平方向居中
                    float dx = ((readerView.scrollLocked ? contentWidth : Math.max(viewWidth,contentWidth)) - pageRect.width()) / 2f;
                    float dy = (viewHeight - pageRect.height()) / 2f;
                    // A page taller than the view minus half the spacing is stacked directly below
                    // the previous one and followed by one spacing. A shorter page instead gets
                    // a full viewHeight slot and is centred in it. The trailing spacing after the
                    // last page is removed.
                    if (dy < spacing /2) {
                        pageRect.offset(dx, contentHeight);
                        contentHeight += pageRect.height() + spacing;
                        if (i == pageSize - 1) {
                            contentHeight -= spacing;
                        }
                    } else {
                        pageRect.offset(dx, contentHeight + dy);
                        contentHeight += viewHeight;
                    }
                    pageRects.add(i,pageRect);
                }
            } else {
                // Pages keep their relative sizes here: one shared zoomRatio scales all of them,
                // unless scroll lock forces each page to limitScreenWidth.
                float zoomRatio = 0;
                if (maxPageWidth / maxPageHeight > viewWidth / viewHeight) {
                    // Without scroll lock, the side margins reduce the width available. Example:
                    // view 1080x1920, sideMargin 20, max page 600x1200 gives 0.5 < 0.5625, so
                    // zoomRatio = min(1040, 1920) / 1200 = 0.8667.
                    zoomRatio = readerView.scrollLocked ? viewWidth/ maxPageWidth  : (viewWidth - readerView.sideMargin *2f)/ maxPageWidth;
                } else {
                    zoomRatio =readerView.scrollLocked ?  viewHeight / maxPageHeight :  Math.min(viewWidth - readerView.sideMargin *2f, viewHeight)/ maxPageHeight;
                }
                // Without scroll lock, contentWidth can be narrower than the view. The dx below
                // therefore centres pages in at least viewWidth.
                contentWidth = readerView.scrollLocked ? Math.max((maxPageWidth * zoomRatio * zoom), viewWidth) : (maxPageWidth * zoomRatio * zoom);

                for (int i = 0; i < pageSize; i++) {
                    RectF pRect = getZoomedRect(i);
                    // Unlocked pages end up original size * zoom * zoomRatio, since pRect already
                    // carries zoom.
                    float ratio = readerView.scrollLocked ? limitScreenWidth / pRect.width() : zoomRatio;
                    RectF pageRect = scaleRect(pRect, ratio);
                    //水平方向居中
                    float dx = ((readerView.scrollLocked ? contentWidth : Math.max(viewWidth,contentWidth)) - pageRect.width()) / 2f;
                    float dy = (viewHeight - pageRect.height()) / 2f;
                    // Same stacking rule as the equal-width branch: tall pages are stacked with
                    // spacing, short ones are centred in a full viewHeight slot.
                    if (dy < spacing /2) {
                        pageRect.offset(dx, contentHeight);
                        contentHeight += pageRect.height() + spacing;
                        if (i == pageSize - 1) {
                            contentHeight -= spacing;
                        }
                    } else {
                        pageRect.offset(dx, contentHeight + dy);
                        contentHeight += viewHeight;
                    }
                    pageRects.add(i,pageRect);
                }
            }
        } else if (!doublePageMode && !verticalMode) {
            // Single-page horizontal mode: pages run left to right along contentWidth, and
            // contentHeight is fixed first so every page can be centred in it.
            for (int i = 0; i < pageSize; i++) {
                RectF originalRect = originalRects.get(i);
                maxPageWidth = Math.max(maxPageWidth,originalRect.width());
                maxPageHeight = Math.max(maxPageHeight,originalRect.height());
            }

            float zoomRatio = 0;
            if (maxPageWidth / maxPageHeight > viewWidth / viewHeight) {
                zoomRatio = viewWidth / maxPageWidth;
            } else {
                zoomRatio = viewHeight / maxPageHeight;
            }
            // Tallest page at zoom and fit ratio, but never less than the view height.
            contentHeight = Math.max(maxPageHeight * zoom * zoomRatio, viewHeight);
            float limitScreenWidth = viewWidth * zoom;
            for (int i = 0; i < pageSize; i++) {
                RectF pRect = getZoomedRect(i);
                // With equalPageWidths, every page is scaled to the view width times zoom, whatever
                // its own width.
                float ratio = readerView.equalPageWidths ? limitScreenWidth / pRect.width() : zoomRatio;
                RectF pageRect = scaleRect(pRect, ratio);
                // Horizontal centring is measured against the view, not the content, because each
                // short page gets its own viewWidth slot.
                float dx = (viewWidth - pageRect.width()) / 2f;
                //垂直方向居中
                float dy = (contentHeight - pageRect.height()) / 2f;
                // The vertical offset is never less than topMargin, even when centring would
                // place the page higher.
                if (dy < readerView.topMargin) {
                    dy = readerView.topMargin;
                }
                // Example with view 1080 and spacing 20: a page 1000 wide gives dx 40 ≥ 10, so it
                // is centred in a 1080 slot. A page 1070 wide gives dx 5 < 10, so it is placed
                // edge to edge, followed by one spacing.
                if (dx < spacing / 2) {
                    pageRect.offset(contentWidth, dy);
                    contentWidth += pageRect.width() + spacing;
                    if (i == pageSize - 1) {
                        contentWidth -= spacing;
                    }
                } else {
                    pageRect.offset(contentWidth + dx, dy);
                    contentWidth += viewWidth;
                }
                pageRects.add(i,pageRect);
            }
            // contentHeight was made at least viewHeight above, so this test always passes
            // and the topMargin and bottomMargin offsets are always added here.
            if(contentHeight >= viewHeight || maxPageHeight >= contentHeight){
                contentHeight += readerView.topMargin + readerView.bottomMargin;
            }
        } else if (doublePageMode && verticalMode && !coverPageMode) {
            // Double-page vertical without cover: pages (0,1), (2,3) and so on share a row, and
            // rows stack downward.
            for (int i = 0; i < pageSize; i += 2) {
                RectF originalRect1 = originalRects.get(i);
                RectF originalRect2 = new RectF();
                // With an odd page count the last row's second rectangle stays empty (0x0) and
                // adds nothing to the pair width or height.
                if (i + 1 < pageSize) {
                    originalRect2.set(originalRects.get(i + 1));
                }
                pairWidth = Math.max(pairWidth,originalRect1.width() + originalRect2.width());
                pairHeight = Math.max(pairHeight,Math.max(originalRect1.height(), originalRect2.height()));
            }

            float zoomRatio = 0;
            // One spacing is counted in the pair width so the gap between the two pages also fits.
            // Example: pair 1200x800, spacing 20, view 1080x1920 gives 1.525 > 0.5625, so
            // zoomRatio = 1080 / 1220.
            if ((pairWidth + spacing)/ pairHeight > viewWidth / viewHeight) {
                zoomRatio = viewWidth / (pairWidth + spacing);
            } else {
                zoomRatio = viewHeight /pairHeight;
            }
            // Content is at least as wide as the view, and wider when zoom enlarges the widest
            // pair past it.
            contentWidth = Math.max((pairWidth * zoom * zoomRatio), viewWidth);
            for (int i = 0; i < pageSize; i += 2) {
                RectF pRect1 = getZoomedRect(i);
                // Both pages use the same zoomRatio on their zoomed size, so final size is
                // original * zoom * zoomRatio.
                RectF pageRect1 = scaleRect(pRect1, zoomRatio);
                RectF pageRect2 = new RectF();
                if (i + 1 < pageSize) {

                    RectF pRect2 = getZoomedRect(i + 1);
                    RectF scaleRect = scaleRect(pRect2, zoomRatio);
                    pageRect2.set(scaleRect);
                }
                //水平方向居中
                float dx = (contentWidth - pageRect1.width() - spacing - pageRect2.width()) / 2f;
                // dx centres both pages plus the gap. For a lone last page the spacing is still
                // subtracted, so it sits half a spacing left of centre. A row whose taller page
                // plus spacing fits in the view gets a full viewHeight slot with each page centred
                // on its own; otherwise rows are stacked by height.
                float maxHeight = Math.max(pageRect1.height(), pageRect2.height());
                //判断一屏是否能显示两页
                if ((maxHeight + spacing) < viewHeight) {
                    float dy1 = (viewHeight - pageRect1.height()) / 2f;
                    pageRect1.offset(dx, contentHeight + dy1);
                    if (i + 1 < pageSize) {
                        float dy2 = (viewHeight - pageRect2.height()) / 2f;
                        pageRect2.offset(pageRect1.right + spacing, contentHeight + dy2);
                    }
                    contentHeight += viewHeight;
                } else {
                    float dy1 = (maxHeight - pageRect1.height()) / 2f;
                    float top1 = contentHeight;
                    // The first row starts at the content top; later rows start half a spacing
                    // lower.
                    if (i != 0) {
                        top1 += spacing / 2;
                    }
                    pageRect1.offset(dx, top1 + dy1);
                    if (i + 1 < pageSize) {
                        float dy2 = (maxHeight - pageRect2.height()) / 2f;
                        float left2 = pageRect1.right;
                        if (i == 0) {
                            pageRect2.offset(left2 + spacing, contentHeight + dy2);
                        } else {
                            pageRect2.offset(left2 + spacing, contentHeight +spacing / 2 + dy2);
                        }
                    }
                    // Each stacked row advances the height by its tallest page plus half a
                    // spacing.
                    contentHeight += maxHeight + (spacing / 2);
                    // i + 2 >= pageSize marks the last row, whose trailing half spacing is taken
                    // back.
                    if (i + 2 >= pageSize) {
                        contentHeight -= spacing / 2;
                    }
                }
                // Pages are appended in index order; the empty second rectangle of an odd final
                // row is not added.
                pageRects.add(i,pageRect1);
                if (!pageRect2.isEmpty()) {
                    pageRects.add(i+1,pageRect2);
                }
            }
        } else if (doublePageMode && verticalMode && coverPageMode) {
            // Cover mode: page 0 sits alone on the first row, then pairs (1,2), (3,4) follow. The
            // cover seeds the maxima so the fit ratio also covers it by itself.
            pairWidth = originalRects.get(0).width();
            pairHeight = originalRects.get(0).height();
            for (int i = 1; i < pageSize; i += 2) {
                RectF originalRect1 = originalRects.get(i);
                RectF originalRect2 = new RectF();
                if (i + 1 < pageSize) {
                    originalRect2.set(originalRects.get(i + 1));
                }
                pairWidth = Math.max(pairWidth,originalRect1.width() + originalRect2.width());
                pairHeight = Math.max(pairHeight,Math.max(originalRect1.height(), originalRect2.height()));
            }

            float zoomRatio =0;
            // Same fit rule as the non-cover branch, with one spacing counted in the pair width.
            if ((pairWidth + spacing)/ pairHeight > viewWidth / viewHeight) {
                zoomRatio = viewWidth /( pairWidth + spacing);
            } else {
                zoomRatio = viewHeight / pairHeight;
            }
            contentWidth = Math.max((pairWidth * zoom * zoomRatio), viewWidth);

            // The cover is centred horizontally in contentWidth.
            RectF pRect0 = getZoomedRect(0);
            RectF pageRect0 = scaleRect(pRect0, zoomRatio);
            float dx = (contentWidth - pageRect0.width()) / 2f;
            float dy = 0;
            // A cover that fits with half a spacing gets a full viewHeight slot and is centred
            // vertically. Otherwise it starts at the top and the content advances by its height
            // plus half a spacing.
            if(pageRect0.height()+ spacing/2 < viewHeight){
                dy = (viewHeight - pageRect0.height()) / 2f;
                contentHeight =viewHeight;
            }else{
                contentHeight = pageRect0.height()+ spacing/2;
            }
            pageRect0.offset(dx,dy);
            pageRects.add(0,pageRect0);
            for (int i = 1; i < pageSize; i += 2) {
                RectF pRect1 = getZoomedRect(i);
                RectF pageRect1 = scaleRect(pRect1, zoomRatio);
                RectF pageRect2 = new RectF();
                if (i + 1 < pageSize) {
                    RectF pRect2 = getZoomedRect(i + 1);
                    RectF scaleRect = scaleRect(pRect2, zoomRatio);
                    pageRect2.set(scaleRect);
                }
                //水平方向居中
                dx = (contentWidth - pageRect1.width() - spacing - pageRect2.width()) / 2f;
                float maxHeight = Math.max(pageRect1.height(), pageRect2.height());
                //判断一屏是否能显示两页
                if ((maxHeight + spacing) < viewHeight) {
                    float dy1 = (viewHeight - pageRect1.height()) / 2f;
                    pageRect1.offset(dx, contentHeight + dy1);
                    if (i + 1 < pageSize) {
                        float dy2 = (viewHeight - pageRect2.height()) / 2f;
                        pageRect2.offset(pageRect1.right + spacing, contentHeight + dy2);
                    }
                    contentHeight += viewHeight;
                } else {
                    float dy1 = (maxHeight - pageRect1.height()) / 2f;
                    // Every pair row follows the cover, so each one is shifted down by half a
                    // spacing, with no first-row exception.
                    pageRect1.offset(dx, contentHeight + spacing / 2 + dy1);
                    if (i + 1 < pageSize) {
                        float dy2 = (maxHeight - pageRect2.height()) / 2f;
                        float left2 = pageRect1.right;
                        pageRect2.offset(left2 + spacing, contentHeight +spacing / 2 + dy2);
                    }
                    contentHeight += maxHeight + (spacing / 2);
                    if (i + 2 >= pageSize) {
                        contentHeight -= spacing / 2;
                    }
                }
                pageRects.add(i,pageRect1);
                if (!pageRect2.isEmpty()) {
                    pageRects.add(i+1,pageRect2);
                }
            }

        } else if (doublePageMode && !verticalMode && !coverPageMode) {
            // Double-page horizontal without cover: pairs run left to right, and contentHeight is
            // fixed first from the tallest pair.
            for (int i = 0; i < pageSize; i += 2) {
                RectF originalRect1 = originalRects.get(i);
                RectF originalRect2 = new RectF();
                if (i + 1 < pageSize) {
                    originalRect2.set(originalRects.get(i + 1));
                }
                pairWidth = Math.max(pairWidth,originalRect1.width() + originalRect2.width());
                pairHeight = Math.max(pairHeight,Math.max(originalRect1.height(), originalRect2.height()));
            }

            float zoomRatio = 0;
            // Example: pair 1000x700, spacing 20, view 1920x1080 gives 1020 / 700 = 1.457 < 1.778,
            // so zoomRatio = 1080 / 700.
            if ((pairWidth + spacing) /pairHeight > viewWidth / viewHeight) {
                zoomRatio = viewWidth / (pairWidth + spacing);
            } else {
                zoomRatio = viewHeight / pairHeight;
            }
            // At least the view height, so the test further down that adds top and bottom margins
            // always passes in this branch.
            contentHeight  = Math.max(pairHeight * zoom * zoomRatio, viewHeight);
            for (int i = 0; i < pageSize; i += 2) {
                // 按比例缩放
                RectF rect1 = scaleRect(getZoomedRect(i), zoomRatio);
                // Empty for the lone page of an odd final pair; its zero width then drops out of
                // the fit test.
                RectF rect2 = new RectF();
                if (i + 1 < pageSize) {

                    RectF pRect2 = getZoomedRect(i + 1);
                    RectF scaleRect = scaleRect(pRect2, zoomRatio);
                    rect2.set(scaleRect);
                }
                // Each page is centred vertically on its own in contentHeight, but never above
                // topMargin.
                float dy = (contentHeight - rect1.height()) / 2f;
                if (dy < readerView.topMargin) {
                    dy = readerView.topMargin ;
                }
                //是否超出两页宽度
                if (rect1.width() + rect2.width() + spacing < viewWidth) {
                    // A pair narrower than the view gets its own viewWidth slot. Example: view
                    // 1080, two 500 wide pages, spacing 20 gives 1020 < 1080, so dx = 30.
                    float dx = (viewWidth - rect1.width() - spacing - rect2.width()) / 2f;
                    rect1.offset(dx + contentWidth, dy);
                    contentWidth += viewWidth;
                } else {
                    // Only the first wide pair starts at the running width; later ones start half
                    // a spacing further on.
                    if (i == 0) {
                        rect1.offset(contentWidth, dy);
                    } else {
                        rect1.offset(contentWidth + spacing / 2, dy);
                    }
                    // A wide pair advances the width by both pages and two spacings; the last pair
                    // then takes back half a spacing.
                    contentWidth += rect1.width() + rect2.width() + spacing * 2;
                    if (i + 2 >= pageSize) {
                        contentWidth -= spacing / 2;
                    }
                }
                // The second page is placed only after rect1 has its final position, so in both
                // cases it starts one spacing after rect1.right.
                if (i + 1< pageSize) {
                    dy = (contentHeight - rect2.height()) / 2f;
                    if (dy < readerView.topMargin) {
                        dy = readerView.topMargin ;
                    }
                    rect2.offset(rect1.right + spacing, dy);
                }
                pageRects.add(i,rect1);
                if (!rect2.isEmpty()) {
                    pageRects.add(i+1,rect2);
                }
            }
            // contentHeight was set to at least viewHeight above, so the top and bottom margins
            // are always added here.
            if(contentHeight >= viewHeight || pairHeight >= contentHeight){
                contentHeight += readerView.topMargin + readerView.bottomMargin;
            }
        } else if (doublePageMode && !verticalMode && coverPageMode) {
            // Horizontal cover mode: page 0 takes the first slot alone, then pairs (1,2), (3,4)
            // follow to its right.
            pairWidth = originalRects.get(0).width();
            pairHeight = originalRects.get(0).height();
            for (int i = 1; i < pageSize; i += 2) {
                RectF originalRect1 = originalRects.get(i);
                RectF originalRect2 = new RectF();
                if (i + 1 < pageSize) {
                    originalRect2.set(originalRects.get(i + 1));
                }
                pairWidth = Math.max(pairWidth,originalRect1.width() + originalRect2.width());
                pairHeight = Math.max(pairHeight,Math.max(originalRect1.height(), originalRect2.height()));
            }

            float zoomRatio = 0;
            if ((pairWidth + spacing) /pairHeight  > viewWidth / viewHeight) {
                zoomRatio = viewWidth / (pairWidth + spacing);
            } else {
                zoomRatio = viewHeight /pairHeight;
            }
            // Same height rule as the non-cover horizontal branch, so the cover and all pairs are
            // centred in the same height.
            contentHeight = Math.max(pairHeight * zoom * zoomRatio, viewHeight);

            RectF pRect0 = getZoomedRect(0);
            RectF pageRect0 = scaleRect(pRect0, zoomRatio);
            // Centres the cover vertically in contentHeight, clamped to at least topMargin.
            float dy = (contentHeight - pageRect0.height()) / 2f;
            if (dy < readerView.topMargin) {
                dy = readerView.topMargin ;
            }
            float dx = 0;
            // A cover that fits with one spacing gets a viewWidth slot and is centred. Otherwise
            // it stays at x 0 and the running width starts at its width plus half a spacing.
            if((pageRect0.width()+spacing) < viewWidth){
                dx = (viewWidth -pageRect0.width()) / 2f;
                contentWidth = viewWidth;
            }else{
                contentWidth = pageRect0.width()+spacing/2;
            }
            pageRect0.offset(dx,dy);
            pageRects.add(0,pageRect0);

            for (int i = 1; i < pageSize; i += 2) {
                RectF pRect1 = getZoomedRect(i);
                RectF pageRect1 = scaleRect(pRect1, zoomRatio);
                RectF pageRect2 = new RectF();
                if (i + 1 < pageSize) {
                    RectF pRect2 = getZoomedRect(i + 1);
                    RectF scaleRect = scaleRect(pRect2, zoomRatio);
                    pageRect2.set(scaleRect);
                }
                dy = (contentHeight - pageRect1.height()) / 2f;
                if (dy < readerView.topMargin) {
                    dy = readerView.topMargin ;
                }
                //是否超出两页宽度
                if (pageRect1.width() + pageRect2.width() + spacing < viewWidth) {
                    dx = (viewWidth - pageRect1.width() - spacing - pageRect2.width()) / 2f;
                    pageRect1.offset(dx + contentWidth, dy);
                    contentWidth += viewWidth;
                } else {
                    // Wide pairs after the cover always start half a spacing past the running
                    // width.
                    pageRect1.offset(contentWidth + spacing / 2, dy);
                    contentWidth += pageRect1.width() + pageRect2.width() + spacing * 2;
                    if (i + 2 >= pageSize) {
                        contentWidth -= spacing / 2;
                    }
                }
                // As in the non-cover branch, the second page follows pageRect1.right by one
                // spacing and is centred vertically on its own.
                if (i + 1 < pageSize) {
                    dy = (contentHeight - pageRect2.height()) / 2f;
                    if (dy < readerView.topMargin) {
                        dy = readerView.topMargin ;
                    }
                    pageRect2.offset(pageRect1.right + spacing, dy);
                }
                pageRects.add(i,pageRect1);
                if (!pageRect2.isEmpty()) {
                    pageRects.add(i+1,pageRect2);
                }
            }
            // contentHeight is at least viewHeight here too, so the margins are always added.
            if(contentHeight >= viewHeight || pairHeight >= contentHeight){
                contentHeight += readerView.topMargin + readerView.bottomMargin;
            }
        }


        // keyboardMargin is added to the final height in every mode.
        contentHeight += readerView.keyboardMargin;
    }

    /**
     * Multiplies all four edges, scaling position and size about the origin, and returns a new
     * rectangle, leaving pRect as it was.
     */
    private RectF scaleRect(RectF pRect, float ratio) {
        return new RectF(pRect.left * ratio, pRect.top * ratio, pRect.right * ratio, pRect.bottom * ratio);
    }


    /**
     * Returns the page rectangle scaled by the current zoom, or an empty rectangle when the index
     * is past the list or there are no page sizes.
     */
    private RectF getZoomedRect(int pageIndex) {
        if(originalRects == null || originalRects.size() == 0|| originalRects.size() <= pageIndex){
            return new RectF();
        }
        return scaleRect(originalRects.get(pageIndex), zoom);
    }

    /**
     * Returns the stored unscaled rectangle itself, so changing it in place changes the input to
     * the next layout.
     */
    @Override
    RectF getPageSize(int pageIndex) {
        if(originalRects == null || originalRects.size() == 0 || originalRects.size() <= pageIndex){
            return new RectF();
        }
        return originalRects.get(pageIndex);
    }

    /**
     * Returns the laid-out rectangle itself from the last layoutPages call; before any layout, or
     * for an index past the list, an empty rectangle.
     */
    @Override
    public RectF getPageRect(int pageIndex) {
        if(pageRects == null || pageRects.size() == 0||pageRects.size() <= pageIndex){
            return new RectF();
        }
        return pageRects.get(pageIndex);
    }

    /**
     * Ratio of laid-out width to original width, so it includes both zoom and the fit ratio.
     * Example: a 600 wide page laid out 1580 wide gives 2.633. Missing lists, indexes past either
     * list and empty rectangles all give 1.
     */
    @Override
    float getPageScale(int index) {
        if(originalRects == null || pageRects == null || originalRects.size() == 0 || pageRects.size() == 0 || originalRects.size() <= index || pageRects.size() <= index){
            return 1;
        }
        RectF originalRectF = originalRects.get(index);
        RectF pageRectF = pageRects.get(index);
        if(originalRectF == null || originalRectF.isEmpty() || pageRectF == null || pageRectF.isEmpty()){
            return 1;
        }
        return pageRectF.width()/originalRectF.width();
    }

    /**
     * Stores zoom for the next layoutPages call, which multiplies every page by it before fitting,
     * and returns this for chaining.
     */
    @Override
    public PageSizeProvider setZoom(float zoom) {
        this.zoom = zoom;
        return this;
    }

    /**
     * Keeps the caller's list by reference, with no copy, and returns this for chaining;
     * layoutPages must run again before the getters reflect it.
     */
    @Override
    public PageSizeProvider setPageSizes(List<RectF> originalRects) {
        this.originalRects = originalRects;
        return this;
    }

    @Override
    public PageSizeProvider setFitMode(boolean fitMode) {
        this.fitMode = fitMode;
        return this;
    }
}
