/*
 * Hands out PageView objects for page numbers and takes them back for reuse. obtainView takes a
 * view from activeViews first, then from recycledViews, and only then creates a new one. recycle
 * releases a view and stores it under its page number, keeping at most two active views.
 */
package com.bririzo.ui.reader;

import android.util.SparseArray;

import java.util.ArrayList;

public class PageViewPool {
    public SparseArray<PageView> activeViews;
    public ArrayList<PageView> recycledViews;

    private ReaderView readerView;

    public PageView obtainView(int i) {
        PageView pageView;
        //如果正在显示的View大于0，获取第一个
        if (activeViews != null && activeViews.size() > 0 && (pageView = activeViews.valueAt(0)) != null) {
            // valueAt(0) is the active view with the lowest page number, because SparseArray keeps
            // its keys sorted; it is reused whatever page i asks for.
            activeViews.removeAt(0);
        } else {
            //使用回收的View
            if (recycledViews != null && recycledViews.size() > 0) {
                pageView = recycledViews.remove(recycledViews.size() - 1);
                if (pageView != null) {
                    pageView.setPageNum(i);
                    return pageView;
                }
            }
            //创建新的View
            pageView = new CPDFPageView(readerView.getContext());
        }
        pageView.setPageNum(i);
        return pageView;
    }

    public void clear() {
        recycledViews.clear();
        activeViews.clear();
    }

    public void recycle(PageView pageView) {
        pageView.release();
        if (activeViews != null) {
            // 正在显示的View最多保留2个，多出的移入回收列表
            if (activeViews.size() >= 2) {
                // The lowest-numbered view moves to recycledViews; the put below replaces any view
                // already stored for the same page number.
                recycledViews.add(activeViews.valueAt(0));
                activeViews.removeAt(0);
            }
            // 保留最新的数据到正在显示的view表中
            activeViews.put(pageView.getPageNum(), pageView);
        }
    }

    public PageViewPool(ReaderView readerView) {
        this.readerView = readerView;
        activeViews = new SparseArray<>(2);
        recycledViews = new ArrayList<>();
    }

}
