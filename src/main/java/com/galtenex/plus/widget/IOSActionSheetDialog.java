package com.galtenex.plus.widget;

/**
 * Bottom action sheet. Only its items are used: the photo-album / camera choices built in
 * UserListActivity.
 */
public class IOSActionSheetDialog {

    /**
     * One choice of the sheet: its text and the colour resource it is drawn in.
     */
    public static class SheetItem {
        String name;
        int color;

        public SheetItem(String name, int color) {
            this.name = name;
            this.color = color;
        }
    }
}
