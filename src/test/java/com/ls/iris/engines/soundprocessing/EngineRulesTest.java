/*
 * Checks three sound-engine rules. The replay buffer keeps only its newest bytes and reads them
 * back oldest first. Gain scales 16-bit samples in place and clips them. A tag collection holds
 * one tag per position, kept in position order.
 */
package com.ls.iris.engines.soundprocessing;

import com.ls.iris.engines.soundprocessing.effects.EffectsProcessor;
import com.ls.iris.engines.soundprocessing.tags.Tag;
import com.ls.iris.engines.soundprocessing.tags.TagsCollection2;
import com.ls.iris.engines.soundprocessing.util.ReplayBuffer;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EngineRulesTest {

    @Test
    public void theReplayBufferKeepsTheNewestSecondsAndReplaysThemOldestFirst() {
        // One second of 4 Hz mono 8-bit audio: 4 bytes
        ReplayBuffer buffer = new ReplayBuffer(4, 1, 1, 1);
        buffer.write(new byte[]{1, 2, 3});
        buffer.write(new byte[]{4, 5, 6});
        // Six bytes went into a buffer of four, so only the newest four (3, 4, 5, 6) are kept.
        assertEquals(4, buffer.available());

        byte[] replay = new byte[3];
        buffer.read(replay);
        // Reads return the oldest kept bytes first.
        assertArrayEquals(new byte[]{3, 4, 5}, replay);
        buffer.read(replay);
        // Only 6 is left; the read fills the rest of the array with zeros.
        assertArrayEquals(new byte[]{6, 0, 0}, replay);
        assertTrue(buffer.isEmpty());
    }

    @Test
    public void gainScalesSamplesInPlaceAndClipsAtTheirRange() {
        // The buffer is direct and in native order, so the shorts are read back the way the
        // processor writes them.
        ByteBuffer buffer = ByteBuffer.allocateDirect(6).order(ByteOrder.nativeOrder());
        buffer.putShort(0, (short) 1000).putShort(2, (short) 20000).putShort(4, (short) -20000);

        new EffectsProcessor().applyGain(buffer, 2f);

        assertEquals(2000, buffer.getShort(0));
        // 20000 × 2 = 40000, which is above the 16-bit range, so the sample is clipped to 32767;
        // -40000 is likewise clipped to -32768 below.
        assertEquals(Short.MAX_VALUE, buffer.getShort(2));
        assertEquals(Short.MIN_VALUE, buffer.getShort(4));
    }

    @Test
    public void aTakeHoldsOneTagPerPositionInPositionOrder() {
        TagsCollection2 tags = new TagsCollection2();
        assertTrue(tags.addTag(new Tag(2000)));
        assertTrue(tags.addTag(new Tag(1000)));
        // A second tag at position 2000 is refused, so the size stays 2.
        assertFalse(tags.addTag(new Tag(2000)));
        assertEquals(2, tags.size());
        // The tag added second, at 1000, comes first because tags are kept in position order.
        assertEquals(1000, ((Tag) tags.get(0)).getPosition());
    }
}
