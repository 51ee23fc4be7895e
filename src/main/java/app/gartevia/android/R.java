package app.gartevia.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;

        public static int eggshell = 2131034175;

        public static int ink = 2131034182;

        public static int white = 2131034581;

        private color() {
        }
    }

    public static final class drawable {
        public static int cloud_pattern = 2131165271;

        public static int ic_launcher_foreground = 2131165299;

        public static int ic_launcher_mark = 2131165300;

        public static int ic_notification = 2131165301;

        public static int weather_clear_sky = 2131165328;

        public static int weather_cloudy = 2131165329;

        public static int weather_cold = 2131165330;

        public static int weather_dust_storm = 2131165331;

        public static int weather_fog = 2131165332;

        public static int weather_hail = 2131165333;

        public static int weather_heavy_rain = 2131165334;

        public static int weather_heavy_snow = 2131165335;

        public static int weather_hot = 2131165336;

        public static int weather_light_rain = 2131165337;

        public static int weather_light_snow = 2131165338;

        public static int weather_moonlight = 2131165339;

        public static int weather_partly_cloudy = 2131165340;

        public static int weather_sun_rain = 2131165341;

        public static int weather_thunderstorm = 2131165342;

        public static int weather_windy = 2131165343;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        public static int ic_launcher_background = 2131492865;

        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623966;

        public static int auth_back_to_sign_in = 2131623967;

        public static int auth_cancel = 2131623968;

        public static int auth_choose_new_password = 2131623969;

        public static int auth_confirm = 2131623970;

        public static int auth_continue_with_google = 2131623971;

        public static int auth_email = 2131623972;

        public static int auth_email_me_code = 2131623973;

        public static int auth_emailed_confirm_code = 2131623974;

        public static int auth_emailed_sign_in_code = 2131623975;

        public static int auth_enter_reset_code = 2131623976;

        public static int auth_error_code_didnt_work = 2131623977;

        public static int auth_error_code_expired = 2131623978;

        public static int auth_error_confirm_email_first = 2131623979;

        public static int auth_error_google_failed = 2131623980;

        public static int auth_error_not_signed_in = 2131623981;

        public static int auth_error_password_same = 2131623982;

        public static int auth_error_password_update_failed = 2131623983;

        public static int auth_error_reset_link_invalid = 2131623984;

        public static int auth_error_session_expired = 2131623985;

        public static int auth_error_sign_in_failed = 2131623986;

        public static int auth_error_too_many_attempts = 2131623987;

        public static int auth_error_weak_password = 2131623988;

        public static int auth_error_wrong_credentials = 2131623989;

        public static int auth_forgot_password = 2131623990;

        public static int auth_have_account = 2131623991;

        public static int auth_need_account = 2131623992;

        public static int auth_new_password = 2131623993;

        public static int auth_new_password_min = 2131623994;

        public static int auth_password = 2131623995;

        public static int auth_resend_code = 2131623996;

        public static int auth_reset_sent = 2131623997;

        public static int auth_send_reset_link_and_code = 2131623998;

        public static int auth_set_password_and_sign_in = 2131623999;

        public static int auth_sign_in = 2131624000;

        public static int auth_sign_up = 2131624001;

        public static int auth_six_digit_code = 2131624002;

        public static int auth_tagline = 2131624003;

        public static int auth_use_different_email = 2131624004;

        public static int auth_use_email_code_instead = 2131624005;

        public static int auth_use_password_instead = 2131624006;

        public static int auth_verify_and_sign_in = 2131624007;

        public static int backup_code_hint = 2131624008;

        public static int backup_code_title = 2131624009;

        public static int backup_copied = 2131624010;

        public static int backup_copy = 2131624011;

        public static int backup_create = 2131624012;

        public static int backup_created = 2131624013;

        public static int backup_replace = 2131624014;

        public static int backup_replace_confirm_button = 2131624015;

        public static int backup_replace_confirm_message = 2131624016;

        public static int backup_replace_confirm_title = 2131624017;

        public static int backup_restore_already = 2131624018;

        public static int backup_restore_button = 2131624019;

        public static int backup_restore_failed = 2131624020;

        public static int backup_restore_field = 2131624021;

        public static int backup_restore_invalid = 2131624022;

        public static int backup_restore_no_backup = 2131624023;

        public static int backup_restore_success = 2131624024;

        public static int backup_restore_title = 2131624025;

        public static int backup_restore_wrong = 2131624026;

        public static int backup_saved = 2131624027;

        public static int backup_section_footer = 2131624028;

        public static int backup_section_title = 2131624029;

        public static int backup_status_last = 2131624030;

        public static int backup_status_none = 2131624031;

        public static int backup_upload_failed = 2131624032;

        public static int cards_about_distance_away = 2131624040;

        public static int cards_add_to_existing_contact = 2131624041;

        public static int cards_all_cities = 2131624042;

        public static int cards_block = 2131624043;

        public static int cards_block_contact = 2131624044;

        public static int cards_block_message = 2131624045;

        public static int cards_block_title = 2131624046;

        public static int cards_cancel = 2131624047;

        public static int cards_close = 2131624048;

        public static int cards_contact_note_website = 2131624049;

        public static int cards_create = 2131624050;

        public static int cards_create_new_contact = 2131624051;

        public static int cards_decline = 2131624052;

        public static int cards_delete = 2131624053;

        public static int cards_delete_card = 2131624054;

        public static int cards_delete_message = 2131624055;

        public static int cards_delete_title = 2131624056;

        public static int cards_detail_title = 2131624057;

        public static int cards_distance_approx_km = 2131624058;

        public static int cards_distance_km = 2131624059;

        public static int cards_empty_no_cards = 2131624060;

        public static int cards_empty_no_cards_in_city = 2131624061;

        public static int cards_empty_no_match = 2131624062;

        public static int cards_exchange_cards = 2131624063;

        public static int cards_filter_by_city = 2131624064;

        public static int cards_group_can_see_town = 2131624065;

        public static int cards_group_cannot_see_town = 2131624066;

        public static int cards_last_seen = 2131624067;

        public static int cards_location = 2131624068;

        public static int cards_location_hidden = 2131624069;

        public static int cards_message = 2131624070;

        public static int cards_new_group = 2131624071;

        public static int cards_nickname_label = 2131624072;

        public static int cards_nickname_quoted = 2131624073;

        public static int cards_no_additional_details = 2131624074;

        public static int cards_no_app_for_item = 2131624075;

        public static int cards_no_contacts_app = 2131624076;

        public static int cards_no_location_shared = 2131624077;

        public static int cards_no_shared_cities = 2131624078;

        public static int cards_open_card = 2131624079;

        public static int cards_private_groups = 2131624080;

        public static int cards_report_and_block = 2131624081;

        public static int cards_report_message = 2131624082;

        public static int cards_report_title = 2131624083;

        public static int cards_scanned_your_card = 2131624084;

        public static int cards_search_placeholder = 2131624085;

        public static int cards_share_back = 2131624086;

        public static int cards_share_town_prompt = 2131624087;

        public static int cards_share_town_with_contact = 2131624088;

        public static int cards_showing_city = 2131624089;

        public static int cards_tap_for_details = 2131624090;

        public static int cards_title = 2131624091;

        public static int cards_updated = 2131624092;

        public static int cards_waiting_share_back = 2131624093;

        public static int cards_wechat_id = 2131624094;

        public static int cards_wechat_id_copied = 2131624095;

        public static int cards_wechat_line = 2131624096;

        public static int cards_your_nickname = 2131624097;

        public static int chat_add = 2131624098;

        public static int chat_add_friend_first = 2131624099;

        public static int chat_add_members = 2131624100;

        public static int chat_admin = 2131624101;

        public static int chat_back = 2131624102;

        public static int chat_camera = 2131624103;

        public static int chat_cancel = 2131624104;

        public static int chat_cancel_reply = 2131624105;

        public static int chat_close = 2131624106;

        public static int chat_contact = 2131624107;

        public static int chat_could_not_save_photo = 2131624108;

        public static int chat_create = 2131624109;

        public static int chat_day_today = 2131624110;

        public static int chat_day_yesterday = 2131624111;

        public static int chat_delete = 2131624112;

        public static int chat_delete_chat_message_direct = 2131624113;

        public static int chat_delete_chat_message_group = 2131624114;

        public static int chat_delete_chat_title = 2131624115;

        public static int chat_delete_for_me = 2131624116;

        public static int chat_edit = 2131624117;

        public static int chat_edited_suffix = 2131624118;

        public static int chat_editing_message = 2131624119;

        public static int chat_everyone_already_in_group = 2131624120;

        public static int chat_forward = 2131624121;

        public static int chat_forward_to = 2131624122;

        public static int chat_gallery = 2131624123;

        public static int chat_group_fallback_name = 2131624124;

        public static int chat_group_info = 2131624125;

        public static int chat_group_name = 2131624126;

        public static int chat_leave_group = 2131624127;

        public static int chat_list_empty = 2131624128;

        public static int chat_list_no_matches = 2131624129;

        public static int chat_list_title = 2131624130;

        public static int chat_member = 2131624131;

        public static int chat_members = 2131624132;

        public static int chat_message_placeholder = 2131624133;

        public static int chat_message_unavailable = 2131624134;

        public static int chat_new_chat = 2131624135;

        public static int chat_new_chat_or_group = 2131624136;

        public static int chat_new_group = 2131624137;

        public static int chat_no_messages_yet = 2131624138;

        public static int chat_no_other_chats = 2131624139;

        public static int chat_notification_new_message = 2131624140;

        public static int chat_palette_blue_green = 2131624141;

        public static int chat_palette_blue_violet = 2131624142;

        public static int chat_palette_light_card = 2131624143;

        public static int chat_palette_orange = 2131624144;

        public static int chat_photo = 2131624145;

        public static int chat_preview_photo = 2131624146;

        public static int chat_preview_voice = 2131624147;

        public static int chat_preview_you_prefix = 2131624148;

        public static int chat_realtime_pill = 2131624409;

        public static int chat_remove = 2131624149;

        public static int chat_reply = 2131624150;

        public static int chat_replying_to = 2131624151;

        public static int chat_report_and_block = 2131624152;

        public static int chat_report_message = 2131624153;

        public static int chat_report_title = 2131624154;

        public static int chat_save = 2131624155;

        public static int chat_saved_to_photos = 2131624156;

        public static int chat_search_placeholder = 2131624157;

        public static int chat_send = 2131624158;

        public static int chat_sticker = 2131624159;

        public static int chat_thread_fallback_title = 2131624160;

        public static int chat_unknown_contact = 2131624161;

        public static int chat_unsend = 2131624162;

        public static int chat_voice_expired = 2131624163;

        public static int chat_voice_hold_to_record = 2131624164;

        public static int chat_voice_open_settings = 2131624165;

        public static int chat_voice_pause = 2131624166;

        public static int chat_voice_permission_message = 2131624167;

        public static int chat_voice_permission_title = 2131624168;

        public static int chat_voice_play = 2131624169;

        public static int chat_voice_play_failed = 2131624170;

        public static int chat_voice_record_failed = 2131624171;

        public static int chat_voice_send_failed = 2131624172;

        public static int chat_voice_slide_to_cancel = 2131624173;

        public static int chat_you = 2131624174;

        public static int common_accept = 2131624177;

        public static int common_cancel = 2131624178;

        public static int common_decline = 2131624179;

        public static int default_web_client_id = 2131624200;

        public static int gcm_defaultSenderId = 2131624203;

        public static int google_api_key = 2131624204;

        public static int google_app_id = 2131624205;

        public static int google_crash_reporting_api_key = 2131624206;

        public static int google_storage_bucket = 2131624207;

        public static int invites_accept = 2131624210;

        public static int invites_add_card_confirm = 2131624211;

        public static int invites_anyone_can_scan = 2131624212;

        public static int invites_camera_off = 2131624213;

        public static int invites_camera_off_message = 2131624214;

        public static int invites_cancel = 2131624215;

        public static int invites_card_exchange = 2131624216;

        public static int invites_card_image_footer = 2131624217;

        public static int invites_choose_from_photos = 2131624218;

        public static int invites_clear_all = 2131624219;

        public static int invites_clear_link = 2131624220;

        public static int invites_close = 2131624221;

        public static int invites_copy_link = 2131624222;

        public static int invites_created = 2131624223;

        public static int invites_delete = 2131624224;

        public static int invites_duration_1_day = 2131624225;

        public static int invites_duration_1_hour = 2131624226;

        public static int invites_duration_1_month = 2131624227;

        public static int invites_duration_1_week = 2131624228;

        public static int invites_duration_never = 2131624229;

        public static int invites_got_a_link = 2131624230;

        public static int invites_link_expires = 2131624231;

        public static int invites_my_card = 2131624232;

        public static int invites_no_qr_message = 2131624233;

        public static int invites_no_qr_title = 2131624234;

        public static int invites_ok = 2131624235;

        public static int invites_open_settings = 2131624236;

        public static int invites_paste_link = 2131624237;

        public static int invites_point_camera = 2131624238;

        public static int invites_qr_description = 2131624239;

        public static int invites_save_or_share_chooser = 2131624240;

        public static int invites_save_or_share_image = 2131624241;

        public static int invites_scan_a_card = 2131624242;

        public static int invites_scan_hint = 2131624243;

        public static int invites_scan_title = 2131624244;

        public static int invites_sent_invites = 2131624245;

        public static int invites_share_chooser = 2131624246;

        public static int invites_share_my_card = 2131624247;

        public static int invites_share_subject = 2131624248;

        public static int invites_status_active = 2131624249;

        public static int invites_status_expired = 2131624250;

        public static int invites_title = 2131624251;

        public static int invites_waiting_camera = 2131624252;

        public static int project_id = 2131624320;

        public static int settings_allow_approved_friends = 2131624407;

        public static int settings_allow_temporary_invites = 2131624408;

        public static int settings_blocked_contact = 2131624325;

        public static int settings_bubble_color = 2131624326;

        public static int settings_card_exchange_message = 2131624327;

        public static int settings_card_exchange_title = 2131624328;

        public static int settings_change_photo = 2131624329;

        public static int settings_contact_support = 2131624330;

        public static int settings_delete_account = 2131624331;

        public static int settings_delete_account_confirm_label = 2131624332;

        public static int settings_delete_account_failed = 2131624333;

        public static int settings_delete_account_message = 2131624334;

        public static int settings_delete_account_title = 2131624335;

        public static int settings_field_address = 2131624336;

        public static int settings_field_company = 2131624337;

        public static int settings_field_email = 2131624338;

        public static int settings_field_job_title = 2131624339;

        public static int settings_field_phone = 2131624340;

        public static int settings_field_website = 2131624341;

        public static int settings_field_wechat = 2131624342;

        public static int settings_generic_error = 2131624343;

        public static int settings_help_support = 2131624344;

        public static int settings_invite_accept_failed = 2131624345;

        public static int settings_invite_card_added = 2131624346;

        public static int settings_location_settings = 2131624347;

        public static int settings_no_blocked = 2131624348;

        public static int settings_notification_channel_messages = 2131624349;

        public static int settings_pause_sharing = 2131624350;

        public static int settings_prefer_nicknames = 2131624351;

        public static int settings_privacy_policy = 2131624352;

        public static int settings_remove_photo = 2131624353;

        public static int settings_return_to_send = 2131624354;

        public static int settings_section_about = 2131624355;

        public static int settings_section_blocked = 2131624356;

        public static int settings_section_blocked_footer = 2131624357;

        public static int settings_section_chat = 2131624358;

        public static int settings_section_chat_footer = 2131624359;

        public static int settings_section_location = 2131624360;

        public static int settings_section_location_footer = 2131624361;

        public static int settings_section_my_card = 2131624362;

        public static int settings_section_my_card_footer = 2131624363;

        public static int settings_send_read_receipts = 2131624364;

        public static int settings_show_pickary_tab = 2131624365;

        public static int settings_sign_out = 2131624366;

        public static int settings_tab_cards = 2131624367;

        public static int settings_tab_chats = 2131624368;

        public static int settings_tab_town = 2131624369;

        public static int settings_terms_of_use = 2131624370;

        public static int settings_title = 2131624371;

        public static int settings_travel_text = 2131624372;

        public static int settings_travel_title_city = 2131624373;

        public static int settings_travel_title_new_city = 2131624374;

        public static int settings_unblock = 2131624375;

        public static int settings_version = 2131624376;

        public static int town_allow = 2131624386;

        public static int town_background_nudge_message = 2131624387;

        public static int town_background_nudge_title = 2131624388;

        public static int town_location_off_message = 2131624389;

        public static int town_location_off_title = 2131624390;

        public static int town_me_marker_title = 2131624391;

        public static int town_me_name_fallback = 2131624392;

        public static int town_nickname_quoted = 2131624393;

        public static int town_not_now = 2131624394;

        public static int town_open_settings = 2131624395;

        public static int town_search_places_for = 2131624397;

        public static int town_search_placeholder = 2131624396;

        public static int town_sharing_pill = 2131624398;

        public static int town_show_everyone = 2131624399;

        public static int town_venue_cafes = 2131624400;

        public static int town_venue_fitness = 2131624401;

        public static int town_venue_golf = 2131624402;

        public static int town_venue_hotels = 2131624403;

        public static int town_venue_music = 2131624404;

        public static int town_venue_restaurants = 2131624405;

        public static int town_waiting_for_location = 2131624406;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_GarteVia = 2131689752;

        private style() {
        }
    }

    public static final class xml {
        public static int _generated_res_locale_config = 2131820544;

        public static int backup_rules = 2131820545;

        public static int data_extraction_rules = 2131820546;

        public static int file_paths = 2131820547;

        private xml() {
        }
    }
}
