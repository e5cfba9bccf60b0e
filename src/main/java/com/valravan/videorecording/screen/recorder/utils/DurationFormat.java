/*
 * Formats and parses durations as text such as "01:02:03" through the java.text.Format API. Parsed
 * values are scaled up by 1000 by toStored, and formatted values are scaled down by fromStored, so
 * the two directions agree. The scaling applies only for the MS unit.
 */
package com.valravan.videorecording.screen.recorder.utils;

import com.valravan.videorecording.screen.recorder.config.FeatureFlags;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class DurationFormat extends Format {
    private DurationUnit unit = DurationUnit.MS;

    public DurationFormat(DurationUnit unit) {
        this.unit = unit;
    }

    @Override
    public Object parseObject(String s, ParsePosition parsePosition) {
        // Parts are read from right to left with a factor that grows by 60 each time. For example,
        // "1:02:03" gives 3 + 2×60 + 1×3600 = 3723, which is stored as 3723000. The index counts
        // only digit characters, not colons, so it comes to 5 here. Input of only colons splits
        // into no parts and sets the error index to 0.
        String[] parts = s.split(":");
        if (parts.length <= 0) {
            parsePosition.setErrorIndex(0);
            return null;
        }
        long duration = 0;
        long factor = 1;
        int index = 0;
        try {
            for (int i = parts.length - 1; i >= 0; --i) {
                duration += factor * Long.parseLong(parts[i]);
                factor *= 60;
                index += parts[i].length();
            }
            parsePosition.setIndex(index);
            return toStored(duration, unit);
        } catch (NumberFormatException e) {
            // On a non-numeric part, the error index is the number of characters read from the
            // right before that part.
            if (FeatureFlags.recorderFlagA)
                e.printStackTrace();
            parsePosition.setErrorIndex(index);
            return null;
        }
    }



    private static long toStored(long ms, DurationUnit u) {
        return DurationUnit.MS.equals(u) ? ms * 1000 : ms;
    }

    private static long fromStored(long stored, DurationUnit u) {
        return DurationUnit.MS.equals(u) ? stored / 1000 : stored;
    }

    @Override
    public StringBuffer format(Object o, StringBuffer stringBuffer, FieldPosition fieldPosition) {
        // Input that is not a Number leaves the buffer unchanged.
        return (o instanceof Number) ? appendDuration(((Number) o).longValue(), stringBuffer) : stringBuffer;
    }

    /**
     * After dividing by 1000, 3723000 becomes 3723 seconds and prints as "01:02:03". The hours
     * field appears only when it is above 0, so 62000 prints as "01:02".
     */
    private StringBuffer appendDuration(long l, StringBuffer stringBuffer) {
        l = fromStored(l, unit);

        final long hours = (l / 3600);
        final long minutes = (l / 60) % 60;
        final long secs = l % 60;
        if (hours > 0) {
            if (hours < 10) {
                stringBuffer.append('0');
            }
            stringBuffer.append(hours);
            stringBuffer.append(":");
        }
        if (minutes < 10) {
            stringBuffer.append('0');
        }
        stringBuffer.append(minutes);
        stringBuffer.append(":");
        if (secs < 10) {
            stringBuffer.append('0');
        }
        stringBuffer.append(secs);
        return stringBuffer;
    }


    public enum DurationUnit {
        MS
    }
}
