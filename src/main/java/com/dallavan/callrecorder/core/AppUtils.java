/*
 * Static helpers for a call recorder: phone-number normalization, contact lookup and sync,
 * playback-position math, duration text, storage path, colors and small intents. Contact rows from
 * the Contacts provider pass through normalizePhoneNumber, using the prefix from getDialingPrefix,
 * into two private preference files keyed by normalized number: "contact" holds display names and
 * "contactPhoto" holds photo URIs. lookupContactName and syncContacts both write those files, and
 * syncContacts also renames people already stored in CallDatabase. pickColorForKey uses
 * hashToBucket so that a given key maps to the same entry of the mdcolor_500 array on every call.
 */
package com.dallavan.callrecorder.core;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dallavan.callrecorder.model.ContactEntry;
import com.media.callrecorder.auto.R;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AppUtils {
    /**
     * Weights for hashToBucket; the index (len + i) % 34 makes a character's weight depend on both
     * its position and the string length.
     */
    private static int[] PRIMES = {3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149};

    // Strips separators and replaces the international dialing prefix with a leading "0".
    public static String normalizePhoneNumber(String phone, String currentPrefix) {
        if (phone == null) {
            return null;
        }
        // Removes hyphens, spaces and parentheses only; dots, slashes and other characters stay in
        // the number.
        String phone2 = phone.replaceAll("[- ()]", "");
        // String.replace swaps every occurrence of the prefix, not just the leading one: with
        // prefix "+84", "+84 (90) 123-4567" becomes "+84901234567" and then "0901234567". An empty
        // prefix skips the swap.
        if (!TextUtils.isEmpty(currentPrefix) && phone2.startsWith(currentPrefix)) {
            return phone2.replace(currentPrefix, "0");
        }
        return phone2;
    }

    /**
     * Queries PhoneLookup for the number and, as a side effect, caches the first match's photo URI
     * in the contactPhoto file under that number. Returns the first row's display name, or null
     * when the number is empty, nothing matches or the name is null.
     */
    public static String lookupContactName(Context context, String normalizedPhone) {
        if (TextUtils.isEmpty(normalizedPhone)) {
            return null;
        }
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalizedPhone));
        Cursor cursor = context.getContentResolver().query(lookupUri, new String[]{"display_name", "photo_uri"}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex("display_name"));
            if (name != null) {
                String photo = cursor.getString(cursor.getColumnIndex("photo_uri"));
                SharedPreferences prefs = getContactPhotoPrefs(context);
                // A null photo removes the key, since SharedPreferences treats putString(key,
                // null) as a removal.
                prefs.edit().putString(normalizedPhone, photo).apply();
                cursor.close();
                return name;
            }
        }
        if (cursor != null) cursor.close();
        SharedPreferences prefs2 = getContactPhotoPrefs(context);
        // On a miss the cached photo entry for this number is removed.
        prefs2.edit().putString(normalizedPhone, null).apply();
        return null;
    }

    /**
     * Both millisecond values are cut to whole seconds before dividing: progress 30500 and
     * duration 120900 give 30/120, so 25. With duration under 1000 the divisor is 0, and the
     * double result converts to Integer.MAX_VALUE for positive progress and 0 for zero progress.
     */
    public static int percentOfDuration(long progress, long duration) {
        int progress2 = (int) (progress / 1000);
        int duration2 = (int) (duration / 1000);
        return Double.valueOf(((double) progress2 / duration2) * 100.0d).intValue();
    }

    /**
     * Inverse of percentOfDuration, rounded down to whole seconds and returned in milliseconds: 50
     * percent of 125500 gives 125 s, 62.5, truncated to 62, so 62000.
     */
    public static int scaleByPercent(int percent, int duration) {
        int duration2 = duration / 1000;
        return (int) ((percent / 100.0d) * duration2) * 1000;
    }

    /**
     * Returns null, not the input, for null or empty text. NFD splits accented letters into a base
     * letter plus combining marks, which the pattern strips, so "é" becomes "e"; Đ and đ have no
     * decomposition and are replaced by hand.
     */
    public static String removeDiacritics(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFD);
        Pattern p = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        String normalized2 = p.matcher(normalized).replaceAll("");
        return normalized2.replaceAll("Đ", "D").replaceAll("đ", "d");
    }

    /**
     * Uses the STORE_PATH preference, falling back to a CallRecorder folder at the external
     * storage root when it is unset or empty, and creates the folder if it does not exist.
     */
    public static String getStorePath(Context context) {
        SharedPreferences prefs = getDefaultPrefs(context);
        String path = prefs.getString(PrefKeys.STORE_PATH, "");
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder";
        }
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return path;
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getContactPhotoPrefs(Context context) {
        return context.getSharedPreferences("contactPhoto", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getContactPrefs(Context context) {
        return context.getSharedPreferences("contact", Context.MODE_PRIVATE);
    }

    /**
     * True only when an active network is reported and it is connected or connecting; no active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Minutes and seconds are always two digits and hours appear only when nonzero: 65000 gives
     * "01:05", 3725000 gives "1:02:05".
     */
    public static String formatDuration(long duration) {
        long seconds = (duration / 1000) % 60;
        long minutes = (duration / 60000) % 60;
        long hours = duration / 3600000;
        return (hours > 0 ? hours + ":" : "") + (minutes < 10 ? "0" + minutes : minutes + "") + ":" + (seconds < 10 ? "0" + seconds : seconds + "");
    }

    /**
     * Rebuilds both contact preference files from every phone row in the Contacts provider. Both
     * files are cleared first, so a null or empty query leaves the caches empty. Each normalized
     * number maps to its display name and, when present, photo URI; for a number in several rows
     * the last row wins. A CallDatabase name is rewritten only when one is already stored for the
     * number and differs ignoring case.
     */
    public static void syncContacts(Context context) {
        SharedPreferences nickNamePref = getContactPrefs(context);
        SharedPreferences.Editor nickNamePrefEdit = nickNamePref.edit();
        // The clear is applied at once; the same editor then collects the new entries, which are
        // applied after the loop.
        nickNamePrefEdit.clear().apply();
        SharedPreferences photoPref = getContactPhotoPrefs(context);
        SharedPreferences.Editor photoPrefEdit = photoPref.edit();
        photoPrefEdit.clear().apply();
        Uri freshPhones = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {"_id", "display_name", "data1", "photo_uri"};
        Cursor phonesCursor = context.getContentResolver().query(freshPhones, projection, null, null, null);
        if (phonesCursor == null || !phonesCursor.moveToFirst()) {
            if (phonesCursor != null) phonesCursor.close();
            return;
        }
        // Read once, since every row is normalized with the same SIM-based prefix.
        String currentPrefix = getDialingPrefix(context);
        CallDatabase db = CallDatabase.getInstance(context);
        do {
            String photo = phonesCursor.getString(phonesCursor.getColumnIndex("photo_uri"));
            int displayNameColumnIndex = phonesCursor.getColumnIndex("display_name");
            String name = phonesCursor.getString(displayNameColumnIndex);
            int columnIndex = phonesCursor.getColumnIndex("data1");
            String phone = phonesCursor.getString(columnIndex);
            String normalizedNumber = normalizePhoneNumber(phone, currentPrefix);
            if (normalizedNumber != null) {
                if (photo != null) {
                    photoPrefEdit.putString(normalizedNumber, photo);
                }
                nickNamePrefEdit.putString(normalizedNumber, name);
                String oldNickName = db.getPeopleNameByNumber(normalizedNumber);
                if (oldNickName != null && !oldNickName.equalsIgnoreCase(name)) {
                    db.updatePeopleNameByNumber(normalizedNumber, name);
                }
            }
        } while (phonesCursor.moveToNext());
        nickNamePrefEdit.apply();
        photoPrefEdit.apply();
        phonesCursor.close();
    }

    // Maps a string to a stable bucket index using prime-weighted character sums.
    public static int hashToBucket(String valueString, int numberOfBuckets) {
        int len = valueString.length();
        int primesLength = PRIMES.length;
        int hash = 0;
        for (int i = 0; i < len; i++) {
            hash += PRIMES[(len + i) % primesLength] * valueString.charAt(i);
        }
        return hash % numberOfBuckets;
    }

    public static int getColorAt(Context context, int position) {
        int normalColor = Color.GRAY;
        // The color array is found by name at runtime; when it is absent resId is 0 and gray is
        // returned.
        int resId = context.getResources().getIdentifier("mdcolor_500", "array", context.getPackageName());
        if (resId != 0) {
            TypedArray colorsNoFilter = context.getResources().obtainTypedArray(resId);
            // Gray is also returned when the entry at position holds no color.
            normalColor = colorsNoFilter.getColor(position, Color.GRAY);
            colorsNoFilter.recycle();
        }
        return normalColor;
    }

    public static int pickColorForKey(Context context, String value) {
        int normalColor = Color.GRAY;
        int resId = context.getResources().getIdentifier("mdcolor_500", "array", context.getPackageName());
        if (resId != 0) {
            TypedArray colorsNoFilter = context.getResources().obtainTypedArray(resId);
            // The same key gives the same index, so a contact keeps one color across calls.
            int index = hashToBucket(value, colorsNoFilter.length());
            normalColor = colorsNoFilter.getColor(index, Color.GRAY);
            colorsNoFilter.recycle();
        }
        return normalColor;
    }

    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // The flag only adds data to the returned info; presence is decided by whether
            // NameNotFoundException is thrown.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void sendFeedbackEmail(Context context, String address, String email) {
        // The email parameter is the mailto recipient; address only forms the subject, so "App"
        // gives "App: Feedback".
        Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", email, null));
        emailIntent.putExtra("android.intent.extra.SUBJECT", address + ": Feedback");
        context.startActivity(Intent.createChooser(emailIntent, "Feedback"));
    }

    /**
     * Lists one ContactEntry per phone row, with numbers normalized as in syncContacts and
     * excluded numbers left out; the same number can appear more than once. Returns an empty list
     * when the query fails or has no rows.
     */
    public static List<ContactEntry> getContacts(Context context) {
        ContentResolver cr = context.getContentResolver();
        List<ContactEntry> contacts = new ArrayList<>();
        Uri freshPhones = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {"_id", "display_name", "data1", "photo_uri"};
        Cursor phonesCursor = cr.query(freshPhones, projection, null, null, null);
        if (phonesCursor != null && phonesCursor.moveToFirst()) {
            String currentPrefix = getDialingPrefix(context);
            // Each stored entry ends with ';' and one is put in front, so only a whole entry
            // matches: a number inside a longer excluded entry is still listed.
            String excludedNumbers = ";" + getDefaultPrefs(context).getString("excluded_numbers", "");
            do {
                String number = phonesCursor.getString(phonesCursor.getColumnIndex("data1"));
                String normalizedNumber = normalizePhoneNumber(number, currentPrefix);
                if (!excludedNumbers.contains(";" + normalizedNumber + ";")) {
                    String photo = phonesCursor.getString(phonesCursor.getColumnIndex("photo_uri"));
                    String name = phonesCursor.getString(phonesCursor.getColumnIndex("display_name"));
                    contacts.add(new ContactEntry(normalizedNumber, name, photo));
                }
            } while (phonesCursor.moveToNext());
        }
        if (phonesCursor != null) phonesCursor.close();
        return contacts;
    }

    public static void openMarketPage(Context context, String appPackageName) {
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goMarket = new Intent("android.intent.action.VIEW", uri);
        // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
        // opens it as its own task.
        goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            // Reached when no app handles market: links; the web page intent carries none of the
            // flags above.
            context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    // Returns "+<country code>" for the SIM's country, or "" if it is not listed.
    public static String getDialingPrefix(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uppercased before the case-sensitive comparison with the array's second fields.
        String CountryID = manager.getSimCountryIso().toUpperCase();
        String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
        for (String entry : countryCodes) {
            // Each entry is read as "code,ISO"; the first entry whose trimmed second field equals
            // the SIM ISO wins.
            String[] parts = entry.split(",");
            if (parts[1].trim().equals(CountryID.trim())) {
                return "+" + parts[0];
            }
        }
        return "";
    }

    /**
     * Draws a filled circle centered in a transparent bitmap of the same size, radius half the
     * width, then draws the source with SRC_IN so only pixels inside the circle keep the image.
     * For a non-square source the circle is sized by width alone.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // This color matters only as coverage: SRC_IN keeps source pixels wherever the circle was
        // drawn.
        paint.setColor(-12434878);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
