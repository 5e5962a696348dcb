package com.bririzo.core.edit;

/**
 * Base of the editable blocks of an edit page (text or image). The engine builds the concrete
 * wrappers with the edit page and area handles; an areaPtr of 0 means removed or released.
 * Areas are matched by their native pointer.
 */
public abstract class CPDFEditArea {
    long editPagePtr;
    long areaPtr;

    protected CPDFEditArea(long editPagePtr, long areaPtr) {
        this.editPagePtr = editPagePtr;
        this.areaPtr = areaPtr;
    }

    public boolean isValid() {
        return editPagePtr != 0 && areaPtr != 0;
    }

    public long getPtr() {
        return areaPtr;
    }

    public int getPageNum() {
        if (!isValid()) {
            return -1;
        }
        return nativeGetPageNum(editPagePtr, areaPtr);
    }

    /**
     * Called by CPDFEditPage once the engine has dropped the area.
     */
    void invalidate() {
        areaPtr = 0;
        editPagePtr = 0;
    }

    private native int nativeGetPageNum(long editPagePtr, long areaPtr);
}
