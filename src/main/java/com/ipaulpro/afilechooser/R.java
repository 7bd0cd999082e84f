package com.ipaulpro.afilechooser;

public final class R {
    public static final class drawable {
        public static final int ic_chooser = 2130837506;
        public static final int ic_file = 2130837513;
        public static final int ic_folder = 2130837514;
        public static final int ic_provider = 2130837518;
    }
    public static final class layout {
        public static final int file = 2130903043;
    }
    public static final class dimen {
        public static final int list_padding = 2131099648;
        public static final int list_item_padding = 2131099649;
    }
    public static final class xml {
        public static final int mimetypes = 2130968576;
    }
    public static final class string {
        public static final int empty_directory = 2131165184;
        public static final int storage_removed = 2131165185;
        public static final int choose_file = 2131165186;
        public static final int error_selecting_file = 2131165187;
        public static final int internal_storage = 2131165188;
    }
    public static final class style {
        public static final int fileChooserName = 2131230720;
    }
    public static final class bool {
        public static final int use_activity = 2131034112;
        public static final int use_provider = 2131034113;
    }
}
