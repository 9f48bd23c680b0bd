package nz.co.evdedor.pgquilt;

public final class R {
    public static final class array {
        public static final int category_colour=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_menu_refresh=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int pg=0x7f020002;
        public static final int pg_gradient=0x7f020003;
    }
    public static final class id {
        public static final int about=0x7f080009;
        public static final int category_change=0x7f080000;
        public static final int menu_categories=0x7f080007;
        public static final int menu_weightings=0x7f080008;
        public static final int preferences=0x7f08000a;
        public static final int refresh=0x7f080002;
        public static final int selected_item_category=0x7f080004;
        public static final int selected_item_label=0x7f080003;
        public static final int selected_item_weight=0x7f080005;
        public static final int tree_map=0x7f080006;
        public static final int weighting_selection=0x7f080001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int options_menu=0x7f070000;
    }
    public static final class string {
        public static final int about=0x7f060002;
        public static final int about_title=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int evdedor=0x7f060003;
        public static final int dialog_message_refreshing=0x7f06001e;
        public static final int dialog_message_rendering=0x7f06001f;
        public static final int dialog_title_category=0x7f06001d;
        public static final int dialog_title_filter=0x7f06001b;
        public static final int dialog_title_weighting=0x7f06001c;
        public static final int ermsg_no_database=0x7f060012;
        public static final int ermsg_no_host=0x7f060011;
        public static final int menu_about=0x7f060015;
        public static final int menu_categories=0x7f06001a;
        public static final int menu_filter=0x7f060018;
        public static final int menu_preferences=0x7f060017;
        public static final int menu_refresh=0x7f060016;
        public static final int menu_retry=0x7f060014;
        public static final int menu_try_demo=0x7f060013;
        public static final int menu_weightings=0x7f060019;
        public static final int set_preferences=0x7f060004;
        public static final int summary_connection_timeout=0x7f060010;
        public static final int summary_demo=0x7f060006;
        public static final int summary_host=0x7f060009;
        public static final int summary_other_connection_options=0x7f06000e;
        public static final int title_connection_preference_category=0x7f060007;
        public static final int title_connection_timeout=0x7f06000f;
        public static final int title_db=0x7f06000a;
        public static final int title_demo=0x7f060005;
        public static final int title_host=0x7f060008;
        public static final int title_other_connection_options=0x7f06000d;
        public static final int title_pw=0x7f06000c;
        public static final int title_user=0x7f06000b;
    }
    public static final class xml {
        public static final int preferences_connection=0x7f040000;
    }
}
