package org.belnolix.app;

public final class R {

    public static final class drawable {

        public static int fondo_capilla = 2131034112;

        public static int fondo_chapi_devocion = 2131034113;

        public static int fondo_chapi_virgen = 2131034114;

        public static int fondo_cruz = 2131034115;

        public static int fondo_rosario = 2131034116;

        public static int fondo_vidriera = 2131034117;

        public static int fondo_virgen = 2131034118;

        public static int fondo_virgen_piedra = 2131034119;

        public static int fondo_vitral_cielo = 2131034120;

        public static int fondo_vitral_cruz = 2131034121;

        public static int fondo_vitral_familia = 2131034122;

        public static int fondo_vitral_manto = 2131034123;

        public static int fondo_vitral_visitacion = 2131034124;

        public static int ic_launcher = 2131034131;

        public static int ic_launcher_foreground = 2131034132;

        public static int logo_focolares = 2131034133;

        public static int widget_background = 2131034147;

        public static int yape_qr = 2131034148;

        private drawable() {}
    }

    public static final class id {

        public static int widget_photo = 2131099723;

        public static int widget_phrase = 2131099724;

        public static int widget_root = 2131099725;

        private id() {}
    }

    public static final class layout {

        public static int daily_widget = 2131230721;

        private layout() {}
    }

    public static final class string {

        public static int app_name = 2131296257;

        public static int live_wallpaper_description = 2131296265;

        public static int widget_description = 2131296267;

        private string() {}
    }

    public static final class style {

        public static int AppTheme = 2131361792;

        private style() {}
    }

    public static final class xml {

        public static int daily_widget = 2131492864;

        public static int data_extraction_rules = 2131492865;

        public static int live_wallpaper = 2131492866;

        public static int wallpaper_paths = 2131492867;

        private xml() {}
    }

    private R() {}
}
