package yj;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Chooses a platform decoder and knows the per-decoder quirks and low-latency options. */
public class CodecHelper {
  // Decoder name prefixes, compared in lower case.
  public static final String[] CONSTRAINED_HIGH_PROFILE_PREFIXES = {"omx.intel.", "c2.intel."};
  public static final String[] SPS_BITSTREAM_RESTRICTION_PREFIXES = {"omx.nvidia.", "omx.qcom.", "c2.qti."};
  public static final String[] BASELINE_PROFILE_HACK_PREFIXES = {"omx.intel.", "omx.ti."};
  public static final String[] QCOM_PREFIXES = {"omx.qcom.", "c2.qti."};
  public static final String[] EXYNOS_PREFIXES = {"omx.exynos.", "c2.exynos."};
  public static final String QCOM_LOW_LATENCY_KEY = "vendor.qti-ext-dec-low-latency.enable";
  public static final String EXYNOS_LOW_LATENCY_KEY = "vendor.rtc-ext-dec-low-latency.enable";

  public String decoderHint = "";
  public final List<MediaCodecInfo> decoders = new ArrayList<>();

  /** Keeps the hint and reads the platform's decoders, encoders left out. */
  public void init(Context context, String decoderHint) {
    this.decoderHint = decoderHint;
    decoders.clear();
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (!info.isEncoder()) decoders.add(info);
    }
  }

  /**
   * A decoder for mime whose capabilities list profile (any profile when it is negative), or
   * null. One whose name starts with a non-empty hint comes before the others.
   */
  public MediaCodecInfo findDecoder(String mime, int profile) {
    MediaCodecInfo first = null;
    for (MediaCodecInfo info : decoders) {
      if (!supports(info, mime, profile)) continue;
      if (!decoderHint.isEmpty() && info.getName().startsWith(decoderHint)) return info;
      if (first == null) first = info;
    }
    return first;
  }

  /** A decoder for mime whatever its profiles, or null. */
  public MediaCodecInfo findDecoderByMime(String mime) {
    return findDecoder(mime, -1);
  }

  public static boolean supports(MediaCodecInfo info, String mime, int profile) {
    for (String type : info.getSupportedTypes()) {
      if (!type.equalsIgnoreCase(mime)) continue;
      if (profile < 0) return true;
      for (MediaCodecInfo.CodecProfileLevel level : info.getCapabilitiesForType(type).profileLevels) {
        if (level.profile == profile) return true;
      }
    }
    return false;
  }

  public boolean needsConstrainedHighProfile(String decoderName) {
    return startsWithAny(decoderName, CONSTRAINED_HIGH_PROFILE_PREFIXES);
  }

  public boolean needsSpsBitstreamRestrictions(String decoderName) {
    return startsWithAny(decoderName, SPS_BITSTREAM_RESTRICTION_PREFIXES);
  }

  public boolean needsBaselineProfileHack(String decoderName) {
    return startsWithAny(decoderName, BASELINE_PROFILE_HACK_PREFIXES);
  }

  public static boolean startsWithAny(String name, String[] prefixes) {
    String lower = name.toLowerCase(Locale.ROOT);
    for (String prefix : prefixes) {
      if (lower.startsWith(prefix)) return true;
    }
    return false;
  }

  /**
   * Attempt 0 sets every option the decoder takes, and each later attempt one fewer, dropping
   * the vendor key first, then low latency, then priority, then the operating rate.
   */
  public void applyLowLatencyOptions(MediaFormat format, MediaCodecInfo info, boolean lowLatency, int attempt) {
    if (!lowLatency) return;
    if (attempt < 4) {
      format.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
    }
    if (attempt < 3) {
      format.setInteger(MediaFormat.KEY_PRIORITY, 0); // realtime
    }
    if (attempt < 2 && info.getCapabilitiesForType(format.getString(MediaFormat.KEY_MIME))
        .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)) {
      format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
    }
    if (attempt < 1) {
      if (startsWithAny(info.getName(), QCOM_PREFIXES)) {
        format.setInteger(QCOM_LOW_LATENCY_KEY, 1);
      } else if (startsWithAny(info.getName(), EXYNOS_PREFIXES)) {
        format.setInteger(EXYNOS_LOW_LATENCY_KEY, 1);
      }
    }
  }
}
