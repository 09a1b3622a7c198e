package com.zenronix.hodo.palm;

public final class R {
    public static final class anim {
        public static final int shake=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int huise=0x7f060001;
        public static final int need=0x7f060003;
        public static final int touming=0x7f060002;
        public static final int white=0x7f060000;
    }
    public static final class drawable {
        public static final int btn_back_normal=0x7f020000;
        public static final int btn_takepic=0x7f020001;
        public static final int cunyingui_logo=0x7f020002;
        public static final int gesture_node_normal=0x7f020003;
        public static final int gesture_node_pressed=0x7f020004;
        public static final int gesture_node_wrong=0x7f020005;
        public static final int img=0x7f020006;
        public static final int launch=0x7f020007;
        public static final int lock_pattern_node_normal=0x7f020008;
        public static final int lock_pattern_node_pressed=0x7f020009;
        public static final int logo=0x7f02000a;
        public static final int push=0x7f02000b;
        public static final int push_small=0x7f02000c;
        public static final int update_bg=0x7f02000d;
        public static final int update_tap=0x7f02000e;
        public static final int user_logo=0x7f02000f;
    }
    public static final class id {
        public static final int dialog_button_cancel=0x7f09004a;
        public static final int dialog_button_ok=0x7f09004c;
        public static final int drawIV=0x7f090041;
        public static final int gesture_container=0x7f090006;
        public static final int gesture_tip_layout=0x7f090003;
        public static final int getui_big_bigtext_defaultView=0x7f090030;
        public static final int getui_big_bigview_defaultView=0x7f09002f;
        public static final int getui_big_defaultView=0x7f090027;
        public static final int getui_big_default_Content=0x7f090026;
        public static final int getui_big_imageView_headsup=0x7f090024;
        public static final int getui_big_imageView_headsup2=0x7f09001f;
        public static final int getui_big_notification=0x7f09002b;
        public static final int getui_big_notification_content=0x7f09002e;
        public static final int getui_big_notification_date=0x7f090029;
        public static final int getui_big_notification_icon=0x7f090028;
        public static final int getui_big_notification_icon2=0x7f09002a;
        public static final int getui_big_notification_title=0x7f09002c;
        public static final int getui_big_notification_title_center=0x7f09002d;
        public static final int getui_big_text_headsup=0x7f090025;
        public static final int getui_bigview_banner=0x7f09001c;
        public static final int getui_bigview_expanded=0x7f09001b;
        public static final int getui_headsup_banner=0x7f09001e;
        public static final int getui_icon_headsup=0x7f090020;
        public static final int getui_message_headsup=0x7f090023;
        public static final int getui_notification_L=0x7f090039;
        public static final int getui_notification_L_context=0x7f09003e;
        public static final int getui_notification_L_icon=0x7f090032;
        public static final int getui_notification_L_line1=0x7f090036;
        public static final int getui_notification_L_line2=0x7f09003a;
        public static final int getui_notification_L_line3=0x7f09003d;
        public static final int getui_notification_L_right_icon=0x7f09003f;
        public static final int getui_notification_L_time=0x7f09003c;
        public static final int getui_notification__style2_title=0x7f090015;
        public static final int getui_notification_bg=0x7f09000d;
        public static final int getui_notification_date=0x7f09000f;
        public static final int getui_notification_download_L=0x7f090033;
        public static final int getui_notification_download_content=0x7f090019;
        public static final int getui_notification_download_content_L=0x7f090037;
        public static final int getui_notification_download_info_L=0x7f090038;
        public static final int getui_notification_download_progressBar_L=0x7f090035;
        public static final int getui_notification_download_progressbar=0x7f09001a;
        public static final int getui_notification_download_title_L=0x7f090034;
        public static final int getui_notification_headsup=0x7f09001d;
        public static final int getui_notification_icon=0x7f09000e;
        public static final int getui_notification_icon2=0x7f090010;
        public static final int getui_notification_l_layout=0x7f090031;
        public static final int getui_notification_style1=0x7f090011;
        public static final int getui_notification_style1_content=0x7f090013;
        public static final int getui_notification_style1_title=0x7f090012;
        public static final int getui_notification_style2=0x7f090014;
        public static final int getui_notification_style3=0x7f090016;
        public static final int getui_notification_style3_content=0x7f090017;
        public static final int getui_notification_style4=0x7f090018;
        public static final int getui_notification_title_L=0x7f09003b;
        public static final int getui_root_view=0x7f09000c;
        public static final int getui_time_headsup=0x7f090022;
        public static final int getui_title_headsup=0x7f090021;
        public static final int ke_yincang=0x7f09004b;
        public static final int lock_indicator=0x7f090004;
        public static final int myneirong=0x7f090049;
        public static final int notificationImage=0x7f090045;
        public static final int notificationPercent=0x7f090047;
        public static final int notificationProgress=0x7f090048;
        public static final int notificationTitle=0x7f090046;
        public static final int previewSV=0x7f090040;
        public static final int takephoto=0x7f090043;
        public static final int text=0x7f090042;
        public static final int text_cancel=0x7f090002;
        public static final int text_forget_gesture=0x7f09000a;
        public static final int text_other_account=0x7f09000b;
        public static final int text_phone_number=0x7f090009;
        public static final int text_reset=0x7f090007;
        public static final int text_tip=0x7f090005;
        public static final int text_title=0x7f090001;
        public static final int top_layout=0x7f090000;
        public static final int user_logo=0x7f090008;
        public static final int web=0x7f090044;
    }
    public static final class layout {
        public static final int activity_gesture_edit=0x7f030000;
        public static final int activity_gesture_verify=0x7f030001;
        public static final int activity_launch=0x7f030002;
        public static final int getui_notification=0x7f030003;
        public static final int layout_photograph=0x7f030004;
        public static final int layout_webview=0x7f030005;
        public static final int notification_item=0x7f030006;
        public static final int update_dialog=0x7f030007;
    }
    public static final class raw {
        public static final int need=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int forget_gesture_code=0x7f070002;
        public static final int reset_gesture_code=0x7f070006;
        public static final int set_gesture_pattern=0x7f070004;
        public static final int set_gesture_pattern_reason=0x7f070005;
        public static final int setup_gesture_code=0x7f070001;
        public static final int use_other_account_login=0x7f070003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int Update_dialog=0x7f080002;
    }
}
