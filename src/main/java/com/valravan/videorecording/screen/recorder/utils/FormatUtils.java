/*
 * Static helpers that turn numbers into display text and check or clean strings. They convert
 * sizes to megabytes, trim zero decimals, abbreviate large counts with K, M or B, validate email
 * syntax and remove angle brackets.
 */
package com.valravan.videorecording.screen.recorder.utils;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 一些有关格式化和转换相关的处理
 */
public class FormatUtils {

    /**
     * 格式化byte数据
     *
     * @param bytes The number of bytes.
     * @return The formatted string.
     */
    public static String formatMb(long bytes) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Divides by 1048576 and keeps two decimals; for example, 1572864 bytes gives "1.50".
        return df.format((double) bytes / (1024 * 1024));
    }

    public static String formatTrimmedFloat(float value) {
        // The value is rounded to hundredths first: 3.0 gives "3", 2.5 gives "2.5" and 1.234 gives
        // "1.23".
        int v = (int) Math.round(value * 100.0);
        if (v % 100 == 0) {
            return String.valueOf(v / 100);
        } else if (v % 10 == 0) {
            return (v / 100) + "." + ((v / 10) % 10);
        } else {
            return String.format(Locale.US, "%.2f", (float) v / 100);
        }
    }

    /**
     * 邮件校验
     *
     * @param emailAddress The email address to be validated.
     * @return True if the email address is valid, otherwise false.
     */
    public static boolean isValidEmail(String emailAddress) {
        // The local part is word characters, optionally joined by single '-' or '.'. The domain is
        // alphanumeric segments joined by '.' or '-' and must end in a dot segment. The pattern is
        // compiled on every call.
        String regEx = "^\\w+((-\\w+)|(\\.\\w+))*@[A-Za-z0-9]+(([.-])[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(emailAddress);
        return m.matches();
    }

    /**
     * 去掉尖括号字符
     *
     * @param input The string to be stripped.
     * @return The stripped input string.
     */
    public static String stripAngleBrackets(String input) {
        String regEx = "[<>]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(input);
        return m.replaceAll("");
    }

    public static String formatOneDecimal(float value) {
        return formatAbbreviated(value, 1, "%.1f");
    }

    /**
     * 格式化number输出
     */
    public static String formatAbbreviated(float value, int precision, String formatPattern) {
        int suffixIndex = 0;
        boolean hasSuffix = false;
        // Only values above 10000 are scaled, so 9999 stays "9999" while 12345 becomes 12.345 with
        // suffix index 1.
        while (value > 10 * 1000) {
            value /= 1000;
            hasSuffix = true;
            suffixIndex += 1;
        }
        if (suffixIndex > 0) {
            // The rounding step is 10×precision, not a power of ten. For precision 1, 12.345
            // becomes round(123.45)/10 = 12.3, which prints as "12.3K".
            value = (float) Math.round(value * (10 * precision)) / (10f * precision);
        }

        String s = "";
        // Whole values print without decimals; values with a fraction use formatPattern.
        if (value * (10 * precision) % (10 * precision) != 0) {
            s += String.format(Locale.US, formatPattern, value);
        } else {
            s += (int) value;
        }

        // Suffix indexes above 3 get no suffix letter.
        if (hasSuffix) {
            if (suffixIndex == 1) {
                s += "K";
            } else if (suffixIndex == 2) {
                s += "M";
            } else if (suffixIndex == 3) {
                s += "B";
            }
        }

        return s;
    }
}
