package media.video;

import android.media.MediaFormat;

/** Helper that copies a MediaFormat. */
public final class MediaFormatCopier {
  /**
   * Each call returns a separate MediaFormat built from the given one.
   */
  public static MediaFormat copyFormat(MediaFormat format) {
    return new MediaFormat(format);
  }
}
