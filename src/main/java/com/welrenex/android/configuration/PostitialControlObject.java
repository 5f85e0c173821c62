package com.welrenex.android.configuration;

import com.welrenex.data.pojos.TerminationType;

import llc.ufwa.data.resource.provider.ResourceProvider;

/**
 * Gives an ad source its configuration, whose account id is the source's magic string.
 */
public interface PostitialControlObject {

	ResourceProvider<TerminationType> getMagicStringProvider();
}
