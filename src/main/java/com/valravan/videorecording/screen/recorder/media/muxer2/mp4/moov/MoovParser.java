/*
 * Reads the XML side file that MoovWriter produces for a recording back into an Mp4MoovCache.
 * parseMoov first makes sure the file ends with a closing sample_table tag, so a file whose
 * writing stopped partway through the table still yields the sample text. It then walks the file
 * with a pull parser. Tags inside an audio or video section fill one shared MediaFormat, which
 * goes to the cache at that section's end tag, and the sample_table text goes to parseSampleTable.
 * Any exception ends parsing, and the cache keeps whatever was already set.
 */
package com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov;

import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Xml;

import com.valravan.videorecording.screen.recorder.media.util.FileUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 解析xml到moov数据
 */
public class MoovParser {

    //如果还没有sample_table结束标记，添加sample_table结束标记
    private static void appendSampleTableTag(String path) {
        RandomAccessFile raf = null;
        try {
            String endTag = FileNameUtil.toCloseTag("sample_table");
            // File positions count bytes, so the tag is measured in bytes; it is ASCII, so this
            // equals its character count.
            int len = endTag.getBytes().length;
            raf = new RandomAccessFile(path, "rw");
            // A file shorter than the tag gives a negative seek, which throws and is ignored
            // below, so nothing is appended.
            raf.seek(raf.length() - len);
            byte[] endData = new byte[len];
            raf.read(endData, 0, len);
            String endStr = new String(endData);
            MediaLog.logInfo("micr", "endStr:" + endStr);
            if (!endStr.equals(endTag)) {
                // The newline keeps the tag apart from a cut-off entry; parseMoov trims the table
                // text, so the newline does not reach the entries.
                raf.seek(raf.length());
                raf.writeBytes("\n" + endTag);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty cache, with no formats and empty tables, when no side file exists for the
     * recording.
     */
    public static Mp4MoovCache parseMoov(String fileName) {
        String xmlPath = FileNameUtil.getMoovPath(fileName);
        Mp4MoovCache cache = new Mp4MoovCache();
        if (!FileUtils.fileExists(xmlPath)) {
            return cache;
        }
        // Must run before the stream is opened, since it writes to the same file.
        appendSampleTableTag(xmlPath);
        XmlPullParser pullParser = Xml.newPullParser();
        MediaFormat format = null;
        InputStream is = null;
        try {
            is = new FileInputStream(xmlPath);
            pullParser.setInput(is, "utf-8");
            int eventType = pullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT://文档开始
                        break;
                    case XmlPullParser.START_TAG://节点开始
                        String startTag = pullParser.getName();
                        MediaLog.logInfo("micr", "startTag:" + startTag);
                        // Each audio or video start tag replaces the format being filled, so the
                        // child tags below land in that track's format.
                        if (TextUtils.equals(startTag, "audio")) {
                            format = new MediaFormat();
                        } else if (TextUtils.equals(startTag, "video")) {
                            format = new MediaFormat();
                        } else if (TextUtils.equals(startTag, MediaFormat.KEY_MIME)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so these child end tags never reach the END_TAG case.
                            if (format != null) {
                                format.setString(MediaFormat.KEY_MIME, pullParser.nextText().trim());
                            }
                        } else if (TextUtils.equals(startTag, MediaFormat.KEY_WIDTH)) {
                            if (format != null) {
                                // A non-numeric value throws NumberFormatException, which ends the
                                // whole parse through the catch below.
                                format.setInteger(MediaFormat.KEY_WIDTH, Integer.parseInt(pullParser.nextText().trim()));
                            }
                        } else if (TextUtils.equals(startTag, MediaFormat.KEY_HEIGHT)) {
                            if (format != null) {
                                format.setInteger(MediaFormat.KEY_HEIGHT, Integer.parseInt(pullParser.nextText().trim()));
                            }
                        } else if (TextUtils.equals(startTag, "sample_rate")) {
                            if (format != null) {
                                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, Integer.parseInt(pullParser.nextText().trim()));
                            }
                        } else if (TextUtils.equals(startTag, "channel_count")) {
                            if (format != null) {
                                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, Integer.parseInt(pullParser.nextText().trim()));
                            }
                        } else if (TextUtils.equals(startTag, "csd0")) {
                            if (format != null) {
                                // The XML uses csd0 and csd1, but the format keys are csd-0 and
                                // csd-1.
                                format.setByteBuffer("csd-0", decodeCsd(pullParser.nextText().trim()));
                            }
                        } else if (TextUtils.equals(startTag, "csd1")) {
                            if (format != null) {
                                format.setByteBuffer("csd-1", decodeCsd(pullParser.nextText().trim()));
                            }
                        } else if (TextUtils.equals(startTag, "sample_table")) {
                            // The whole table is one text node, which parseSampleTable splits into
                            // entries.
                            parseSampleTable(cache, pullParser.nextText().trim());
                        }
                        break;
                    case XmlPullParser.END_TAG://节点结束
                        String endTag = pullParser.getName();
                        if (TextUtils.equals(endTag, "audio")) {
                            // setAudioFormat stores null instead when a required key is missing,
                            // such as a format without csd0.
                            cache.setAudioFormat(format);
                        } else if (TextUtils.equals(endTag, "video")) {
                            cache.setVideoFormat(format);
                        }
                        break;
                }
                eventType = pullParser.next();
            }
        } catch (Exception e) {

        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        MediaLog.logInfo("micr", cache.toString());
        return cache;
    }

    /**
     * Turns text such as "1,-1," back into the bytes 1 and -1; split drops trailing empty strings,
     * so the last comma adds no byte. Blank middle entries stay 0, and values outside -128..127
     * throw out to parseMoov.
     */
    private static ByteBuffer decodeCsd(String str) {
        ByteBuffer buf = null;
        String[] datas = str.split(",");
        if (datas.length > 0) {
            byte[] csd = new byte[datas.length];
            for (int i = 0; i < csd.length; i++) {
                String str2 = datas[i];
                if (!TextUtils.isEmpty(str2)) {
                    csd[i] = Byte.parseByte(str2);
                }
            }
            buf = ByteBuffer.wrap(csd);
        }
        return buf;
    }

    /*
     * 每一项格式为: 类型,大小,与同类型上一帧的时间差[,1表示关键帧]
     * 类型为1的项放入音频表，其余放入视频表
     * 时间按类型分别累加，offset按所有帧的大小累加
     */
    private static void parseSampleTable(Mp4MoovCache cache, String str) {
        // The limit -1 keeps what follows the final ';': empty when the list was written whole,
        // or an entry cut short when writing stopped. Either way it is blanked, which ends the loop.
        String[] datas = str.split(";", -1);
        if (datas.length > 0) {
            datas[datas.length - 1] = "";//最后一项是无效项
            // Running totals: the time of each track, and a byte offset summed over samples of
            // both tracks.
            long lastVideoTimeUs = 0;
            long lastAudioTimeUs = 0;
            long lastPresentationTimeUs = 0;
            List<Mp4MoovCache.SampleEntry> audioSampleTable = new ArrayList<>();
            List<Mp4MoovCache.SampleEntry> videoSampleTable = new ArrayList<>();
            // Example: "0,100,0,1;1,20,0;0,50,33333;" gives three entries and a blank. The entries
            // get offsets 0, 100 and 120, and times 0, 0 and 33333, since the first and third
            // share type 0. The blank ends the loop.
            for (String str2 : datas) {
                str2 = str2.trim();
                String[] strs = str2.split(",");
                // Fewer than three fields ends the table instead of skipping the entry, so nothing
                // after a short entry is read.
                if (strs.length < 3) {
                    break;
                }
                try {
                    Mp4MoovCache.SampleEntry entry = new Mp4MoovCache.SampleEntry();
                    // The offset is taken before this sample's size is added, so it is the total
                    // size of all earlier samples.
                    entry.offset = lastPresentationTimeUs;
                    entry.size = Integer.parseInt(strs[1]);
                    // With only three fields, sync stays false.
                    if (strs.length == 4) {
                        entry.sync = Integer.parseInt(strs[3]) == 1;
                    }
                    boolean isAudio = Integer.parseInt(strs[0]) == 1;
                    if (isAudio) {
                        entry.time = lastAudioTimeUs + Long.parseLong(strs[2]);
                        lastAudioTimeUs = entry.time;
                        audioSampleTable.add(entry);
                    } else {
                        entry.time = lastVideoTimeUs + Long.parseLong(strs[2]);
                        lastVideoTimeUs = entry.time;
                        videoSampleTable.add(entry);
                    }
                    lastPresentationTimeUs += entry.size;
                } catch (Exception e) {
                    break;
                }
            }
            // Tables are replaced even when empty, for example when the text held no complete
            // entry.
            cache.setAudioSampleTable(audioSampleTable);
            cache.setVideoSampleTable(videoSampleTable);
        }
    }
}
