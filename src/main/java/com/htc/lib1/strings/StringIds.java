/*
 * Publishes a fixed table of named int ids, grouped in the nested Strings class. Most of them are
 * compile-time constants, which javac copies into each caller's bytecode, so a changed value here
 * reaches a caller only after that caller is recompiled. Four are blank finals set in a static
 * block, so callers read them from the class at run time, and the first such read initializes
 * Strings. Nothing here has methods or mutable state, and every value is fixed once class
 * initialization ends.
 */
package com.htc.lib1.strings;

/**
 * Declared final, so no subclass can add ids beside the nested table or shadow them.
 */
public final class StringIds
{
  /**
   * Every field is a public static final int, and all the values are distinct, so each id maps
   * back to exactly one name. Fields are listed by name, not by value, so the values do not rise
   * steadily down the list. The table also has gaps: for example, no field here holds 2131296277.
   */
  public static final class Strings
  {
    public static final int abc_action_bar_home_description = 2131296256;
    public static final int abc_action_bar_home_description_format = 2131296257;
    public static final int abc_action_bar_home_subtitle_description_format = 2131296258;
    public static final int abc_action_bar_up_description = 2131296259;
    public static final int abc_action_menu_overflow_description = 2131296260;
    public static final int abc_action_mode_done = 2131296261;
    public static final int abc_activity_chooser_view_see_all = 2131296262;
    public static final int abc_activitychooserview_choose_application = 2131296263;
    public static final int abc_search_hint = 2131296264;
    public static final int abc_searchview_description_clear = 2131296265;
    public static final int abc_searchview_description_query = 2131296266;
    public static final int abc_searchview_description_search = 2131296267;
    public static final int abc_searchview_description_submit = 2131296268;
    public static final int abc_searchview_description_voice = 2131296269;
    public static final int abc_shareactionprovider_share_with = 2131296270;
    public static final int abc_shareactionprovider_share_with_application = 2131296271;
    public static final int abc_toolbar_collapse_description = 2131296272;
    public static final int accessibility_tap_action = 2131296274;
    public static final int add_comments = 2131296275;
    public static final int am = 2131296276;
    public static final int button_hide_caption = 2131296278;
    public static final int button_hide_description = 2131296279;
    public static final int button_show_caption = 2131296280;
    public static final int button_show_description = 2131296281;
    public static final int carousel_title = 2131296282;
    public static final int common_string_hint_search_people = 2131296288;
    public static final int common_string_open_contact = 2131296289;
    public static final int common_string_save_to_existing_contact = 2131296290;
    public static final int common_string_save_to_people = 2131296291;
    public static final int common_string_share_title = 2131296292;
    /**
     * Blank final: with no initializer it is not a constant expression, so it cannot serve as a
     * switch case label. The static block below must assign it exactly once, or compilation fails.
     */
    public static final int default_checkbox;
    public static final int default_message;
    public static final int done = 2131296299;
    public static final int label_day = 2131296303;
    public static final int label_hour = 2131296304;
    public static final int label_minute = 2131296305;
    public static final int label_month = 2131296306;
    public static final int label_second = 2131296307;
    public static final int label_year = 2131296308;
    public static final int ls_doubletap_drag = 2131296311;
    public static final int ls_edit_number_before_calling = 2131296312;
    public static final int ls_open_in_map = 2131296313;
    public static final int ls_tablet_storage_error = 2131296314;
    public static final int menu_crop = 2131296315;
    public static final int menu_delete = 2131296316;
    public static final int menu_properties = 2131296317;
    public static final int menu_protect_info = 2131296318;
    public static final int menu_save_to_my_favorite = 2131296319;
    public static final int menu_send_photo_link_by_email = 2131296320;
    public static final int menu_set_as = 2131296321;
    public static final int menu_settings = 2131296322;
    public static final int menu_share = 2131296323;
    public static final int menu_show_on_map = 2131296324;
    public static final int menu_slideshow = 2131296325;
    public static final int menu_view_full = 2131296326;
    public static final int menu_view_video = 2131296327;
    public static final int meun_rotate = 2131296328;
    public static final int nn_unknown_error = 2131296329;
    /**
     * A blank final assigned in the static block, like default_checkbox.
     */
    public static final int no;
    public static final int pm = 2131296339;
    public static final int quickselection_share = 2131296352;
    public static final int refresh = 2131296353;
    public static final int reminderview_common_unlock_hint_icon = 2131296354;
    public static final int reminderview_common_unlock_hint_up = 2131296355;
    public static final int st_action_bar_pull_down = 2131296358;
    public static final int st_action_bar_updating = 2131296359;
    public static final int st_draggable_item = 2131296360;
    public static final int st_loading = 2131296361;
    public static final int st_more = 2131296362;
    public static final int st_pull_down_refresh = 2131296363;
    /**
     * Out of value order: 2131296273 falls between abc_toolbar_collapse_description (…272) and
     * accessibility_tap_action (…274), far below its neighbours in the list.
     */
    public static final int status_bar_notification_info_overflow = 2131296273;
    /**
     * switch_off and switch_on hold the two highest ids in the table, above zero_dummy_string
     * (…386), although they are listed before tab_remove_dialog_message.
     */
    public static final int switch_off = 2131296387;
    public static final int switch_on = 2131296388;
    public static final int tab_remove_dialog_message = 2131296364;
    public static final int unremovable_warning_text = 2131296365;
    public static final int va_back = 2131296366;
    public static final int va_call = 2131296367;
    public static final int va_cancel = 2131296368;
    public static final int va_clear = 2131296369;
    public static final int va_close = 2131296370;
    public static final int va_copy = 2131296371;
    public static final int va_download = 2131296372;
    public static final int va_downloading = 2131296373;
    public static final int va_finish = 2131296374;
    public static final int va_hide = 2131296375;
    public static final int va_move_above = 2131296376;
    public static final int va_move_below = 2131296377;
    public static final int va_next = 2131296378;
    public static final int va_ok = 2131296379;
    public static final int va_open = 2131296380;
    public static final int va_reset = 2131296381;
    public static final int va_send_mail = 2131296382;
    public static final int va_send_message = 2131296383;
    public static final int va_show_all = 2131296384;
    /**
     * A blank final whose value, 2131296385, falls between va_show_all (…384) and
     * zero_dummy_string (…386).
     */
    public static final int yes;
    public static final int zero_dummy_string = 2131296386;

    // Assigned at class initialization so the values are not inlined into callers
    static
    {
      // Each assignment stores only a literal, so their order does not matter. The values keep the
      // table distinct: …293 and …294 fill the slot after common_string_share_title (…292), and
      // …330 follows nn_unknown_error (…329).
      default_checkbox = 2131296293;
      default_message = 2131296294;
      no = 2131296330;
      yes = 2131296385;
    }
  }
}
