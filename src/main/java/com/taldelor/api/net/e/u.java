/*
 * Message subclass that stores one long value. On serialization, e() writes the value as an int
 * through i().putInt and then returns the parent's e() result.
 */
package com.taldelor.api.net.e;

import com.taldelor.api.net.a.e;
import com.taldelor.api.net.d_2;

public final class u extends d_2
{
	private long value;

	public u()
	{

	}

	private u(int protocolid, e r, boolean forChat, int extra1, int extra2, byte[] body)
	{
		super(protocolid, r, forChat, extra1, extra2, body);
	}
	
	public u(int serverId, e r, boolean forChat)
	{
		super(15503, r, true);
	}
	
	private u(int protocolid, int protocolVersion, e r, boolean forChat)
	{
		super(protocolid, protocolVersion, r, forChat);
	}
	
	public final void c(long value)
	{
		this.value = value;
	}

	@Override
	public final byte[] e()
	{
		// The cast keeps only the low 32 bits, so 4294967297L (2^32 + 1) is written as 1.
		i().putInt((int)value);
		return super.e();
	}
	
	private long getValue()
	{
		return value;
	}

	private void setValueInternal(long value)
	{
		this.value = value;
	}
}
