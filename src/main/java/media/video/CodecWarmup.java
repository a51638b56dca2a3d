package media.video;

/** Called between creating a codec and configuring it. */
public final class CodecWarmup {
  /**
   * Yields the calling thread once, so the threads that a newly created codec starts get to run
   * before it is configured.
   */
  public static void warmUp() {
    Thread.yield();
  }
}
