package com.gallenia.community;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int primary          = 0x7f0502f2;
        public static int primary_dark     = 0x7f0502f3;
        public static int primary_light    = 0x7f0502f6;
        public static int accent           = 0x7f050019;
        public static int gold             = 0x7f050061;
        public static int red              = 0x7f0502fd;
        public static int green            = 0x7f050062;
        public static int text_main        = 0x7f05030c;
        public static int text_sub         = 0x7f05030d;
        public static int bg               = 0x7f050022;
        public static int card             = 0x7f05002d;
        public static int divider          = 0x7f05005c;
        public static int star_gradient_start = 0x7f050305;
        public static int star_gradient_end   = 0x7f050304;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_splash        = 0x7f070082;
        public static int ic_star          = 0x7f0700bc;
        public static int ic_home          = 0x7f0700a9;
        public static int ic_topic         = 0x7f0700be;
        public static int ic_bell          = 0x7f070095;
        public static int ic_person        = 0x7f0700b5;
        public static int ic_thumb_up      = 0x7f0700bd;
        public static int ic_bookmark      = 0x7f070096;
        public static int ic_add           = 0x7f070091;
        public static int ic_camera        = 0x7f07009d;
        public static int ic_send          = 0x7f0700b9;
        public static int ic_close         = 0x7f0700a2;
        public static int bg_badge_gold    = 0x7f070079;
        public static int bg_badge_red     = 0x7f07007c;
        public static int bg_badge_green   = 0x7f07007a;
        public static int bg_badge_purple  = 0x7f07007b;
        public static int bg_round_primary = 0x7f070081;
        public static int bg_card          = 0x7f07007e;
        public static int bg_tag           = 0x7f070083;
        public static int bg_banner        = 0x7f07007d;
        public static int bg_divider       = 0x7f070080;
        public static int ic_image         = 0x7f0700aa;
        public static int ic_eye           = 0x7f0700a7;
        public static int ic_poll          = 0x7f0700b6;
        public static int ic_emoji         = 0x7f0700a6;
        public static int bg_circle_white  = 0x7f07007f;
        public static int ic_back          = 0x7f070093;
        public static int ic_ban           = 0x7f070094;
        public static int ic_chart         = 0x7f07009e;
        public static int ic_check         = 0x7f07009f;
        public static int ic_dashboard     = 0x7f0700a3;
        public static int ic_delete        = 0x7f0700a4;
        public static int ic_edit          = 0x7f0700a5;
        public static int ic_forum         = 0x7f0700a8;
        public static int ic_lock          = 0x7f0700ac;
        public static int ic_more          = 0x7f0700b0;
        public static int ic_search        = 0x7f0700b7;
        public static int ic_settings      = 0x7f0700ba;
        public static int ic_share         = 0x7f0700bb;
        public static int ic_verified      = 0x7f0700bf;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher      = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
    }

    public static final class layout {
        private layout() {}
        public static int activity_splash        = 0x7f0b0028;
        public static int activity_login         = 0x7f0b0021;
        public static int activity_register      = 0x7f0b0026;
        public static int activity_main          = 0x7f0b0022;
        public static int fragment_home          = 0x7f0b003e;
        public static int fragment_boards        = 0x7f0b003d;
        public static int fragment_message       = 0x7f0b003f;
        public static int fragment_mine          = 0x7f0b0040;
        public static int activity_post_detail   = 0x7f0b0025;
        public static int activity_post_create   = 0x7f0b0024;
        public static int activity_search        = 0x7f0b0027;
        public static int activity_user_detail   = 0x7f0b0029;
        public static int activity_follows       = 0x7f0b0020;
        public static int activity_my_list       = 0x7f0b0023;
        public static int activity_change_password = 0x7f0b001e;
        public static int activity_edit_profile  = 0x7f0b001f;
        public static int activity_admin         = 0x7f0b001c;
        public static int activity_board_detail  = 0x7f0b001d;
        public static int item_post              = 0x7f0b0049;
        public static int item_post_header       = 0x7f0b004a;
        public static int item_home_header       = 0x7f0b0047;
        public static int item_banner            = 0x7f0b0044;
        public static int item_board             = 0x7f0b0045;
        public static int item_comment           = 0x7f0b0046;
        public static int item_user              = 0x7f0b004b;
        public static int item_notification      = 0x7f0b0048;
        public static int fragment_admin_stats   = 0x7f0b003b;
        public static int fragment_admin_posts   = 0x7f0b003a;
        public static int fragment_admin_users   = 0x7f0b003c;
        public static int item_admin_post        = 0x7f0b0043;
    }

    public static final class menu {
        private menu() {}
        public static int menu_bottom_nav        = 0x7f0d0000;
    }

    public static final class id {
        private id() {}
        public static int fragmentContainer      = 0x7f0800f4;
        public static int bottomNav              = 0x7f08005f;
        public static int nav_home               = 0x7f08016d;
        public static int nav_boards             = 0x7f08016c;
        public static int nav_publish            = 0x7f080170;
        public static int nav_message            = 0x7f08016e;
        public static int nav_mine               = 0x7f08016f;
        public static int btnBack                = 0x7f080067;
        public static int btnSearch              = 0x7f080079;
        public static int tabs                   = 0x7f0801fc;
        public static int pager                  = 0x7f080198;
        public static int recyclerPosts          = 0x7f0801b2;
        public static int recyclerBoards         = 0x7f0801b1;
        public static int recyclerUsers          = 0x7f0801b3;
        public static int swipe                  = 0x7f0801f9;
        public static int llBanner               = 0x7f080128;
        public static int llHotPosts             = 0x7f080129;
        public static int llTopUsers             = 0x7f08012e;
        public static int chartTrend             = 0x7f08008e;
        public static int chartBoards            = 0x7f08008d;
        public static int btnPublish             = 0x7f080074;
        public static int tvChangeAvatar         = 0x7f080233;
        public static int btnSave                = 0x7f080078;
        public static int etOld                  = 0x7f0800db;
        public static int etNew                  = 0x7f0800d9;
        public static int etNew2                 = 0x7f0800da;
        public static int btnSubmit              = 0x7f08007e;
        public static int etKeyword              = 0x7f0800d8;
        public static int btnAction              = 0x7f080064;
        public static int btnLike                = 0x7f08006f;
        public static int btnFavorite            = 0x7f08006a;
        public static int btnShare               = 0x7f08007b;
        public static int btnAnnounce            = 0x7f080066;
        public static int btnHide                = 0x7f08006e;
        public static int btnDelete              = 0x7f080068;
        public static int recycler               = 0x7f0801b0;
        public static int etUsername             = 0x7f0800e2;
        public static int etPassword             = 0x7f0800dc;
        public static int etPassword2            = 0x7f0800dd;
        public static int etAccount              = 0x7f0800d4;
        public static int btnLogin               = 0x7f080070;
        public static int btnRegister            = 0x7f080076;
        public static int tvGoRegister           = 0x7f08023f;
        public static int tvGoLogin              = 0x7f08023e;
        public static int tvSignIns              = 0x7f08024e;
        public static int progress               = 0x7f0801aa;
        public static int dotUnread              = 0x7f0800bd;
        public static int etTitle                = 0x7f0800e1;
        public static int etContent              = 0x7f0800d7;
        public static int etTags                 = 0x7f0800e0;
        public static int btnReply               = 0x7f080077;
        public static int btnReadAll             = 0x7f080075;
        public static int etBio                  = 0x7f0800d5;
        public static int btnAddImage            = 0x7f080065;
        public static int btnPoll                = 0x7f080073;
        public static int btnEmoji               = 0x7f080069;
        public static int llImages               = 0x7f08012a;
        public static int pollCard               = 0x7f0801a4;
        public static int pollEditor             = 0x7f0801a5;
        public static int etPollQuestion         = 0x7f0800de;
        public static int llPollOptions          = 0x7f08012b;
        public static int tvAddPollOption        = 0x7f08022b;
        public static int cbPollMulti            = 0x7f080084;
        public static int gridEmoji              = 0x7f0800fe;
        public static int tvUsername             = 0x7f080255;
        public static int tvLevel                = 0x7f080242;
        public static int tvRole                 = 0x7f08024b;
        public static int llTags                 = 0x7f08012d;
        public static int tvPoints               = 0x7f080246;
        public static int tvFollowCount          = 0x7f08023d;
        public static int tvFanCount             = 0x7f080239;
        public static int tvBio                  = 0x7f08022d;
        public static int btnFollow              = 0x7f08006c;
        public static int boardHeader            = 0x7f08005d;
        public static int btnFollowBoard         = 0x7f08006d;
        public static int tvBoardName            = 0x7f080231;
        public static int tvBoardDesc            = 0x7f08022f;
        public static int tvPostCount            = 0x7f080248;
        public static int tvBoardIcon            = 0x7f080230;
        public static int tvPostTitle            = 0x7f080249;
        public static int tvTodayPosts           = 0x7f080253;
        public static int tvCommentCount         = 0x7f080234;
        public static int tvFavoriteCount        = 0x7f08023a;
        public static int tvUserTitle            = 0x7f080254;
        public static int btnFeatured            = 0x7f08006b;
        public static int tvUsers                = 0x7f080256;
        public static int tvPosts                = 0x7f08024a;
        public static int tvComments             = 0x7f080236;
        public static int tvFeatured             = 0x7f08023b;
        public static int tvToday                = 0x7f080252;
        public static int btnSort                = 0x7f08007d;
        public static int ivAvatar               = 0x7f080118;
        public static int tvTitle                = 0x7f080251;
        public static int tvTagTitle             = 0x7f08024f;
        public static int tvContent              = 0x7f080237;
        public static int ivLike                 = 0x7f08011a;
        public static int tvLikeCount            = 0x7f080243;
        public static int ivFavorite             = 0x7f080119;
        public static int tvTime                 = 0x7f080250;
        public static int tvViewCount            = 0x7f080257;
        public static int tvFollow               = 0x7f08023c;
        public static int btnMore                = 0x7f080071;
        public static int llReplies              = 0x7f08012c;
        public static int tvCommentTitle         = 0x7f080235;
        public static int tvPoll                 = 0x7f080247;
        public static int tabSort                = 0x7f0801fb;
        public static int etSearch               = 0x7f0800df;
        public static int tvSectionBoards        = 0x7f08024c;
        public static int tvSectionUsers         = 0x7f08024d;
        public static int ivSearch               = 0x7f08011b;
        public static int tvName                 = 0x7f080244;
        public static int tvBoard                = 0x7f08022e;
        public static int tvPin                  = 0x7f080245;
        public static int tvInfo                 = 0x7f080241;
        public static int tvIcon                 = 0x7f080240;
        public static int tvBoardSelect          = 0x7f080232;
        public static int tvDesc                 = 0x7f080238;
        public static int tvBanner               = 0x7f08022c;
        public static int btnPin                 = 0x7f080072;
        public static int btnSend                = 0x7f08007a;
        public static int btnSignIn              = 0x7f08007c;
        public static int etComment              = 0x7f0800d6;
        public static int menuContainer          = 0x7f080149;
        public static int tvAddBoard             = 0x7f08022a;
    }

    public static final class string {
        private string() {}
        public static int app_name               = 0x7f10001c;
        public static int slogan                 = 0x7f1000a6;
        public static int tab_boards             = 0x7f1000a8;
        public static int tab_home               = 0x7f1000a9;
        public static int tab_message            = 0x7f1000aa;
        public static int tab_mine               = 0x7f1000ab;
        public static int tab_publish            = 0x7f1000ac;
    }

    public static final class style {
        private style() {}
        public static int BadgeChip              = 0x7f11000b;
        public static int CardView_White         = 0x7f110123;
        public static int TagChip                = 0x7f110195;
        public static int Theme_GalleNia         = 0x7f110274;
        public static int Theme_GalleNia_Splash  = 0x7f110275;
    }
}
