package com.obroto.valo.script.utils;

import java.math.RoundingMode;

/**
 * Valuation settings of the provider: the scale and the rounding mode of the unit amounts.
 */
public class ValoConfigDto {

	private final Integer rounding;
	private final RoundingMode roundingMode;

	public ValoConfigDto(Integer rounding, RoundingMode roundingMode) {
		this.rounding = rounding;
		this.roundingMode = roundingMode;
	}

	public Integer getRounding() {
		return rounding;
	}

	public RoundingMode getRoundingMode() {
		return roundingMode;
	}
}
