package com.welrenex.postitial.client.jobrunner.job;

/**
 * A request to fetch the configuration again; it holds nothing.
 */
public class UpdateConfigsJob {
}
