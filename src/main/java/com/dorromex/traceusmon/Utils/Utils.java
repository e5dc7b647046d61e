package com.dorromex.traceusmon.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.dorromex.traceusmon.BuildConfig;
import com.dorromex.traceusmon.R;
import com.dorromex.traceusmon.persintence.DBHelper;
import com.lorrira.library.seleredlibrary.device_information.DeviceInformation;

import org.json.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: app version and device id, date formats, the demo label,
 * sounds and state colours.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Format of every date the app sends to the server (stop dates, marks, incidences, locations).
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The shapes of the dates the server sends: DATE_FORMAT, or a day alone (demo_date).
     */
    private static final String[] INPUT_FORMATS = {DATE_FORMAT, "yyyy-MM-dd"};

    /**
     * Key of the push token in the DBHelper cache, written when the token is registered
     * (TokenRegiserService.sendRegistrationToServer).
     */
    public static final String KEY_TOKEN_GCM = "token_gcm";

    /**
     * The version code (e.g. "150"), sent as "version" in the request bodies.
     */
    public static String getVersionApp(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(PackageInfoCompat.getLongVersionCode(info));
        } catch (Exception e) {
            return String.valueOf(BuildConfig.VERSION_CODE);
        }
    }

    /**
     * The version name (e.g. "2.5.0"), shown to the user and sent in the user agent.
     */
    public static String getVersionNameApp(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            Log.d(TAG, "No package info", e);
        }
        return BuildConfig.VERSION_NAME;
    }

    /**
     * True when the reply's envelope has status 1. A null reply or a missing status is false.
     */
    public static boolean statusRight(JSONObject json) {
        return json != null && json.optInt("status", -1) == Constants.STATUS_OK;
    }

    public static String getDeviceId(Context context) {
        return new DeviceInformation(context).getDeviceId();
    }

    /**
     * The push token stored when it was registered, or "" when none has been stored yet.
     */
    public static String getTokenGCM(Context context) {
        String token = new DBHelper(context).getObject(KEY_TOKEN_GCM);
        return token != null ? token : "";
    }

    /**
     * Shows the demo label with the date the demo runs until. An empty date leaves the label
     * untouched; the callers hide it themselves.
     */
    public static void demoVersion(Activity activity, TextView textView, String date) {
        if (textView == null || date == null || date.isEmpty()) {
            return;
        }
        String shown = date;
        Date parsed = parse(date);
        if (parsed != null) {
            shown = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(parsed);
        }
        textView.setText(activity.getString(R.string.utils_demo_version, shown));
        textView.setVisibility(View.VISIBLE);
    }

    /**
     * Start of the current day, so that today itself is still a valid choice.
     */
    public static Calendar getToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today;
    }

    /**
     * Rounds to 6 decimals (about 0.1 m for coordinates).
     */
    public static double round(double value) {
        return Math.round(value * 1000000d) / 1000000d;
    }

    /**
     * An empty or null date gives the current time in DATE_FORMAT. Any other date is rewritten in
     * DATE_FORMAT, or returned unchanged when it cannot be read.
     */
    public static String createDate(String date) {
        if (date == null || date.isEmpty()) {
            return formatCurrentDate();
        }
        Date parsed = parse(date);
        return parsed != null ? format(parsed) : date;
    }

    public static String formatCurrentDate() {
        return format(new Date());
    }

    public static String formatDate(long millis) {
        return format(new Date(millis));
    }

    /**
     * The time of a date as " (HH:mm)", to append to a label. Empty for a null or empty date; an
     * unreadable date is shown as it is.
     */
    public static String parseDate(String date) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        Date parsed = parse(date);
        String time = parsed != null ? new SimpleDateFormat("HH:mm", Locale.US).format(parsed) : date;
        return " (" + time + ")";
    }

    /**
     * Relative time of a date, such as "hace 5 minutos" (in the device language). An unreadable
     * date is returned unchanged.
     */
    public static String timeAgo(Context context, String date) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        Date parsed = parse(date);
        if (parsed == null) {
            return date;
        }
        return DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * zeroRes for 0, oneRes for 1 and manyRes (with the count as %1$d) for any other number.
     */
    public static String singularOrPluralStudents(Context context, int zeroRes, int oneRes, int manyRes, int n) {
        if (n == 0) {
            return context.getString(zeroRes);
        }
        return singularOrPluralStudents(context, oneRes, manyRes, n);
    }

    /**
     * oneRes for 1 and manyRes (with the count as %1$d) for any other number, 0 included.
     */
    public static String singularOrPluralStudents(Context context, int oneRes, int manyRes, int n) {
        if (n == 1) {
            return context.getString(oneRes);
        }
        return context.getString(manyRes, n);
    }

    /**
     * Plays a short raw sound and frees the player when it ends. A sound that cannot be played is
     * only logged.
     */
    public static void playAlarmSound(Context context, int rawRes) {
        try {
            MediaPlayer player = MediaPlayer.create(context, rawRes);
            if (player == null) {
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "No se puede reproducir el sonido", e);
        }
    }

    public static boolean isPackageInstalled(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Badge colour of a route or list state: 0 inactive/pending, 1 active/started, 2 finished.
     * type is the route type (0 collect, 1 delivery) or 3 for a list; all of them share the same
     * colours, the label beside the badge tells the type apart.
     */
    public static int getColor(Context context, int state, int type) {
        int colorRes;
        switch (state) {
            case Constants.STATE_ACTIVATE:
                colorRes = R.color.colorPrimary;
                break;
            case Constants.STATE_FINISH:
                colorRes = R.color.red;
                break;
            default:
                colorRes = R.color.darkGray;
                break;
        }
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Inactive (0) goes to active (1), active to finished (2); finished stays finished.
     */
    public static int getNextState(int routeState) {
        return routeState < Constants.STATE_FINISH ? routeState + 1 : Constants.STATE_FINISH;
    }

    /**
     * The number shown in a TextView, or 0 when it is empty or not a whole number.
     */
    public static int getIntFromTextView(TextView textView) {
        try {
            return Integer.parseInt(textView.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Reads a date in any of INPUT_FORMATS, the whole text having to match; null otherwise.
     */
    private static Date parse(String date) {
        for (String pattern : INPUT_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
            sdf.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = sdf.parse(date, position);
            if (parsed != null && position.getIndex() == date.length()) {
                return parsed;
            }
        }
        return null;
    }
}
