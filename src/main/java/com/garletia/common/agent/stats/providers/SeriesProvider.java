package com.garletia.common.agent.stats.providers;

/**
 * Turns collected statistics into chart series.
 */
public interface SeriesProvider {
}
