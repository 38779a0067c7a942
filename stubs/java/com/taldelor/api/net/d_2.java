package com.taldelor.api.net;

import com.taldelor.api.net.a.e;

import java.nio.ByteBuffer;

/** Stands in for the chat SDK's packet base: a protocol id and a big-endian body. */
public class d_2 {
	private final int protocolId;
	private final ByteBuffer body = ByteBuffer.allocate(1024);

	public d_2() {
		this(0, null, false);
	}

	public d_2(int protocolId, e r, boolean forChat) {
		this.protocolId = protocolId;
	}

	public d_2(int protocolId, int protocolVersion, e r, boolean forChat) {
		this(protocolId, r, forChat);
	}

	public d_2(int protocolId, e r, boolean forChat, int extra1, int extra2, byte[] body) {
		this(protocolId, r, forChat);
		if (body != null) {
			this.body.put(body);
		}
	}

	public ByteBuffer i() {
		return body;
	}

	/** The packet: the 4-byte protocol id, then the body written so far. */
	public byte[] e() {
		return ByteBuffer.allocate(4 + body.position()).putInt(protocolId)
				.put(body.array(), 0, body.position()).array();
	}
}
