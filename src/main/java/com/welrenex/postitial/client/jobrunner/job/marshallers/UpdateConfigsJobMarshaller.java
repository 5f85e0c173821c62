/*
 * Converts between an UpdateConfigsJob and text without carrying any data. convert ignores its
 * input and builds a new job, and restore returns the fixed text hello for every job.
 */
package com.welrenex.postitial.client.jobrunner.job.marshallers;

import com.welrenex.postitial.client.jobrunner.job.UpdateConfigsJob;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.Converter;

public class UpdateConfigsJobMarshaller implements Converter<String, UpdateConfigsJob>{

	@Override
	public UpdateConfigsJob convert(String old) throws ResourceException {
		return new UpdateConfigsJob();
	}

	@Override
	public String restore(UpdateConfigsJob newVal) throws ResourceException {
		return "hello";
	}

}
