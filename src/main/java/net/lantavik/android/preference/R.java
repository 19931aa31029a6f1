package net.lantavik.android.preference;

public final class R {
    public static final class layout {
        public static final int slider_preference_dialog = 0x7f03002f;
    }
    public static final class id {
        public static final int slider_preference_layout = 0x7f0c007a;
        public static final int slider_preference_seekbar = 0x7f0c007b;
    }

    public static final class styleable {
        public static final int[] SliderPreference = new int[] {
                android.R.attr.summary
        };
        public static final int SliderPreference_android_summary = 0;
    };
}
