package com.obroto.valo.script.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.script.Script;
import org.joda.time.Interval;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared steps of the valuation scripts.
 */
public class ObrotoValoScriptHelper {

	private static final Logger log = LoggerFactory.getLogger(ObrotoValoScriptHelper.class);

	/**
	 * The first operation is the one handed in; any later one is a new operation of the same EDR.
	 */
	public static WalletOperation prepareTheNewWalletOperation(WalletOperation walletOperation, boolean firstWo) {
		if (firstWo) {
			return walletOperation;
		}
		WalletOperation newWalletOperation = new WalletOperation();
		newWalletOperation.setEdr(walletOperation.getEdr());
		return newWalletOperation;
	}

	/**
	 * The part of the period that the row's date_debut to date_fin covers, a null date_fin having no
	 * end. Both ends are days that count, so one common day gives an interval of zero length; null
	 * when they do not meet.
	 */
	public static Interval calculateOverlappingInterval(PeriodDto period, Map<String, Object> line, ValoConfigDto valoConfig) {
		long start = Math.max(period.getStartDate().getTime(), ((Date) line.get("date_debut")).getTime());
		Date lineEnd = (Date) line.get("date_fin");
		long end = lineEnd == null ? period.getEndDate().getTime() : Math.min(period.getEndDate().getTime(), lineEnd.getTime());
		return start > end ? null : new Interval(start, end);
	}

	/**
	 * Whether the year of the interval's start is a leap year.
	 */
	public static boolean isLeapYear(Interval interval) {
		return interval.getStart().year().isLeap();
	}

	/**
	 * Amounts are the unit amounts times the operation's quantity; the with-tax ones only where a
	 * unit amount with tax is given.
	 */
	public static void calculateAmounts(WalletOperation wo, BigDecimal unitAmountWithoutTax, BigDecimal unitAmountWithTax) {
		wo.setAmountWithoutTax(unitAmountWithoutTax.multiply(wo.getQuantity()));
		if (unitAmountWithTax != null) {
			wo.setUnitAmountWithTax(unitAmountWithTax);
			wo.setAmountWithTax(unitAmountWithTax.multiply(wo.getQuantity()));
		}
	}

	/**
	 * Rejects the EDR of the context's operation with the exception's message. Nothing is rethrown.
	 */
	public static void rejectEdr(Exception e, Map<String, Object> methodContext) {
		log.error(e.getMessage(), e);
		((WalletOperation) methodContext.get(Script.CONTEXT_ENTITY)).getEdr().setRejectReason(e.getMessage());
	}
}
