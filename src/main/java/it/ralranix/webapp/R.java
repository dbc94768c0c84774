package it.ralranix.webapp;

public final class R {
    private R() {}

    public static final class color {
        public static int barra = 0x7f010000;
        public static int sfondo_icona = 0x7f010001;

        private color() {}
    }
    public static final class drawable {
        public static int avvio = 0x7f020000;

        private drawable() {}
    }
    public static final class id {
        public static int avvio = 0x7f030000;
        public static int web = 0x7f030001;

        private id() {}
    }
    public static final class layout {
        public static int principale = 0x7f040000;

        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f050000;
        public static int ic_primo_piano = 0x7f050001;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f060000;
        public static int indirizzo = 0x7f060001;
        public static int pacchetto_vecchio = 0x7f060002;
        public static int riserva = 0x7f060003;

        private string() {}
    }
    public static final class style {
        public static int Tema = 0x7f070000;

        private style() {}
    }
}
