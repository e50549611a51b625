/*
 * Looks up a string by its key; implementations supply the source.
 */
package com.gardafen.members.sdk.internal;

public interface StringResource {
    String getString(String key);
}
