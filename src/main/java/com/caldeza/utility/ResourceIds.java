/*
 * Holds named int constants, one per identifier, with no methods or state, so other code can use
 * an identifier by name instead of repeating its number.
 */
package com.caldeza.utility;

/**
 * Each member is public static final with a literal value, which makes it a compile-time constant.
 * Java copies such values into every class that uses them, so those classes must be recompiled
 * before a changed value takes effect. The same constants can also serve as switch case labels.
 * The class is final and declares no constructor, so Java supplies a public no-argument one, and
 * an instance carries no data.
 */
public final class ResourceIds {

	/**
	 * These three entries break the ordering the rest of the list keeps: their names are not in
	 * the list's sorted position and their values do not ascend.
	 */
	public static final int ImageView_image = 2131230727;
	public static final int CropOverlayView = 2131230724;
	public static final int CropProgressBar = 2131230725;
	/**
	 * From here to the end, the values rise in step with the character-code order of the names.
	 * Upper-case letters sort before the underscore, so listMode precedes list_item and
	 * titleDividerNoCustom precedes title_template. Gaps between values, such as 2131230770 to
	 * 2131230772, show that an entry's value cannot be derived from its position.
	 */
	public static final int accessibility_action_clickable_span = 2131230738;
	/**
	 * The 32 custom-action entries, suffixes 0 through 31, take consecutive values in string order
	 * of their names. So _1 is 2131230740, _10 follows at 2131230741, and _2 only comes at
	 * 2131230751.
	 */
	public static final int accessibility_custom_action_0 = 2131230739;
	public static final int accessibility_custom_action_1 = 2131230740;
	public static final int accessibility_custom_action_10 = 2131230741;
	public static final int accessibility_custom_action_11 = 2131230742;
	public static final int accessibility_custom_action_12 = 2131230743;
	public static final int accessibility_custom_action_13 = 2131230744;
	public static final int accessibility_custom_action_14 = 2131230745;
	public static final int accessibility_custom_action_15 = 2131230746;
	public static final int accessibility_custom_action_16 = 2131230747;
	public static final int accessibility_custom_action_17 = 2131230748;
	public static final int accessibility_custom_action_18 = 2131230749;
	public static final int accessibility_custom_action_19 = 2131230750;
	public static final int accessibility_custom_action_2 = 2131230751;
	public static final int accessibility_custom_action_20 = 2131230752;
	public static final int accessibility_custom_action_21 = 2131230753;
	public static final int accessibility_custom_action_22 = 2131230754;
	public static final int accessibility_custom_action_23 = 2131230755;
	public static final int accessibility_custom_action_24 = 2131230756;
	public static final int accessibility_custom_action_25 = 2131230757;
	public static final int accessibility_custom_action_26 = 2131230758;
	public static final int accessibility_custom_action_27 = 2131230759;
	public static final int accessibility_custom_action_28 = 2131230760;
	public static final int accessibility_custom_action_29 = 2131230761;
	public static final int accessibility_custom_action_3 = 2131230762;
	public static final int accessibility_custom_action_30 = 2131230763;
	public static final int accessibility_custom_action_31 = 2131230764;
	public static final int accessibility_custom_action_4 = 2131230765;
	public static final int accessibility_custom_action_5 = 2131230766;
	public static final int accessibility_custom_action_6 = 2131230767;
	public static final int accessibility_custom_action_7 = 2131230768;
	public static final int accessibility_custom_action_8 = 2131230769;
	public static final int accessibility_custom_action_9 = 2131230770;
	public static final int action_bar = 2131230772;
	public static final int action_bar_activity_content = 2131230773;
	public static final int action_bar_container = 2131230774;
	public static final int action_bar_root = 2131230775;
	public static final int action_bar_spinner = 2131230776;
	public static final int action_bar_subtitle = 2131230777;
	public static final int action_bar_title = 2131230778;
	public static final int action_container = 2131230779;
	public static final int action_context_bar = 2131230780;
	public static final int action_divider = 2131230781;
	public static final int action_image = 2131230782;
	public static final int action_menu_divider = 2131230783;
	public static final int action_menu_presenter = 2131230784;
	public static final int action_mode_bar = 2131230785;
	public static final int action_mode_bar_stub = 2131230786;
	public static final int action_mode_close_button = 2131230787;
	public static final int action_text = 2131230788;
	public static final int actions = 2131230789;
	public static final int activity_chooser_view_content = 2131230790;
	public static final int add = 2131230791;
	public static final int alertTitle = 2131230794;
	public static final int async = 2131230803;
	public static final int blocking = 2131230813;
	public static final int buttonPanel = 2131230937;
	public static final int center = 2131230975;
	public static final int centerCrop = 2131230976;
	public static final int centerInside = 2131230977;
	public static final int checkbox = 2131230982;
	public static final int checked = 2131230983;
	public static final int chronometer = 2131230989;
	public static final int content = 2131230997;
	public static final int contentPanel = 2131230999;
	public static final int custom = 2131231007;
	public static final int customPanel = 2131231008;
	public static final int decor_content_parent = 2131231014;
	public static final int default_activity_button = 2131231015;
	public static final int dialog_button = 2131231022;
	public static final int edit_query = 2131231052;
	public static final int expand_activities_button = 2131231079;
	public static final int expanded_menu = 2131231080;
	public static final int fitCenter = 2131231086;
	public static final int forever = 2131231113;
	public static final int group_divider = 2131231124;
	public static final int home = 2131231151;
	public static final int icon = 2131231196;
	public static final int icon_group = 2131231197;
	public static final int image = 2131231202;
	public static final int info = 2131231203;
	public static final int italic = 2131231205;
	public static final int item_touch_helper_previous_elevation = 2131231206;
	public static final int line1 = 2131231368;
	public static final int line3 = 2131231369;
	public static final int listMode = 2131231371;
	public static final int list_item = 2131231372;
	public static final int message = 2131231599;
	public static final int multiply = 2131231631;
	public static final int none = 2131231635;
	public static final int normal = 2131231636;
	public static final int notification_background = 2131231638;
	public static final int notification_main_column = 2131231639;
	public static final int notification_main_column_container = 2131231640;
	public static final int off = 2131231641;
	public static final int on = 2131231642;
	public static final int onTouch = 2131231643;
	public static final int oval = 2131231646;
	public static final int parentPanel = 2131231651;
	public static final int progress_circular = 2131231667;
	public static final int progress_horizontal = 2131231668;
	public static final int radio = 2131231672;
	public static final int rectangle = 2131231688;
	public static final int right_icon = 2131231695;
	public static final int right_side = 2131231696;
	public static final int screen = 2131231780;
    public static final int scrollIndicatorDown = 2131231787;
    public static final int scrollIndicatorUp = 2131231788;
	public static final int scrollView = 2131231789;
	public static final int search_badge = 2131231791;
	public static final int search_bar = 2131231792;
	public static final int search_button = 2131231793;
	public static final int search_close_btn = 2131231794;
	public static final int search_edit_frame = 2131231795;
	public static final int search_go_btn = 2131231796;
	public static final int search_mag_icon = 2131231797;
	public static final int search_plate = 2131231798;
	public static final int search_src_text = 2131231799;
	public static final int search_voice_btn = 2131231800;
	public static final int select_dialog_listview = 2131231805;
	public static final int shortcut = 2131231809;
	public static final int spacer = 2131231825;
	public static final int split_action_bar = 2131231827;
	public static final int src_atop = 2131231831;
	public static final int src_in = 2131231832;
	public static final int src_over = 2131231833;
	public static final int submenuarrow = 2131231847;
	public static final int submit_area = 2131231848;
	public static final int tabMode = 2131231859;
	public static final int tag_accessibility_actions = 2131231861;
	public static final int tag_accessibility_clickable_spans = 2131231862;
	public static final int tag_accessibility_heading = 2131231863;
	public static final int tag_accessibility_pane_title = 2131231864;
	public static final int tag_screen_reader_focusable = 2131231868;
	public static final int tag_transition_group = 2131231869;
	public static final int tag_unhandled_key_event_manager = 2131231870;
	public static final int tag_unhandled_key_listeners = 2131231871;
	public static final int text = 2131231876;
	public static final int text2 = 2131231877;
	public static final int textSpacerNoButtons = 2131231879;
	public static final int textSpacerNoTitle = 2131231880;
	public static final int time = 2131231896;
	public static final int title = 2131231897;
	public static final int titleDividerNoCustom = 2131231898;
	public static final int title_template = 2131231900;
	public static final int topPanel = 2131231903;
	public static final int unchecked = 2131232368;
	public static final int uniform = 2131232369;
	public static final int up = 2131232372;
	public static final int wrap_content = 2131232432;
}
