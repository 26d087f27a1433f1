/*
 * Helpers for content access and token handling. parseOpenMode turns a short mode string into
 * ParcelFileDescriptor flags. resolveToken unwraps a prefixed token in two decoding passes with
 * TokenHelper and checks a timestamp between them.
 */
package app.util;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import app.token.TokenHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TokenUtils {

    public static final class ExpiredException extends Exception {
    }

    /**
     * Both "w" and "wt" truncate, "wa" appends, "rw" creates without truncating and "rwt" does
     * both; any other string, null included, throws IllegalArgumentException.
     */
    public static int parseOpenMode(String mode) {
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE |
                    ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE |
                    ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Invalid mode: " + mode);
        }
    }

    /**
     * Токен начинается с "DP"; первые 12 символов расшифровки — метка времени,
     * токен старше 3 часов считается просроченным.
     */
    public static String resolveToken(Context context, String key, String token) throws ExpiredException, ParseException {
        // Tokens without the prefix give null instead of an exception, so callers must handle a
        // null result.
        if (!token.startsWith("DP")) {
            return null;
        }
        TokenHelper helper = new TokenHelper(context);
        String decoded = helper.decode(
                token.substring(2), TokenHelper.deriveKey(key));


        // The timestamp format has no time zone, so it is read in the device's default zone, the
        // same zone Calendar.getInstance uses for the cutoff.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
        // A first decode result shorter than 12 characters makes substring throw
        // StringIndexOutOfBoundsException; text that does not match the format makes parse throw
        // ParseException.
        String timestamp = decoded.substring(0, 12);
        Date date = dateFormat.parse(timestamp);
        Calendar instance = Calendar.getInstance();
        // The cutoff is now minus three hours: at 14:00 the cutoff is 11:00, so a timestamp of
        // 10:59 throws while one of 11:30 passes.
        instance.add(Calendar.HOUR, -3);
        if (instance.getTime().after(date)) {
            throw new ExpiredException();
        }
        // The second pass decodes the rest of the text with a key derived from the timestamp
        // string, so the payload depends on the exact 12 characters parsed above.
        return helper.decode(
                decoded.substring(12), TokenHelper.deriveKey(timestamp));
    }
}
