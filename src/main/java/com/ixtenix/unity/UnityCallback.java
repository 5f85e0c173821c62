package com.ixtenix.unity;

/**
 * Marks methods that are invoked from Unity.
 */
public @interface UnityCallback {}
