/*
 * A Robolectric shadow that the test classes install through @Config. Every MediaCodec created
 * adds itself to the static codecs list in creation order, copies each non-empty input into
 * inputs, and logs its flush, stop and release calls in calls. decoder and await let the test
 * thread poll these lists while player threads write to them, which is why all of them are
 * copy-on-write.
 */
package com.bravador;

import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/** Robolectric's codec, also keeping what each decoder was handed: frames with their times, and calls. */
@Implements(MediaCodec.class)
public class ShadowRecordingMediaCodec extends ShadowMediaCodec {
    record Input(byte[] data, long timeUs) {}

    static final List<ShadowRecordingMediaCodec> codecs = new CopyOnWriteArrayList<>();
    /**
     * The real codec behind this shadow, read by RTSPPlayerTest for its input format.
     */
    @RealObject MediaCodec codec;
    String type;
    final List<Input> inputs = new CopyOnWriteArrayList<>();
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        // The name is kept as the type that decoder() filters on, for example video/avc.
        type = name;
        codecs.add(this);
    }

    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
        // Zero-size inputs are passed on but not logged.
        if (size > 0) {
            // A duplicate, so moving position and limit leaves the shadow's own buffer untouched;
            // clear resets the limit to capacity before the position and then the limit are set,
            // for example to 0 and 1000.
            ByteBuffer buffer = getBuffers(true)[index].duplicate();
            buffer.clear().position(offset).limit(offset + size);
            byte[] data = new byte[size];
            buffer.get(data);
            inputs.add(new Input(data, timeUs));
        }
        super.native_queueInputBuffer(index, offset, size, timeUs, flags);
    }

    @Implementation
    protected void native_flush() {
        calls.add("flush");
        super.native_flush();
    }

    @Implementation
    protected void native_stop() {
        // Only logs the call; the superclass's stop is not run.
        calls.add("stop");
    }

    @Implementation
    protected void native_release() {
        calls.add("release");
    }

    /**
     * Waits until more than n codecs of the type exist, then returns the nth in creation order; n
     * = 1 waits for two.
     */
    static ShadowRecordingMediaCodec decoder(String type, int n) throws InterruptedException {
        await(() -> codecs.stream().filter(c -> c.type.equals(type)).count() > n);
        return codecs.stream().filter(c -> c.type.equals(type)).skip(n).findFirst().get();
    }

    /**
     * Polls every 5 ms for up to 10 s, then asserts the condition once more, so a condition met
     * right at the deadline still passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
