package com.obroto.valo.script.utils;

import java.util.Map;

import org.joda.time.Interval;

/**
 * One line to rate: the period, its overlap with a rate row, that row and the valuation settings.
 */
public class ValoDto {

	private final PeriodDto period;
	private final Interval overlap;
	private final Map<String, Object> rate;
	private final ValoConfigDto valoConfig;

	public ValoDto(PeriodDto period, Interval overlap, Map<String, Object> rate, ValoConfigDto valoConfig) {
		this.period = period;
		this.overlap = overlap;
		this.rate = rate;
		this.valoConfig = valoConfig;
	}

	public PeriodDto getPeriod() {
		return period;
	}

	public Interval getOverlap() {
		return overlap;
	}

	public Map<String, Object> getRate() {
		return rate;
	}

	public ValoConfigDto getValoConfig() {
		return valoConfig;
	}
}
