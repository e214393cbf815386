package com.netease.mpay.widget;

import android.content.Context;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class R {

	public static final class menu {
		public static int netease_mpay__menu = 2131492864;
	}

	public static final class integer {
		public static int abc_max_action_buttons = 2131361792;
		public static int netease_mpay__welcome__message_vertical_position = 2131361793;
	}

	public static final class bool {
		public static int abc_action_bar_embed_tabs_pre_jb = 2131296256;
		public static int abc_action_bar_expanded_action_views_exclusive = 2131296257;
		public static int abc_config_actionMenuItemAllCaps = 2131296261;
		public static int abc_config_allowActionMenuItemTextWithIcon = 2131296260;
		public static int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131296259;
		public static int abc_split_action_bar_is_narrow = 2131296258;
	}

	public static final class anim {
		public static int abc_fade_in = 2130968576;
		public static int abc_fade_out = 2130968577;
		public static int abc_slide_in_bottom = 2130968578;
		public static int abc_slide_in_top = 2130968579;
		public static int abc_slide_out_bottom = 2130968580;
		public static int abc_slide_out_top = 2130968581;
		public static int msp_alpha_out = 2130968582;
		public static int msp_left_in = 2130968583;
		public static int msp_left_out = 2130968584;
		public static int msp_right_in = 2130968585;
		public static int msp_right_out = 2130968586;
		public static int netease_mpay__login_fade_in_normal = 2130968587;
		public static int netease_mpay__share_activity_enter = 2130968588;
		public static int netease_mpay__share_activity_exit = 2130968589;
	}

	/**
	 * Copies the resource ids of the host application's generated R classes
	 * into the fields of these nested classes, matched by field name.
	 */
	public static void loadResources(Context context) {
		String pkgName = context.getPackageName();
		loadAnims(pkgName, ".R$anim");
		loadAttrs(pkgName, ".R$attr");
		loadBools(pkgName, ".R$bool");
		loadColors(pkgName, ".R$color");
		loadDimens(pkgName, ".R$dimen");
		loadDrawables(pkgName, ".R$drawable");
		loadIds(pkgName, ".R$id");
		loadIntegers(pkgName, ".R$integer");
		loadLayouts(pkgName, ".R$layout");
		loadMenus(pkgName, ".R$menu");
		loadStrings(pkgName, ".R$string");
		loadStyles(pkgName, ".R$style");
		loadStyleables(pkgName, ".R$styleable");
	}

	private static void loadStyleables(String pkgName, String resrefs) {
		try {
			Class<?> cls = Class.forName(pkgName + resrefs);
			Class<?> dcls = R.styleable.class;
			Field[] flds = dcls.getFields();
			for (Field fld : flds) {
				Field rsub = cls.getField(fld.getName());
				if (fld.getType().isArray()) {
					// styleable arrays are copied element by element into a new array
					int[] iarr = (int[]) rsub.get(null);
					Object arr = Array.newInstance(int.class, iarr.length);
					for (int i = 0; i < iarr.length; i++) {
						Array.setInt(arr, i, Array.getInt(iarr, i));
					}
					fld.set(null, arr);
				} else {
					fld.setInt(null, rsub.getInt(rsub));
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get resource ids
	 * 
	 * This is used to dynamically obtain the resource ID
	 *
	 */
	private static void loadResourceIds(String pkgName, String resrefs, Class<?> target) {
		try {
			Class<?> cls = Class.forName(pkgName + resrefs);
			Class<?> dcls = target;
			Field[] flds = dcls.getFields();
			for (Field fld : flds) {
				Field rsub = cls.getField(fld.getName());
				fld.setInt(null, rsub.getInt(rsub));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private static void loadStyles(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, style.class);
	}

	private static void loadStrings(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, string.class);
	}

	private static void loadMenus(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, menu.class);
	}

	private static void loadDrawables(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, drawable.class);
	}

	private static void loadLayouts(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, layout.class);
	}

	private static void loadIntegers(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, integer.class);
	}

	private static void loadIds(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, id.class);
	}

	private static void loadDimens(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, dimen.class);
	}

	private static void loadColors(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, color.class);
	}

	private static void loadBools(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, bool.class);
	}

	private static void loadAttrs(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, attr.class);
	}

	private static void loadAnims(String pkgName, String resrefs) {
		loadResourceIds(pkgName, resrefs, anim.class);
	}

	public static final class styleable {

		public static int[] NeteaseMpay_ActionBar = {2130772022, 2130772023, 2130772024, 2130772025, 2130772026,
				2130772027, 2130772028, 2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034,
				2130772035, 2130772036, 2130772037, 2130772038, 2130772039, 2130772040};
		public static int NeteaseMpay_ActionBar_backgroundNeteaseMpay = 10;
		public static int NeteaseMpay_ActionBar_backgroundSplitNeteaseMpay = 12;
		public static int NeteaseMpay_ActionBar_backgroundStackedNeteaseMpay = 11;
		public static int NeteaseMpay_ActionBar_customNavigationLayoutNeteaseMpay = 13;
		public static int NeteaseMpay_ActionBar_displayOptionsNeteaseMpay = 3;
		public static int NeteaseMpay_ActionBar_dividerNeteaseMpay = 9;
		public static int NeteaseMpay_ActionBar_heightNeteaseMpay = 1;
		public static int NeteaseMpay_ActionBar_homeLayoutNeteaseMpay = 14;
		public static int NeteaseMpay_ActionBar_iconNeteaseMpay = 7;
		public static int NeteaseMpay_ActionBar_indeterminateProgressStyleNeteaseMpay = 16;
		public static int NeteaseMpay_ActionBar_itemPaddingNeteaseMpay = 18;
		public static int NeteaseMpay_ActionBar_logoNeteaseMpay = 8;
		public static int NeteaseMpay_ActionBar_navigationModeNeteaseMpay = 2;
		public static int NeteaseMpay_ActionBar_progressBarPaddingNeteaseMpay = 17;
		public static int NeteaseMpay_ActionBar_progressBarStyleNeteaseMpay = 15;
		public static int NeteaseMpay_ActionBar_subtitleNeteaseMpay = 4;
		public static int NeteaseMpay_ActionBar_subtitleTextStyleNeteaseMpay = 6;
		public static int NeteaseMpay_ActionBar_titleNeteaseMpay = 0;
		public static int NeteaseMpay_ActionBar_titleTextStyleNeteaseMpay = 5;
		public static int[] NeteaseMpay_ActionBarLayout = {16842931};
		public static int NeteaseMpay_ActionBarLayout_android_layout_gravity = 0;
		public static int[] NeteaseMpay_ActionBarWindow = {2130771985, 2130771986, 2130771987, 2130771988, 2130771989,
				2130771990, 2130771991};
		public static int NeteaseMpay_ActionBarWindow_windowActionBarNeteaseMpay = 0;
		public static int NeteaseMpay_ActionBarWindow_windowActionBarOverlayNeteaseMpay = 1;
		public static int NeteaseMpay_ActionBarWindow_windowFixedHeightMajorNeteaseMpay = 6;
		public static int NeteaseMpay_ActionBarWindow_windowFixedHeightMinorNeteaseMpay = 4;
		public static int NeteaseMpay_ActionBarWindow_windowFixedWidthMajorNeteaseMpay = 3;
		public static int NeteaseMpay_ActionBarWindow_windowFixedWidthMinorNeteaseMpay = 5;
		public static int NeteaseMpay_ActionBarWindow_windowSplitActionBarNeteaseMpay = 2;
		public static int[] NeteaseMpay_ActionMenuItemView = {16843071};
		public static int NeteaseMpay_ActionMenuItemView_android_minWidth = 0;
		public static int[] NeteaseMpay_ActionMenuView = new int[0];
		public static int[] NeteaseMpay_ActionMode = {2130772023, 2130772027, 2130772028, 2130772032, 2130772034};
		/**
		 * Action mode background
		 */
		public static int NeteaseMpay_ActionMode_backgroundNeteaseMpay = 3;
		public static int NeteaseMpay_ActionMode_backgroundSplitNeteaseMpay = 4;
		/**
		 * Action mode height
		 */
		public static int NeteaseMpay_ActionMode_heightNeteaseMpay = 0;
		public static int NeteaseMpay_ActionMode_subtitleTextStyleNeteaseMpay = 2;
		/**
		 * title text appearance
		 */
		public static int NeteaseMpay_ActionMode_titleTextStyleNeteaseMpay = 1;
		public static int[] NeteaseMpay_ActivityChooserView = {2130772091, 2130772092};
		public static int NeteaseMpay_ActivityChooserView_expandActivityOverflowButtonDrawableNeteaseMpay = 1;
		public static int NeteaseMpay_ActivityChooserView_initialActivityCountNeteaseMpay = 0;
		public static int[] NeteaseMpay_CompatTextView = {2130772094};
		public static int NeteaseMpay_CompatTextView_textAllCapsNeteaseMpay = 0;
		public static int[] NeteaseMpay_LinearLayoutICS = {2130772031, 2130772070, 2130772071};
		public static int NeteaseMpay_LinearLayoutICS_dividerNeteaseMpay = 0;
		public static int NeteaseMpay_LinearLayoutICS_dividerPaddingNeteaseMpay = 2;
		public static int NeteaseMpay_LinearLayoutICS_showDividersNeteaseMpay = 1;
		public static int[] NeteaseMpay_MenuGroup = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
		public static int NeteaseMpay_MenuGroup_android_checkableBehavior = 5;
		public static int NeteaseMpay_MenuGroup_android_enabled = 0;
		public static int NeteaseMpay_MenuGroup_android_id = 1;
		public static int NeteaseMpay_MenuGroup_android_menuCategory = 3;
		public static int NeteaseMpay_MenuGroup_android_orderInCategory = 4;
		public static int NeteaseMpay_MenuGroup_android_visible = 2;
		public static int[] NeteaseMpay_MenuItem = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
				16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130772062, 2130772063,
				2130772064, 2130772065};
		public static int NeteaseMpay_MenuItem_actionLayoutNeteaseMpay = 14;
		public static int NeteaseMpay_MenuItem_actionProviderClassNeteaseMpay = 16;
		public static int NeteaseMpay_MenuItem_actionViewClassNeteaseMpay = 15;
		public static int NeteaseMpay_MenuItem_android_alphabeticShortcut = 9;
		public static int NeteaseMpay_MenuItem_android_checkable = 11;
		public static int NeteaseMpay_MenuItem_android_checked = 3;
		public static int NeteaseMpay_MenuItem_android_enabled = 1;
		public static int NeteaseMpay_MenuItem_android_icon = 0;
		public static int NeteaseMpay_MenuItem_android_id = 2;
		public static int NeteaseMpay_MenuItem_android_menuCategory = 5;
		public static int NeteaseMpay_MenuItem_android_numericShortcut = 10;
		public static int NeteaseMpay_MenuItem_android_onClick = 12;
		public static int NeteaseMpay_MenuItem_android_orderInCategory = 6;
		public static int NeteaseMpay_MenuItem_android_title = 7;
		public static int NeteaseMpay_MenuItem_android_titleCondensed = 8;
		public static int NeteaseMpay_MenuItem_android_visible = 4;
		public static int NeteaseMpay_MenuItem_showAsActionNeteaseMpay = 13;
		public static int[] NeteaseMpay_MenuView = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
				16843057, 16844079};
		public static int NeteaseMpay_MenuView_android_headerBackground = 4;
		public static int NeteaseMpay_MenuView_android_horizontalDivider = 2;
		public static int NeteaseMpay_MenuView_android_itemBackground = 5;
		public static int NeteaseMpay_MenuView_android_itemIconDisabledAlpha = 6;
		public static int NeteaseMpay_MenuView_android_itemTextAppearance = 1;
		public static int NeteaseMpay_MenuView_android_preserveIconSpacing = 7;
		public static int NeteaseMpay_MenuView_android_verticalDivider = 3;
		public static int NeteaseMpay_MenuView_android_windowAnimationStyle = 0;
		public static int[] NeteaseMpay_SearchView = {16843039, 16843296, 16843364, 2130772075, 2130772076};
		public static int NeteaseMpay_SearchView_android_imeOptions = 2;
		public static int NeteaseMpay_SearchView_android_inputType = 1;
		public static int NeteaseMpay_SearchView_android_maxWidth = 0;
		public static int NeteaseMpay_SearchView_iconifiedByDefaultNeteaseMpay = 3;
		public static int NeteaseMpay_SearchView_queryHintNeteaseMpay = 4;
		public static int[] NeteaseMpay_Spinner = {16842927, 16843125, 16843126, 16843362, 16843436, 16843437,
				2130772066, 2130772067, 2130772068, 2130772069};
		public static int NeteaseMpay_Spinner_android_dropDownHorizontalOffset = 4;
		public static int NeteaseMpay_Spinner_android_dropDownSelector = 1;
		public static int NeteaseMpay_Spinner_android_dropDownVerticalOffset = 5;
		public static int NeteaseMpay_Spinner_android_dropDownWidth = 3;
		public static int NeteaseMpay_Spinner_android_gravity = 0;
		public static int NeteaseMpay_Spinner_android_popupBackground = 2;
		public static int NeteaseMpay_Spinner_disableChildrenWhenDisabledNeteaseMpay = 9;
		public static int NeteaseMpay_Spinner_popupPromptViewNeteaseMpay = 8;
		public static int NeteaseMpay_Spinner_promptNeteaseMpay = 6;
		public static int NeteaseMpay_Spinner_spinnerModeNeteaseMpay = 7;
		public static int[] NeteaseMpay_Theme = {2130772056, 2130772057, 2130772058, 2130772059, 2130772060, 2130772061};
		public static int NeteaseMpay_Theme_actionDropDownStyleNeteaseMpay = 0;
		public static int NeteaseMpay_Theme_dropdownListPreferredItemHeightNeteaseMpay = 1;
		public static int NeteaseMpay_Theme_listChoiceBackgroundIndicatorNeteaseMpay = 5;
		public static int NeteaseMpay_Theme_panelMenuListThemeNeteaseMpay = 4;
		public static int NeteaseMpay_Theme_panelMenuListWidthNeteaseMpay = 3;
		public static int NeteaseMpay_Theme_popupMenuStyleNeteaseMpay = 2;
		public static int[] NeteaseMpay_View = {16842970, 2130772041, 2130772042};
		public static int NeteaseMpay_View_android_focusable = 0;
		public static int NeteaseMpay_View_paddingEndNeteaseMpay = 2;
		public static int NeteaseMpay_View_paddingStartNeteaseMpay = 1;
		public static int[] labelInput = {2130771968, 2130771969, 2130771970, 2130771971, 2130771972};
		public static int labelInput_isPassword = 3;
		public static int labelInput_labelName = 0;
		public static int labelInput_maxInputLength = 4;
		public static int labelInput_miniInputHint = 2;
		public static int labelInput_rightIcon = 1;
		public static int[] tableView = {2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978,
				2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984};
		public static int tableView_arrow_type = 3;
		public static int tableView_change_backgroud = 11;
		public static int tableView_left_image = 6;
		public static int tableView_left_imageHeight = 8;
		public static int tableView_left_imageWidth = 7;
		public static int tableView_left_largeSize = 9;
		public static int tableView_left_text = 4;
		public static int tableView_left_text_2 = 5;
		public static int tableView_right_image = 10;
		public static int tableView_show_arrow = 2;
		public static int tableView_tableStyle = 1;
		public static int tableView_tableType = 0;
	}
}
