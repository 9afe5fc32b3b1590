package org.teltaza.dpc;

public final class R {
    private R() {}

    public static final class id {
        public static int btnRelinquish = 0x7f080058;
        public static int btnUninstall = 0x7f080059;
        public static int tvDiagnostics = 0x7f0801b6;
        public static int tvStatus = 0x7f0801b7;
        public static int tvStatusDescription = 0x7f0801b8;
        public static int tvSubtitle = 0x7f0801b9;
        public static int tvTitle = 0x7f0801ba;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class string {
        public static int about_management_title = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int btn_relinquish = 0x7f0e0025;
        public static int device_admin_description = 0x7f0e0031;
        public static int provisioning_description = 0x7f0e00a3;
        public static int provisioning_title = 0x7f0e00a4;
        public static int relinquish_warning = 0x7f0e00a5;
        public static int status_managed = 0x7f0e00ad;
        public static int status_unmanaged = 0x7f0e00ae;

        private string() {}
    }

    public static final class style {
        public static int Theme_TeltaZa = 0x7f0f0274;

        private style() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f110000;

        private xml() {}
    }
}
