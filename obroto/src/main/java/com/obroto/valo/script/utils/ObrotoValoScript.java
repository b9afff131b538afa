/*
 * Rates an EDR in two halves. This base class gathers what every valuation needs, and the subclass
 * narrows the result through IObrotoValo; produceWalletOperation is not called here. execute
 * checks the EDR's two dates, then reads the provider's rounding settings and the PoD's power and
 * FTA by native SQL. It then lists the TAB_ABO_TURPE rows for that FTA and keeps one ValoDto per
 * row whose dates meet the period. The subclass's applyMoreSpeceficFilters gets that list with the
 * context, and its result is left under VALO_RESULT. Each failed check throws a BusinessException
 * before VALO_RESULT is set.
 */
package com.obroto.valo.script.utils;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.script.Script;
import org.joda.time.Interval;

/**
 * Base processing of the valuation scripts. It reads the period of the EDR to rate, the provider's
 * valuation settings and the PoD, and leaves under VALO_RESULT one line to rate per TAB_ABO_TURPE
 * row of the PoD's FTA that overlaps the period.
 */
public abstract class ObrotoValoScript extends Script implements IObrotoValo {

	private static final long serialVersionUID = 1L;

	protected WalletOperationService walletOperationService = (WalletOperationService) getServiceInterface(WalletOperationService.class.getSimpleName());

	/**
	 * Gives both the custom tables and the EntityManager that the native queries below run on.
	 */
	private CustomTableService customTableService = (CustomTableService) getServiceInterface(CustomTableService.class.getSimpleName());

	/**
	 * Puts under the code a list of one value, null included.
	 */
	public void setCfValue(Map<String, List<CustomFieldValue>> valuesByCode, String code, Object value) {
		// A new one-element list replaces whatever the code held, so an earlier value under the
		// same code is dropped, not appended to.
		List<CustomFieldValue> values = new ArrayList<>();
		values.add(new CustomFieldValue(value));
		valuesByCode.put(code, values);
	}

	@Override
	public void execute(Map<String, Object> methodContext) throws BusinessException {
		// The context's entity is the wallet operation being rated; its EDR carries the period and
		// the PoD's access code.
		EDR edr = ((WalletOperation) methodContext.get(CONTEXT_ENTITY)).getEdr();
		if (edr.getDateParam1() == null) {
			throw new BusinessException(ObrotoValoConstants.MISSING_PARAM_ERROR_MSG + "dateParam1");
		}
		if (edr.getDateParam2() == null) {
			throw new BusinessException(ObrotoValoConstants.MISSING_PARAM_ERROR_MSG + "dateParam2");
		}
		// The end must be strictly after the start, so an EDR whose two dates fall on the same day
		// is rejected, and both dates go into the message.
		if (!edr.getDateParam2().after(edr.getDateParam1())) {
			throw new BusinessException(ObrotoValoConstants.EDR_DATE_PARAM2_LESS_THAN_DATE_PARAM_1_ERROR
					+ ObrotoValoConstants.sdf.format(edr.getDateParam1()) + " - " + ObrotoValoConstants.sdf.format(edr.getDateParam2()));
		}
		// Provider settings are read before the PoD, so when both are missing the provider's error
		// is the one reported.
		ValoConfigDto valoConfig = getValoConfig();
		PeriodDto period = getPodPeriod(edr);

		Map<String, Object> filters = new HashMap<>();
		// Only the rate rows of the PoD's FTA are listed, for example BTINFCU4.
		filters.put(ObrotoValoConstants.CT_FIELD_FTA, period.getPropertyNullSafe(ObrotoValoConstants.CF_POD_ELEC_FTA));
		String rateTable = customTableService.getCET(ObrotoValoConstants.CUSTOM_TABLE_TAB_ABO_TURPE).getDbTablename();
		List<ValoDto> linesToRate = new ArrayList<>();
		// Each overlapping row gives its own line, so a tariff change inside the period yields two
		// lines; a row that does not meet the period is dropped.
		for (Map<String, Object> rate : customTableService.list(rateTable, new PaginationConfiguration(filters))) {
			Interval overlap = ObrotoValoScriptHelper.calculateOverlappingInterval(period, rate, valoConfig);
			if (overlap != null) {
				linesToRate.add(new ValoDto(period, overlap, rate, valoConfig));
			}
		}
		// The subclass sees the full list and the context; whatever it returns, even an empty
		// list, is what later steps find under VALO_RESULT.
		methodContext.put(ObrotoValoConstants.VALO_RESULT, applyMoreSpeceficFilters(linesToRate, methodContext));
	}

	/**
	 * The provider's custom field cf_prv_valo_config, such as {"mapString":{"rounding":"2","roundingMode":"HALF_UP"}}.
	 */
	@SuppressWarnings("unchecked")
	private ValoConfigDto getValoConfig() {
		// Only the first crm_provider row returned is used; the JSON path takes the first value of
		// the custom field, then the rounding and roundingMode entries of its mapString.
		List<Object[]> settings = customTableService.getEntityManager().createNativeQuery(
				"select cast(cf_values as json)->:cf->0->'mapString'->>'rounding' as rounding, "
				+ "cast(cf_values as json)->:cf->0->'mapString'->>'roundingMode' as rounding_mode from crm_provider")
				.setParameter("cf", ObrotoValoConstants.CF_PROVIDER_VALO_CONFIG).getResultList();
		// No provider row, or either setting absent, stops the rating here.
		if (settings.isEmpty() || settings.get(0)[0] == null || settings.get(0)[1] == null) {
			throw new BusinessException(ObrotoValoConstants.MISSING_PROVIDER_CONFIG_ERROR_MSG_1 + ObrotoValoConstants.MISSING_PROVIDER_CONFIG_ERROR_MSG_2);
		}
		// A rounding that is not an integer, or a mode that is not a RoundingMode name such as
		// HALF_UP, throws from valueOf rather than the BusinessException above.
		return new ValoConfigDto(Integer.valueOf((String) settings.get(0)[0]), RoundingMode.valueOf((String) settings.get(0)[1]));
	}

	/**
	 * The period from dateParam1 to dateParam2, with the subscribed power and the FTA of the PoD
	 * whose code is the EDR's access code.
	 */
	@SuppressWarnings("unchecked")
	private PeriodDto getPodPeriod(EDR edr) {
		EntityManager entityManager = customTableService.getEntityManager();
		// The PoD is the POD custom entity whose code equals the EDR's access code; the first
		// power value is cast to bigint in SQL, and the FTA is read as text.
		List<Object[]> pods = entityManager.createNativeQuery(
				"select cast(cast(cf_values as json)->:power->0->>'long' as bigint) as power, cast(cf_values as json)->:fta->0->>'string' as fta "
				+ "from cust_cei where cet_code = :cetCode and code = :code")
				.setParameter("power", ObrotoValoConstants.CF_POD_ELEC_PUISS_SOUSCRITE)
				.setParameter("fta", ObrotoValoConstants.CF_POD_ELEC_FTA)
				.setParameter("cetCode", ObrotoValoConstants.POD_ENTITY)
				.setParameter("code", edr.getAccessCode()).getResultList();
		// An unknown PoD and a PoD without subscribed power share ERR_VAL_202; a missing FTA has
		// its own ERR_VAL_212.
		if (pods.isEmpty() || pods.get(0)[0] == null) {
			throw new BusinessException(ObrotoValoConstants.ERR_VAL_202);
		}
		if (pods.get(0)[1] == null) {
			throw new BusinessException(ObrotoValoConstants.ERR_VAL_212);
		}
		PeriodDto period = new PeriodDto();
		// Both ends go through DateUtils.setTimeToZero before the overlap is computed against the
		// rate rows' date_debut and date_fin.
		period.setStartDate(DateUtils.setTimeToZero(edr.getDateParam1()));
		period.setEndDate(DateUtils.setTimeToZero(edr.getDateParam2()));
		// Cast through Number, so whatever numeric type the driver returns for the bigint column
		// is stored as a long.
		period.setPropertyNullSafe(ObrotoValoConstants.CF_POD_ELEC_PUISS_SOUSCRITE, ((Number) pods.get(0)[0]).longValue());
		period.setPropertyNullSafe(ObrotoValoConstants.CF_POD_ELEC_FTA, pods.get(0)[1]);
		return period;
	}
}
