/*
 * Collects Android resource handles into one holder, grouped by resource kind in nested classes
 * such as layouts, view ids, colors and drawables. Other classes read these ints and hand them to
 * framework calls; in this document the dialog fragments pass layout values to
 * LayoutInflater.inflate and id values to View.findViewById. The only state is the static fields,
 * which are set when each nested class is first used, and no call order is needed. The fields are
 * static but not final, so each use reads whatever value the field holds at that moment.
 */
package ir.dorbenor.tikcheck;

/**
 * Outer holder with no fields of its own; every handle lives in a nested kind class, so a lookup
 * reads as ResourceIds.kind.name.
 */
public final class ResourceIds {

    /**
     * Private constructor stops instances from being created outside the class; it is reached only
     * through its static nested members.
     */
    private ResourceIds() {}

    /**
     * Animation handles, to be loaded through a loader such as AnimationUtils.loadAnimation rather
     * than used as plain numbers.
     */
    public static final class anim {
        public static int from_bottom_fab = 2130771997;
        public static int rotate_anti_clock_wise = 2130772013;
        public static int rotate_clock_wise = 2130772014;
        public static int to_bottom_fab = 2130772015;

        /**
         * Every nested group has the same private constructor, so each group serves only as a
         * namespace for its static fields.
         */
        private anim() {}
    }

    /**
     * Color handles; each must be resolved, for example with Context.getColor or
     * ContextCompat.getColor, before use, because the handle itself is not a color value.
     */
    public static final class color {
        /**
         * Each field is a mutable static int, so assigning to one changes what every later lookup
         * receives.
         */
        public static int alice_blue = 2131034139;
        public static int ashgray = 2131034142;
        public static int asparagus = 2131034143;
        public static int auburn = 2131034144;
        public static int black = 2131034149;
        public static int burnt_umber = 2131034156;
        public static int dark_gray = 2131034165;
        public static int delete_color = 2131034166;
        public static int eb_blue = 2131034209;
        public static int edit_color = 2131034210;
        public static int error_alert_header_color = 2131034211;
        public static int error_alert_icon_color = 2131034212;
        public static int gray = 2131034217;
        public static int gunmetal = 2131034218;
        public static int nice_gold = 2131034875;
        public static int nice_green = 2131034876;
        public static int night = 2131034877;
        public static int polynesian_blue = 2131034880;
        public static int radio_button = 2131034889;
        public static int timberwolf = 2131034902;
        public static int transparent_gray = 2131034905;
        public static int white = 2131034908;

        private color() {}
    }

    /**
     * Dimension handle; resolving it through Resources, for example getDimensionPixelSize, gives a
     * pixel size that follows the device density.
     */
    public static final class dimen {
        public static int text_margin = 2131100443;

        private dimen() {}
    }

    /**
     * Drawable handles, passed to calls such as setImageResource or setBackgroundResource, or
     * resolved with getDrawable.
     */
    public static final class drawable {
        public static int bale_logo = 2131165305;
        public static int baseline_add_24 = 2131165306;
        public static int baseline_arrow_back_24 = 2131165307;
        public static int baseline_article_24 = 2131165308;
        public static int baseline_cancel_24 = 2131165309;
        public static int baseline_check_circle_outline_24 = 2131165310;
        public static int baseline_delete_24 = 2131165311;
        public static int baseline_description_24 = 2131165312;
        public static int baseline_document_scanner_24 = 2131165313;
        public static int baseline_edit_24 = 2131165314;
        public static int baseline_error_outline_24 = 2131165315;
        public static int baseline_exit_to_app_24 = 2131165316;
        public static int baseline_file_open_24 = 2131165317;
        public static int baseline_file_upload_24 = 2131165318;
        public static int baseline_groups_24 = 2131165319;
        public static int baseline_help_24 = 2131165320;
        public static int baseline_inbox_24 = 2131165321;
        public static int baseline_library_books_24 = 2131165322;
        public static int baseline_link_24 = 2131165323;
        public static int baseline_local_phone_24 = 2131165324;
        public static int baseline_menu_24 = 2131165325;
        public static int baseline_person_24 = 2131165326;
        public static int baseline_person_add_alt_1_24 = 2131165327;
        public static int baseline_save_24 = 2131165328;
        public static int baseline_settings_24 = 2131165329;
        public static int baseline_support_agent_24 = 2131165330;
        public static int baseline_vpn_key_24 = 2131165331;
        public static int edittext_background = 2131165345;
        public static int eitaa_logo = 2131165346;
        public static int header_shape = 2131165347;
        public static int ic_main_logo = 2131165361;
        public static int icon_oval_background = 2131165367;
        public static int main_logo = 2131165380;
        public static int settings_field_background = 2131165442;
        public static int tab_selected = 2131165443;
        public static int tab_selector = 2131165444;
        public static int tab_unselected = 2131165445;

        private drawable() {}
    }

    /**
     * Font handles, turned into a Typeface through ResourcesCompat.getFont before being set on a
     * view.
     */
    public static final class font {
        public static int iransans = 2131230720;
        public static int iransansfanum_bold = 2131230721;
        public static int iransansfanum_regular = 2131230722;

        private font() {}
    }

    /**
     * View id handles looked up with findViewById inside an inflated layout; findViewById returns
     * null when the id is absent from that layout, so each id must be paired with the layout that
     * declares it.
     */
    public static final class id {
        public static int addCategoryButton = 2131296328;
        public static int addCategoryProgressBar = 2131296329;
        public static int addParticipantButton = 2131296330;
        public static int addParticipantFabButton = 2131296331;
        public static int addParticipantProgressBar = 2131296332;
        public static int alertDialog_loadingProgressBar = 2131296333;
        public static int alertDialog_noButton = 2131296334;
        public static int alertDialog_titleTextView = 2131296335;
        public static int alertDialog_yesButton = 2131296336;
        public static int alertDialog_yesProgressBar = 2131296337;
        public static int answerNumber = 2131296346;
        public static int answerSheetFabButton = 2131296347;
        public static int awdCwdaOp = 2131296358;
        public static int awdwd = 2131296359;
        /**
         * One of four card ids, together with eitaaContact, phoneContact and websiteContact, that
         * the support dialog looks up as MaterialCardView and may give a click listener.
         */
        public static int baleContact = 2131296362;
        public static int border = 2131296370;
        public static int categoryName = 2131296381;
        public static int categoryNameInput = 2131296382;
        /**
         * Looked up by the settings dialog, while the support dialog uses support_closeIcon; if
         * the layout lacks the id passed, findViewById gives null and setting the listener throws.
         */
        public static int closeIcon = 2131296399;
        public static int createAnswerSheetsButton = 2131296416;
        /**
         * The settings dialog reads this view as a RangeSlider and saves its first value as the
         * detection sensitivity.
         */
        public static int detectionSensSlider = 2131296433;
        public static int dialogTitle = 2131296434;
        public static int eitaaContact = 2131296459;
        public static int exportResultsButton = 2131296470;
        public static int exportTypeInput = 2131296471;
        public static int getTemplateFile = 2131296490;
        public static int get_test_results_headerBackground = 2131296491;
        public static int get_test_results_pageLogo = 2131296492;
        public static int get_test_results_pageTitle = 2131296493;
        public static int get_test_results_progressBarLayout = 2131296494;
        public static int get_test_results_returnIcon = 2131296495;
        public static int get_test_results_testResultsScrollView = 2131296496;
        public static int get_test_results_testResultsTable = 2131296497;
        public static int gradeInput = 2131296501;
        public static int importParticipantsFile = 2131296523;
        public static int inbox_closeIcon = 2131296524;
        public static int loginCurrentStatusTextView = 2131296546;
        public static int login_logoSubTitle = 2131296547;
        public static int login_logoTitle = 2131296548;
        public static int login_mainLogo = 2131296549;
        public static int login_passwordInput = 2131296550;
        public static int login_rememberMeCheckbox = 2131296551;
        public static int login_signInButton = 2131296552;
        public static int login_signInProgressBar = 2131296553;
        public static int login_signInTitle = 2131296554;
        public static int main = 2131296556;
        public static int main_getTestResultsButton = 2131296557;
        public static int main_headerBackground = 2131296558;
        public static int main_manageParticipantsButton = 2131296559;
        public static int main_menuIcon = 2131296560;
        public static int main_scanTestButton = 2131296561;
        public static int main_userDisplayName = 2131296562;
        public static int main_userLogo = 2131296563;
        public static int messagesLinearView = 2131296590;
        public static int messagesScrollView = 2131296591;
        public static int nav_help = 2131296625;
        public static int nav_inbox = 2131296626;
        public static int nav_logout = 2131296627;
        public static int nav_settings = 2131296628;
        public static int nav_support = 2131296629;
        public static int nav_view = 2131296630;
        public static int newMarker = 2131296641;
        public static int newScanFabButton = 2131296642;
        public static int openParticipantsFileFabButton = 2131296654;
        public static int pageTitle = 2131296673;
        public static int participantCategoryInput = 2131296679;
        public static int participantCode = 2131296680;
        public static int participantCodeInput = 2131296681;
        public static int participantGrade = 2131296682;
        public static int participantGradeInput = 2131296683;
        public static int participantName = 2131296684;
        public static int participantNameInput = 2131296685;
        public static int participantNationalCodeInput = 2131296686;
        public static int participantsRecyclerView = 2131296687;
        public static int participants_category_addCategoryButton = 2131296688;
        public static int participants_category_categoriesRecyclerView = 2131296689;
        public static int participants_headerBackground = 2131296690;
        public static int participants_pageLogo = 2131296691;
        public static int participants_pageTitle = 2131296692;
        public static int participants_returnIcon = 2131296693;
        public static int participants_tabContent = 2131296694;
        public static int participants_tabLayout = 2131296695;
        public static int phoneContact = 2131296701;
        public static int processingOverlay = 2131296707;
        public static int processingProgressBar = 2131296708;
        public static int processingText = 2131296709;
        /**
         * The settings dialog finds its save spinner under this id, so renaming it changes that
         * lookup.
         */
        public static int progressBar = 2131296710;
        public static int questionNumber = 2131296713;
        public static int returnIcon = 2131296718;
        public static int saveIcon = 2131296726;
        public static int saveSettingsButton = 2131296727;
        public static int saveSheetButton = 2131296728;
        public static int scanAgainButton = 2131296733;
        public static int scanFrameLayout = 2131296734;
        public static int sendAnswerSheetsButton = 2131296754;
        public static int sheetDetectorCamera = 2131296757;
        public static int sheetFrameLayout = 2131296758;
        public static int sheetPreviewImageView = 2131296759;
        public static int support_closeIcon = 2131296796;
        public static int supportsScrollView = 2131296797;
        public static int supportsTableLayout = 2131296798;
        public static int t_text = 2131296799;
        public static int testNameInput = 2131296814;
        public static int testUploadsRecyclerView = 2131296815;
        public static int test_upload_headerBackground = 2131296816;
        public static int test_upload_pageLogo = 2131296817;
        public static int test_upload_pageTitle = 2131296818;
        public static int test_upload_paperDetectorCamera = 2131296819;
        public static int test_upload_paperImageLayout = 2131296820;
        public static int test_upload_paperPreview = 2131296821;
        public static int test_upload_progressBarLayout = 2131296822;
        public static int test_upload_returnIcon = 2131296823;
        public static int test_upload_testButton = 2131296824;
        public static int test_upload_testFrame = 2131296825;
        public static int test_upload_testsScrollView = 2131296826;
        public static int test_upload_testsTable = 2131296827;
        public static int websiteContact = 2131296878;

        private id() {}
    }

    /**
     * Layout handles passed to LayoutInflater.inflate; the settings and support dialogs inflate
     * dialog_settings and dialog_support with a null parent.
     */
    public static final class layout {
        public static int activity_get_test_results = 2131492892;
        public static int activity_login = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_participants = 2131492895;
        public static int activity_test_upload = 2131492896;
        public static int activity_tests = 2131492897;
        public static int add_new_participant_layout = 2131492898;
        public static int add_new_participants_category_layout = 2131492899;
        public static int autocompleteview_option_layout = 2131492900;
        public static int dialog_answer_sheet = 2131492917;
        public static int dialog_get_test_results = 2131492918;
        public static int dialog_inbox = 2131492919;
        public static int dialog_participants_file = 2131492920;
        public static int dialog_settings = 2131492921;
        public static int dialog_support = 2131492922;
        public static int edit_test_upload_layout = 2131492923;
        public static int error_alert_dialog_layout = 2131492924;
        public static int fragment_participants = 2131492925;
        public static int fragment_participants_category = 2131492926;
        public static int menu_indicator = 2131492948;
        public static int participants_category_layout = 2131492987;
        public static int participants_layout = 2131492988;

        private layout() {}
    }

    /**
     * Menu handle, turned into menu items through a MenuInflater.
     */
    public static final class menu {
        public static int navigation_menu = 2131623936;

        private menu() {}
    }

    /**
     * Launcher icon handle; mipmap resources are kept at every density so a launcher can pick a
     * larger icon than the device density.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {}
    }

    /**
     * String handles; getString on a Context resolves each one for the current locale.
     */
    public static final class string {
        public static int app_name = 2131820572;
        public static int hello_blank_fragment = 2131820601;
        public static int title_activity_participants = 2131820785;

        private string() {}
    }

    /**
     * Style and theme handles, applied for example through setTheme or a ContextThemeWrapper.
     */
    public static final class style {
        public static int Base_Theme_Mosaheh = 2131886200;
        public static int Theme_Mosaheh = 2131886712;
        public static int Theme_Mosaheh_AlertDialogTextStyle = 2131886713;
        public static int Theme_Mosaheh_NavigationViewItemText = 2131886714;
        public static int Theme_Mosaheh_TabLayoutTextStyle = 2131886715;
        public static int Theme_Mosaheh_TextInputLayout_OutlinedBox = 2131886716;

        private style() {}
    }

    /**
     * Handles to XML resources, read with Resources.getXml or referenced from other resources.
     */
    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {}
    }
}
