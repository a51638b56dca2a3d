/*
 * Decodes an H.264 (AVC) stream onto a Surface with a platform MediaCodec, using one worker
 * thread. start2 must come first, since configure2 and queueFrame do nothing while no worker
 * exists. configure2 builds a codec from SPS/PPS, queueFrame feeds NAL data into input buffers,
 * and the worker's run loop drains output buffers and renders them. The active flag keeps the
 * worker alive, running says a started codec may be used, and the outer instance's monitor guards
 * codec release against the output loop. stop2 ends the worker, waits for it, then stops and
 * releases the codec.
 */
package media.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import yj.CodecHelper;

/** Manages MediaCodec decoder lifecycle and decoding worker thread. */
public class VideoDecoder {
  public static final String TAG = "VideoDecoder";
  /**
   * Null until a configure attempt creates it; replaced on reconfiguration and set back to null on
   * release or on a failed attempt.
   */
  public MediaCodec codec;
  /**
   * Set only after configure and start succeed; the input path, the output loop and stop2 all
   * check it before using codec.
   */
  public AtomicBoolean running = new AtomicBoolean(false);
  public DecoderThread worker;
  public Context context;
  public CodecHelper codecHelper;
  /**
   * Never null after construction, because a null hint becomes an empty string before it reaches
   * the helper.
   */
  public String decoderHint;
  public VideoDecoder(Context ctx, String decoderHint) {
    this.context = ctx;
    this.decoderHint = decoderHint != null ? decoderHint : "";
    this.codecHelper = new CodecHelper();
    // A failing helper init is only logged, so construction still succeeds and later decoder
    // lookups use the helper as it is.
    try {
      codecHelper.init(context, this.decoderHint);
    } catch (Exception e) {
      Log.e(TAG, "Failed to initialize MediaCodecHelper", e);
    }
  }

  /**
   * Its active flag is separate from running so the thread can idle while no codec is configured.
   */
  public class DecoderThread extends Thread {
    public AtomicBoolean active = new AtomicBoolean(false);

    /**
     * Drops the data when no codec is running or the worker is inactive. It waits without a
     * timeout for a free input buffer, then copies length bytes starting at offset and queues them
     * with the given timestamp and flags.
     */
    public void queueInput(byte[] nal, int offset, int length, long pts, int flags) {
      if (!running.get() || !active.get()) return;
      int inIndex = codec.dequeueInputBuffer(-1);
      if (inIndex >= 0) {
        ByteBuffer ibuf = codec.getInputBuffer(inIndex);
        if (ibuf != null) {
          ibuf.put(nal, offset, length);
          codec.queueInputBuffer(inIndex, 0, length, pts, flags);
        }
      }
    }

    public final void configureCodec(Surface surface, int width, int height, ByteBuffer sps, ByteBuffer pps) {
      // Clearing running first makes the worker loop sleep instead of touching the codec that is
      // being released; the lock waits for a worker that is still inside a dequeue.
      if (running.get()) {
        running.set(false);
        synchronized (VideoDecoder.this) {
          if (codec != null) {
            try { codec.stop(); codec.release(); } catch (Exception e) { Log.w(TAG, "Error releasing codec", e); }
            codec = null;
          }
        }
      }

      // SPS and PPS go in as csd-0 and csd-1, the AVC codec-specific data the decoder needs before
      // the first frame.
      MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
      format.setByteBuffer("csd-0", sps);
      format.setByteBuffer("csd-1", pps);

      Log.d(TAG, "Configuring codec with width=" + width + ", height=" + height);

      // A decoder matched for High profile is preferred, otherwise any AVC decoder; with none the
      // method returns and running stays false.
      MediaCodecInfo dec = codecHelper.findDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
      if (dec == null) {
        dec = codecHelper.findDecoderByMime(MediaFormat.MIMETYPE_VIDEO_AVC);
        if (dec == null) {
          Log.e(TAG, "No suitable decoder found for video/avc");
          return;
        }
      }

      Log.d(TAG, "Selected decoder: " + dec.getName());

      // Retry mechanism for codec configuration
      int maxRetries = 6; // attempts 0-5
      boolean configured = false;
      // Each failed attempt releases its codec and retries with a new instance: attempts 0 to 4
      // use low-latency options, and attempt 5 is configured without them.
      for (int attempt = 0; !configured && attempt < maxRetries; attempt++) {
        try {
          codec = MediaCodec.createByCodecName(dec.getName());
          CodecWarmup.warmUp();

          // Create a copy of the format for this attempt
          MediaFormat formatCopy = MediaFormatCopier.copyFormat(format);

          // Apply Constrained High Profile if needed
          if (codecHelper.needsConstrainedHighProfile(dec.getName())) {
            formatCopy.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh);
            Log.d(TAG, "Applying Constrained High Profile for decoder: " + dec.getName());
          }

          // SPS bitstream restrictions are only logged, not applied
          if (codecHelper.needsSpsBitstreamRestrictions(dec.getName())) {
            Log.d(TAG, "SPS bitstream restrictions needed for decoder: " + dec.getName());
          }

          // Apply Baseline Profile hack if needed
          if (codecHelper.needsBaselineProfileHack(dec.getName())) {
            formatCopy.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            // Both profile checks can match, and this later write then wins, leaving the profile
            // at Baseline.
            Log.d(TAG, "Applying Baseline Profile hack for decoder: " + dec.getName());
          }

          // Low-latency options are applied on every attempt except the last
          if (attempt < 5) {
            // Options are written only into this attempt's copy, so settings from a failed attempt
            // do not carry into the next one.
            codecHelper.applyLowLatencyOptions(formatCopy, dec, true, attempt);
          } else {
            // For the final attempt (attempt 5), do basic configuration
            Log.d(TAG, "Attempting basic configuration without low-latency options");
          }

          codec.configure(formatCopy, surface, null, 0);
          codec.start();
          // Setting running only after start succeeds is what lets queueInput and the output loop
          // use the codec.
          running.set(true);
          configured = true;
          Log.d(TAG, "Codec configured successfully with decoder: " + dec.getName());
        } catch (Exception e) {
          Log.e(TAG, "Failed to configure codec on attempt " + attempt + " with decoder: " + dec.getName(), e);
          // Release codec if it was created
          if (codec != null) {
            try {
              codec.release();
            } catch (Exception ex) {
              Log.w(TAG, "Error releasing codec after failed attempt", ex);
            }
            // Clearing codec keeps the next attempt and stop2 from touching a released instance.
            codec = null;
          }
        }
      }

      if (!configured) {
        Log.e(TAG, "Failed to configure codec after all retries");
      }
    }

    public final void setActive(boolean v) { active.set(v); }

    @Override
    public void run() {
      try {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Polls with a zero timeout and exits when active is cleared, at end of stream, or on an
        // IllegalStateException.
        while (active.get()) {
          if (!running.get()) {
            try { Thread.sleep(10); } catch (InterruptedException ignored) {}
            continue;
          }
          // The codec is used under the lock that configureCodec holds while it releases it.
          synchronized (VideoDecoder.this) {
            // Rechecked under the lock because configureCodec may clear running between the first
            // check and getting the monitor.
            if (!running.get()) continue;
            int outIndex = codec.dequeueOutputBuffer(info, 0);
            if (outIndex >= 0) {
              // Passing true renders the buffer to the configured Surface.
              codec.releaseOutputBuffer(outIndex, true);
              if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                break;
              }
            }
          }
        }
      } catch (IllegalStateException ise) {
        // The exception ends the thread, but worker still refers to it until stop2 runs.
        Log.w(TAG, "IllegalStateException in decoder loop", ise);
      }
    }
  }

  /**
   * Creates and starts the worker once; later calls do nothing while one exists.
   */
  public void start2() {
    if (worker == null) {
      worker = new DecoderThread();
      worker.setActive(true);
      worker.start();
    }
  }

  public void stop2() {
    if (worker != null) {
      worker.setActive(false);
      // join waits for the loop to see active cleared; on interrupt the flag is restored and
      // teardown continues.
      try { worker.join(); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); Log.w(TAG, "Interrupted while stopping worker", ie);} 
      worker = null;
      // The worker has exited, so the output loop can no longer be using the codec when it is
      // released.
      running.set(false);
      if (codec != null) {
        try { codec.stop(); codec.release(); } catch (Exception e) { Log.w(TAG, "Error releasing codec", e); }
        codec = null;
      }
    }
  }

  /**
   * Does nothing before start2; calling it again replaces a running codec, for example for new
   * dimensions.
   */
  public void configure2(Surface surface, int width, int height, ByteBuffer sps, ByteBuffer pps) {
    if (worker != null) {
      worker.configureCodec(surface, width, height, sps, pps);
    }
  }

  /**
   * Runs on the caller's thread and may block there until an input buffer frees up.
   */
  public void queueFrame(byte[] nal, int offset, int length, long pts, int flags) {
    if (worker != null) worker.queueInput(nal, offset, length, pts, flags);
  }
}
