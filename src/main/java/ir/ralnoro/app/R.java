package ir.ralnoro.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060045;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f080074;
    public static int ic_stat_ralnoro = 0x7f080078;
    public static int splash_bg = 0x7f080086;
    public static int splash_logo = 0x7f080087;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int agent_service_desc = 0x7f0e001b;
    public static int agent_service_name = 0x7f0e001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Ralnoro = 0x7f0f010b;
  }

  public static final class xml {
    private xml() {}

    public static int agent_accessibility = 0x7f110000;
  }
}
