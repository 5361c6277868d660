/*
 * Holds a fixed table of named int constants for lookups made elsewhere; no code here reads them.
 * Most fields get their number in the declaration itself, while a smaller set is declared blank
 * and filled in by the static block at the end. Judged by the values shown, numbers rise one by
 * one as names sort by character code, and the block-assigned values fill the holes that the first
 * group leaves. A new entry therefore takes a number matching its sorted place, and any later
 * number then shifts.
 */
package com.quadatec.futurehistory;

/**
 * Being final, the class can't be subclassed, so these fields are reached only through this
 * class's name; there is no instance state, only static fields.
 */
public final class ViewIds {

    /**
     * The fields from here on with an initializer are constant variables under the Java language
     * rules. A class that uses one gets the number copied into it at compile time, so changing a
     * number here leaves every unrecompiled user on the old value. It also means these can serve
     * as switch case labels.
     */
    public static final int ALT = 2131296256;

    public static final int BOTTOM_END = 2131296257;

    public static final int BOTTOM_START = 2131296258;

    public static final int CTRL = 2131296259;

    public static final int FUNCTION = 2131296260;

    public static final int META = 2131296261;

    public static final int NO_DEBUG = 2131296262;

    public static final int SHIFT = 2131296263;

    public static final int SHOW_ALL = 2131296264;

    public static final int SHOW_PATH = 2131296265;

    public static final int SHOW_PROGRESS = 2131296266;

    public static final int SYM = 2131296267;

    /**
     * TOP_END gets the lower number because names sort by character: "TOP_E" comes before "TOP_S",
     * so 2131296268 precedes 2131296269.
     */
    public static final int TOP_END = 2131296268;

    public static final int TOP_START = 2131296269;

    /**
     * Names starting with an underscore come after every all-capitals name and before the
     * lowercase ones, because '_' (95) sorts after 'Z' (90) and before 'a' (97). That is why this
     * field follows TOP_START at 2131296269 with 2131296270 and precedes accelerate at 2131296273.
     */
    public static final int __arcore_cancelButton = 2131296270;

    public static final int __arcore_continueButton = 2131296271;

    public static final int __arcore_messageText = 2131296272;

    public static final int accelerate = 2131296273;

    public static final int accessibility_action_clickable_span = 2131296274;

    /**
     * The numbered entries sort as text, not as numbers. So _10 through _19 (2131296277 to
     * 2131296286) sit between _1 (2131296276) and _2 (2131296287), and _3 follows _29. Adding an
     * entry such as _32 puts it after _31 at 2131296300, which is the value _4 holds now.
     */
    public static final int accessibility_custom_action_0 = 2131296275;

    public static final int accessibility_custom_action_1 = 2131296276;

    public static final int accessibility_custom_action_10 = 2131296277;

    public static final int accessibility_custom_action_11 = 2131296278;

    public static final int accessibility_custom_action_12 = 2131296279;

    public static final int accessibility_custom_action_13 = 2131296280;

    public static final int accessibility_custom_action_14 = 2131296281;

    public static final int accessibility_custom_action_15 = 2131296282;

    public static final int accessibility_custom_action_16 = 2131296283;

    public static final int accessibility_custom_action_17 = 2131296284;

    public static final int accessibility_custom_action_18 = 2131296285;

    public static final int accessibility_custom_action_19 = 2131296286;

    public static final int accessibility_custom_action_2 = 2131296287;

    public static final int accessibility_custom_action_20 = 2131296288;

    public static final int accessibility_custom_action_21 = 2131296289;

    public static final int accessibility_custom_action_22 = 2131296290;

    public static final int accessibility_custom_action_23 = 2131296291;

    public static final int accessibility_custom_action_24 = 2131296292;

    public static final int accessibility_custom_action_25 = 2131296293;

    public static final int accessibility_custom_action_26 = 2131296294;

    public static final int accessibility_custom_action_27 = 2131296295;

    public static final int accessibility_custom_action_28 = 2131296296;

    public static final int accessibility_custom_action_29 = 2131296297;

    public static final int accessibility_custom_action_3 = 2131296298;

    public static final int accessibility_custom_action_30 = 2131296299;

    public static final int accessibility_custom_action_31 = 2131296300;

    public static final int accessibility_custom_action_4 = 2131296301;

    public static final int accessibility_custom_action_5 = 2131296302;

    public static final int accessibility_custom_action_6 = 2131296303;

    public static final int accessibility_custom_action_7 = 2131296304;

    public static final int accessibility_custom_action_8 = 2131296305;

    public static final int accessibility_custom_action_9 = 2131296306;

    public static final int action0 = 2131296307;

    public static final int action_bar = 2131296308;

    public static final int action_bar_activity_content = 2131296309;

    public static final int action_bar_container = 2131296310;

    public static final int action_bar_root = 2131296311;

    public static final int action_bar_spinner = 2131296312;

    public static final int action_bar_subtitle = 2131296313;

    public static final int action_bar_title = 2131296314;

    public static final int action_container = 2131296315;

    public static final int action_context_bar = 2131296316;

    public static final int action_divider = 2131296317;

    public static final int action_image = 2131296318;

    public static final int action_menu_divider = 2131296319;

    public static final int action_menu_presenter = 2131296320;

    public static final int action_mode_bar = 2131296321;

    public static final int action_mode_bar_stub = 2131296322;

    public static final int action_mode_close_button = 2131296323;

    public static final int action_text = 2131296324;

    public static final int actions = 2131296325;

    public static final int activity_chooser_view_content = 2131296326;

    public static final int add = 2131296327;

    public static final int adjust_height = 2131296328;

    public static final int adjust_width = 2131296329;

    public static final int alertTitle = 2131296330;

    public static final int aligned = 2131296331;

    public static final int all = 2131296332;

    public static final int always = 2131296333;

    public static final int amu_text = 2131296334;

    public static final int animateToEnd = 2131296335;

    public static final int animateToStart = 2131296336;

    /**
     * The step from animateToStart (2131296336) to 2131296339 skips two numbers.
     * app_rating_no_button takes 2131296337 and app_rating_yes_button takes 2131296338, both in
     * the static block. Their names sort between animateToStart and this field, so the combined
     * sequence has no hole.
     */
    public static final int ar_alpha_indicator = 2131296339;

    public static final int ar_alpha_seekbar = 2131296340;

    public static final int ar_arrow_left = 2131296341;

    public static final int ar_arrow_right = 2131296342;

    public static final int ar_camera_preview = 2131296343;

    public static final int ar_sight_image = 2131296344;

    public static final int ar_sight_selection_entry_button = 2131296345;

    public static final int ar_sight_selection_entry_divider = 2131296346;

    public static final int ar_sight_selection_radio_group = 2131296347;

    /**
     * 2131296348 is skipped here and goes to ar_video_description_text_view in the static block.
     * That name sorts after ar_sight_selection_radio_group and before asConfigured, so it fills
     * the gap between 2131296347 and 2131296349.
     */
    public static final int asConfigured = 2131296349;

    public static final int async = 2131296350;

    public static final int audio_broadcast_active_channel_fab = 2131296351;

    public static final int audio_button = 2131296352;

    public static final int audio_controls_close = 2131296353;

    public static final int audio_controls_pause = 2131296354;

    public static final int audio_controls_seekbar = 2131296355;

    public static final int audio_controls_time_run = 2131296356;

    public static final int audio_controls_time_total = 2131296357;

    public static final int audio_fab = 2131296358;

    public static final int audio_player_container = 2131296359;

    public static final int auto = 2131296360;

    /**
     * autoComplete (2131296361) comes before autocomplete_fragment (2131296364) because 'C' (67)
     * sorts before 'c' (99). The capitalised group of three therefore takes the lower numbers
     * first.
     */
    public static final int autoComplete = 2131296361;

    public static final int autoCompleteToEnd = 2131296362;

    public static final int autoCompleteToStart = 2131296363;

    public static final int autocomplete_fragment = 2131296364;

    public static final int background = 2131296365;

    public static final int barcode_center_layout = 2131296366;

    public static final int barrier = 2131296367;

    public static final int baseline = 2131296368;

    public static final int beginOnFirstDraw = 2131296369;

    public static final int beginning = 2131296370;

    public static final int blocking = 2131296371;

    public static final int bottom = 2131296372;

    /**
     * bottomMenu and bottom_menu are separate constants with different numbers, 2131296373 and
     * 2131296374. They can't stand in for one another in a lookup. 'M' (77) sorts before '_' (95),
     * which is why the camel-case name comes first.
     */
    public static final int bottomMenu = 2131296373;

    public static final int bottom_menu = 2131296374;

    public static final int bounce = 2131296375;

    public static final int buttonPanel = 2131296376;

    public static final int cancel_action = 2131296377;

    public static final int cancel_button = 2131296378;

    public static final int center = 2131296379;

    public static final int center_horizontal = 2131296380;

    public static final int center_vertical = 2131296381;

    public static final int chain = 2131296382;

    public static final int chains = 2131296383;

    public static final int checkbox = 2131296384;

    public static final int checked = 2131296385;

    public static final int chip = 2131296386;

    public static final int chip1 = 2131296387;

    public static final int chip2 = 2131296388;

    public static final int chip3 = 2131296389;

    public static final int chip_group = 2131296390;

    public static final int chronometer = 2131296391;

    /**
     * The number just before this one, 2131296392, belongs to clear_all_tours_button, which the
     * static block assigns. "clear_a" sorts before "clear_t", so that field sits between
     * chronometer (2131296391) and this field (2131296393).
     */
    public static final int clear_text = 2131296393;

    public static final int clip_horizontal = 2131296394;

    public static final int clip_vertical = 2131296395;

    public static final int codeInputTextView = 2131296396;

    public static final int collapseActionView = 2131296397;

    public static final int compass_fab = 2131296398;

    public static final int confirm_button = 2131296399;

    public static final int constraint_layout = 2131296400;

    public static final int container = 2131296401;

    public static final int containerLayout = 2131296402;

    public static final int content = 2131296403;

    public static final int contentPanel = 2131296404;

    public static final int continueTourButton = 2131296405;

    /**
     * The two numbers skipped here, 2131296406 and 2131296407, go to
     * continueWithoutAudioBroadcastingButton and continue_button in the static block. Both sort
     * after continueTourButton (2131296405) and before coordinator. The camel-case one is lower
     * because 'W' sorts before '_'.
     */
    public static final int coordinator = 2131296408;

    public static final int cos = 2131296409;

    public static final int custom = 2131296410;

    public static final int customPanel = 2131296411;

    public static final int cut = 2131296412;

    public static final int dark = 2131296413;

    public static final int date_picker_actions = 2131296414;

    public static final int decelerate = 2131296415;

    public static final int decelerateAndComplete = 2131296416;

    public static final int decor_content_parent = 2131296417;

    public static final int default_activity_button = 2131296418;

    public static final int deltaRelative = 2131296419;

    public static final int design_bottom_sheet = 2131296420;

    public static final int design_menu_item_action_area = 2131296421;

    public static final int design_menu_item_action_area_stub = 2131296422;

    public static final int design_menu_item_text = 2131296423;

    public static final int design_navigation_view = 2131296424;

    public static final int details_relative_layout_button = 2131296425;

    public static final int dialog_button = 2131296426;

    public static final int dimensions = 2131296427;

    public static final int direct = 2131296428;

    public static final int disableHome = 2131296429;

    public static final int disablePostScroll = 2131296430;

    public static final int disableScroll = 2131296431;

    public static final int divider = 2131296432;

    /**
     * 2131296433 and 2131296434 are missing here because download_all_tours_button and
     * download_all_tours_option take them in the static block. Their names fall between divider
     * (2131296432) and dragDown, so the numbering stays continuous across both groups.
     */
    public static final int dragDown = 2131296435;

    public static final int dragEnd = 2131296436;

    public static final int dragLeft = 2131296437;

    public static final int dragRight = 2131296438;

    public static final int dragStart = 2131296439;

    public static final int dragUp = 2131296440;

    public static final int drawer_layout = 2131296441;

    public static final int dropdown_menu = 2131296442;

    public static final int dynamic_link_load_progress = 2131296443;

    public static final int dynamic_link_load_retry = 2131296444;

    public static final int dynamic_link_load_text = 2131296445;

    public static final int easeIn = 2131296446;

    public static final int easeInOut = 2131296447;

    public static final int easeOut = 2131296448;

    public static final int edit_query = 2131296449;

    public static final int end = 2131296450;

    public static final int endTourButton = 2131296451;

    public static final int end_padder = 2131296452;

    public static final int enterAlways = 2131296453;

    public static final int enterAlwaysCollapsed = 2131296454;

    public static final int exitUntilCollapsed = 2131296455;

    public static final int exo_ad_overlay = 2131296456;

    public static final int exo_artwork = 2131296457;

    public static final int exo_buffering = 2131296458;

    public static final int exo_content_frame = 2131296459;

    public static final int exo_controller = 2131296460;

    public static final int exo_controller_placeholder = 2131296461;

    public static final int exo_duration = 2131296462;

    public static final int exo_error_message = 2131296463;

    public static final int exo_ffwd = 2131296464;

    public static final int exo_next = 2131296465;

    public static final int exo_overlay = 2131296466;

    public static final int exo_pause = 2131296467;

    public static final int exo_play = 2131296468;

    public static final int exo_player_view = 2131296469;

    public static final int exo_position = 2131296470;

    public static final int exo_prev = 2131296471;

    public static final int exo_progress = 2131296472;

    public static final int exo_progress_placeholder = 2131296473;

    public static final int exo_repeat_toggle = 2131296474;

    public static final int exo_rew = 2131296475;

    public static final int exo_shuffle = 2131296476;

    public static final int exo_shutter = 2131296477;

    public static final int exo_subtitles = 2131296478;

    public static final int exo_track_selection_view = 2131296479;

    public static final int exo_vr = 2131296480;

    public static final int expand_activities_button = 2131296481;

    public static final int expanded_menu = 2131296482;

    public static final int eye_ar_button = 2131296483;

    public static final int eye_ar_button_text = 2131296484;

    public static final int eye_button = 2131296485;

    public static final int eye_menu = 2131296486;

    public static final int eye_video_button = 2131296487;

    public static final int eye_video_button_text = 2131296488;

    public static final int eye_zoom_button = 2131296489;

    public static final int eye_zoom_button_text = 2131296490;

    public static final int fade = 2131296491;

    public static final int fill = 2131296492;

    public static final int fill_horizontal = 2131296493;

    public static final int fill_vertical = 2131296494;

    public static final int filled = 2131296495;

    public static final int filter_authors_layout = 2131296496;

    public static final int filter_authors_title = 2131296497;

    public static final int filter_authors_toggle = 2131296498;

    public static final int filter_authors_toggle_icon = 2131296499;

    public static final int filter_button_apply = 2131296500;

    public static final int filter_categories_layout = 2131296501;

    public static final int filter_categories_title = 2131296502;

    public static final int filter_categories_toggle = 2131296503;

    public static final int filter_categories_toggle_icon = 2131296504;

    public static final int filter_categories_wrapper_layout = 2131296505;

    public static final int filter_functions_layout = 2131296506;

    public static final int filter_reset = 2131296507;

    public static final int filter_scrollview = 2131296508;

    public static final int filter_year_range = 2131296509;

    public static final int filter_year_seekbar = 2131296510;

    public static final int fit = 2131296511;

    public static final int fitToContents = 2131296512;

    public static final int fixed = 2131296513;

    public static final int fixed_height = 2131296514;

    public static final int fixed_width = 2131296515;

    public static final int flip = 2131296516;

    public static final int floating = 2131296517;

    public static final int forever = 2131296518;

    public static final int fragmentContainer = 2131296519;

    public static final int fragment_container_view_tag = 2131296520;

    public static final int ghost_view = 2131296521;

    public static final int ghost_view_holder = 2131296522;

    public static final int glide_custom_view_target_tag = 2131296523;

    public static final int gone = 2131296524;

    public static final int graph = 2131296525;

    public static final int graph_wrap = 2131296526;

    public static final int graphicOverlay = 2131296527;

    public static final int group_divider = 2131296528;

    public static final int groups = 2131296529;

    public static final int guideline = 2131296530;

    public static final int guideline_horizontal = 2131296531;

    public static final int hideable = 2131296532;

    public static final int home = 2131296533;

    public static final int homeAsUp = 2131296534;

    public static final int honorRequest = 2131296535;

    public static final int hybrid = 2131296536;

    public static final int icon = 2131296537;

    public static final int icon_group = 2131296538;

    public static final int icon_only = 2131296539;

    public static final int ifRoom = 2131296540;

    public static final int ignore = 2131296541;

    public static final int ignoreRequest = 2131296542;

    public static final int image = 2131296543;

    public static final int image_view = 2131296544;

    public static final int info = 2131296545;

    public static final int invisible = 2131296546;

    public static final int italic = 2131296547;

    public static final int item_touch_helper_previous_elevation = 2131296548;

    public static final int jumpToEnd = 2131296549;

    public static final int jumpToStart = 2131296550;

    public static final int labeled = 2131296551;

    public static final int largeLabel = 2131296552;

    public static final int layout = 2131296553;

    public static final int layout_view_stub = 2131296554;

    public static final int left = 2131296555;

    public static final int light = 2131296556;

    /**
     * There is no line2 entry, so line3 takes the very next number after line1 (2131296557 then
     * 2131296558). The numbers carry no meaning tied to the digit in the name.
     */
    public static final int line1 = 2131296557;

    public static final int line3 = 2131296558;

    public static final int linear = 2131296559;

    public static final int linear_layout = 2131296560;

    public static final int listMode = 2131296561;

    public static final int list_item = 2131296562;

    /**
     * load_video_container holds the missing 2131296563 and is set in the static block.
     * "load_video_c" sorts before "load_video_p", so it lies between list_item (2131296562) and
     * this progress entry (2131296564).
     */
    public static final int load_video_progress_bar = 2131296564;

    public static final int load_video_text_view = 2131296565;

    public static final int location_fab = 2131296566;

    public static final int location_or_rotation_fab = 2131296567;

    public static final int login_use_qr_code = 2131296568;

    public static final int logo = 2131296569;

    public static final int logo_image_view = 2131296570;

    public static final int main_layout_map = 2131296571;

    public static final int main_map_loading = 2131296572;

    public static final int map = 2131296573;

    public static final int map_button = 2131296574;

    public static final int masked = 2131296575;

    public static final int material_icons = 2131296576;

    public static final int media_actions = 2131296577;

    public static final int message = 2131296578;

    public static final int middle = 2131296579;

    public static final int mini = 2131296580;

    public static final int month_grid = 2131296581;

    public static final int month_navigation_bar = 2131296582;

    public static final int month_navigation_fragment_toggle = 2131296583;

    public static final int month_navigation_next = 2131296584;

    public static final int month_navigation_previous = 2131296585;

    public static final int month_title = 2131296586;

    public static final int more_button = 2131296587;

    public static final int motion_base = 2131296588;

    public static final int mtrl_calendar_day_selector_frame = 2131296589;

    public static final int mtrl_calendar_days_of_week = 2131296590;

    public static final int mtrl_calendar_frame = 2131296591;

    public static final int mtrl_calendar_main_pane = 2131296592;

    public static final int mtrl_calendar_months = 2131296593;

    public static final int mtrl_calendar_selection_frame = 2131296594;

    public static final int mtrl_calendar_text_input_frame = 2131296595;

    public static final int mtrl_calendar_year_selector_frame = 2131296596;

    public static final int mtrl_card_checked_layer_id = 2131296597;

    public static final int mtrl_child_content_container = 2131296598;

    public static final int mtrl_internal_children_alpha_tag = 2131296599;

    public static final int mtrl_motion_snapshot_view = 2131296600;

    public static final int mtrl_picker_fullscreen = 2131296601;

    public static final int mtrl_picker_header = 2131296602;

    public static final int mtrl_picker_header_selection_text = 2131296603;

    public static final int mtrl_picker_header_title_and_selection = 2131296604;

    public static final int mtrl_picker_header_toggle = 2131296605;

    public static final int mtrl_picker_text_input_date = 2131296606;

    public static final int mtrl_picker_text_input_range_end = 2131296607;

    public static final int mtrl_picker_text_input_range_start = 2131296608;

    public static final int mtrl_picker_title_text = 2131296609;

    public static final int multiply = 2131296610;

    public static final int my_view_stub = 2131296611;

    /**
     * Three numbers are skipped before this field: 2131296612, 2131296613 and 2131296614. The
     * static block gives them to nav_about, nav_drawer_header_container and nav_feedback, whose
     * names sort after my_view_stub (2131296611) and ahead of this field's name.
     */
    public static final int nav_firebase_crashlytics_test_crash = 2131296615;

    /**
     * This field sits in the middle of the nav_language family. nav_imprint, nav_intro_tutorial
     * and nav_language fill 2131296616 to 2131296618 just below it from the static block.
     * "nav_language" is a prefix of this name, so it sorts directly before it.
     */
    public static final int nav_language_content = 2131296619;

    /**
     * The four language fields assigned in the static block, nav_language_de, _en, _fr and _it,
     * take 2131296620 to 2131296623. They sort after nav_language_content (2131296619) because 'c'
     * precedes 'd'. That places them just below this field.
     */
    public static final int nav_my_downloads = 2131296624;

    /**
     * The gap at 2131296625 is nav_privacy from the static block, between nav_my_downloads
     * (2131296624) and this field (2131296626). Moving any of the three would break the one-step
     * rise that the sorted order follows.
     */
    public static final int nav_qr_code_scanner = 2131296626;

    /**
     * nav_rate, nav_settings, nav_share and nav_submenu are assigned 2131296627 to 2131296630 in
     * the static block. This field takes the next value, because nav_submenu is a prefix of
     * nav_submenu_content and so sorts right before it.
     */
    public static final int nav_submenu_content = 2131296631;

    /**
     * The number skipped here, 2131296632, is nav_terms from the static block. It sorts after
     * nav_submenu_content and before any "navigation" name, because '_' (95) comes before 'i'
     * (105).
     */
    public static final int navigation_autorotate_button = 2131296633;

    public static final int navigation_bottom_button = 2131296634;

    public static final int navigation_bottom_info = 2131296635;

    public static final int navigation_bottom_layout = 2131296636;

    public static final int navigation_by_bike = 2131296637;

    public static final int navigation_by_foot = 2131296638;

    public static final int navigation_fab = 2131296639;

    public static final int navigation_fake_arrival = 2131296640;

    public static final int navigation_header_container = 2131296641;

    public static final int navigation_map = 2131296642;

    public static final int navigation_relative_layout_button = 2131296643;

    public static final int navigation_travel_mode_toggle = 2131296644;

    public static final int navigation_view = 2131296645;

    public static final int never = 2131296646;

    public static final int noScroll = 2131296647;

    /**
     * noToursAvailableTextView and no_tours_available_text_view are two distinct constants. This
     * one is 2131296648 and the static block sets the other to 2131296649. They are not
     * interchangeable, and 'T' before '_' puts the camel-case one first.
     */
    public static final int noToursAvailableTextView = 2131296648;

    /**
     * The number between noToursAvailableTextView and this field is the block-assigned
     * no_tours_available_text_view, 2131296649.
     */
    public static final int node_link_load_progress = 2131296650;

    public static final int node_link_load_retry = 2131296651;

    public static final int node_link_load_text = 2131296652;

    public static final int none = 2131296653;

    public static final int normal = 2131296654;

    public static final int notification_background = 2131296655;

    public static final int notification_main_column = 2131296656;

    public static final int notification_main_column_container = 2131296657;

    public static final int off = 2131296658;

    public static final int on = 2131296659;

    public static final int one = 2131296660;

    public static final int order_by_distance_menu_item = 2131296661;

    public static final int order_by_time_menu_item = 2131296662;

    public static final int outline = 2131296663;

    public static final int packed = 2131296664;

    public static final int pager = 2131296665;

    public static final int parallax = 2131296666;

    public static final int parent = 2131296667;

    public static final int parentPanel = 2131296668;

    public static final int parentRelative = 2131296669;

    public static final int parent_matrix = 2131296670;

    public static final int password_toggle = 2131296671;

    public static final int path = 2131296672;

    public static final int pathRelative = 2131296673;

    public static final int peekHeight = 2131296674;

    public static final int percent = 2131296675;

    public static final int pin = 2131296676;

    public static final int places_autocomplete_back_button = 2131296677;

    public static final int places_autocomplete_clear_button = 2131296678;

    public static final int places_autocomplete_content = 2131296679;

    public static final int places_autocomplete_error_message = 2131296680;

    public static final int places_autocomplete_list = 2131296681;

    public static final int places_autocomplete_powered_by_google = 2131296682;

    public static final int places_autocomplete_powered_by_google_separator = 2131296683;

    public static final int places_autocomplete_prediction_primary_text = 2131296684;

    public static final int places_autocomplete_prediction_secondary_text = 2131296685;

    public static final int places_autocomplete_progress = 2131296686;

    public static final int places_autocomplete_sad_cloud = 2131296687;

    public static final int places_autocomplete_search_bar = 2131296688;

    public static final int places_autocomplete_search_bar_container = 2131296689;

    public static final int places_autocomplete_search_bar_separator = 2131296690;

    public static final int places_autocomplete_search_button = 2131296691;

    public static final int places_autocomplete_search_input = 2131296692;

    public static final int places_autocomplete_try_again = 2131296693;

    public static final int places_autocomplete_try_again_progress = 2131296694;

    public static final int play_audio_fab = 2131296695;

    public static final int play_sight_video_button = 2131296696;

    public static final int popup_content_text = 2131296697;

    public static final int position = 2131296698;

    public static final int postLayout = 2131296699;

    public static final int pressed = 2131296700;

    public static final int preview = 2131296701;

    public static final int progress = 2131296702;

    /**
     * progressBar (2131296703) and progress_bar (2131296704) hold different numbers despite their
     * similar names. The choice between them decides which number a caller passes.
     */
    public static final int progressBar = 2131296703;

    public static final int progress_bar = 2131296704;

    public static final int progress_circular = 2131296705;

    public static final int progress_horizontal = 2131296706;

    public static final int progress_pie_chart = 2131296707;

    public static final int purchaseButton = 2131296708;

    /**
     * 2131296709 is skipped because qr_code_scanner_button, set in the static block, sorts between
     * purchaseButton (2131296708) and this field (2131296710).
     */
    public static final int radio = 2131296710;

    public static final int radio_button_check = 2131296711;

    public static final int radio_button_hint = 2131296712;

    public static final int radio_button_icon = 2131296713;

    public static final int radio_button_label = 2131296714;

    public static final int ratio = 2131296715;

    public static final int rectangles = 2131296716;

    public static final int reverseSawtooth = 2131296717;

    public static final int right = 2131296718;

    public static final int right_icon = 2131296719;

    public static final int right_side = 2131296720;

    public static final int roboto = 2131296721;

    public static final int roboto_bold = 2131296722;

    public static final int roboto_condensed = 2131296723;

    public static final int roboto_italic = 2131296724;

    public static final int roboto_light = 2131296725;

    public static final int roboto_medium = 2131296726;

    public static final int roboto_thin = 2131296727;

    public static final int roboto_thin_italic = 2131296728;

    public static final int rounded = 2131296729;

    public static final int row_index_key = 2131296730;

    public static final int satellite = 2131296731;

    public static final int save_non_transition_alpha = 2131296732;

    public static final int save_overlay_view = 2131296733;

    public static final int sawtooth = 2131296734;

    public static final int scale = 2131296735;

    public static final int sceneform_ar_scene_view = 2131296736;

    public static final int sceneform_hand_image = 2131296737;

    public static final int sceneform_hand_layout = 2131296738;

    public static final int screen = 2131296739;

    public static final int scroll = 2131296740;

    public static final int scrollIndicatorDown = 2131296741;

    public static final int scrollIndicatorUp = 2131296742;

    public static final int scrollView = 2131296743;

    public static final int scrollable = 2131296744;

    public static final int search_badge = 2131296745;

    public static final int search_bar = 2131296746;

    public static final int search_button = 2131296747;

    public static final int search_close_btn = 2131296748;

    public static final int search_edit_frame = 2131296749;

    public static final int search_go_btn = 2131296750;

    public static final int search_mag_icon = 2131296751;

    public static final int search_plate = 2131296752;

    public static final int search_src_text = 2131296753;

    public static final int search_voice_btn = 2131296754;

    public static final int select_dialog_listview = 2131296755;

    public static final int selected = 2131296756;

    public static final int settings_switch_firebase = 2131296757;

    public static final int shortcut = 2131296758;

    public static final int showCustom = 2131296759;

    public static final int showHome = 2131296760;

    public static final int showTitle = 2131296761;

    public static final int sight_chevron_next = 2131296762;

    public static final int sight_chevron_previous = 2131296763;

    public static final int sight_close_grid_textview_button = 2131296764;

    public static final int sight_counter = 2131296765;

    public static final int sight_detail_bottom_menu = 2131296766;

    public static final int sight_detail_bottom_menu_container = 2131296767;

    public static final int sight_detail_drawer = 2131296768;

    public static final int sight_detail_drawer_content = 2131296769;

    public static final int sight_detail_main_content = 2131296770;

    public static final int sight_detail_map = 2131296771;

    public static final int sight_detail_menu_augmented_reality = 2131296772;

    public static final int sight_detail_menu_directions = 2131296773;

    public static final int sight_detail_menu_info = 2131296774;

    public static final int sight_detail_menu_share = 2131296775;

    public static final int sight_detail_tmp_ar_extension = 2131296776;

    public static final int sight_grid_layout = 2131296777;

    public static final int sight_grid_recycler_view = 2131296778;

    public static final int sight_info_author = 2131296779;

    public static final int sight_info_category = 2131296780;

    public static final int sight_info_image_author = 2131296781;

    public static final int sight_info_license = 2131296782;

    public static final int sight_info_overlay = 2131296783;

    public static final int sight_info_overlay_author = 2131296784;

    public static final int sight_info_overlay_license = 2131296785;

    public static final int sight_info_overlay_source = 2131296786;

    public static final int sight_info_overlay_source_title = 2131296787;

    public static final int sight_info_short_text = 2131296788;

    public static final int sight_info_source = 2131296789;

    public static final int sight_info_tags = 2131296790;

    public static final int sight_list_recycler_view = 2131296791;

    public static final int sight_navigation_distance = 2131296792;

    public static final int sight_next = 2131296793;

    public static final int sight_open_grid_textview_button = 2131296794;

    public static final int sight_previous = 2131296795;

    public static final int sight_selection = 2131296796;

    public static final int sight_text_web_view = 2131296797;

    public static final int sight_thumb_overlay_view = 2131296798;

    public static final int sin = 2131296799;

    public static final int skipCollapsed = 2131296800;

    public static final int slide = 2131296801;

    public static final int slider_button_center = 2131296802;

    public static final int slider_button_label_left = 2131296803;

    public static final int slider_button_label_right = 2131296804;

    public static final int smallLabel = 2131296805;

    public static final int snackbar_action = 2131296806;

    public static final int snackbar_text = 2131296807;

    public static final int snap = 2131296808;

    public static final int snapMargins = 2131296809;

    public static final int spacer = 2131296810;

    public static final int spherical_gl_surface_view = 2131296811;

    public static final int splash_screen_logo_image_view = 2131296812;

    public static final int spline = 2131296813;

    public static final int split_action_bar = 2131296814;

    public static final int spread = 2131296815;

    public static final int spread_inside = 2131296816;

    public static final int square = 2131296817;

    public static final int src_atop = 2131296818;

    public static final int src_in = 2131296819;

    public static final int src_over = 2131296820;

    public static final int standard = 2131296821;

    public static final int start = 2131296822;

    public static final int startHorizontal = 2131296823;

    public static final int startTourButton = 2131296824;

    public static final int startVertical = 2131296825;

    public static final int start_load_again = 2131296826;

    public static final int start_load_progress = 2131296827;

    public static final int start_load_text = 2131296828;

    public static final int staticLayout = 2131296829;

    public static final int staticPostLayout = 2131296830;

    public static final int status_bar_latest_event_content = 2131296831;

    public static final int stop = 2131296832;

    public static final int stretch = 2131296833;

    public static final int submenuarrow = 2131296834;

    public static final int submit_area = 2131296835;

    public static final int surface_view = 2131296836;

    public static final int tabMode = 2131296837;

    public static final int tag_accessibility_actions = 2131296838;

    public static final int tag_accessibility_clickable_spans = 2131296839;

    public static final int tag_accessibility_heading = 2131296840;

    public static final int tag_accessibility_pane_title = 2131296841;

    public static final int tag_screen_reader_focusable = 2131296842;

    public static final int tag_transition_group = 2131296843;

    public static final int tag_unhandled_key_event_manager = 2131296844;

    public static final int tag_unhandled_key_listeners = 2131296845;

    public static final int terrain = 2131296846;

    public static final int test_checkbox_android_button_tint = 2131296847;

    public static final int test_checkbox_app_button_tint = 2131296848;

    public static final int test_radiobutton_android_button_tint = 2131296849;

    public static final int test_radiobutton_app_button_tint = 2131296850;

    public static final int text = 2131296851;

    public static final int text2 = 2131296852;

    public static final int textEnd = 2131296853;

    public static final int textSpacerNoButtons = 2131296854;

    public static final int textSpacerNoTitle = 2131296855;

    public static final int textStart = 2131296856;

    public static final int text_button = 2131296857;

    public static final int text_description = 2131296858;

    public static final int text_input_end_icon = 2131296859;

    public static final int text_input_start_icon = 2131296860;

    public static final int text_note = 2131296861;

    public static final int textinput_counter = 2131296862;

    public static final int textinput_error = 2131296863;

    public static final int textinput_helper_text = 2131296864;

    public static final int textinput_placeholder = 2131296865;

    public static final int textinput_prefix_text = 2131296866;

    public static final int textinput_suffix_text = 2131296867;

    public static final int texture_view = 2131296868;

    public static final int thumb_button_close = 2131296869;

    public static final int thumb_button_fullscreen = 2131296870;

    public static final int thumb_button_navigate = 2131296871;

    public static final int thumb_frame_layout = 2131296872;

    public static final int thumb_image = 2131296873;

    public static final int thumb_index = 2131296874;

    public static final int thumb_progress = 2131296875;

    public static final int thumb_title = 2131296876;

    public static final int time = 2131296877;

    public static final int time_display_minutes = 2131296878;

    public static final int time_display_seconds = 2131296879;

    public static final int title = 2131296880;

    public static final int titleDividerNoCustom = 2131296881;

    public static final int title_template = 2131296882;

    public static final int toggle = 2131296883;

    public static final int toolbar = 2131296884;

    public static final int toolbar_button_filter = 2131296885;

    public static final int toolbar_button_icon = 2131296886;

    public static final int toolbar_button_label = 2131296887;

    public static final int toolbar_button_layout = 2131296888;

    public static final int toolbar_button_menu = 2131296889;

    public static final int toolbar_button_order_by = 2131296890;

    public static final int toolbar_button_tours = 2131296891;

    public static final int toolbar_container_with_no_selected_tour = 2131296892;

    public static final int toolbar_container_with_selected_tour = 2131296893;

    public static final int toolbar_explore_layout = 2131296894;

    public static final int toolbar_selected_tour_close = 2131296895;

    public static final int toolbar_selected_tour_title = 2131296896;

    public static final int toolbar_title = 2131296897;

    public static final int toolbar_tour_download_arrow = 2131296898;

    public static final int toolbar_tour_download_indicator = 2131296899;

    public static final int top = 2131296900;

    public static final int topLayout = 2131296901;

    public static final int topPanel = 2131296902;

    public static final int touch_image_view = 2131296903;

    public static final int touch_outside = 2131296904;

    public static final int tourAttributesBar = 2131296905;

    public static final int tourAuthor = 2131296906;

    public static final int tourAuthorContainer = 2131296907;

    public static final int tourCategoryTitle = 2131296908;

    public static final int tourDistance = 2131296909;

    public static final int tourDistanceFromLocationToTourStart = 2131296910;

    public static final int tourDownloadIcon = 2131296911;

    public static final int tourDownloadProgressPieChartIcon = 2131296912;

    public static final int tourDownloadedIcon = 2131296913;

    public static final int tourDurationTime = 2131296914;

    public static final int tourDurationTimeContainer = 2131296915;

    public static final int tourItemContainer = 2131296916;

    public static final int tourListDiscoverImageButton = 2131296917;

    public static final int tourListRecyclerView = 2131296918;

    public static final int tourLocationName = 2131296919;

    public static final int tourLocationNameContainer = 2131296920;

    /**
     * tourPinEditText and tourPinTextInputLayout take 2131296921 and 2131296922 in the static
     * block. "tourPi" sorts before "tourPr", so they follow tourLocationNameContainer (2131296920)
     * and come just ahead of this field.
     */
    public static final int tourPreviewThumb = 2131296923;

    public static final int tourTitle = 2131296924;

    public static final int tourTravelModeByBikeIcon = 2131296925;

    public static final int tourTravelModeByFootIcon = 2131296926;

    public static final int tourTypeSelfGuidedCommercialIcon = 2131296927;

    public static final int tourTypeWithGuide = 2131296928;

    /**
     * The number before this one, 2131296929, goes to tour_author_image_view in the static block.
     * Names joined by underscores after "tour" come after every camel-case "tour" name, because
     * '_' sorts above the capitals.
     */
    public static final int tour_detail_download_button = 2131296930;

    public static final int tour_detail_list_download_info = 2131296931;

    public static final int tour_detail_list_header = 2131296932;

    public static final int tour_detail_loading_text = 2131296933;

    public static final int tour_detail_recycler_view = 2131296934;

    public static final int tour_detail_swipe_refresh = 2131296935;

    public static final int tour_detail_trash_bin = 2131296936;

    /**
     * tour_downloads_recycler_view, set in the static block, fills 2131296937. It sits between
     * tour_detail_trash_bin (2131296936) and this field (2131296938), since "tour_do" falls
     * between "tour_de" and "tour_st".
     */
    public static final int tour_step_image = 2131296938;

    public static final int tour_step_title = 2131296939;

    public static final int tour_type_self_guided_commercial_container = 2131296940;

    public static final int tour_type_with_guide_container = 2131296941;

    public static final int tourlist_container = 2131296942;

    public static final int tourlist_scrollview = 2131296943;

    public static final int tourlist_swipe_refresh = 2131296944;

    public static final int toursGridRecyclerView = 2131296945;

    public static final int transitionToEnd = 2131296946;

    public static final int transitionToStart = 2131296947;

    public static final int transition_current_scene = 2131296948;

    public static final int transition_layout_save = 2131296949;

    public static final int transition_position = 2131296950;

    public static final int transition_scene_layoutid_cache = 2131296951;

    public static final int transition_transform = 2131296952;

    public static final int triangle = 2131296953;

    public static final int tutorial_description = 2131296954;

    public static final int tutorial_image = 2131296955;

    public static final int tutorial_pager_next_button = 2131296956;

    public static final int tutorial_pager_previous_button = 2131296957;

    public static final int tutorial_skip_or_done_button = 2131296958;

    public static final int tutorial_slide_indicator = 2131296959;

    public static final int tutorial_title = 2131296960;

    public static final int unchecked = 2131296961;

    public static final int uniform = 2131296962;

    public static final int unlabeled = 2131296963;

    /**
     * The skipped 2131296964 belongs to unlockAudioBroadcastingButton from the static block. "unl"
     * sorts after "unla" in unlabeled (2131296963) and before "unp", so it fills this hole.
     */
    public static final int unpressed = 2131296965;

    public static final int up = 2131296966;

    public static final int useLogo = 2131296967;

    public static final int user_rating_good_layout = 2131296968;

    public static final int user_rating_headline = 2131296969;

    public static final int ux_fragment = 2131296970;

    /**
     * version_name holds the skipped 2131296971 through the static block, between ux_fragment
     * (2131296970) and this field (2131296972). Its "ve" sorts before "vi".
     */
    public static final int video_button = 2131296972;

    public static final int video_decoder_gl_surface_view = 2131296973;

    public static final int view_offset_helper = 2131296974;

    public static final int view_tree_lifecycle_owner = 2131296975;

    public static final int view_tree_saved_state_registry_owner = 2131296976;

    public static final int view_tree_view_model_store_owner = 2131296977;

    public static final int visible = 2131296978;

    public static final int visible_removing_fragment_view_tag = 2131296979;

    public static final int webview = 2131296980;

    public static final int welcome_text_view = 2131296981;

    public static final int when_playing = 2131296982;

    public static final int wide = 2131296983;

    public static final int window = 2131296984;

    public static final int withText = 2131296985;

    public static final int withinBounds = 2131296986;

    public static final int wrap = 2131296987;

    public static final int wrap_content = 2131296988;

    public static final int zero_corner_chip = 2131296989;

    public static final int zoom = 2131296990;

    /**
     * This is the highest number in the table at 2131296991, with no block-assigned field above
     * it. A new name sorting after this one would take the next number without shifting any
     * existing value.
     */
    public static final int zoom_in_button = 2131296991;

    /**
     * The fields from here down have no initializer, so they are blank finals and not constant
     * variables. Other classes read them from this class at run time instead of copying the number
     * in. The first such read triggers this class's initialization, and these fields can't be used
     * as switch case labels.
     */
    public static final int app_rating_no_button;

    public static final int app_rating_yes_button;

    public static final int ar_video_description_text_view;

    public static final int clear_all_tours_button;

    public static final int continueWithoutAudioBroadcastingButton;

    public static final int continue_button;

    public static final int download_all_tours_button;

    public static final int download_all_tours_option;

    public static final int load_video_container;

    public static final int nav_about;

    public static final int nav_drawer_header_container;

    public static final int nav_feedback;

    public static final int nav_imprint;

    public static final int nav_intro_tutorial;

    public static final int nav_language;

    public static final int nav_language_de;

    public static final int nav_language_en;

    public static final int nav_language_fr;

    public static final int nav_language_it;

    public static final int nav_privacy;

    public static final int nav_rate;

    public static final int nav_settings;

    public static final int nav_share;

    public static final int nav_submenu;

    public static final int nav_terms;

    public static final int no_tours_available_text_view;

    public static final int qr_code_scanner_button;

    public static final int tourPinEditText;

    public static final int tourPinTextInputLayout;

    public static final int tour_author_image_view;

    public static final int tour_downloads_recycler_view;

    public static final int unlockAudioBroadcastingButton;

    /**
     * Every blank final above this line has to be definitely assigned exactly once by the end of
     * the static block. If an assignment is left out or doubled, the class fails to compile, so
     * adding a field here also needs a line in the block.
     */
    public static final int version_name;

    static {
        // The static block runs once when the class is initialized, assigning in the order
        // written. Each value here matches a hole left in the initialized group, for example
        // 2131296337 between animateToStart (2131296336) and ar_alpha_indicator (2131296339). The
        // block and the declarations together cover one continuous range.
        app_rating_no_button = 2131296337;
        app_rating_yes_button = 2131296338;
        ar_video_description_text_view = 2131296348;
        clear_all_tours_button = 2131296392;
        continueWithoutAudioBroadcastingButton = 2131296406;
        continue_button = 2131296407;
        download_all_tours_button = 2131296433;
        download_all_tours_option = 2131296434;
        load_video_container = 2131296563;
        // These nav assignments fill three separate holes in the nav_ range: 2131296612 to
        // 2131296614, then 2131296616 to 2131296618, then 2131296620 to 2131296623. The constants
        // nav_firebase_crashlytics_test_crash (2131296615) and nav_language_content (2131296619)
        // sit between them.
        nav_about = 2131296612;
        nav_drawer_header_container = 2131296613;
        nav_feedback = 2131296614;
        nav_imprint = 2131296616;
        nav_intro_tutorial = 2131296617;
        nav_language = 2131296618;
        // The four language entries get consecutive numbers, 2131296620 to 2131296623. Their names
        // differ only in the last two letters, so a caller that picks one by comparing numbers
        // must match the exact value.
        nav_language_de = 2131296620;
        nav_language_en = 2131296621;
        nav_language_fr = 2131296622;
        nav_language_it = 2131296623;
        nav_privacy = 2131296625;
        nav_rate = 2131296627;
        nav_settings = 2131296628;
        nav_share = 2131296629;
        nav_submenu = 2131296630;
        nav_terms = 2131296632;
        // This value, 2131296649, is one above the separately declared noToursAvailableTextView
        // (2131296648). The two names are easy to mix up, but they resolve to different numbers.
        no_tours_available_text_view = 2131296649;
        qr_code_scanner_button = 2131296709;
        // tourPinEditText and tourPinTextInputLayout are adjacent, 2131296921 and 2131296922.
        // Together they close the gap between tourLocationNameContainer (2131296920) and
        // tourPreviewThumb (2131296923).
        tourPinEditText = 2131296921;
        tourPinTextInputLayout = 2131296922;
        tour_author_image_view = 2131296929;
        tour_downloads_recycler_view = 2131296937;
        unlockAudioBroadcastingButton = 2131296964;
        // This is the last assignment and also the highest block-assigned number, 2131296971. It
        // is still below zoom_in_button's 2131296991, so the table's top value comes from the
        // initialized group.
        version_name = 2131296971;
    }
}
