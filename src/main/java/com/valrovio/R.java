package com.valrovio;

public final class R {
  private R() {}

  public static final class drawable {
    public static int assets_images_6 = 0x7f0800c4;
    public static int assets_images_8 = 0x7f0800c5;
    public static int assets_images_calendar_calendar = 0x7f0800c6;
    public static int assets_images_code_code = 0x7f0800c7;
    public static int assets_images_internet = 0x7f0800c8;
    public static int assets_images_locationmarker_bluepin = 0x7f0800c9;
    public static int assets_images_locationmarker_greenpin = 0x7f0800ca;
    public static int assets_images_lock_lock = 0x7f0800cb;
    public static int assets_images_organization_organization = 0x7f0800cc;
    public static int assets_images_slrsplash_slrsplash = 0x7f0800cd;
    public static int assets_images_splash_splashbottomimage = 0x7f0800ce;
    public static int assets_images_splash_splashicon = 0x7f0800cf;
    public static int assets_images_splash_splashtitle = 0x7f0800d0;
    public static int assets_images_user_user = 0x7f0800d1;
    public static int assets_images_username_username = 0x7f0800d2;
    public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f080138;
    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f080139;
    public static int node_modules_reactnativecalendars_src_img_down = 0x7f08013a;
    public static int node_modules_reactnativecalendars_src_img_up = 0x7f08013b;
    public static int node_modules_reactnativecountrypickermodal_lib_assets_images_close = 0x7f08013c;
    public static int node_modules_reactnativecountrypickermodal_lib_assets_images_closeios = 0x7f08013d;
    public static int node_modules_reactnativemapboxgl_maps_assets_heading = 0x7f08013e;
    public static int node_modules_reactnativeratings_dist_images_airbnbstar = 0x7f08013f;
    public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 0x7f080140;
    public static int node_modules_reactnativeratings_dist_images_bell = 0x7f080141;
    public static int node_modules_reactnativeratings_dist_images_heart = 0x7f080142;
    public static int node_modules_reactnativeratings_dist_images_rocket = 0x7f080143;
    public static int node_modules_reactnativeratings_dist_images_star = 0x7f080144;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f080145;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f080146;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f080147;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0034;
    public static int react_native_inspector_proxy_port = 0x7f0a0035;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001e;
    public static int default_notification_channel_id = 0x7f110057;
    public static int default_web_client_id = 0x7f110058;
    public static int gcm_defaultSenderId = 0x7f110065;
    public static int google_api_key = 0x7f110067;
    public static int google_app_id = 0x7f110068;
    public static int google_crash_reporting_api_key = 0x7f110069;
    public static int google_storage_bucket = 0x7f11006a;
    public static int project_id = 0x7f1100da;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000a;

    private style() {}
  }
}
