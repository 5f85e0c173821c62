/*
 * Stand-in for the Bee7 SDK's marker interface com.cybeto.sdk.common.NonObfuscatable: classes that keep
 * their names when the SDK is shrunk. It has no members.
 */
package com.cybeto.sdk.common;

public interface NonObfuscatable {
}
