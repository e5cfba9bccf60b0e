/*
 * Finds an AudioRecord setup the device accepts by trial. It walks audio sources, PCM encodings,
 * sample rates and mono or stereo masks in a fixed order, building an AudioRecordWrapper for each
 * combination until one reports STATE_INITIALIZED. findAudioRecord limits the search to the rates
 * and channel counts the caller lists. getAvailableAudioRecord first tries one requested pair on
 * every source, then falls back to every other table combination. The chosen record is started
 * once as a check and stopped again unless the caller asked for recording; if it fails to start,
 * it is released.
 */
package com.valravan.videorecording.screen.recorder.media.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public class AudioRecordFactory {
    /**
     * The source loop is outermost, so every rate and mask is tried on one source before the next
     * source is used.
     */
    private static final int[] SOURCES = new int[]{
            MediaRecorder.AudioSource.MIC
            ,MediaRecorder.AudioSource.DEFAULT
            ,MediaRecorder.AudioSource.CAMCORDER
            ,MediaRecorder.AudioSource.VOICE_COMMUNICATION
            ,MediaRecorder.AudioSource.VOICE_RECOGNITION
    };
    /**
     * Preference order for rates; 44100 is tried first and is also the default in
     * getAvailableAudioRecord when no positive rate is given.
     */
    private static final int[] SAMPLE_RATES = new int[]{44100, 32000, 16000, 22050, 11025, 8000, 48000, 47250};
    private static final int[] ENCODINGS = new int[]{AudioFormat.ENCODING_PCM_16BIT};
    /**
     * CHANNEL_MASKS[0], mono, is what a channel count below 1 becomes in both public methods.
     */
    private static final int[] CHANNEL_MASKS = new int[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};

    /**
     * Keeps the order of first and drops the tail when not full; a value repeated in second is
     * added only once.
     */
    private static int[] intersect(int[] first, int[] second) {
        // Sized to the shorter array; the result cannot exceed it because each first array passed
        // here has no repeated value. Example: first {44100, 32000, 16000} and second {16000,
        // 44100} give {44100, 16000}, in the order of first.
        int[] intersect = new int[Math.min(first.length, second.length)];
        int index = 0;
        for (int i = 0; i < first.length; i += 1) {
            for (int j = 0; j < second.length; j += 1) {
                if (first[i] == second[j]) {
                    intersect[index++] = first[i];
                    break;
                }
            }
        }
        // Trims to the number of matches; an empty result means the arrays share no value.
        if (index != intersect.length) {
            intersect = Arrays.copyOf(intersect, index);
        }
        return intersect;
    }

    public static AudioRecordWrapper findAudioRecord(int[] sampleRates, int[] channelCounts, int bufferSize, boolean startRecording) {
        // Null or empty inputs are rejected before any AudioRecord is built.
        if (null == sampleRates || sampleRates.length <= 0 || null == channelCounts || channelCounts.length <= 0) {
            logMessage("Request AudioRecord parameters error!");
            return null;
        }

        int[] channelMasks = new int[channelCounts.length];
        for (int i = 0; i < channelCounts.length; ++i) {
            // Counts below 1 and exactly 1 become mono, anything above 1 stereo, so {0, 2} becomes
            // {MONO, STEREO}.
            channelMasks[i] = channelCounts[i] < 1 ? CHANNEL_MASKS[0] : (channelCounts[i] == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        }

        // Rate order comes from SAMPLE_RATES, not the caller: asking for {8000, 44100} still tries
        // 44100 first. A rate missing from the table, such as 96000, is dropped.
        int[] usableRates = intersect(SAMPLE_RATES, sampleRates);
        int[] usableMasks = intersect(CHANNEL_MASKS, channelMasks);
        if (usableRates.length <= 0 || usableMasks.length <= 0) {
            logMessage("Check AudioRecord parameters failed!");
            return null;
        }

        AudioRecordWrapper instance = null;
        // The nested loops stop at the first initialized record. Each break leaves only one level,
        // so the null check is repeated at every level.
        for (int source : SOURCES) {
            for (int format : ENCODINGS) {
                for (int rate : usableRates) {
                    for (int config : usableMasks) {
                        instance = tryCreateAudioRecord(source, rate, config, format, bufferSize);
                        if (null != instance) {
                            break;
                        }
                    }
                    if (null != instance) {
                        break;
                    }
                }

                if (null != instance) {
                    break;
                }
            }
            if (null != instance) {
                break;
            }
        }

        if (null != instance) {
            try {
                // The record is started even when startRecording is false, as a check that
                // recording really begins. It is then stopped again, so the caller gets a record
                // that is initialized but idle.
                instance.startRecording();
                if (instance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    if (!startRecording) {
                        instance.stop();
                    }
                    logMessage("Start AudioRecord successfully!");
                    return instance;
                }
            } catch (Exception e) {
                logMessage("Start AudioRecord failed! error:" + e.getMessage());
            }

            // Reached when starting threw or the state never became RECORDSTATE_RECORDING.
            // Releasing frees the native recorder and lowers the wrapper count.
            instance.release();
            logMessage("Start AudioRecord failed!");
        }
        return null;
    }

    public static AudioRecordWrapper getAvailableAudioRecord(int sampleRate, int channels, int bufferSize, boolean startRecording) {
        logMessage("getAvailableAudioRecord sr:" + sampleRate + " channel:" + channels + " bufSize:" + bufferSize + " startRecord:" + startRecording);
        AudioRecordWrapper instance = null;
        int chanelConfig =  -1;
        // When a positive value is given, a non-positive rate becomes 44100 and a channel count
        // below 1 becomes mono. When neither value is positive, this pass is skipped and
        // chanelConfig stays -1, so the fallback below tries every table combination.
        if (sampleRate > 0 || channels > 0) {
            if (sampleRate <= 0) {
                sampleRate = SAMPLE_RATES[0];
            }
            if (channels < 1) {
                chanelConfig = CHANNEL_MASKS[0];
            } else {
                chanelConfig = (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
            }
            for (int source : SOURCES) {
                for (int format : ENCODINGS) {
                    instance = tryCreateAudioRecord(source, sampleRate, chanelConfig, format, bufferSize);
                    if (null != instance) {
                        break;
                    }
                }
                if (null != instance) {
                    break;
                }
            }
        }

        if (null == instance) {
            logMessage("Construct requested AudioRecord failed, try other configurations.");
            for (int source : SOURCES) {
                for (int audioFormat : ENCODINGS) {
                    for (int rate : SAMPLE_RATES) {
                        for (int channel : CHANNEL_MASKS) {
                            // Skips only the exact pair the first pass already tried on every
                            // source. If the requested rate is not in SAMPLE_RATES, nothing
                            // matches here and nothing is skipped.
                            if (rate == sampleRate && channel == chanelConfig) {
                                continue;
                            }
                            instance = tryCreateAudioRecord(source, rate, channel, audioFormat, bufferSize);
                            if (null != instance) {
                                break;
                            }
                        }

                        if (null != instance) {
                            break;
                        }
                    }
                    if (null != instance) {
                        break;
                    }
                }
                if (null != instance) {
                    break;
                }
            }
        }

        if (null != instance) {
            try {
                // Same start-then-stop check as in findAudioRecord, so both methods return an
                // instance in the same state.
                instance.startRecording();
                if (instance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    if (!startRecording) {
                        instance.stop();
                    }
                    logMessage("Start AudioRecord successfully!");
                    return instance;
                }
            } catch (Exception e) {
                logMessage("Start AudioRecord failed! error:" + e.getMessage() );
            }

            instance.release();
            logMessage("Start AudioRecord failed!");
        }
        return null;
    }

    /**
     * Returns null when the minimum buffer size is negative, when construction throws, or when the
     * record does not reach STATE_INITIALIZED.
     */
    private static AudioRecordWrapper tryCreateAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
        AudioRecordWrapper wrapper = null;
        try {
            int minSize = AudioRecordWrapper.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
            // A negative value is an AudioRecord error code, returned for combinations the device
            // cannot open.
            if (minSize >= 0) {
                // A non-positive request uses the minimum as is, and a request at or above the
                // minimum is kept. A smaller request is raised past the minimum and then doubled.
                // Example: request 1000 with minimum 3584 gives coef 3, then 1000 * 4 = 4000, then
                // 8000 bytes.
                if (bufferSizeInBytes <= 0) {
                    bufferSizeInBytes = minSize;
                } else if (bufferSizeInBytes < minSize) {
                    int coef = minSize / bufferSizeInBytes;
                    bufferSizeInBytes *= coef + 1;
                    bufferSizeInBytes *= 2;
                }
                wrapper = new AudioRecordWrapper(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
            } else
                logMessage("Get AudioRecord min buffer size failed! <source:" + audioSource + " sr:" + sampleRateInHz + " af:" + audioFormat + " channel:" + channelConfig + " bufSize:" + bufferSizeInBytes + ">");
        } catch (Exception e) {
            wrapper = null;
            logMessage("Construct AudioRecord failed! err:" + e.getMessage() + " <source:" + audioSource + " sr:" + sampleRateInHz + " af:" + audioFormat + " channel:" + channelConfig + " bufSize:" + bufferSizeInBytes + ">");
        }

        if (null != wrapper) {
            // A constructor that does not throw can still leave the record uninitialized, so the
            // state is checked and such a record is released at once.
            if (wrapper.getState() == AudioRecord.STATE_INITIALIZED) {
                logMessage("Construct AudioRecord successfully! <source:" + audioSource + " sr:" + sampleRateInHz + " af:" + audioFormat + " channel:" + channelConfig + " bufSize:" + bufferSizeInBytes + ">");
            } else {
                logMessage("Construct AudioRecord failed! <source:" + audioSource + " sr:" + sampleRateInHz + " af:" + audioFormat + " channel:" + channelConfig + " bufSize:" + bufferSizeInBytes + ">");
                wrapper.release();
                wrapper = null;
            }
        }
        return wrapper;
    }

    private static void logMessage(String message) {
        MediaLog.logInfo("arut", message);
    }
}
