/*
 * Reads the app's bundled XML resources that list recording options: supported resolutions, bit
 * rates, frame rates, and preset profiles keyed by number. Each static method opens its own
 * resource through the application context and walks pull-parser events in a single loop, reading
 * child element text with nextText and parseInt. Resolution and profile values are held in running
 * variables and committed only when the enclosing Resolution or Param end tag arrives. On an XML
 * or I/O error the stack trace is printed and whatever was collected so far is returned; the
 * methods share no state and can be called in any order.
 */
package com.valravan.videorecording.screen.recorder.media;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.screenshot.REC.screen.recorder.free.durecorder.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaRecordParamsParser {

    /**
     * Returns (width, height) pairs in document order, keeping duplicates. Width and height are
     * not reset between Resolution elements, so one that lacks a child reuses the previous
     * element's value, or 0 for the first element.
     */
    public static List<android.support.v4.util.Pair<Integer, Integer>> parseSupportResolutions() {
        Logger.info("MediaRecordParamsParser", "parse support resolutions");
        List<android.support.v4.util.Pair<Integer, Integer>> supportResolutions = new ArrayList<>();

        Context context = DuRecorderApplication.getAppContext();
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(R.xml.mrp_support_resolutions);

        try {
            // Moves from the initial document-start state to the first event after it, so the loop
            // begins on real content.
            parser.next();

            int eventType = parser.getEventType();
            int width = 0;
            int height = 0;

            // Each pass handles the current event and then advances exactly once with next() at
            // the bottom.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        // do nothing
                        break;
                    }

                    case XmlPullParser.START_TAG: {
                        String tag = parser.getName();
                        Logger.info("MediaRecordParamsParser", "start_tag:" + tag);
                        if (TextUtils.equals(tag, "Width")) {
                            // nextText leaves the parser on the Width end tag, so the next() at
                            // the bottom of the loop steps past it and the END_TAG branch never
                            // sees it. A non-numeric value throws NumberFormatException, which the
                            // catch below does not cover, so it reaches the caller.
                            String textValue = parser.nextText();
                            width = Integer.parseInt(textValue.trim());
                        } else if (TextUtils.equals(tag, "Height")) {
                            String textValue = parser.nextText();
                            height = Integer.parseInt(textValue.trim());
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        String tag = parser.getName();
                        // Example:
                        // <Resolution><Width>1280</Width><Height>720</Height></Resolution> adds
                        // the pair (1280, 720) here.
                        if (TextUtils.equals(tag, "Resolution")) {
                            Logger.info("MediaRecordParamsParser", "Resolution :" + width + " * " + height);
                            supportResolutions.add(new android.support.v4.util.Pair<Integer, Integer>(width, height));
                        }
                        break;
                    }
                }
                Logger.info("MediaRecordParamsParser", "\n");
                eventType = parser.next();
            }

            parser.close();

        } catch (XmlPullParserException | IOException e) {
            // The list keeps the entries already added, so a failure part way through yields a
            // partial list rather than an exception.
            e.printStackTrace();
        }
        return supportResolutions;
    }

    /**
     * Collects the text of every BitRate element in document order, wherever it sits in the tree;
     * other tags are ignored and duplicates are kept.
     */
    public static List<Integer> parseSupportBitrates() {
        List<Integer> supportBitRates = new ArrayList<>();

        Context context = DuRecorderApplication.getAppContext();
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(R.xml.mrp_support_bitrates);

        try {
            parser.next();

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG: {
                        String tag = parser.getName();
                        Logger.info("MediaRecordParamsParser", "start_tag:" + tag);
                        if (TextUtils.equals(tag, "BitRate")) {
                            String textValue = parser.nextText();
                            int bitRate = Integer.parseInt(textValue.trim());
                            supportBitRates.add(bitRate);

                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        break;
                    }
                }
                Logger.info("MediaRecordParamsParser", "\n");
                eventType = parser.next();
            }
            parser.close();
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return supportBitRates;
    }

    /**
     * Same scan as parseSupportBitrates, collecting FrameRate element values from the frame-rate
     * resource.
     */
    public static List<Integer> parseSupportFrameRates() {
        List<Integer> supportFrameRates = new ArrayList<>();

        Context context = DuRecorderApplication.getAppContext();
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(R.xml.mrp_support_framerates);

        try {
            parser.next();

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG: {
                        String tag = parser.getName();
                        Logger.info("MediaRecordParamsParser", "start_tag:" + tag);
                        if (TextUtils.equals(tag, "FrameRate")) {
                            String textValue = parser.nextText();
                            int frameRate = Integer.parseInt(textValue.trim());
                            supportFrameRates.add(frameRate);

                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        break;
                    }
                }
                Logger.info("MediaRecordParamsParser", "\n");
                eventType = parser.next();
            }

            parser.close();

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return supportFrameRates;
    }

    /**
     * Builds one profile per Param element, keyed by the integer in its first attribute, whatever
     * that attribute is named. Child values persist across Param elements, so a Param missing a
     * child inherits the previous profile's value; a repeated id replaces the earlier entry
     * because HashMap.put overwrites.
     */
    public static Map<Integer, MediaRecordParams.ProfileEntry> parseAutoParams() {

        Map<Integer, MediaRecordParams.ProfileEntry> autoParams = new HashMap<>();

        Context context = DuRecorderApplication.getAppContext();
        Resources resources = context.getResources();
        XmlResourceParser parser = resources.getXml(R.xml.mrp_auto_params);

        try {
            parser.next();

            int eventType = parser.getEventType();
            int id = 0;
            int width = 0;
            int height = 0;
            int bitRate = 0;
            int frameRate = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        // do nothing
                        break;
                    }

                    case XmlPullParser.START_TAG: {
                        String tag = parser.getName();
                        Logger.info("MediaRecordParamsParser", "start_tag:" + tag);
                        if (TextUtils.equals(tag, "Width")) {
                            String textValue = parser.nextText();
                            width = Integer.parseInt(textValue.trim());
                        } else if (TextUtils.equals(tag, "Height")) {
                            String textValue = parser.nextText();
                            height = Integer.parseInt(textValue.trim());
                        } else if (TextUtils.equals(tag, "BitRate")) {
                            String textValue = parser.nextText();
                            bitRate = Integer.parseInt(textValue.trim());
                        } else if (TextUtils.equals(tag, "FrameRate")) {
                            String textValue = parser.nextText();
                            frameRate = Integer.parseInt(textValue.trim());
                        } else if (TextUtils.equals(tag, "Param")) {
                            // Reads attribute index 0 rather than looking it up by name; parsing
                            // fails with a runtime exception if that attribute is missing or not
                            // numeric, and the catch below does not cover it.
                            id = Integer.parseInt(parser.getAttributeValue(0));
                            Logger.info("MediaRecordParamsParser", "id:" + id);
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        String tag = parser.getName();
                        if (TextUtils.equals(tag, "Param")) {
                            Logger.info("MediaRecordParamsParser", "resolution:" + width + " * " + height +
                                    " ,bitRate:" + bitRate +
                                    " frameRate:" + frameRate);

                            // Example: <Param id="1"> with Width 1280, Height 720, BitRate 4000000
                            // and FrameRate 30 maps 1 to a profile of (1280, 720), 4000000, 30.
                            MediaRecordParams.ProfileEntry profile = new MediaRecordParams.ProfileEntry(
                                    new android.support.v4.util.Pair<Integer, Integer>(width, height),
                                    bitRate,
                                    frameRate);
                            autoParams.put(id, profile);
                        }
                        break;
                    }
                }

                Logger.info("MediaRecordParamsParser", "\n");
                eventType = parser.next();
            }
            parser.close();

            Logger.info("MediaRecordParamsParser", "auto params size:" + autoParams.size());
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return autoParams;
    }
}
