package plugin.nortaren;

public final class R {
    public static final class string {
        public static final int app_name=0x7f060046;
        public static final int extractor_code=0x7f060048;
        public static final int license_file=0x7f060049;
        public static final int predator_code=0x7f06004f;
        public static final int refdb_code=0x7f060050;
        public static final int user_id=0x7f060051;
    }
}
