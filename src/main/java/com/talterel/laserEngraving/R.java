package com.talterel.laserEngraving;

public final class R {
  private R() {}
  public static final class color {
    public static int colorPrimary = 0x7f060035;
    public static int colorPrimaryDark = 0x7f060036;
    public static int iconBackground = 0x7f060082;
    public static int splashscreen_background = 0x7f060322;
    private color() {}
  }
  public static final class drawable {
    public static int assets_images_aicreateimage1 = 0x7f0800b0;
    public static int assets_images_aicreateimage2 = 0x7f0800b1;
    public static int assets_images_airetouch1 = 0x7f0800b2;
    public static int assets_images_airetouch2 = 0x7f0800b3;
    public static int assets_images_airetouch3 = 0x7f0800b4;
    public static int assets_images_cancellationbg = 0x7f0800b5;
    public static int assets_images_defaultcover = 0x7f0800b6;
    public static int assets_images_deviceimage = 0x7f0800b7;
    public static int assets_images_deviceotacardbg = 0x7f0800b8;
    public static int assets_images_editicon = 0x7f0800b9;
    public static int assets_images_empty_template = 0x7f0800ba;
    public static int assets_images_frame1 = 0x7f0800bb;
    public static int assets_images_homebitmap = 0x7f0800bc;
    public static int assets_images_homecreate = 0x7f0800bd;
    public static int assets_images_homedraw = 0x7f0800be;
    public static int assets_images_homefile = 0x7f0800bf;
    public static int assets_images_homegallery = 0x7f0800c0;
    public static int assets_images_logoimage = 0x7f0800c1;
    public static int assets_images_modalbg = 0x7f0800c2;
    public static int assets_images_posttobereleasing = 0x7f0800c3;
    public static int assets_images_setting_blogs = 0x7f0800c4;
    public static int assets_images_setting_create_record = 0x7f0800c5;
    public static int assets_images_setting_faq = 0x7f0800c6;
    public static int assets_images_setting_feedback = 0x7f0800c7;
    public static int assets_images_setting_message = 0x7f0800c8;
    public static int assets_images_setting_setting = 0x7f0800c9;
    public static int assets_images_setting_sevice = 0x7f0800ca;
    public static int assets_images_setting_store = 0x7f0800cb;
    public static int assets_images_setting_teaching = 0x7f0800cc;
    public static int assets_images_sharedvectorimage = 0x7f0800cd;
    public static int assets_images_warning = 0x7f0800ce;
    public static int bg_gradient = 0x7f0800d2;
    public static int btn_bg = 0x7f0800d3;
    public static int gradient_bg = 0x7f080147;
    public static int logo = 0x7f080161;
    public static int node_modules_exporouter_assets_error = 0x7f08019d;
    public static int node_modules_exporouter_assets_file = 0x7f08019e;
    public static int node_modules_exporouter_assets_forward = 0x7f08019f;
    public static int node_modules_exporouter_assets_pkg = 0x7f0801a0;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0801a1;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0801a2;
    public static int rn_edit_text_material = 0x7f0801b3;
    public static int splash_background = 0x7f0801b4;
    public static int splashscreen = 0x7f0801b5;
    public static int splashscreen_image = 0x7f0801b6;
    private drawable() {}
  }
  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0046;
    private integer() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_adaptive_back = 0x7f100001;
    public static int ic_launcher_adaptive_fore = 0x7f100002;
    public static int ic_launcher_round = 0x7f100003;
    public static int ic_launcher_round_adaptive_back = 0x7f100004;
    public static int ic_launcher_round_adaptive_fore = 0x7f100005;
    private mipmap() {}
  }
  public static final class raw {
    public static int assets_fabric_intl_fabricintl2025111115 = 0x7f120000;
    public static int assets_fonts_ddinpro400regular = 0x7f120001;
    public static int assets_fonts_ddinpro700bold = 0x7f120002;
    public static int assets_fonts_spacemonoregular = 0x7f120003;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f120005;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f120006;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f120007;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f120008;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f120009;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f12000a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f12000b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f12000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f120014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f120015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f120016;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f120017;
    private raw() {}
  }
  public static final class string {
    public static int APP_NAME = 0x7f130000;
    public static int BACKEND_SERVICE_BASE_URL = 0x7f130001;
    public static int ENV = 0x7f130002;
    public static int FABRIC_BASE_URL = 0x7f130005;
    public static int SEERS_SHARE_ID = 0x7f130006;
    public static int SEERS_URL = 0x7f130007;
    public static int SHARE_BASE_URL = 0x7f130008;
    public static int app_name = 0x7f130027;
    public static int build_config_package = 0x7f13002f;
    public static int expo_splash_screen_resize_mode = 0x7f1300ae;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1300af;
    public static int expo_system_ui_user_interface_style = 0x7f1300b0;
    public static int gcm_defaultSenderId = 0x7f1300b8;
    public static int google_api_key = 0x7f1300b9;
    public static int google_app_id = 0x7f1300ba;
    public static int google_crash_reporting_api_key = 0x7f1300bb;
    public static int google_storage_bucket = 0x7f1300bc;
    public static int project_id = 0x7f130141;
    private string() {}
  }
  public static final class style {
    public static int AppTheme = 0x7f14000e;
    public static int ResetEditText = 0x7f14016e;
    public static int Theme_App_SplashScreen = 0x7f140242;
    private style() {}
  }
}
