package com.taldelor.api.bean;

/** Stands in for the chat SDK's message target (a user or a room). */
public interface TaldelorTargetable {
}
