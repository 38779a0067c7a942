package com.taldelor.api.net.e;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Packet u, protocol 15503, carries the low 32 bits of its value. */
@RunWith(RobolectricTestRunner.class)
public class UTest {
	// 4294967297 (2^32 + 1) goes out as 1 after the 4-byte protocol id.
	@Test
	public void lowBitsInBody() {
		u packet = new u(0, null, true);
		packet.c(4294967297L);
		assertArrayEquals(new byte[] {0, 0, 0x3c, (byte) 0x8f, 0, 0, 0, 1}, packet.e());
	}
}
