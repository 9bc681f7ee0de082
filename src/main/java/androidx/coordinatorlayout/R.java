package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130903306;
        public static final int keylines = 2130903554;
        public static final int layout_anchor = 2130903564;
        public static final int layout_anchorGravity = 2130903565;
        public static final int layout_behavior = 2130903566;
        public static final int layout_dodgeInsetEdges = 2130903615;
        public static final int layout_insetEdge = 2130903625;
        public static final int layout_keyline = 2130903626;
        public static final int statusBarBackground = 2130903904;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131230818;
        public static final int end = 2131230903;
        public static final int left = 2131230965;
        public static final int none = 2131231040;
        public static final int right = 2131231078;
        public static final int start = 2131231140;
        public static final int top = 2131231192;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131755772;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {2130903554, 2130903904};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130903564, 2130903565, 2130903566, 2130903615, 2130903625, 2130903626};

        private styleable() {
        }
    }
}
