package com.lorratro.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher = 0x7f040015;
    public static int ic_partner_notification = 0x7f040016;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0000;
    public static int app_url = 0x7f0a0001;
    public static int gcm_defaultSenderId = 0x7f0a0014;
    public static int google_api_key = 0x7f0a0015;
    public static int google_app_id = 0x7f0a0016;
    public static int google_crash_reporting_api_key = 0x7f0a0017;
    public static int google_storage_bucket = 0x7f0a0018;
    public static int project_id = 0x7f0a0019;

    private string() {}
  }

  public static final class style {
    public static int Theme_LorratroCommercant = 0x7f0b0005;
    public static int Theme_LorratroCommercantBase = 0x7f0b0006;

    private style() {}
  }
}
