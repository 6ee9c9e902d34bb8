/*
 * Groups the frame, select, lock and check views of one item cell with two flags, has and checked.
 */
package com.dalnolin.postcard._main.items.view;

import android.view.View;

public class ItemCell {
    public View frameView;
    public View lockView;
    public View selectView;
    public View checkView;
    public boolean bHas;
    public boolean bCheck;

    /**
     * Parameter order is frame, select, lock, check, which differs from the field order. check2
     * sets bCheck.
     */
    public ItemCell(View frame, View select, View lock, View check, boolean has, boolean check2) {
        frameView = frame;
        lockView = lock;
        checkView = check;
        bHas = has;
        bCheck = check2;
        selectView = select;
    }
}
