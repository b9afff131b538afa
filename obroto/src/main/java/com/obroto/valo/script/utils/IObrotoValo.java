package com.obroto.valo.script.utils;

import java.util.List;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.WalletOperation;

/**
 * What each valuation script provides to the base processing of ObrotoValoScript.
 */
public interface IObrotoValo {

	/**
	 * Builds the wallet operation of one line to rate. The first operation is the one handed in.
	 */
	WalletOperation produceWalletOperation(ValoDto lineToRate, WalletOperation walletOperation, boolean firstWo) throws BusinessException;

	/**
	 * Filters the lines to rate that the base processing found; its result is put under VALO_RESULT.
	 */
	List<ValoDto> applyMoreSpeceficFilters(List<ValoDto> linestoRate, Map<String, Object> methodContext) throws BusinessException;
}
