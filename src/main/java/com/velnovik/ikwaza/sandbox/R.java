package com.velnovik.ikwaza.sandbox;

public final class R {
  private R() {}
  public static final class array {
    public static int com_google_firebase_crashlytics_build_ids_arch=0x7f030001;
    public static int com_google_firebase_crashlytics_build_ids_build_id=0x7f030002;
    public static int com_google_firebase_crashlytics_build_ids_lib=0x7f030003;
    private array() {}
  }
  public static final class color {
    public static int accent=0x7f060019;
    public static int cdv_background_color=0x7f060035;
    public static int cdv_splashscreen_background=0x7f060036;
    private color() {}
  }
  public static final class drawable {
    public static int ic_action_next_item=0x7f0800a6;
    public static int ic_action_previous_item=0x7f0800a7;
    public static int ic_action_remove=0x7f0800a8;
    public static int ic_cdv_splashscreen=0x7f0800b0;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;
    private mipmap() {}
  }
  public static final class string {
    public static int activity_name=0x7f11001b;
    public static int app_name=0x7f11001f;
    public static int card_title=0x7f11002f;
    public static int com_google_firebase_crashlytics_mapping_file_id=0x7f110034;
    public static int com_google_firebase_crashlytics_version_control_info=0x7f110035;
    public static int default_notification_channel_id=0x7f11004b;
    public static int default_notification_channel_name=0x7f11004c;
    public static int gcm_defaultSenderId=0x7f11005d;
    public static int google_api_key=0x7f110061;
    public static int google_app_id=0x7f110062;
    public static int google_crash_reporting_api_key=0x7f110063;
    public static int google_storage_bucket=0x7f110064;
    public static int halo_feature_title=0x7f110065;
    public static int launcher_name=0x7f110069;
    public static int project_id=0x7f1100d5;
    public static int service_name=0x7f1100da;
    private string() {}
  }
  public static final class style {
    public static int OptionalHaloBaseTheme=0x7f12014c;
    public static int Theme_AppCompat_Light_NoActionBar_FullScreen=0x7f12023d;
    public static int Theme_App_SplashScreen=0x7f120227;
    public static int Theme_Cordova_App_DayNight=0x7f12023f;
    private style() {}
  }
  public static final class xml {
    public static int aid_list=0x7f140000;
    public static int camera_provider_paths=0x7f140001;
    public static int cdv_core_file_provider_paths=0x7f140002;
    public static int config=0x7f140003;
    public static int opener_paths=0x7f140005;
    public static int sharing_paths=0x7f140006;
    private xml() {}
  }
}
