/*
 * Gathers the app's shared string and int constants: preference file and key names, provider
 * authorities and MIME types, per-weekday key variants, report option keys and Dropbox folder
 * names. As interface fields they are implicitly public static final and are reached by name or by
 * implementing the interface. Where a string is used as a stored key, the string value, not the
 * constant name, identifies the entry. Changing a value means entries saved under the old string
 * are no longer found under it, while renaming a constant changes nothing stored.
 */
package com.drarodex.myworktime.utils;

import android.net.Uri;

public interface Constants {
    String FOLDER_NAME = "MyWorkTime";

    String APP_BG_NAME = "background.png";

    String SIGNATURE_NAME = "signature.png";
    String FILE_EXTENSION = ".mwtad";
    String FILE_EXTENSION_UNI = ".mwtad";
    String PREFS_NAME = "com.drarodex.myworktime";


    /**
     * Both authority constants hold the same string, so the content URI and any file-provider URIs
     * share one authority.
     */
    String AUTHORITY = "com.drarodex.myworktime.provider";

    String FILE_PROVIDER_AUTHORITY = "com.drarodex.myworktime.provider";

    /**
     * Built once from AUTHORITY plus a fixed path, giving a content scheme URI that ends in the
     * MyWorktime segment.
     */
    Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/MyWorktime");

    /**
     * These follow Android's cursor MIME convention: the dir type describes a set of rows and the
     * item type describes a single row.
     */
    String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.drarodex.myworktime";
    String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.drarodex.myworktime.MyWorktime";

    String PREF_KEY_BREAK = "break";
    String PREF_KEY_OFFSET = "offset";

    /**
     * Each weekday key is its three-letter English day abbreviation followed by "break". The
     * offset keys below put the day first and end in "Offset", with a capital O, so the two
     * families cannot be built with the same suffix.
     */
    String PREF_KEY_BREAK_MON = "Monbreak";
    String PREF_KEY_BREAK_TUE = "Tuebreak";
    String PREF_KEY_BREAK_WED = "Wedbreak";
    String PREF_KEY_BREAK_THU = "Thubreak";
    String PREF_KEY_BREAK_FRI = "Fribreak";
    String PREF_KEY_BREAK_SAT = "Satbreak";
    String PREF_KEY_BREAK_SUN = "Sunbreak";

    String PREF_KEY_OFFSET_MON = "MonOffset";
    String PREF_KEY_OFFSET_TUE = "TueOffset";
    String PREF_KEY_OFFSET_WED = "WedOffset";
    String PREF_KEY_OFFSET_THU = "ThuOffset";
    String PREF_KEY_OFFSET_FRI = "FriOffset";
    String PREF_KEY_OFFSET_SAT = "SatOffset";
    String PREF_KEY_OFFSET_SUN = "SunOffset";

    String TIMESHEET_COUNT = "TimesheetCount";
    int kBaseYear = 2011;

    String KEY_CHECKED_IN = "is_checked_in";
    String KEY_COMPANY_NAME = "KEY_USER_COMPANY_NAME";
    String KEY_USER_NAME = "KEY_USER_NAME";
    String KEY_EMAIL = "email_addrs";
    String KEY_FROM_DATE = "from_date_report";
    String KEY_TO_DATE = "to_date_report";
    String KEY_MY_ACTIVITY = "my_activity_short_key";
    String KEY_INSTALL_DATE = "ukto_date_e_install_hoyeche";
    String KEY_LAST_BACKUP = "lkjaso_last_backup";

    /**
     * Weekday keys are the shared prefix plus the same three-letter abbreviation. They are written
     * out in full rather than built at runtime.
     */
    String KEY_BACK_UP_SCHEDULE_MON = "KEY_BACK_UP_SCHEDULEMon";
    String KEY_BACK_UP_SCHEDULE_TUE = "KEY_BACK_UP_SCHEDULETue";
    String KEY_BACK_UP_SCHEDULE_WED = "KEY_BACK_UP_SCHEDULEWed";
    String KEY_BACK_UP_SCHEDULE_THU = "KEY_BACK_UP_SCHEDULEThu";
    String KEY_BACK_UP_SCHEDULE_FRI = "KEY_BACK_UP_SCHEDULEFri";
    String KEY_BACK_UP_SCHEDULE_SAT = "KEY_BACK_UP_SCHEDULESat";
    String KEY_BACK_UP_SCHEDULE_SUN = "KEY_BACK_UP_SCHEDULESun";

    /**
     * Unlike the groups above, these keys use an upper-case day suffix after an underscore.
     */
    String KEY_SHOW_DAY_MON = "KEY_SHOW_DAY_MON";
    String KEY_SHOW_DAY_TUE = "KEY_SHOW_DAY_TUE";
    String KEY_SHOW_DAY_WED = "KEY_SHOW_DAY_WED";
    String KEY_SHOW_DAY_THU = "KEY_SHOW_DAY_THU";
    String KEY_SHOW_DAY_FRI = "KEY_SHOW_DAY_FRI";
    String KEY_SHOW_DAY_SAT = "KEY_SHOW_DAY_SAT";
    String KEY_SHOW_DAY_SUN = "KEY_SHOW_DAY_SUN";

    String KEY_HOUR_TO_DAY_SHOW_ON_REPORT = "KEY_HOUR_TO_DAY_SHOW_ON_REPORT";

    String KEY_TIME_INTERVAL = "time_interval";
    String KEY_TIME_INTERVAL_END = "time_interval_end";
    String KEY_APP_RATED = "KEY_APP_RATED";
    String KEY_APP_RATER_NEXT_MILESTONE = "KEY_APP_RATED_TO_SHOW";
    String KEY_BACKGROUND = "boolean_default_backgroud";
    String KEY_SHOW_MY_TEMPLATE = "key_show_amartemplate";
    String KEY_SHOW_DAY_TEMPLATE = "key_show_tinerplate";
    String KEY_BACK_IMAGE = "KEY_BACK_IMAGE";
    String KEY_FORMULA_DAY_HOUR_RATE = "KEY_FORMULA_DAY_HOUR_RATE";
    int DefaultBreakValue = 60;
    String KEY_TIME_STYLE = "time_style";
    String KEY_FAST_CHECK_IN = "fast_checkin_aro_koto";
    String KEY_FAST_CHECK_ING_ACTIVITY_ID = "iha_prothom_check_in_activity";
    String KEY_REPORT_OPTION_OWN_ACCOUNT = "report_option_own_account";
    String KEY_REPORT_OPTION_BREAK = "report_option_break";
    String KEY_REPORT_OPTION_BREAK_MIN = "report_option_break_min";
    String KEY_SORT_ORDER = "report_sort_order";
    String KEY_REPORT_OPTION_BALANCE_MIN = "report_option_balance_min";
    String KEY_REPORT_OPTION_AMOUNT = "report_option_amount";
    String KEY_REPORT_OPTION_MULTIPLIER = "report_option_multiplier";
    String KEY_REPORT_OPTION_START = "report_option_Start";
    String KEY_REPORT_OPTION_END = "report_option_end";
    String KEY_REPORT_OPTION_TOTAL_MIN = "report_option_total_min";
    String KEY_REPORT_OPTION_COMMENTS = "report_option_comments";
    String KEY_REPORT_OPTION_BONUS = "report_option_bonus_";
    String KEY_REPORT_OPTION_OFFSET_MIN = "report_option_offset_min";
    String KEY_REPORT_APPLY_BONUS = "report_option_apply_bonus";
    /**
     * Two parallel sets of condition keys, suffixed 1 and 2, each with matching From and Factor
     * keys.
     */
    String KEY_REPORT_OPTION_CONDITION1 = "report_option_condition_1";
    String KEY_REPORT_OPTION_CONDITION2 = "report_option_condition_2";
    String KEY_REPORT_OPTION_CONDITION1_FROM = "report_option_condition_1_From";
    String KEY_REPORT_OPTION_CONDITION2_FROM = "report_option_condition_2_From";
    String KEY_REPORT_OPTION_CONDITION1_FACTOR = "report_option_condition_1_Factor";
    String KEY_REPORT_OPTION_CONDITION2_FACTOR = "report_option_condition_2_Factor";
    String KEY_REMINDER_DATE_MISSING = "date_missing_reminder";

    String dAPP_KEY = "YOUR_DROPBOX_APP_KEY";
    String dAPP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * Names a preference file separate from PREFS_NAME.
     */
    String DROPBOX_PREFS_NAME = "dropbox-myovertime";
    String DROPBOX_BACKUP_FOLDER = "Backup_Android";
    /**
     * Unlike the backup folder name, the report folder name ends with a slash, so code joining it
     * to a file name must not add another.
     */
    String DROPBOX_REPORT_FOLDER = "Report_MyWorktime_Android/";
    String LINK_DROPBOX = "oielDropLIn";
    String KEY_SHOW_COPY_LAST_SHEET = "key_show_cp_lastshet";
}
