package me.grantland.widget;

public final class b {
    /**
     * The index constants are positions in AutofitTextView, so their order must match the array.
     */
    public static final class a_2 {
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        public static final int[] AutofitTextView = new int[]{2130772008, 2130772009, 2130772010};
    }
}
