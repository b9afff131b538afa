/*
 * Rates the CTA component of an electricity wallet operation. After super.execute runs, execute
 * takes the ValoDto lines found under VALO_RESULT in the method context. prepareTurpePeriod turns
 * each line into a period that carries a summed TURPE amount. That period is then matched against
 * the ELEC/DIST rows of the TAB_COEFF_CTA custom table, and each overlapping row yields one wallet
 * operation from produceCtaWalletOperation. A firstWo flag, true until the first match, is passed
 * to the helper and gates the create call, and any failure ends in
 * ObrotoValoScriptHelper.rejectEdr instead of leaving execute.
 */
package com.obroto.valo.script;

import com.obroto.valo.script.utils.ObrotoValoConstants;
import com.obroto.valo.script.utils.ObrotoValoScript;
import com.obroto.valo.script.utils.ObrotoValoScriptHelper;
import com.obroto.valo.script.utils.IObrotoValo;
import com.obroto.valo.script.utils.PeriodDto;
import com.obroto.valo.script.utils.ValoConfigDto;
import com.obroto.valo.script.utils.ValoDto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.Interval;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.customEntities.CustomEntityTemplate;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.script.Script;

public class ObrotoCtaValoScript extends ObrotoValoScript implements IObrotoValo {
	private static final long serialVersionUID = 1L;
	/**
	 * Code of the custom entity template whose database table holds the CTA rows (coef_cta,
	 * code_prix) listed in execute.
	 */
	private static final String CUSTOM_TABLE_TAB_COEFF_CTA = "TAB_COEFF_CTA";

	/**
	 * CustomTableService.
	 */
	private CustomTableService customTableService = (CustomTableService) getServiceInterface("CustomTableService");

	/**
	 * Pretraiter les données concernant la composante turpe.
	 * @param lineToRate
	 * @param walletOperation
	 * @param firstWo
	 * @return
	 * @throws BusinessException
	 */
	public PeriodDto prepareTurpePeriod(ValoDto lineToRate, WalletOperation walletOperation, boolean firstWo) throws BusinessException {
		// Changes and returns the line's own period: its dates become the overlap truncated to
		// midnight, and it gains the three tariff components and their sum under turpe_amount.
		// Null means the overlap covers no day, and any exception is rethrown as
		// BusinessException.
		try {
			WalletOperation wo = ObrotoValoScriptHelper.prepareTheNewWalletOperation(walletOperation, firstWo);
			PeriodDto period = lineToRate.getPeriod();
			Interval overlap = lineToRate.getOverlap();
			Date overlapStart = DateUtils.setTimeToZero(overlap.getStart().toDate());
			Date overlapEnd = DateUtils.setTimeToZero(overlap.getEnd().toDate());
			// Inclusive day count: an overlap whose daysBetween is 30 gives 31 days.
			BigDecimal overlapPeriod = BigDecimal.valueOf(DateUtils.daysBetween(overlapStart, overlapEnd) + 1);
			// A count of zero or less occurs only when the end comes before the start; execute
			// skips the line when null is returned.
			if (overlapPeriod.compareTo(BigDecimal.ZERO) <= 0) {
				return null;
			}
			period.setEndDate(null);
			period.setStartDate(overlapStart);
			period.setEndDate(overlapEnd);
			Map<String, Object> rate = lineToRate.getRate();
			BigDecimal quantity = overlapPeriod;
			EDR edr = wo.getEdr();
			BigDecimal edrQuantity = edr.getQuantity();
			if (edrQuantity != null) {
				quantity = quantity.multiply(edrQuantity);
			}
			// Subscribed power, read from the period properties as a Long.
			BigDecimal ps = BigDecimal.valueOf(((Long) period.getPropertyNullSafe(ObrotoValoConstants.CF_POD_ELEC_PUISS_SOUSCRITE)).longValue());
			BigDecimal tarifCs = (BigDecimal) rate.get(ObrotoValoConstants.TARIF_COMPOSANTE_SOUTIRAGE);
			BigDecimal tarifCc = (BigDecimal) rate.get(ObrotoValoConstants.TARIF_COMPOSANTE_COMPTAGE);
			BigDecimal tarifCg = (BigDecimal) rate.get(ObrotoValoConstants.TARIF_COMPOSANTE_GESTION);
			// The tariffs are copied onto the period so that produceCtaWalletOperation can write
			// them into the operation's custom fields.
			period.setPropertyNullSafe(ObrotoValoConstants.TARIF_COMPOSANTE_SOUTIRAGE, tarifCs);
			period.setPropertyNullSafe(ObrotoValoConstants.TARIF_COMPOSANTE_COMPTAGE, tarifCc);
			period.setPropertyNullSafe(ObrotoValoConstants.TARIF_COMPOSANTE_GESTION, tarifCg);
			// Annual TURPE amount = soutirage tariff × power + gestion + comptage. For example, Cs
			// 10, power 6, Cg 20 and Cc 5 give 85, which produceCtaWalletOperation later divides
			// by the length of the year.
			BigDecimal unitPriceWithoutTax = tarifCs.multiply(ps);
			unitPriceWithoutTax = unitPriceWithoutTax.add(tarifCg);
			unitPriceWithoutTax = unitPriceWithoutTax.add(tarifCc);
			period.setPropertyNullSafe("turpe_amount", unitPriceWithoutTax);
			return period;
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/**
	 * execute methode, force le comportement du script.
	 * @param methodContext
	 * @throws BusinessException
	 */
	@Override
	public void execute(Map<String, Object> methodContext) throws BusinessException {
		try {
			// The parent execute runs first, and VALO_RESULT is read only after it.
			super.execute(methodContext);
			List<ValoDto> linestoRate = null;
			if (methodContext.containsKey(ObrotoValoConstants.VALO_RESULT)) {
				linestoRate = (List<ValoDto>) methodContext.get(ObrotoValoConstants.VALO_RESULT);
			}
			// A missing or empty list aborts with ERR_VAL_001, which the catch below turns into an
			// EDR rejection.
			if (!CollectionUtils.isNotEmpty(linestoRate)) {
				throw new BusinessException(ObrotoValoConstants.ERR_VAL_001);
			}
			Map<String, Object> ctaFilters = prepareCtaQueryFilters();
			PaginationConfiguration ctaPaginationConfig = new PaginationConfiguration(ctaFilters);
			CustomEntityTemplate ctaCet = this.customTableService.getCET(CUSTOM_TABLE_TAB_COEFF_CTA);
			// The CTA rows are fetched once and reused for every period; an empty result is also
			// ERR_VAL_001.
			List<Map<String, Object>> ctaList = this.customTableService.list(ctaCet.getDbTablename(), ctaPaginationConfig);
			if (!CollectionUtils.isNotEmpty(ctaList)) {
				throw new BusinessException(ObrotoValoConstants.ERR_VAL_001);
			}
			WalletOperation wo = (WalletOperation) methodContext.get(Script.CONTEXT_ENTITY);
			// firstWo stays true until the first overlap produces an operation; noPriceFoundCta
			// records whether any period matched any row.
			boolean firstWo = true;
			boolean noPriceFoundCta = true;
			for (ValoDto valoDto : linestoRate) {
				// Lines whose overlap has no day come back null and are skipped without error.
				PeriodDto period = prepareTurpePeriod(valoDto, wo, firstWo);
				if (period != null) {
					boolean atLeastOnePriceFound = false;
					// A period may overlap several CTA rows, which gives one operation per row
					// over their common interval.
					for (Map<String, Object> line : ctaList) {
						Interval overlap = ObrotoValoScriptHelper.calculateOverlappingInterval(period, line, valoDto.getValoConfig());
						if (overlap != null) {
							produceCtaWalletOperation(wo, firstWo, period, line, overlap, valoDto.getValoConfig());
							atLeastOnePriceFound = true;
							noPriceFoundCta = false;
							firstWo = false;
						}
					}
					// A period that overlaps no row fails the whole EDR with ERR_VAL_206 followed
					// by the period's text.
					if (!atLeastOnePriceFound) {
						String msg = ObrotoValoConstants.ERR_VAL_206 + period.toString();
						throw new BusinessException(msg);
					}
				}
			}
			// Reached when every line was skipped as null, so no operation was produced.
			if (noPriceFoundCta) {
				throw new BusinessException(ObrotoValoConstants.ERR_VAL_001);
			}
		} catch (Exception e) {
			// Every failure, including the BusinessExceptions thrown above, ends here.
			ObrotoValoScriptHelper.rejectEdr(e, methodContext);
		}
	}

	/**
	 * Construire la ligne de facture pour la composante CTA.
	 * @param wo
	 * @param firstWo
	 * @param period
	 * @param line
	 * @param overlap
	 * @param valoConfigDto
	 */
	private void produceCtaWalletOperation(WalletOperation wo, boolean firstWo, PeriodDto period, Map<String, Object> line, Interval overlap, ValoConfigDto valoConfigDto) {
		// Only when coef_cta and turpe_amount are both present, builds an operation over the
		// overlap with quantity = days × coef_cta × EDR quantity and unit price = turpe_amount /
		// year length, then sets its amounts and custom fields. Example: 31 days, coef 0.2 and EDR
		// quantity 2 give 12.4; 85 over 365 days at scale 4 with HALF_UP gives 0.2329.
		try {
			double nbIntersectionDays = DateUtils.daysBetween(overlap.getStart().toDate(), overlap.getEnd().toDate());
			nbIntersectionDays += 1D;
			WalletOperation lineWalletOperation = ObrotoValoScriptHelper.prepareTheNewWalletOperation(wo, firstWo);
			lineWalletOperation.setStartDate(overlap.getStart().toDate());
			lineWalletOperation.setEndDate(overlap.getEnd().toDate());
			BigDecimal coefCta = (BigDecimal) line.get("coef_cta");
			BigDecimal turpeAmount = (BigDecimal) period.getPropertyNullSafe("turpe_amount");
			if (coefCta != null && turpeAmount != null) {
				BigDecimal nbIntersect = BigDecimal.valueOf(nbIntersectionDays);
				BigDecimal quantity = nbIntersect.multiply(coefCta);
				EDR edr = wo.getEdr();
				BigDecimal edrQuantity = edr.getQuantity();
				if (edrQuantity != null) {
					quantity = quantity.multiply(edrQuantity);
				}
				lineWalletOperation.setQuantity(quantity);
				// The divisor is 366 when the helper reports the overlap as leap, otherwise 365;
				// the scale and rounding mode come from the valo config.
				BigDecimal yearDays = ObrotoValoScriptHelper.isLeapYear(overlap) ? BigDecimal.valueOf(366L) : BigDecimal.valueOf(365L);
				BigDecimal unitAmountWithoutTax = turpeAmount.divide(yearDays, valoConfigDto.getRounding().intValue(), valoConfigDto.getRoundingMode());
				lineWalletOperation.setUnitAmountWithoutTax(unitAmountWithoutTax);
				// The amounts are derived from the unit price through the helper.
				ObrotoValoScriptHelper.calculateAmounts(lineWalletOperation, unitAmountWithoutTax, null);
				lineWalletOperation.setParameterExtra(edr.getParameter5());
				Map<String, List<CustomFieldValue>> valuesByCode = new HashMap<>();
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_ID_PRM, edr.getAccessCode());
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_CODE_PRIX, line.get("code_prix"));
				BigDecimal tarifCs = (BigDecimal) period.getPropertyNullSafe(ObrotoValoConstants.TARIF_COMPOSANTE_SOUTIRAGE);
				BigDecimal tarifCc = (BigDecimal) period.getPropertyNullSafe(ObrotoValoConstants.TARIF_COMPOSANTE_COMPTAGE);
				BigDecimal tarifCg = (BigDecimal) period.getPropertyNullSafe(ObrotoValoConstants.TARIF_COMPOSANTE_GESTION);
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_PRIX_COMPOSANTE_SOUTIRAGE, tarifCs);
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_PRIX_COMPOSANTE_GESTION, tarifCg);
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_PRIX_COMPOSANTE_COMPTAGE, tarifCc);
				// The day count is stored as a whole number.
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_NB_JOURS_SOUS_PERIODE, nbIntersect.longValue());
				// A missing parameter7 is stored as an empty string.
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_TYPE_ABO, edr.getParameter7() != null ? edr.getParameter7() : "");
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_ID_OPERATION_DE_TRAITEMENT, edr.getParameter5());
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_TYPE_OPERATION, edr.getParameter6());
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_DATE_DEBUT_OPERATION, edr.getDateParam3());
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_DATE_FIN_OPERATION, edr.getDateParam4());
				// The annual and monthly unit price fields are set to null on CTA operations.
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_PRIX_UNITAIRE_ANNUEL, null);
				setCfValue(valuesByCode, ObrotoValoConstants.CF_WO_PRIX_UNITAIRE_MENSUEL, null);
				CustomFieldValues customFieldValues = new CustomFieldValues(valuesByCode);
				lineWalletOperation.setCfValues(customFieldValues);
				// create is called only for matches after the first; the operation built for the
				// first match is not persisted here.
				if (!firstWo) {
					walletOperationService.create(lineWalletOperation);
				}
			}
		}catch(Exception e) {
			// Wraps any failure so that execute's catch rejects the EDR.
			throw new BusinessException(e.getLocalizedMessage(),e);
		}
	}

	/**
	 * Préparer les filtres de la table des CTA.
	 * @return
	 */
	private Map<String, Object> prepareCtaQueryFilters() {
		// Only CTA rows with type_energie ELEC and type_cta DIST are listed.
		Map<String, Object> filters = new HashMap<String, Object>();
		filters.put("type_energie", "ELEC");
		filters.put("type_cta", "DIST");
		return filters;
	}

	/**
	 * Returns null; CTA operations are built by produceCtaWalletOperation, called from execute.
	 */
	@Override
	public WalletOperation produceWalletOperation(ValoDto lineToRate, WalletOperation walletOperation, boolean firstWo)
			throws BusinessException {
		return null;
	}

	/**
	 * Applies no extra filtering and returns the list as given.
	 */
	@Override
	public List<ValoDto> applyMoreSpeceficFilters(List<ValoDto> linestoRate, Map<String, Object> methodContext)
			throws BusinessException {
		return linestoRate;
	}


}
