package com.taldelor.api.bean;

import java.util.Objects;

/** Stands in for the chat SDK's user; users are equal by user name. */
public class TaldelorUser implements TaldelorTargetable {
	private final String username;

	public TaldelorUser(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TaldelorUser && Objects.equals(username, ((TaldelorUser) o).username);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(username);
	}
}
