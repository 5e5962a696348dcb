package com.bririzo.core.edit;

public interface OnSelectEditAreaChangeListener {

    /**
     * @param areaType 0 none, 1 text, 2 image
     */
    void onSelectEditAreaChange(int areaType);
}
