/*
 * Checks the CTA valuation script as the platform's rating would call it. The runner builds the
 * EDR from the context map, puts its operation under CONTEXT_ENTITY and returns any extra
 * operations the script created. Fixtures give the provider's rounding settings, a PoD with its
 * FTA, one open-ended TURPE row and one open-ended CTA coefficient. Each test changes them before
 * running.
 */
package com.obroto.valo.script;

import static com.obroto.TestDatabase.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptRunner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obroto.TestDatabase;
import com.obroto.valo.script.utils.ObrotoValoConstants;

/**
 * CTA rating of an EDR from 01-01-2023 to 31-01-2023, run with the runner as the platform's rating does.
 */
class ObrotoCtaValoScriptTest {

	@BeforeEach
	void fixtures() throws Exception {
		TestDatabase.reset();
		// Rounding 2 with HALF_UP, read by getValoConfig from the first value's mapString.
		update("insert into crm_provider (code, cf_values) values (?, ?)", "PROVIDER",
				"{\"cf_prv_valo_config\":[{\"mapString\":{\"rounding\":\"2\",\"roundingMode\":\"HALF_UP\"}}]}");
		// Code PRM matches the access code that edr passes, with power 36 and FTA BTINFCU4.
		update("insert into cust_cei (code, cet_code, cf_values) values (?, ?, ?)", "PRM", "POD",
				"{\"cf_pod_elec_puiss_souscrite\":[{\"long\":36}],\"cf_pod_elec_fta\":[{\"string\":\"BTINFCU4\"}]}");
		// One TURPE row with no date_fin, so it covers any period after its start.
		update("insert into tab_abo_turpe (fta, tarif_composante_soutirage, tarif_composante_gestion, tarif_composante_comptage, date_debut)"
				+ " values (?, ?, ?, ?, ?)", "BTINFCU4", new BigDecimal("10"), new BigDecimal("20"), new BigDecimal("15"), Date.valueOf("2020-01-01"));
		cta("0.2", "2020-01-01", null);
	}

	@Test
	void ratesCtaOfThePeriod() throws Exception {
		Map<String, Object> context = edr("PRM");
		List<WalletOperation> created = ScriptRunner.run(ObrotoCtaValoScript.class.getName(), context);

		WalletOperation wo = (WalletOperation) context.get(Script.CONTEXT_ENTITY);
		assertNull(wo.getEdr().getRejectReason());
		// A single overlap uses only the operation handed in, so nothing new is created.
		assertTrue(created.isEmpty());
		// The quantities here and below match days times coef_cta: 31 × 0.2 = 6.2, and after the
		// split 15 × 0.2 = 3 and 16 × 0.3 = 4.8. The amount is 6.2 × 1.08 = 6.696, not rounded.
		assertAmount("6.2", wo.getQuantity());
		assertAmount("1.08", wo.getUnitAmountWithoutTax());
		assertAmount("6.696", wo.getAmountWithoutTax());
		// The context's parameter5 ends up as parameterExtra.
		assertEquals("OP-1", wo.getParameterExtra());
		assertEquals("PRM", cf(wo, ObrotoValoConstants.CF_WO_ID_PRM));
		assertEquals("CTA_DIST", cf(wo, ObrotoValoConstants.CF_WO_CODE_PRIX));
		assertEquals(31L, cf(wo, ObrotoValoConstants.CF_WO_NB_JOURS_SOUS_PERIODE));
		assertAmount("10", cf(wo, ObrotoValoConstants.CF_WO_PRIX_COMPOSANTE_SOUTIRAGE));
		assertEquals("", cf(wo, ObrotoValoConstants.CF_WO_TYPE_ABO));
	}

	@Test
	void coefficientChangeInsideThePeriodCreatesASecondOperation() throws Exception {
		// Ending the first coefficient mid-period and starting a second the next day splits the
		// month into two overlaps.
		update("update tab_coeff_cta set date_fin = ?", Date.valueOf("2023-01-15"));
		cta("0.3", "2023-01-16", null);
		Map<String, Object> context = edr("PRM");
		List<WalletOperation> created = ScriptRunner.run(ObrotoCtaValoScript.class.getName(), context);

		WalletOperation wo = (WalletOperation) context.get(Script.CONTEXT_ENTITY);
		assertAmount("3", wo.getQuantity());
		// The second part becomes a new operation; its unit amount stays 1.08 whatever the
		// coefficient.
		assertEquals(1, created.size());
		assertAmount("4.8", created.get(0).getQuantity());
		assertAmount("1.08", created.get(0).getUnitAmountWithoutTax());
		assertEquals(Date.valueOf("2023-01-16").getTime(), created.get(0).getStartDate().getTime());
		// Both ends count, so the second part spans 16 days.
		assertEquals(16L, cf(created.get(0), ObrotoValoConstants.CF_WO_NB_JOURS_SOUS_PERIODE));
	}

	@Test
	void rejectsTheEdrWithoutPodCtaRowOrSettings() throws Exception {
		// No PoD has this code, which gives ERR_VAL_202.
		assertRejected(edr("UNKNOWN"), ObrotoValoConstants.ERR_VAL_202);

		// The three cases run in sequence, each keeping the previous changes. The CTA row now
		// starts after the period, so none overlaps, and the message ends with the period's
		// toString.
		update("update tab_coeff_cta set date_debut = ?", Date.valueOf("2024-01-01"));
		assertRejected(edr("PRM"), ObrotoValoConstants.ERR_VAL_206 + "01-01-2023 - 31-01-2023");

		update("delete from crm_provider");
		// The provider check comes first in execute, so its message wins even though the CTA row
		// still does not overlap.
		assertRejected(edr("PRM"), ObrotoValoConstants.MISSING_PROVIDER_CONFIG_ERROR_MSG_1 + ObrotoValoConstants.MISSING_PROVIDER_CONFIG_ERROR_MSG_2);
	}

	private static void assertRejected(Map<String, Object> context, String reason) throws Exception {
		List<WalletOperation> created = ScriptRunner.run(ObrotoCtaValoScript.class.getName(), context);
		// The reject reason is the exception's message unchanged, and the run itself returns
		// normally.
		assertEquals(reason, ((WalletOperation) context.get(Script.CONTEXT_ENTITY)).getEdr().getRejectReason());
		assertTrue(created.isEmpty());
	}

	private static Map<String, Object> edr(String accessCode) {
		Map<String, Object> context = new HashMap<>();
		context.put("access_code", accessCode);
		// Same day-month-year form as the period in the expected ERR_VAL_206 message.
		context.put("date_param1", "01-01-2023");
		context.put("date_param2", "31-01-2023");
		context.put("parameter5", "OP-1");
		return context;
	}

	private static void cta(String coefficient, String start, String end) throws Exception {
		// code_prix CTA_DIST is what the rated operation carries under CF_WO_CODE_PRIX.
		update("insert into tab_coeff_cta (type_energie, type_cta, coef_cta, code_prix, date_debut, date_fin) values (?, ?, ?, ?, ?, ?)",
				"ELEC", "DIST", new BigDecimal(coefficient), "CTA_DIST", Date.valueOf(start), end == null ? null : Date.valueOf(end));
	}

	private static Object cf(WalletOperation wo, String code) {
		return wo.getCfValues().getValuesByCode().get(code).get(0).getValue();
	}

	private static void assertAmount(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
	}
}
