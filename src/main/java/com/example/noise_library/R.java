package com.example.noise_library;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 0x7f050019;

    public static int admin_color = 0x7f05001c;

    public static int background = 0x7f05001f;

    public static int black = 0x7f050024;

    public static int blue = 0x7f050025;

    public static int blue_500 = 0x7f050026;

    public static int blue_active = 0x7f050027;

    public static int bottom_nav_colors = 0x7f050028;

    public static int card_background = 0x7f050033;

    public static int checkbox_states = 0x7f050038;

    public static int dark_blue = 0x7f050039;

    public static int gradient_end = 0x7f050068;

    public static int gradient_start = 0x7f050069;

    public static int gray_inactive = 0x7f05006a;

    public static int gray_text = 0x7f05006b;

    public static int light_blue_100 = 0x7f05006e;

    public static int light_blue_200 = 0x7f05006f;

    public static int light_blue_50 = 0x7f050070;

    public static int original_button_color = 0x7f0502fe;

    public static int primary = 0x7f0502ff;

    public static int primary_dark = 0x7f050300;

    public static int progress_color = 0x7f050309;

    public static int purple_200 = 0x7f05030a;

    public static int purple_500 = 0x7f05030b;

    public static int purple_700 = 0x7f05030c;

    public static int save_button_colors = 0x7f05030f;

    public static int surface = 0x7f050314;

    public static int teal_200 = 0x7f05031b;

    public static int teal_700 = 0x7f05031c;

    public static int white = 0x7f05031f;

    public static int white_50 = 0x7f050320;

    private color() {}
  }

  public static final class dimen {
    public static int fab_margin = 0x7f060090;

    public static int fragment_horizontal_margin = 0x7f060094;

    public static int item_transform_image_length = 0x7f06009f;

    public static int reflow_text_block_horizontal_gap = 0x7f060317;

    public static int reflow_text_block_max_percent = 0x7f060318;

    public static int reflow_text_description_size = 0x7f060319;

    public static int reflow_text_title_size = 0x7f06031a;

    private dimen() {}
  }

  public static final class drawable {
    public static int avatar_1 = 0x7f070078;

    public static int avatar_10 = 0x7f070079;

    public static int avatar_11 = 0x7f07007a;

    public static int avatar_12 = 0x7f07007b;

    public static int avatar_13 = 0x7f07007c;

    public static int avatar_14 = 0x7f07007d;

    public static int avatar_15 = 0x7f07007e;

    public static int avatar_16 = 0x7f07007f;

    public static int avatar_2 = 0x7f070080;

    public static int avatar_3 = 0x7f070081;

    public static int avatar_4 = 0x7f070082;

    public static int avatar_5 = 0x7f070083;

    public static int avatar_6 = 0x7f070084;

    public static int avatar_7 = 0x7f070085;

    public static int avatar_8 = 0x7f070086;

    public static int avatar_9 = 0x7f070087;

    public static int badge_background = 0x7f07008a;

    public static int bg_category = 0x7f07008b;

    public static int bg_playing_title = 0x7f07008c;

    public static int circular_button_background = 0x7f070095;

    public static int circular_ripple_background = 0x7f070096;

    public static int gradient_background = 0x7f07009c;

    public static int ic_admin = 0x7f07009d;

    public static int ic_audio = 0x7f07009f;

    public static int ic_backspace = 0x7f0700a0;

    public static int ic_camera_black_24dp = 0x7f0700a7;

    public static int ic_chat = 0x7f0700a8;

    public static int ic_check = 0x7f0700a9;

    public static int ic_close = 0x7f0700ac;

    public static int ic_download = 0x7f0700ad;

    public static int ic_download_all = 0x7f0700ae;

    public static int ic_exit = 0x7f0700af;

    public static int ic_gallery_black_24dp = 0x7f0700b0;

    public static int ic_home = 0x7f0700b1;

    public static int ic_info = 0x7f0700b2;

    public static int ic_launcher_background = 0x7f0700b4;

    public static int ic_launcher_foreground = 0x7f0700b5;

    public static int ic_library = 0x7f0700b6;

    public static int ic_music_note = 0x7f0700be;

    public static int ic_pause = 0x7f0700bf;

    public static int ic_play = 0x7f0700c0;

    public static int ic_profile = 0x7f0700c1;

    public static int ic_save = 0x7f0700c2;

    public static int ic_save_active = 0x7f0700c3;

    public static int ic_search = 0x7f0700c4;

    public static int ic_select = 0x7f0700c6;

    public static int ic_send = 0x7f0700c7;

    public static int ic_settings = 0x7f0700c8;

    public static int ic_settings_black_24dp = 0x7f0700c9;

    public static int ic_slideshow_black_24dp = 0x7f0700ca;

    public static int ic_update = 0x7f0700cb;

    public static int ic_upload = 0x7f0700cc;

    public static int logo = 0x7f0700cd;

    public static int pin_dot = 0x7f070116;

    public static int pin_dot_filled = 0x7f070117;

    public static int side_nav_bar = 0x7f070118;

    public static int swipe_background = 0x7f070119;

    private drawable() {}
  }

  public static final class font {
    public static int roboto_medium = 0x7f080000;

    public static int roboto_regular = 0x7f080001;

    public static int roboto_slab_regular = 0x7f080002;

    public static int slab = 0x7f080003;

    private font() {}
  }

  public static final class id {
    public static int action_download_selected = 0x7f09003d;

    public static int action_enter_pin_to_library = 0x7f09003e;

    public static int action_enter_pin_to_login = 0x7f09003f;

    public static int action_enter_pin_to_set_pin = 0x7f090040;

    public static int action_global_login = 0x7f090041;

    public static int action_home_to_profile = 0x7f090042;

    public static int action_login_to_enter_pin = 0x7f090044;

    public static int action_login_to_library = 0x7f090045;

    public static int action_login_to_register = 0x7f090046;

    public static int action_login_to_set_pin = 0x7f090047;

    public static int action_profile_to_login = 0x7f09004d;

    public static int action_register_to_login = 0x7f09004e;

    public static int action_register_to_set_pin = 0x7f09004f;

    public static int action_search = 0x7f090050;

    public static int action_set_pin_to_library = 0x7f090051;

    public static int action_set_pin_to_login = 0x7f090052;

    public static int activateButton = 0x7f090055;

    public static int activation_key_layout = 0x7f090056;

    public static int activity_container = 0x7f090058;

    public static int admin_badge = 0x7f09005a;

    public static int appNameTextView = 0x7f090065;

    public static int app_bar_main = 0x7f090066;

    public static int app_copyright = 0x7f090067;

    public static int app_description = 0x7f090068;

    public static int app_logo = 0x7f090069;

    public static int app_name = 0x7f09006a;

    public static int app_version = 0x7f09006b;

    public static int bottom_nav = 0x7f09007a;

    public static int bottom_nav_view = 0x7f09007b;

    public static int button0 = 0x7f090080;

    public static int button1 = 0x7f090081;

    public static int button2 = 0x7f090082;

    public static int button3 = 0x7f090083;

    public static int button4 = 0x7f090084;

    public static int button5 = 0x7f090085;

    public static int button6 = 0x7f090086;

    public static int button7 = 0x7f090087;

    public static int button8 = 0x7f090088;

    public static int button9 = 0x7f090089;

    public static int buttonActivate = 0x7f09008a;

    public static int buttonClose = 0x7f09008b;

    public static int buttonDelete = 0x7f09008c;

    public static int buttonDownload = 0x7f09008d;

    public static int buttonLater = 0x7f09008e;

    public static int buttonLogin = 0x7f09008f;

    public static int buttonPlay = 0x7f090091;

    public static int buttonRegister = 0x7f090092;

    public static int buttonSelectAudio = 0x7f090093;

    public static int buttonUpload = 0x7f090094;

    public static int button_activate = 0x7f090095;

    public static int button_approve = 0x7f090096;

    public static int button_login = 0x7f090097;

    public static int button_logout = 0x7f090098;

    public static int button_register = 0x7f090099;

    public static int cancelButton = 0x7f09009c;

    public static int checkboxRemember = 0x7f0900a8;

    public static int checkbox_select = 0x7f0900a9;

    public static int confirmPinDot1 = 0x7f0900b4;

    public static int confirmPinDot2 = 0x7f0900b5;

    public static int confirmPinDot3 = 0x7f0900b6;

    public static int confirmPinDot4 = 0x7f0900b7;

    public static int confirmPinDotsLayout = 0x7f0900b8;

    public static int confirmText = 0x7f0900b9;

    public static int content_layout = 0x7f0900bf;

    public static int content_main = 0x7f0900c0;

    public static int coordinator_layout = 0x7f0900c4;

    public static int copyrightTextView = 0x7f0900c5;

    public static int download_container = 0x7f0900e1;

    public static int drawer_layout = 0x7f0900ea;

    public static int editDescription = 0x7f0900f1;

    public static int editEmail = 0x7f0900f2;

    public static int editPassword = 0x7f0900f3;

    public static int editTitle = 0x7f0900f4;

    public static int edit_activation_key = 0x7f0900f5;

    public static int edit_confirm_password = 0x7f0900f6;

    public static int edit_email = 0x7f0900f7;

    public static int edit_name = 0x7f0900f8;

    public static int edit_password = 0x7f0900f9;

    public static int email_text = 0x7f0900fd;

    public static int emptyView = 0x7f0900ff;

    public static int empty_view = 0x7f090100;

    public static int image_view_item_transform = 0x7f09012e;

    public static int keypadContainer = 0x7f090139;

    public static int keypadLayout = 0x7f09013a;

    public static int layoutEmail = 0x7f09013d;

    public static int layoutPassword = 0x7f09013e;

    public static int logoContainer = 0x7f090148;

    public static int logoImageView = 0x7f090149;

    public static int messageInput = 0x7f090166;

    public static int messageText = 0x7f090167;

    public static int mobile_navigation = 0x7f09016a;

    public static int name_text = 0x7f09018a;

    public static int nav_graph = 0x7f09018c;

    public static int nav_host_fragment = 0x7f09018d;

    public static int nav_host_fragment_content_main = 0x7f09018f;

    public static int nav_reflow = 0x7f090190;

    public static int nav_settings = 0x7f090191;

    public static int nav_slideshow = 0x7f090192;

    public static int nav_transform = 0x7f090193;

    public static int nav_view = 0x7f090194;

    public static int navigation_chat = 0x7f09019b;

    public static int navigation_check_update = 0x7f09019c;

    public static int navigation_enter_pin = 0x7f09019d;

    public static int navigation_exit = 0x7f09019e;

    public static int navigation_home = 0x7f0901a0;

    public static int navigation_login = 0x7f0901a1;

    public static int navigation_profile = 0x7f0901a2;

    public static int navigation_register = 0x7f0901a3;

    public static int navigation_save = 0x7f0901a4;

    public static int navigation_set_pin = 0x7f0901a5;

    public static int navigation_settings = 0x7f0901a6;

    public static int navigation_upload = 0x7f0901a7;

    public static int pinDot1 = 0x7f0901d3;

    public static int pinDot2 = 0x7f0901d4;

    public static int pinDot3 = 0x7f0901d5;

    public static int pinDot4 = 0x7f0901d6;

    public static int pinDotsLayout = 0x7f0901d7;

    public static int playPauseButton = 0x7f0901d8;

    public static int profile_card = 0x7f0901dc;

    public static int progressBar = 0x7f0901dd;

    public static int progress_bar = 0x7f0901de;

    public static int recyclerView = 0x7f0901e4;

    public static int recycler_view = 0x7f0901e5;

    public static int recyclerview_transform = 0x7f0901e6;

    public static int role_text = 0x7f0901ed;

    public static int seekBar = 0x7f090205;

    public static int sendButton = 0x7f090209;

    public static int subtitleText = 0x7f090231;

    public static int swipeBackground = 0x7f090233;

    public static int textCategory = 0x7f090244;

    public static int textCurrentTime = 0x7f090245;

    public static int textDownloadStatus = 0x7f090246;

    public static int textDownloads = 0x7f090247;

    public static int textDuration = 0x7f090248;

    public static int textId = 0x7f09024a;

    public static int textMessage = 0x7f09024b;

    public static int textSelectedFile = 0x7f09024c;

    public static int textSender = 0x7f09024d;

    public static int textTimestamp = 0x7f090251;

    public static int textTitle = 0x7f090252;

    public static int textTotalTime = 0x7f090254;

    public static int text_activation_key = 0x7f090255;

    public static int text_activation_status = 0x7f090256;

    public static int text_description = 0x7f090257;

    public static int text_reflow = 0x7f09025b;

    public static int text_settings_title = 0x7f09025c;

    public static int text_slideshow = 0x7f09025d;

    public static int text_title = 0x7f09025e;

    public static int text_uploader = 0x7f09025f;

    public static int text_view_item_transform = 0x7f090260;

    public static int timeText = 0x7f090268;

    public static int titleText = 0x7f09026b;

    public static int toolbar = 0x7f09026e;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001c;

    public static int activity_splash = 0x7f0c001d;

    public static int app_bar_main = 0x7f0c001e;

    public static int content_main = 0x7f0c001f;

    public static int dialog_activation = 0x7f0c0030;

    public static int dialog_restrictions = 0x7f0c0031;

    public static int fragment_about = 0x7f0c0032;

    public static int fragment_admin = 0x7f0c0033;

    public static int fragment_audio_player = 0x7f0c0034;

    public static int fragment_chat = 0x7f0c0035;

    public static int fragment_enter_pin = 0x7f0c0036;

    public static int fragment_home = 0x7f0c0037;

    public static int fragment_library = 0x7f0c0038;

    public static int fragment_login = 0x7f0c0039;

    public static int fragment_profile = 0x7f0c003a;

    public static int fragment_reflow = 0x7f0c003b;

    public static int fragment_register = 0x7f0c003c;

    public static int fragment_set_pin = 0x7f0c003d;

    public static int fragment_settings = 0x7f0c003e;

    public static int fragment_slideshow = 0x7f0c003f;

    public static int fragment_transform = 0x7f0c0040;

    public static int fragment_upload = 0x7f0c0041;

    public static int item_audio = 0x7f0c0044;

    public static int item_message = 0x7f0c0045;

    public static int item_pending_audio = 0x7f0c0046;

    public static int item_transform = 0x7f0c0047;

    public static int nav_header_main = 0x7f0c007b;

    private layout() {}
  }

  public static final class menu {
    public static int activity_main_drawer = 0x7f0e0000;

    public static int bottom_nav_menu = 0x7f0e0001;

    public static int bottom_navigation = 0x7f0e0002;

    public static int library_menu = 0x7f0e0003;

    public static int navigation_drawer = 0x7f0e0004;

    public static int overflow = 0x7f0e0005;

    public static int toolbar_menu = 0x7f0e0006;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class navigation {
    public static int mobile_navigation = 0x7f100000;

    public static int nav_graph = 0x7f100001;

    private navigation() {}
  }

  public static final class string {
    public static int action_settings = 0x7f12001b;

    public static int app_name = 0x7f12001d;

    public static int download_error = 0x7f120031;

    public static int download_limit_reached = 0x7f120032;

    public static int fab_content_description = 0x7f120036;

    public static int image_view_item_transform_content_description = 0x7f12003b;

    public static int lorem_ipsum = 0x7f12003d;

    public static int lorem_ipsum_title = 0x7f12003e;

    public static int menu_reflow = 0x7f120065;

    public static int menu_settings = 0x7f120066;

    public static int menu_slideshow = 0x7f120067;

    public static int menu_transform = 0x7f120068;

    public static int nav_header_desc = 0x7f1200a9;

    public static int nav_header_subtitle = 0x7f1200aa;

    public static int nav_header_title = 0x7f1200ab;

    public static int navigation_drawer_close = 0x7f1200ac;

    public static int navigation_drawer_open = 0x7f1200ad;

    public static int title_chat = 0x7f1200ba;

    public static int title_home = 0x7f1200bb;

    public static int title_login = 0x7f1200bc;

    public static int title_profile = 0x7f1200bd;

    public static int title_register = 0x7f1200be;

    public static int title_upload = 0x7f1200bf;

    public static int upload_audio = 0x7f1200c0;

    private string() {}
  }

  public static final class style {
    public static int AppButton = 0x7f13000b;

    public static int AppButton_Secondary = 0x7f13000c;

    public static int AppTheme = 0x7f13000d;

    public static int BottomNavigationViewStyle = 0x7f130122;

    public static int CheckBoxStyle = 0x7f130126;

    public static int CheckBoxTheme = 0x7f130127;

    public static int CustomProgressBar = 0x7f130128;

    public static int CustomSeekBar = 0x7f130129;

    public static int GrayCheckBox = 0x7f13012a;

    public static int MarqueeText = 0x7f13012b;

    public static int PinKeypadButton = 0x7f130140;

    public static int PinSubTextStyle = 0x7f130141;

    public static int PinTextStyle = 0x7f130142;

    public static int Theme_NoiseLibrary = 0x7f13027e;

    public static int Theme_NoiseLibrary_AppBarOverlay = 0x7f13027f;

    public static int Theme_NoiseLibrary_NoActionBar = 0x7f130280;

    public static int Theme_NoiseLibrary_PopupOverlay = 0x7f130281;

    public static int ToolbarTitleStyle = 0x7f1302f4;

    public static int TrackDescriptionStyle = 0x7f1302f5;

    public static int TrackTitleStyle = 0x7f1302f6;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f150000;

    public static int data_extraction_rules = 0x7f150001;

    public static int file_paths = 0x7f150002;

    private xml() {}
  }
}
