package com.valravan.videorecording.screen.recorder.media.audioprocess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Resample PCM data for 16bit integer samples.
 */
@SuppressWarnings("unused")
public class Resampler {
  /**
   * Per-channel resampling state. inBuf holds margin samples of history before new input, and
   * phase[0] is the read position in inBuf in 1/2^15 sample units.
   */
  private class ChannelState {
    double ratio;
    int margin;
    int[] phase;
    short[] inBuf;
    short[] outBuf;
    int writePos;
    int chunkSize;
    int inputMark; // Input samples before this index have already been written to output.
    int readCount;
    int historySize; // Capacity of the input buffer, excluding the margin.
    int pendingCount; // Resampled output samples not yet written to output.
  }

  private int channels; // Number of channels.
  private ChannelState[] channelStates;

  // Intermediate buffers used for resampling.
  // reused to avoid frequent allocation.
  private short[] inBuffer = null;
  private short[] outBuffer = null;

  /**
   * Construct a new resampler for PCM Audio. The resampler bound to specified channel count.
   * For multi-channel audios the channels are interleaved.
   * @param inSampleRate input sample rate
   * @param outSampleRate output sample rate
   * @param channels target channel count
   */
  public Resampler(int inSampleRate, int outSampleRate, int channels, int bufferSize) {
    if (inSampleRate <= 0 || outSampleRate <= 0 || channels <= 0) {
      throw new IllegalArgumentException("inSampleRate <= 0 || outSampleRate <= 0 || inChannels <= 0");
    }

    initChannels(inSampleRate, outSampleRate, channels,  bufferSize);
  }

  private void initChannels(int inSampleRate, int outSampleRate, int channels, int bufferSize) {
    this.channels = channels;
    channelStates = new ChannelState[channels];

    for (int i = 0; i < channels; i++) {
      ChannelState state = new ChannelState();
      state.ratio = (double) outSampleRate / inSampleRate;

      state.margin = 10;
      // Reading starts at index margin, so interpolation never reads before the kept history. With
      // margin 10 the start phase is 10 << 15 = 327680.
      state.phase = new int[] { state.margin << 15 };
      state.inputMark = state.margin;
      state.writePos = state.margin;

      // bufferSize is in bytes of interleaved 16-bit samples, so it is halved and then split per
      // channel. For example 8192 bytes in stereo gives 2048 samples per channel.
      state.historySize = (bufferSize>0 ? bufferSize/2/channels : 4096);
      // This is the most output one full history can produce, plus slack for rounding. For example
      // 4096 at 44100 to 48000 gives (int)(4456.9 + 2) = 4458.
      state.chunkSize = (int)(state.historySize * state.ratio + 2);
      state.inBuf = new short[state.historySize + state.margin];
      state.outBuf = new short[state.chunkSize];
      Arrays.fill(state.inBuf, (short)0);
      channelStates[i] = state;
    }
  }

  /**
   * Get latency of the resampler with specified length of input.
   * @param inputLen input data length, in as double interleaved samples.
   * @return latency in as double interleaved samples.
   */
  public int getLatency(int inputLen) {
    // Returns -1 only if the constructor failed to set up the states.
    if (channelStates == null) return -1;

    int latency;
    // latency in samples
    latency = (int) (channelStates[0].ratio * inputLen);
    // multiple of channels
    latency += (2 * channels -1);
    // This rounds up to a multiple of 2 * channels, and the mask trick requires that value to be a
    // power of two. With mono, 2 * channels - 1 = 1, so 101 rounds up to 102.
    latency &= ~(2 * channels -1);
    // fixed delay
    latency += 4 * 2 * channels;
    return latency;
  }

  /**
   * Feed PCM data to resampler and get the converted data. The resampler works as a filter that feed input and
   * get processed/resampled output.
   * The resampler has a small number of intrinsic latency of input samples, the latency
   * input samples are flushed to output when isLast is true.
   * @param inBuf Input PCM buffer. Position of this buffer must be at beginning of data.
   *              Data in it must comply to channel count and sample count specified in constructor.
   * @param outBuf Output PCM buffer. This can be used to get data when process the buffer.
   * @param inBufSize In buffer data size in bytes.
   * @param isLast true if this is the last input buffer.
   * @return the actual processed PCM data length in bytes.
   */
  public int process(ByteBuffer inBuf, ByteBuffer outBuf, int inBufSize, boolean isLast) {
    if (inBuf == null || outBuf == null) {
      throw new IllegalArgumentException("inBuf == null || outBuf == null");
    }
    if (inBuf.remaining() < inBufSize) {
      throw new IllegalArgumentException("inBuf.remaining() < inBufSize");
    }
    if (outBuf.isReadOnly()) {
      throw new IllegalArgumentException("outBuf is read only");
    }

    ((Buffer) inBuf).limit(inBuf.position() + inBufSize);
    // asShortBuffer starts at the current position, so only the bytes from position to limit are
    // read as samples.
    ShortBuffer tmp = inBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    if (inBuffer == null || inBuffer.length < inBufSize / 2) {
      inBuffer = new short[inBufSize / 2];
    }
    // push data to in buffer.
    tmp.get(inBuffer, 0, inBufSize / 2);

    // The out array is sized from the outBuf capacity, not from what is remaining, because outBuf
    // is cleared before writing.
    if (outBuffer == null || outBuffer.length != outBuf.capacity() / 2) {
      outBuffer = new short[outBuf.capacity() / 2];
    }
    // inBufSize/2 counts interleaved samples across all channels. An odd trailing byte is dropped.
    int samplesWritten = resample(inBuffer, outBuffer, inBufSize/2, isLast);

    // push data to out buffer.
    ((Buffer) outBuf).clear();
    int bytesWritten = samplesWritten * 2;
    outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(outBuffer, 0, samplesWritten);
    ((Buffer) outBuf).limit(bytesWritten);

    return bytesWritten;
  }

  /**
   * Resample the input and write output to buffer.
   * @param inBuf input data
   * @param outBuf output buffer
   * @param inBufSize input buffer data length
   * @param lastBuffer if contains data for last buffer.
   * @return return total length of resampled data.
   */
  public int resample(short[] inBuf, short[] outBuf, int inBufSize, boolean lastBuffer) {
    if (channelStates == null) return -1;

    // A trailing partial frame (fewer samples than channels) is ignored.
    final int inSamplesPerChannel = inBufSize / channels;
    final int outSamplesPerChannel = outBuf.length / channels;
    int totalOut = 0;

    for (int ch = 0; ch < channels; ++ch) {
      int outSampleCount = 0;
      ChannelState state = channelStates[ch];
      state.readCount = 0;

      // The loop ends as soon as output is still pending after a copy, so leftover resampled data
      // waits for the next call. The pending branch breaks only when the output is full; input that
      // is not read is kept for the next call.
      do {
        int chunkLength = 0;
        if (state.pendingCount > 0) {
          // Copy already processed output to the output buffer.
          chunkLength = Math.min(outSamplesPerChannel, state.pendingCount);
          for (int i = 0; i < chunkLength; ++i) {
            outBuf[(outSampleCount + i) * channels + ch] = state.outBuf[i];
          }

          outSampleCount += chunkLength;
          // This shifts the unsent samples to the front so that outBuf[0] is always the next one
          // to emit.
          System.arraycopy(state.outBuf, chunkLength, state.outBuf, 0, state.pendingCount - chunkLength);
          state.pendingCount -= chunkLength;
          if (state.pendingCount > 0) {
            break;
          }
        }

        // This count can be zero when the buffer is full. Then only already-buffered samples are
        // processed.
        int inputLeft = state.historySize - state.writePos;
        inputLeft = (inputLeft < (inSamplesPerChannel - state.readCount)) ? inputLeft
          : (inSamplesPerChannel - state.readCount);

        // Copy as much input as fits into the input buffer.
        for (int i = 0; i < inputLeft; ++i) {
          state.inBuf[state.writePos + i] = inBuf[(state.readCount + i) * channels + ch];
        }
        state.readCount += inputLeft;
        state.writePos += inputLeft;

        // Process input samples left in input buffer.
        chunkLength = (lastBuffer && state.readCount == inSamplesPerChannel)
          ? state.writePos - state.margin
          : state.writePos - 2 * state.margin;
        if (lastBuffer && state.readCount == inSamplesPerChannel) {
          // Pad the end of the input with silence so the last samples can be interpolated.
          Arrays.fill(state.inBuf, state.writePos, state.writePos + state.margin, (short) 0);
        }

        if (chunkLength <= 0) {
          // The state can't provide more data. Continue with next channel.
          break;
        }

        state.pendingCount = interpolate(
          state.inBuf, state.outBuf, state.ratio, state.phase, chunkLength);

        // Move the input marker, rebalance the input buffer.
        state.phase[0] -= chunkLength << 15;
        state.inputMark += chunkLength;
        // If interpolation overshot past the margin, the whole samples are moved into inputMark.
        // This keeps the phase within about margin samples.
        int rebase = (state.phase[0] >> 15) - state.margin;
        if (rebase > 0) {
          state.phase[0] -= rebase << 15;
          state.inputMark += rebase;
        }
        inputLeft = state.writePos - (state.inputMark - state.margin);
        // This keeps margin samples of history before inputMark at the front of inBuf for the next
        // interpolation.
        System.arraycopy(state.inBuf, state.inputMark - state.margin, state.inBuf, 0, inputLeft);
        state.writePos = inputLeft;
        state.inputMark = state.margin;

        if (state.pendingCount > 0) {
          // We have pending data. Copy it to output buffer.
          int maxSamplesPerChannel = outSamplesPerChannel - outSampleCount;
          if (maxSamplesPerChannel > 0) {
            chunkLength = Math.min(maxSamplesPerChannel, state.pendingCount);
            for (int i = 0; i < chunkLength; ++i) {
              outBuf[(outSampleCount + i) * channels + ch] = state.outBuf[i];
            }

            outSampleCount += chunkLength;
            System.arraycopy(state.outBuf, chunkLength, state.outBuf, 0, state.pendingCount - chunkLength);
            state.pendingCount -= chunkLength;
          }
        }
      } while (state.pendingCount <= 0);

      // Input that was not read in this call is kept in the input buffer for the next call.
      int unread = inSamplesPerChannel - state.readCount;
      if (unread > 0) {
        if (state.writePos + unread > state.historySize) {
          state.historySize = state.writePos + unread;
          state.inBuf = Arrays.copyOf(state.inBuf, state.historySize + state.margin);
          state.chunkSize = (int)(state.historySize * state.ratio + 2);
          state.outBuf = Arrays.copyOf(state.outBuf, Math.max(state.outBuf.length, state.chunkSize));
        }
        for (int i = 0; i < unread; ++i) {
          state.inBuf[state.writePos + i] = inBuf[(state.readCount + i) * channels + ch];
        }
        state.writePos += unread;
        state.readCount += unread;
      }


      // totalOut counts samples across all channels, not frames.
      totalOut += outSampleCount;
    }

    return totalOut;
  }

  /**
   * Resample PCM data using linear interpolation.
   * @param input input samples
   * @param output output samples
   * @param ratio output rate divided by input rate
   * @param outRatePhase current read position in the input, in 1/2^15 sample units
   * @param size number of input samples to consume
   * @return number of output samples written
   */
  private static int interpolate(short[] input, short[] output, double ratio, int[] outRatePhase, int size) {
    // Determine the step size in input data per output sample.
    // Multiply by 2^15 so it have a fixed point which will round the result later.
    int step = (int)(1.0 / ratio * (1 << 15) + 0.5);

    // This is the end position in fixed point. Outputs are produced while phase < phase + size
    // samples.
    int inputCount = outRatePhase[0] + size * (1 << 15);

    int sampleCount = 0;
    while (outRatePhase[0] < inputCount) {
      // The low 15 bits are the fractional weight of the right neighbour. For example phase
      // 0x14000 gives idx 2 and weight 0x4000, which is 0.5.
      short rightC = (short) (outRatePhase[0] & ((1 << 15) - 1));
      int inputIdx = outRatePhase[0] >> 15;

      int leftC = (1 << 15) - rightC;
      // This reads input[inputIdx + 1], so valid data or padding must exist one sample past the
      // chunk. The margin provides it.
      int outputF = leftC * input[inputIdx] + rightC * input[inputIdx + 1];

      // The 16-bit product sum is scaled by 2^15, so 15 bits are dropped here.
      output[sampleCount] = roundAndClip(outputF, 15);
      outRatePhase[0] += step;
      sampleCount++;
    }
    return sampleCount;
  }

  /**
   * Scale n down by 2^digits. Round the result.
   */
  private static short roundAndClip(int n, int digits) {
    int rounding = 1 << (digits - 1);
    // This adds half of the divisor, so the result rounds to the nearest value. For example (3<<14
    // + 1<<14) >> 15 = 1.
    int ret = (n + rounding) >> digits;
    if (ret > Short.MAX_VALUE) {
      ret = (short) 0x8000;
    }

    return (short) ret;
  }
}
