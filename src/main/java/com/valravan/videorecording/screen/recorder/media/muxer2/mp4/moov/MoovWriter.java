/*
 * Records the track formats and one text entry per encoded sample into the XML side file next to a
 * recording. A SAX TransformerHandler serializes the events into a BufferedWriter on that file.
 * The call order is the constructor, which opens the file and starts the document, then the format
 * writes, then writeSample for each sample (the first one opens sample_table), and finally finish
 * to close the table and the file. Output is flushed at most once per 5 seconds of presentation
 * time, so a recording cut off early still leaves most entries on disk for MoovParser. If the file
 * or handler cannot be created, every write does nothing, and SAX and IO errors are swallowed
 * throughout.
 */
package com.valravan.videorecording.screen.recorder.media.muxer2.mp4.moov;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.util.FileUtils;
import com.valravan.videorecording.screen.recorder.media.util.MediaFormatUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;

//视频moov信息记录器
public class MoovWriter {

    /**
     * A BufferedWriter whose close never throws: it closes both itself and the wrapped writer and
     * ignores any IOException.
     */
    private static class MoovFileWriter extends BufferedWriter {

        private Writer out;

        /**
         * Returns null when the file cannot be created, and the constructor checks for this before
         * building the handler.
         */
        static MoovFileWriter open(File logFile) {
            try {
                Writer writer = new FileWriter(logFile);
                return new MoovFileWriter(writer);
            } catch (Exception e) {

            }
            return null;
        }

        private MoovFileWriter(Writer out) {
            super(out);
            this.out = out;
        }

        @Override
        public void close() {
            try {
                super.close();
            } catch (IOException e) {

            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e2) {

            }
        }
    }

    private File moovFile;
    private MoovFileWriter writer;
    private TransformerHandler handler;
    /**
     * Makes writeSample open sample_table only once, and lets finish close it only if it was
     * opened.
     */
    private boolean sampleTableOpen = false;
    /**
     * Previous presentation time of each track; writeSample stores the difference, and MoovParser
     * adds those differences back up from zero.
     */
    private long lastVideoTimeUs;
    private long lastAudioTimeUs;
    /**
     * With -1, the first flush happens once presentation time reaches 5,000,000 us: 5,000,000 -
     * (-1) exceeds the limit, but 4,999,999 + 1 does not.
     */
    private long lastFlushTimeUs = -1;//上一次写入文件时的时间戳

    public MoovWriter(String videoPath) {
        moovFile = new File(FileNameUtil.getMoovPath(videoPath));
        // FileWriter does not create directories, so the .moov folder is made first.
        FileUtils.ensureDirectory(moovFile.getParent());
        writer = MoovFileWriter.open(moovFile);
        if (writer != null) {
            try {
                SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
                handler = factory.newTransformerHandler();
                Transformer t = handler.getTransformer();
                // No indent: an indenting serializer holds a text until the next tag, so the
                // sample entries would reach the file only at finish, never at a flush.
                t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                // Serialized XML goes into the buffered writer, so flushWriter pushes it to the
                // file.
                handler.setResult(new StreamResult(writer));
                startDocument();
            } catch (Exception e) {

            }
        }
        // Starting at zero makes each track's first delta equal to its full presentation time;
        // video at 1000 and 34333 us gives deltas 1000 and 33333, which the parser sums back to
        // the same times.
        lastVideoTimeUs = 0;
        lastAudioTimeUs = 0;
    }

    /**
     * Must be the last call; it closes sample_table only if a sample was written, then ends the
     * document and closes the file.
     */
    public void finish() {
        if (sampleTableOpen) {
            sampleTableOpen = false;
            endElement("sample_table");
        }
        endDocument();
        if (writer != null) {
            writer.close();
        }
    }

    /**
     * Writes the audio section using the element names MoovParser looks for.
     */
    public void writeAudioFormat(MediaFormat format) {
        if (format != null) {
            startElement("audio");
            startElement(MediaFormat.KEY_MIME);
            writeText(format.getString(MediaFormat.KEY_MIME));
            endElement(MediaFormat.KEY_MIME);
            startElement("sample_rate");
            writeText(format.getInteger(MediaFormat.KEY_SAMPLE_RATE) + "");
            endElement("sample_rate");
            startElement("channel_count");
            writeText(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) + "");
            endElement("channel_count");
            writeCodecSpecific(MediaFormatUtils.getByteBuffer(format, "csd-0"), MediaFormatUtils.getByteBuffer(format, "csd-1"));
            endElement("audio");
        }
    }

    public void writeVideoFormat(MediaFormat format) {
        if (format != null) {
            startElement("video");
            startElement(MediaFormat.KEY_MIME);
            writeText(format.getString(MediaFormat.KEY_MIME));
            endElement(MediaFormat.KEY_MIME);
            startElement(MediaFormat.KEY_WIDTH);
            writeText(format.getInteger(MediaFormat.KEY_WIDTH) + "");
            endElement(MediaFormat.KEY_WIDTH);
            startElement(MediaFormat.KEY_HEIGHT);
            writeText(format.getInteger(MediaFormat.KEY_HEIGHT) + "");
            endElement(MediaFormat.KEY_HEIGHT);
            writeCodecSpecific(MediaFormatUtils.getByteBuffer(format, "csd-0"), MediaFormatUtils.getByteBuffer(format, "csd-1"));
            endElement("video");
        }
    }

    /**
     * Appends one entry to the sample_table text; only the size, timing and key-frame flag are
     * kept, not the sample bytes.
     */
    public void writeSample(boolean isVideo, MediaCodec.BufferInfo sample) {
        if (!sampleTableOpen) {
            sampleTableOpen = true;
            startElement("sample_table");
        }

        //每隔5秒把缓冲内容写入文件
        if (sample.presentationTimeUs - lastFlushTimeUs > 5 * 1000 * 1000) {
            flushWriter();
            // The flush time moves only when a flush happens, so flushes are more than 5 s of
            // presentation time apart.
            lastFlushTimeUs = sample.presentationTimeUs;
        }

        long timestampUs;
        if (isVideo) {
            timestampUs = sample.presentationTimeUs - lastVideoTimeUs;
            lastVideoTimeUs = sample.presentationTimeUs;
        } else {
            timestampUs = sample.presentationTimeUs - lastAudioTimeUs;
            lastAudioTimeUs = sample.presentationTimeUs;
        }
        boolean sync = (sample.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
        StringBuilder builder = new StringBuilder();
        // Example: a 4096-byte video key frame that comes 1000 us after the previous video sample
        // is written as "1,4096,1000,1;".
        builder.append(isVideo ? 1 : 0).append(",");
        builder.append(sample.size).append(",");
        builder.append(timestampUs);
        if (sync) {//关键帧标记
            builder.append(",1");
        }
        // Entries are joined only by ';', which MoovParser splits on; the final ';' leaves an
        // empty piece that the parser discards.
        builder.append(";");
        writeText(builder.toString());
    }

    /**
     * A missing buffer is skipped, so MoovParser leaves that key unset, and Mp4MoovCache rejects
     * an audio format without csd-0 or a video format without both.
     */
    private void writeCodecSpecific(ByteBuffer csd0, ByteBuffer csd1) {
        if (csd0 != null) {
            startElement("csd0");
            writeText(bufferToCsv(csd0));
            endElement("csd0");
        }

        if (csd1 != null) {
            startElement("csd1");
            writeText(bufferToCsv(csd1));
            endElement("csd1");
        }
    }

    private void flushWriter() {
        try {
            if (writer != null) {
                writer.flush();
            }
        } catch (IOException e) {

        }
    }

    /**
     * Does nothing when the handler could not be created; SAX errors are ignored.
     */
    private void startElement(String name) {
        try {
            if (handler != null) {
                handler.startElement("", "", name, null);
            }
        } catch (SAXException e) {

        }
    }

    private void endElement(String name) {
        try {
            if (handler != null) {
                handler.endElement("", "", name);
            }
        } catch (SAXException e) {

        }
    }

    private void writeText(String text) {
        try {
            if (handler != null) {
                char[] chars = text.toCharArray();
                handler.characters(chars, 0, chars.length);
            }
        } catch (SAXException e) {

        }
    }

    private void startDocument() {
        try {
            if (handler != null) {
                handler.startDocument();
            }
        } catch (SAXException e) {

        }
    }

    private void endDocument() {
        try {
            if (handler != null) {
                handler.endDocument();
            }
        } catch (SAXException e) {

        }
    }

    /**
     * Reads from position to limit with absolute gets, so the format's buffer position is
     * unchanged; bytes are written signed with a trailing comma, so 1 and -1 give "1,-1,".
     */
    private static String bufferToCsv(ByteBuffer buffer) {
        StringBuilder builder = new StringBuilder("");
        int position = buffer.position();
        int size = buffer.limit();
        for (int i = position; i < size; i++) {
            builder.append(buffer.get(i)).append(",");
        }
        return builder.toString();
    }
}
