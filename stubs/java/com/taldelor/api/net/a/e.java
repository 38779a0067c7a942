package com.taldelor.api.net.a;

/** Stands in for the chat SDK's packet receiver type, which packets only carry. */
public class e {
}
