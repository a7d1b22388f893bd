/*
 * Gathers the colors, fonts and screen size that the user interface shares, as static constants
 * built once when the class is first loaded. Named base colors come first, and many per-widget
 * constants below reuse them by reference, so changing a base color changes every widget that
 * aliases it. Widgets given their own new Color keep their value. Static fields initialize in
 * textual order, so a base color must be declared above any constant that refers to it.
 * getAppWidth is the only method, and it reads the live main form instead of a stored value.
 */
package pde;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import pde.controls.PecFormManager;

/**
 * This class is defined as a placeholder for storing and providing access to
 * various user interface constants that are used across the application.
 *
 */
public class UIConstants {

    /**
     * Each Color takes red, green and blue from 0 to 255. These values match the CSS named colors
     * of the same names, and with three arguments the color is fully opaque.
     */
    public static final Color ALICE_BLUE = new Color(240, 248, 255);
    public static final Color AZURE = new Color(240, 255, 255);
    public static final Color CRIMSON = new Color(220, 20, 60);
    public static final Color DARK_BLUE = new Color(0, 0, 139);
    public static final Color DARK_GREEN = new Color(0, 100, 0);
    public static final Color DARK_KHAKI = new Color(189, 183, 107);
    public static final Color DARK_ORANGE = new Color(255, 140, 0);
    public static final Color DARK_RED = new Color(139, 0, 0);
    public static final Color DIM_GRAY = new Color(105, 105, 105);
    public static final Color GAINSBORO = new Color(220, 220, 220);
    public static final Color GOLD = new Color(255, 215, 0);
    public static final Color GOLDENROD = new Color(218, 165, 32);
    public static final Color INDIAN_RED = new Color(205, 92, 92);
    public static final Color IVORY = new Color(255, 255, 240);
    /**
     * The fourth argument is alpha: 100 of 255 is about 39% opaque, so whatever is painted beneath
     * shows through.
     */
    public static final Color LIGHT_BLUE = new Color(173, 216, 230, 100);
    public static final Color LIGHT_GOLDENROD_YELLOW = new Color(250, 250, 210);
    public static final Color LIGHT_GRAY = new Color(211, 211, 211);
    public static final Color LIGHT_GREEN = new Color(144, 238, 144);
    /**
     * Alpha 90 makes this about 35% opaque. It serves as the hover color of table read buttons,
     * while the opaque 255, 160, 122 on the lane refresh button is a separate value.
     */
    public static final Color LIGHT_SALMON = new Color(255, 160, 122, 90);
    public static final Color LIGHT_SKY_BLUE = new Color(135, 206, 250);
    public static final Color LIGHT_STEEL_BLUE = new Color(176, 196, 222, 100);
    public static final Color LIME_GREEN = new Color(50, 205, 50);
    public static final Color NAVY = new Color(0, 0, 128);
    /**
     * Alpha 230 is about 90% opaque, so this is nearly solid; it is used for the lane status port
     * column.
     */
    public static final Color PALE_TURQUOISE = new Color(175, 238, 238, 230);
    public static final Color PEACH_PUFF = new Color(255, 218, 185);
    public static final Color ROYAL_BLUE = new Color(65, 105, 225);
    public static final Color SALMON = new Color(250, 128, 114);
    public static final Color SILVER = new Color(192, 192, 192);
    public static final Color SKY_BLUE = new Color(135, 206, 235);
    public static final Color STEEL_BLUE = new Color(70, 130, 180);
    public static final Color TAN = new Color(210, 180, 140); // used to highlight the illegal register values in the EEPROM editor table
    public static final Color WHITE_SMOKE = new Color(245, 245, 245);

    // resolution related constants
    public static final Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
    /**
     * Screen size is read once from the default toolkit when the class loads, and the double width
     * and height are cast to int, so later display changes are not seen. In a headless JVM
     * getScreenSize throws HeadlessException and the class fails to initialize.
     */
    public static final int SCREEN_WIDTH = (int) screenDimension.getWidth();
    public static final int SCREEN_HEIGHT = (int) screenDimension.getHeight();

    /**
     * sansserif is a logical font name that Java maps to an installed font. A physical name such
     * as Arial, Tahoma or Courier New that is not installed falls back to the Dialog family.
     */
    public final static Font LABEL_FONT = new Font("sansserif", Font.PLAIN, 10);
    public final static Font GRAPH_TITLE_FONT = new Font("Arial", Font.PLAIN, 12);
    /**
     * Font styles are bit flags, so BOLD | ITALIC gives style 3, bold italic.
     */
    public final static Font AHB_TITLE_FONT = new Font("Arial", Font.BOLD | Font.ITALIC, 12);
    public final static Font MENU_FONT = new Font("sansserif", Font.PLAIN, 10);
    public final static Font BUTTON_FONT = new Font("sansserif", Font.PLAIN, 10);
    public final static Font SMALL_BUTTON_FONT = new Font("sansserif", Font.PLAIN, 10);
    public final static Font SPLASH_FONT = new Font("sansserif", Font.BOLD, 15);
    public final static Font STATUS_FONT = new Font("sansserif", Font.PLAIN, 10);

    // MESSAGE BOX
    public final static Font MESSAGEBOX_STATUS_FONT = new Font("Courier New", Font.BOLD, 12);

    // ALL TABLES HEADER AND CELLS
    public final static Font TABLE_HEADER_FONT = new Font("Courier New", Font.BOLD, 12);
    /**
     * Clean and dirty cells share Courier New at size 11 and differ in both weight and color:
     * plain black against bold red.
     */
    public final static Font TABLE_CLEAN_FONT = new Font("Courier New", Font.PLAIN, 11);
    public final static Color TABLE_CLEAN_FOREGROUND = Color.BLACK;
    public final static Font TABLE_DIRTY_FONT = new Font("Courier New", Font.BOLD, 11);
    public final static Color TABLE_DIRTY_FOREGROUND = Color.RED;
    /**
     * This refers to the IVORY instance itself, not a copy, as do the other aliases to base
     * colors.
     */
    public final static Color TABLE_ROW_INDEX_BACKGROUND = IVORY;
    // MODIFIED font is the same as the DIRTY font
    public final static Font TABLE_MODIFIED_FONT = new Font("Courier New", Font.BOLD, 11);
    /**
     * darker() scales each channel by 0.7 and truncates, so blue 255 becomes 178 and then 124,
     * giving 0, 0, 124.
     */
    public final static Color TABLE_MODIFIED_FOREGROUND = Color.BLUE.darker().darker();
    // READ BUTTON ON TABLE CELL
    public final static Color TABLE_READ_BUTTON_BACKGROUND = GAINSBORO;
    public final static Color TABLE_READ_BUTTON_OUTER_BORDER_COLOR = Color.WHITE;
    public final static Color TABLE_READ_BUTTON_INNER_BORDER_COLOR = STEEL_BLUE;
    /**
     * The hover color is the translucent LIGHT_SALMON, while the pressed color repeats the inner
     * border color STEEL_BLUE.
     */
    public final static Color TABLE_READ_BUTTON_HOVER_COLOR = LIGHT_SALMON;
    public final static Color TABLE_READ_BUTTON_PRESSED_COLOR = STEEL_BLUE;
    public final static Color TABLE_READ_BUTTON_FOREGROUND = Color.BLACK;
    // ROW EXPAND AND COLLAPSE BUTTONS ON TABLE CELL
    public final static Font TABLE_ROW_EXPAND_BUTTON_FONT = new Font("sansserif", Font.PLAIN, 16);
    public final static Color TABLE_ROW_EXPAND_BUTTON_FOREGROUND = Color.BLUE;
    public final static Color TABLE_ROW_EXPAND_BUTTON_BACKGROUND = Color.WHITE;
    public final static Color TABLE_ROW_COLLAPSE_BUTTON_FOREGROUND = Color.RED;
    // ROW ADD BUTTONS ON THE DIFFERENT TABLE CELL
    public final static Color TABLE_ADD_BUTTON_BACKGROUND = AZURE;
    /**
     * Add buttons fill the same border, hover, pressed and foreground roles as the read buttons,
     * with AZURE and translucent LIGHT_STEEL_BLUE in place of GAINSBORO and LIGHT_SALMON.
     */
    public final static Color TABLE_ADD_BUTTON_OUTER_BORDER_COLOR = Color.WHITE;
    public final static Color TABLE_ADD_BUTTON_INNER_BORDER_COLOR = STEEL_BLUE;
    public final static Color TABLE_ADD_BUTTON_HOVER_COLOR = LIGHT_STEEL_BLUE;
    public final static Color TABLE_ADD_BUTTON_PRESSED_COLOR = STEEL_BLUE;
    public final static Color TABLE_ADD_BUTTON_FOREGROUND = Color.BLACK;
    // URLs in table cell
    public final static Font TABLE_URL_FONT = new Font("Tahoma", Font.BOLD, 10);
    /**
     * This is the same twice-darkened blue, 0, 0, 124, as the modified-cell foreground, built as a
     * separate but equal Color.
     */
    public final static Color TABLE_URL_FOREGROUND = Color.BLUE.darker().darker();

    // EEPROM EDITOR TABLE
    public final static Color EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND = new Color(245, 223, 180);
    /**
     * The RGB 245, 223, 180 used for selection just above is written out again for the memory-map
     * table selection and for add buttons. These are equal values, not a shared instance, so all
     * three must be changed together to stay alike.
     */
    public final static Color EEPROM_EDITOR_TABLE_BACKGROUND_STATION_REGISTER = LIGHT_GOLDENROD_YELLOW;
    public final static Color EEPROM_EDITOR_TABLE_BACKGROUND_ILLEGAL_REGISTER = TAN;

    // PEC EEPROM Browser buttons and Header
    public final static Font PEC_EEPROM_BROWSER_BUTTON_FONT = new Font("Courier New", Font.BOLD, 14);
    public final static Font PEC_EEPROM_BROWSER_HEADER_FONT = new Font("Tahoma", Font.BOLD, 22);
    public final static Color PEC_EEPROM_BROWSER_SELECT_BUTTON_COLOR = NAVY;
    public final static Color PEC_EEPROM_BROWSER_CANCEL_BUTTON_COLOR = DARK_RED;

    // TOOL WINDOWS
    public final static Font TOOL_WINDOW_HEADER_LABEL_FONT = new Font("Tahoma", Font.BOLD, 13);
    public final static Color TOOL_WINDOW_HEADER_LABEL_BACKGROUND = new Color(178, 206, 248);
    public final static Color TOOL_WINDOW_HEADER_LABEL_FOREGROUND = Color.BLACK;

    // PEC VARIABLE AND EEPROM EDITOR COMMON FONTS
    public final static Font PEC_VAR_EEPROM_HEADER_LABEL_FONT = new Font("sansserif", Font.BOLD, 14);
    public final static Font PEC_VAR_EEPROM_HEADER_FONT = new Font("sansserif", Font.BOLD, 12);
    /**
     * This equals DARK_BLUE in value but is built anew, so changing DARK_BLUE leaves this label
     * color as it is.
     */
    public final static Color PEC_VAR_EEPROM_HEADER_LABEL_FOREGROUND = new Color(0, 0, 139);
    public final static Color PEC_VAR_EEPROM_HEADER_FOREGROUND = Color.BLUE.darker().darker();

    public final static Font PEC_DEVICE_SELECTOR_LABEL_FONT = new Font("Courier New", Font.BOLD, 12);
    public final static Font PEC_DEVICE_SELECTOR_COMBO_FONT = new Font("Courier New", Font.PLAIN, 11);
    public final static Font PEC_DEVICE_SELECTOR_BUTTON_FONT = new Font("Courier New", Font.PLAIN, 12);
    /**
     * These two repeat the values of IVORY and AZURE as new instances, so they do not follow edits
     * to those base colors.
     */
    public final static Color PEC_DEVICE_SELECTOR_COMBO_BACKGROUND = new Color(255, 255, 240);
    public final static Color PEC_DEVICE_SELECTOR_LABEL_BACKGROUND = new Color(240, 255, 255);

    // Device Key table
    public final static Color DEVICE_KEY_TABLE_SELECTION_BACKGROUND = LIGHT_GOLDENROD_YELLOW;

    // Lane Status Table buttons and grids
    public final static Font LANE_STATUS_REFRESH_BUTTON_FONT = new Font("Tahoma", Font.BOLD, 11);
    public final static Color LANE_STATUS_REFRESH_BUTTON_BACKGROUND_COLOR = LIGHT_GOLDENROD_YELLOW;
    public final static Color LANE_STATUS_REFRESH_BUTTON_BORDER_COLOR = DIM_GRAY;
    /**
     * This is the opaque form of LIGHT_SALMON's RGB; the base constant carries alpha 90, which
     * this mouse-over color leaves out.
     */
    public final static Color LANE_STATUS_REFRESH_BUTTON_MOUSEOVER_BACKGROUND_COLOR = new Color(255, 160, 122);
    public final static Color LANE_STATUS_REFRESH_BUTTON_PRESSED_BACKGROUND_COLOR = new Color(227, 227, 208);
    public final static Color LANE_STATUS_POLL_CHECKBOX_BACKGROUND_COLOR = Color.WHITE;
    public final static Color LANE_STATUS_POLL_CHECKBOX_FOREGROUND_COLOR = DIM_GRAY;
    public final static Font LANE_STATUS_GRID_HEADER_FONT = new Font("Courier New", Font.PLAIN, 12);
    public final static Font LANE_STATUS_GRID_FONT = new Font("Courier New", Font.BOLD, 11);
    public final static Color LANE_STATUS_GRID_HEADER_BACKGROUND_COLOR = DIM_GRAY;
    public final static Color LANE_STATUS_GRID_HEADER_FOREGROUND_COLOR = Color.WHITE;
    public final static Color LANE_STATUS_GRID_COLOR = LIGHT_GRAY;
    /**
     * Alpha 120 of 255 is about 47% opaque, so what lies beneath the cell shows through.
     */
    public final static Color LANE_STATUS_GRID_CELL_COLOR = new Color(225, 225, 225, 120);
    public final static Color LANE_STATUS_GRID_PORT_COLUMN_BACKGROUND_COLOR = PALE_TURQUOISE;
    public final static Color LANE_STATUS_GRID_PORT_COLUMN_FOREGROUND_COLOR = Color.GRAY;
    /**
     * The link speed, active and inactive columns are told apart by foreground alone: ROYAL_BLUE,
     * DARK_GREEN and plain red.
     */
    public final static Color LANE_STATUS_GRID_LINK_SPEED_COLUMN_FOREGROUND_COLOR = ROYAL_BLUE;
    public final static Color LANE_STATUS_GRID_ACTIVE_COLUMN_FOREGROUND_COLOR = DARK_GREEN;
    public final static Color LANE_STATUS_GRID_INACTIVE_COLUMN_FOREGROUND_COLOR = Color.RED;

    //MMAP EDITOR TABLE
    public final static Color MMAP_EDITOR_TABLE_SELECTION_BACKGROUND = new Color(245, 223, 180);
    public final static Color MMAP_EDITOR_TABLE_NORMAL_BACKGROUND = AZURE;
    public final static Color MMAP_EDITOR_TABLE_GRID_COLOR = LIGHT_GRAY;

    // add buttons
    public final static Color ADD_BUTTON_COLOR = new Color(245, 223, 180);// same color as the table selection backgrounds

    // MMAP and TRace and other Views
    public final static Color I2C_ADDRESS_FIELD_ENABLED_BACKGROUND = IVORY;
    /**
     * This is AWT's Color.LIGHT_GRAY, 192, 192, 192, not this class's LIGHT_GRAY of 211, 211, 211;
     * the qualified name picks the library constant.
     */
    public final static Color I2C_ADDRESS_FIELD_DISABLED_BACKGROUND = Color.LIGHT_GRAY;

    // Altair EEPROM differences window
    public final static Font ALTAIR_EEPROM_DIFF_MSG_FONT = new Font("Tahoma", Font.BOLD, 11);
    public final static Font ALTAIR_EEPROM_DIFF_PARAM_FONT = new Font("Verdana", Font.BOLD, 11);
    /**
     * The data font and the general difference font below are identical, bold Courier New at size
     * 10, but are separate objects.
     */
    public final static Font ALTAIR_EEPROM_DIFF_DATA_FONT = new Font("Courier New", Font.BOLD, 10);
    public final static Font ALTAIR_EEPROM_DIFF_FONT = new Font("Courier New", Font.BOLD, 10);

    // PEC Device Differences Window Font Info
    public final static Font PEC_DEVICE_DIFF_FONT = new Font("Courier New", Font.PLAIN, 12);
    public final static Font PEC_DEVICE_DIFF_MATCH_FONT = new Font("Courier New", Font.PLAIN, 10);
    /**
     * Style 3 is the raw value of Font.BOLD | Font.ITALIC, so these labels are bold italic at 36
     * and 24 points.
     */
    public final static Font PEC_DEVICE_DIFF_MSG_LABEL_FONT_1 = new Font("Courier New", 3, 36);
    public final static Font PEC_DEVICE_DIFF_MSG_LABEL_FONT_2 = new Font("Courier New", 3, 24);

    // Error table in error panel
    public final static Font ERROR_TABLE_FONT = new Font("Tahoma", Font.PLAIN, 11);

    // AboutBox Panel
    public final static Font ABOUT_HEADER_FONT = new Font("sansserif", Font.BOLD, 24);
    /**
     * At 9 points the disclaimer uses the smallest font declared here.
     */
    public final static Font ABOUT_DISCLAIMER_FONT = new Font("sansserif", Font.PLAIN, 9);

    // BUSY MESSAGE fONT
    public final static Font BUSY_MSG_FONT = new Font("Courier New", Font.BOLD, 13);

    // GLOBAL err in EEPROMMon App
    public final static Font GLOBAL_ERRORS_FONT = new Font("Courier New", Font.BOLD, 12);
    // SERDES EYES PANEL FONTS
    public final static Font SERDES_EYE_FONT_1 = new Font("Courier New", Font.BOLD, 12);
    public final static Font SERDES_EYE_FONT_2 = new Font("Courier New", Font.BOLD, 11);
    public final static Font SERDES_EYE_PLOT_AXIS_LABEL_FONT = new Font("Courier New", Font.PLAIN, 12);
    public final static Font SERDES_EYE_PLOT_ANNOTATION_FONT = new Font("Courier New", Font.PLAIN, 11);

    // PROBE in Debug Dialog
    public final static Font PROBE_COMBOBOX_FONT_1 = new Font("Courier New", Font.BOLD, 12);
    public final static Font PROBE_USAGE_HINT_FONT = new Font("Courier New", Font.BOLD, 12);
    public final static Font PROBE_TRIGGER_CHANGE_FONT = new Font("Tahoma", Font.BOLD, 11);

    //TreeViews
    public final static Font TREE_VIEW_FONT = new Font("Courier New", Font.BOLD, 11);

    /**
     * Reads the main form's width at each call instead of caching it, so unlike SCREEN_WIDTH it
     * reflects the form's current size. A null manager or form makes this throw
     * NullPointerException.
     */
    public static int getAppWidth() {
        return PecFormManager.getMgr().getMainApplicationForm().getSize().width;
    }

}
