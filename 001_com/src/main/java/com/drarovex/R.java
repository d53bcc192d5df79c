package com.drarovex;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int pstsDividerColor = 2130969368;
        public static final int pstsDividerPadding = 2130969369;
        public static final int pstsIndicatorColor = 2130969370;
        public static final int pstsIndicatorHeight = 2130969371;
        public static final int pstsScrollOffset = 2130969372;
        public static final int pstsShouldExpand = 2130969373;
        public static final int pstsTabBackground = 2130969374;
        public static final int pstsTabPaddingLeft = 2130969375;
        public static final int pstsTabPaddingRight = 2130969376;
        public static final int pstsUnderlineColor = 2130969377;
        public static final int pstsUnderlineHeight = 2130969378;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int dialog_bg_rect_8rd = 2131231189;
    }

    public static final class id {
        private id() {
        }

        public static final int ll_bg = 2131297392;
        public static final int scroll_view = 2131297834;
        public static final int tabs = 2131298026;
        public static final int tv_content = 2131298193;
        public static final int tv_content_web = 2131298195;
        public static final int tv_copy = 2131298196;
        public static final int tv_correctWord = 2131298197;
        public static final int tv_search = 2131298258;
        public static final int tv_source = 2131298265;
        public static final int tv_title = 2131298276;
    }

    public static final class layout {
        private layout() {
        }

        public static final int dialog_word_search = 2131493076;
        public static final int layout_text_select_pop = 2131493146;
    }

    public static final class styleable {
        public static final int[] SlidingTabStrip = {2130968688, 2130968689, 2130968876, 2130968895, 2130968896, 2130969076, 2130969079, 2130969081, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969417, 2130969428, 2130969439, 2130969512, 2130969529, 2130969531, 2130969533, 2130969534, 2130969537, 2130969543, 2130969650};
        /**
         * 0
         */
        public static final int SlidingTabStrip_bottomBorderColor = 0;
        /**
         * 1
         */
        public static final int SlidingTabStrip_bottomBorderHeight = 1;
        /**
         * 2
         */
        public static final int SlidingTabStrip_defaultColor = 2;
        /**
         * 3
         */
        public static final int SlidingTabStrip_dividerColor = 3;
        /**
         * 4
         */
        public static final int SlidingTabStrip_dividerFactor = 4;
        /**
         * 5
         */
        public static final int SlidingTabStrip_indicatorColor = 5;
        /**
         * 6
         */
        public static final int SlidingTabStrip_indicatorHeight = 6;
        /**
         * 7
         */
        public static final int SlidingTabStrip_indicatorInterpolation = 7;
        /**
         * 8
         */
        public static final int SlidingTabStrip_pstsDividerColor = 8;
        /**
         * 9
         */
        public static final int SlidingTabStrip_pstsDividerPadding = 9;
        /**
         * 10
         */
        public static final int SlidingTabStrip_pstsIndicatorColor = 10;
        /**
         * 11
         */
        public static final int SlidingTabStrip_pstsIndicatorHeight = 11;
        /**
         * 12
         */
        public static final int SlidingTabStrip_pstsScrollOffset = 12;
        /**
         * 13
         */
        public static final int SlidingTabStrip_pstsShouldExpand = 13;
        /**
         * 14
         */
        public static final int SlidingTabStrip_pstsTabBackground = 14;
        /**
         * 15
         */
        public static final int SlidingTabStrip_pstsTabPaddingLeft = 15;
        /**
         * 16
         */
        public static final int SlidingTabStrip_pstsTabPaddingRight = 16;
        /**
         * 17
         */
        public static final int SlidingTabStrip_pstsUnderlineColor = 17;
        /**
         * 18
         */
        public static final int SlidingTabStrip_pstsUnderlineHeight = 18;
        /**
         * 19
         */
        public static final int SlidingTabStrip_scrollOffset = 19;
        /**
         * 20
         */
        public static final int SlidingTabStrip_selectedColor = 20;
        /**
         * 21
         */
        public static final int SlidingTabStrip_shouldExpand = 21;
        /**
         * 22
         */
        public static final int SlidingTabStrip_tabBackground1 = 22;
        /**
         * 23
         */
        public static final int SlidingTabStrip_tabPadding1 = 23;
        /**
         * 24
         */
        public static final int SlidingTabStrip_tabPaddingBottom1 = 24;
        /**
         * 25
         */
        public static final int SlidingTabStrip_tabPaddingLeft1 = 25;
        /**
         * 26
         */
        public static final int SlidingTabStrip_tabPaddingRight1 = 26;
        /**
         * 27
         */
        public static final int SlidingTabStrip_tabPaddingTop1 = 27;
        /**
         * 28
         */
        public static final int SlidingTabStrip_tabTextSize = 28;
        /**
         * 29
         */
        public static final int SlidingTabStrip_useRedPoint = 29;

        private styleable() {
        }
    }
}
