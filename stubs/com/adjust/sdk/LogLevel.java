/*
 * Stand-in for the Adjust attribution SDK (not rebuilt): how much it logs.
 */
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
