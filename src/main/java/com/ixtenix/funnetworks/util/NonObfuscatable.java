package com.ixtenix.funnetworks.util;

/**
 * Marks classes whose fields are bound to JSON by name, so an obfuscator must keep their names.
 */
public interface NonObfuscatable {
}
