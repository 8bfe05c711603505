package fun.bririvik.meet;

/* AUTO-GENERATED FILE. DO NOT MODIFY. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int sc_bg = 0x7f020006;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f040006;

    public static int ic_notif_meet = 0x7f040007;

    public static int sc_katil = 0x7f040015;

    public static int sc_katil_fg = 0x7f040016;

    public static int sc_yeni_oda = 0x7f040017;

    public static int sc_yeni_oda_fg = 0x7f040018;

    public static int widget_bg = 0x7f040019;

    public static int widget_btn_primary = 0x7f04001a;

    public static int widget_btn_secondary = 0x7f04001b;

    public static int widget_check_bg = 0x7f04001c;

    public static int widget_meet_preview = 0x7f04001d;

    public static int widget_progress = 0x7f04001e;
  }

  public static final class font {
    private font() {}

    public static int inter_bold = 0x7f050000;

    public static int inter_medium = 0x7f050001;

    public static int inter_regular = 0x7f050002;

    public static int inter_semibold = 0x7f050003;
  }

  public static final class id {
    private id() {}

    public static int w_join = 0x7f060057;

    public static int w_new = 0x7f060058;

    public static int w_root = 0x7f060059;

    public static int w_sub = 0x7f06005a;

    public static int w_title = 0x7f06005b;
  }

  public static final class layout {
    private layout() {}

    public static int widget_meet = 0x7f080009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;

    public static int sc_katil = 0x7f0a004d;

    public static int sc_yeni_oda = 0x7f0a004e;

    public static int widget_description = 0x7f0a0059;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0b0000;
  }

  public static final class xml {
    private xml() {}

    public static int shortcuts = 0x7f0d0000;

    public static int widget_meet = 0x7f0d0001;
  }
}
