package com.andremion.music.cover;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int shape = 2130969518;
        public static final int trackColor = 2130969755;

        private attr() {
        }
    }

    public static final class id {
        public static final int circle = 2131296414;
        public static final int rectangle = 2131296787;

        private id() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886120;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] MusicCoverView = {2130969518, 2130969755};
        public static final int MusicCoverView_shape = 0;
        public static final int MusicCoverView_trackColor = 1;

        private styleable() {
        }
    }
}
