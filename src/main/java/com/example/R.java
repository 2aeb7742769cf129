package com.example;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f020002;

    public static int purple_200 = 0x7f020007;

    public static int purple_500 = 0x7f020008;

    public static int purple_700 = 0x7f020009;

    public static int teal_200 = 0x7f02000a;

    public static int teal_700 = 0x7f02000b;

    public static int white = 0x7f02000e;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040007;

    public static int ic_launcher_foreground = 0x7f040008;

    private drawable() {}
  }

  public static final class font {
    public static int cinzel = 0x7f050000;

    public static int montserrat = 0x7f050001;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_round = 0x7f090001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0001;

    public static int brand_subtitle = 0x7f0a0002;

    public static int brand_title = 0x7f0a0003;

    public static int btn_check_network_settings = 0x7f0a0004;

    public static int btn_retry_connection = 0x7f0a0005;

    public static int cloudflare_auto_retry = 0x7f0a000f;

    public static int cloudflare_status_badge = 0x7f0a0010;

    public static int cloudflare_tip_1 = 0x7f0a0011;

    public static int cloudflare_tip_2 = 0x7f0a0012;

    public static int cloudflare_tip_3 = 0x7f0a0013;

    public static int cloudflare_tip_title = 0x7f0a0014;

    public static int connection_offline = 0x7f0a0015;

    public static int connection_online = 0x7f0a0016;

    public static int logo_content_desc = 0x7f0a001c;

    public static int offline_banner_message = 0x7f0a0058;

    public static int offline_status_badge = 0x7f0a0059;

    public static int offline_subtitle = 0x7f0a005a;

    public static int offline_title = 0x7f0a005b;

    public static int online_restored_banner = 0x7f0a005c;

    public static int page_error_subtitle = 0x7f0a005d;

    public static int page_error_title = 0x7f0a005e;

    public static int pull_to_refresh_loading = 0x7f0a005f;

    public static int pull_to_refresh_pull = 0x7f0a0060;

    public static int pull_to_refresh_release = 0x7f0a0061;

    public static int splash_loading_ready = 0x7f0a0065;

    public static int splash_loading_status = 0x7f0a0066;

    public static int splash_security_badge = 0x7f0a0067;

    public static int troubleshooting_tip_1 = 0x7f0a0071;

    public static int troubleshooting_tip_2 = 0x7f0a0072;

    public static int troubleshooting_tip_3 = 0x7f0a0073;

    public static int troubleshooting_title = 0x7f0a0074;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f0b000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0d0000;

    public static int data_extraction_rules = 0x7f0d0001;

    private xml() {}
  }
}
