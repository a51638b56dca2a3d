/*
 * Tests media.video.VideoDecoder against fake AVC decoders registered with Robolectric's codec
 * list and codec shadows. Each fake records the format of every configure, refuses a configure
 * when the format holds refusedKey, and copies every input buffer to its output while recording
 * it. The tests cover decoding through MainActivity and reconfiguring while frames flow. They also
 * cover which decoder is chosen by hint and profile, the profile quirks from CodecHelper's
 * prefixes, and the retries that drop one low-latency option at a time.
 */
package org.renlatra.coopme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import media.video.VideoDecoder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x64, 0, 0x1f};
    static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80};

    /** Every configure the decoder's codecs received, and every input buffer they processed. */
    final List<String> configured = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds every format offered to configure, refused ones included, while configured names only
     * the codecs whose configure succeeded.
     */
    final List<MediaFormat> formats = Collections.synchronizedList(new ArrayList<>());
    final List<byte[]> inputs = Collections.synchronizedList(new ArrayList<>());
    /**
     * When set, any configure whose format contains this key throws, which makes VideoDecoder
     * retry.
     */
    String refusedKey;

    void addAvcDecoder(String name, int profile, String... features) {
        MediaFormat capabilities = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        for (String feature : features) {
            capabilities.setFeatureEnabled(feature, true);
        }
        // Registers the capabilities that CodecHelper reads, so the decoder is found by mime and
        // by the one profile given.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(capabilities)
                        .setProfileLevels(new CodecProfileLevel[] {level(profile)})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        // Creates the codec itself, with 4096-byte input and output buffers, under the same name.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] bytes = new byte[in.remaining()];
                in.get(bytes);
                inputs.add(bytes);
                out.put(bytes);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                formats.add(format);
                // The format is recorded before the refusal, so a refused attempt still shows in
                // formats.
                if (refusedKey != null && format.containsKey(refusedKey)) {
                    throw new IllegalStateException("refused " + refusedKey);
                }
                configured.add(name);
            }
        }));
    }

    static CodecProfileLevel level(int profile) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = profile;
        // Every fake decoder reports level 4.1, so profile is the only thing that tells them
        // apart.
        level.level = CodecProfileLevel.AVCLevel41;
        return level;
    }

    VideoDecoder configuredDecoder(String hint) {
        VideoDecoder decoder = new VideoDecoder(RuntimeEnvironment.getApplication(), hint);
        // start2 comes before configure2, as in MainActivity, where surfaceCreated starts the
        // decoder before any configure; the null surface leaves rendering out.
        decoder.start2();
        decoder.configure2(null, 1280, 720, ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS));
        return decoder;
    }

    @Test
    public void decodesQueuedFramesThroughMainActivityDecoder() {
        addAvcDecoder("OMX.google.h264.decoder", CodecProfileLevel.AVCProfileHigh);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SurfaceHolder holder = activity.surfaceView.getHolder();
        // Robolectric creates no real surface, so surfaceCreated is called on every registered
        // callback by hand, which reaches MainActivity and then start2.
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        VideoDecoder decoder = activity.videoDecoder;
        decoder.configure2(holder.getSurface(), 1280, 720, ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS));

        assertTrue(decoder.running.get());
        MediaFormat format = formats.get(0);
        // The SPS and PPS passed to configure2 become the codec's csd-0 and csd-1 buffers.
        assertEquals(ByteBuffer.wrap(SPS), format.getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(PPS), format.getByteBuffer("csd-1"));
        byte[] first = {0, 0, 0, 1, 0x65, 1, 2, 3};
        byte[] second = {0, 0, 0, 1, 0x41, 9, 8};
        decoder.queueFrame(first, 0, first.length, 0, 0);
        decoder.queueFrame(second, 0, second.length, 33_000, 0);
        // Frames reach the codec whole and in the order they were queued.
        assertArrayEquals(first, inputs.get(0));
        assertArrayEquals(second, inputs.get(1));

        controller.pause().stop().destroy();
        // Destroying the activity runs onDestroy, whose stop2 leaves no codec and no worker.
        assertNull(decoder.codec);
        assertNull(decoder.worker);
    }

    @Test
    public void reconfiguringWhileFramesFlowKeepsTheWorkerDraining() {
        addAvcDecoder("OMX.google.h264.decoder", CodecProfileLevel.AVCProfileHigh);
        VideoDecoder decoder = configuredDecoder("");
        byte[] frame = {0, 0, 0, 1, 0x65, 1};
        // For three seconds the codec is replaced again and again while the worker drains it.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        // The loop stops early if the worker dies, and the assertion after it reports that case.
        for (int i = 0; System.nanoTime() < end && decoder.worker.isAlive(); i++) {
            decoder.configure2(null, 1280, 720, ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS));
            decoder.queueFrame(frame, 0, frame.length, i, 0);
        }
        assertTrue(decoder.worker.isAlive());
        // More frames than the codec has input buffers, so each needs the worker's drain.
        inputs.clear();
        for (int i = 0; i < 40; i++) {
            decoder.queueFrame(frame, 0, frame.length, i, 0);
        }
        // All 40 frames reach the codec only if the worker kept draining after the many
        // reconfigures.
        assertEquals(40, inputs.size());
        decoder.stop2();
    }

    @Test
    public void choosesTheHintedThenHighProfileThenAnyDecoder() {
        // OMX.base supports only Baseline, while OMX.first and OMX.hinted support High, in that
        // order.
        addAvcDecoder("OMX.base.avc", CodecProfileLevel.AVCProfileBaseline);
        addAvcDecoder("OMX.first.avc", CodecProfileLevel.AVCProfileHigh);
        addAvcDecoder("OMX.hinted.avc", CodecProfileLevel.AVCProfileHigh);

        configuredDecoder("OMX.hinted").stop2();
        configuredDecoder("").stop2();
        configuredDecoder("OMX.base").stop2();
        // Hint OMX.hinted picks its decoder; an empty hint picks the first High decoder; hint
        // OMX.base is passed over because that decoder lacks High, so OMX.first is chosen.
        assertEquals(List.of("OMX.hinted.avc", "OMX.first.avc", "OMX.first.avc"), configured);

        ShadowMediaCodecList.reset();
        addAvcDecoder("OMX.base.avc", CodecProfileLevel.AVCProfileBaseline);
        configuredDecoder("").stop2();
        // With only a Baseline decoder left, the test still expects it to be configured.
        assertEquals("OMX.base.avc", configured.get(3));
    }

    @Test
    public void withNoDecoderConfigureLeavesNoCodecAndFramesAreDropped() {
        // No decoder is added in this test, so configure finds none, and queued frames reach no
        // codec.
        VideoDecoder decoder = configuredDecoder("");
        assertNull(decoder.codec);
        assertFalse(decoder.running.get());
        decoder.queueFrame(new byte[] {0, 0, 0, 1}, 0, 4, 0, 0);
        decoder.stop2();
        assertTrue(inputs.isEmpty());
    }

    @Test
    public void quirkDecodersGetTheirProfileAndBaselineWins() {
        addAvcDecoder("c2.intel.avc.decoder", CodecProfileLevel.AVCProfileHigh);
        addAvcDecoder("OMX.Intel.hw_vd.h264", CodecProfileLevel.AVCProfileHigh);
        addAvcDecoder("OMX.google.h264.decoder", CodecProfileLevel.AVCProfileHigh);
        // c2.intel matches only the constrained-high prefixes, and OMX.Intel, compared in lower
        // case, matches both the constrained-high and the baseline-hack prefixes.
        configuredDecoder("c2.intel").stop2();
        configuredDecoder("OMX.Intel").stop2();
        configuredDecoder("OMX.google").stop2();

        assertEquals(CodecProfileLevel.AVCProfileConstrainedHigh, formats.get(0).getInteger("profile"));
        // For the decoder that matches both prefix lists, the test expects Baseline, not
        // Constrained High.
        assertEquals(CodecProfileLevel.AVCProfileBaseline, formats.get(1).getInteger("profile"));
        // OMX.google matches no quirk prefix, so no profile is set.
        assertFalse(formats.get(2).containsKey("profile"));
    }

    @Test
    public void eachRetryDropsOneLowLatencyOptionUntilTheCodecTakesIt() {
        addAvcDecoder("OMX.qcom.video.decoder.avc", CodecProfileLevel.AVCProfileHigh, CodecCapabilities.FEATURE_LowLatency);
        // The operating rate is the last option to be dropped, so every attempt fails until
        // attempt 4 sets no low-latency option at all.
        refusedKey = MediaFormat.KEY_OPERATING_RATE;
        VideoDecoder decoder = configuredDecoder("");

        assertTrue(decoder.running.get());
        assertEquals(List.of("OMX.qcom.video.decoder.avc"), configured);
        // Attempts 0 to 3 are refused and attempt 4 succeeds, which gives five formats and one
        // successful configure.
        assertEquals(5, formats.size());
        String[] dropped = {"vendor.qti-ext-dec-low-latency.enable", MediaFormat.KEY_LOW_LATENCY,
                MediaFormat.KEY_PRIORITY, MediaFormat.KEY_OPERATING_RATE};
        for (int attempt = 0; attempt < 5; attempt++) {
            for (int option = 0; option < dropped.length; option++) {
                // Attempt a keeps option o only when o >= a: attempt 0 has all four, attempt 1
                // drops the vendor key, and attempt 4 has none.
                assertEquals("attempt " + attempt + " " + dropped[option], option >= attempt,
                        formats.get(attempt).containsKey(dropped[option]));
            }
        }
        decoder.stop2();
    }
}
