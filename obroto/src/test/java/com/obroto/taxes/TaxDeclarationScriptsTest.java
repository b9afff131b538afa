/*
 * Checks the tax declaration jobs end to end. Fixtures are written to the database, and the create
 * or export script is run through ScriptRunner with a target table, a year and a quarter. The test
 * then reads back the declaration rows, the job's report and counts, and the CSV files under a
 * temporary chroot. Every test starts from emptied tables and the same communal, departmental and
 * tax rows. The export tests run a create job before exporting.
 */
package com.obroto.taxes;

import static com.obroto.TestDatabase.rows;
import static com.obroto.TestDatabase.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptRunner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obroto.TestDatabase;

/**
 * The declaration and export jobs, run with the runner on quarter 3 of 2024.
 */
class TaxDeclarationScriptsTest {

	private static final String CREATE = CreateTaxEntityDeclarationScript.class.getName();
	private static final String EXPORT = ExportTaxEntityDeclarationScript.class.getName();

	/**
	 * A new folder for each test, so one test's files never meet another's.
	 */
	@TempDir
	Path chroot;

	@BeforeEach
	void fixtures() throws Exception {
		TestDatabase.reset();
		// ParamBeanFactory.getChrootDir reads this property, so the export scripts write under the
		// temporary folder.
		System.setProperty("chroot.dir", chroot.toString());
		// 75056 has equal SIRENs (1.5 % of fees), 69123 different ones (1 %), 13055 no ce_communal_data.
		communalData("75056", "111", "111");
		communalData("69123", "222", "333");
		// Department 75's data with its IBAN, which the departmental declaration and its transfer
		// file copy.
		update("insert into cust_cei (code, cet_code, cf_values) values (?, ?, ?)", "D75", "ce_departmental_data",
				"{\"num_departement\":[{\"string\":\"75\"}],\"iban_classique\":[{\"string\":\"FR7630001\"}]}");
		// tax computes taux_taxe as montant / conso: 100 / 500 = 0.2 for F1, 200 / 1000 = 0.2 for
		// F2, 1000 / 1000 = 1 for F3 and F4, and 50 / 500 = 0.1 for the TDCFE row.
		tax("F1", "75056", 75L, "TCCFE", 500, 100);
		tax("F2", "75056", 75L, "TCCFE", 1000, 200);
		tax("F3", "69123", 69L, "TCCFE", 1000, 1000);
		tax("F4", "13055", 13L, "TCCFE", 1000, 1000);
		tax("F1", "75056", 75L, "TDCFE", 500, 50);
	}

	@Test
	void createsMunicipalDeclarationAndRemovesUnconfiguredCommunes() throws Exception {
		// An invoice and its credit note: consumption sums to zero for 13055.
		tax("A4", "13055", 13L, "TCCFE", -1000, -1000);
		// The job runs twice for the same quarter and still leaves two lines, so a rerun does not
		// add lines; the context checked below is the first run's.
		Map<String, Object> context = run(CREATE, "ct_declaration_commune", "2024", "3");
		run(CREATE, "ct_declaration_commune", "2024", "3");

		List<Map<String, Object>> lines = rows("select * from ct_declaration_commune order by code_insee");
		// 13055's lines net to zero and it has no communal data, so only 69123 and 75056 remain.
		assertEquals(2, lines.size());
		assertEquals("69123", lines.get(0).get("code_insee"));
		// 69123: 1000 of tax less 1 % fees, which is 10, gives 990.
		assertAmount("990", lines.get(0).get("taxe_a_reverser"));
		Map<String, Object> paris = lines.get(1);
		// 75056 sums F1 and F2: conso 500 + 1000 = 1500 and tax 100 + 200 = 300; fees are 1.5 % of
		// 300 = 4.5, and 300 − 4.5 = 295.5 is paid back.
		assertAmount("1500", paris.get("conso"));
		assertAmount("0.2", paris.get("taux_taxe"));
		assertAmount("1.5", paris.get("pourcentage_frais_declaration"));
		assertAmount("4.5", paris.get("frais_declaration"));
		assertAmount("295.5", paris.get("taxe_a_reverser"));
		assertEquals("Paris 111", paris.get("nom_collev_bened"));
		assertTrue(((String) context.get(Script.JOB_RESULT_REPORT)).contains("Code insee 13055 non configuré"));
		// Two communes declared and one skipped.
		assertEquals(2L, context.get(Script.JOB_RESULT_NB_OK));
		assertEquals(1L, context.get(Script.JOB_RESULT_NB_KO));
	}

	@Test
	void createsDepartmentalDeclaration() throws Exception {
		// 75101 has no communal data but still counts for department 75: its 40 plus F1's TDCFE 50
		// gives 90.
		tax("F5", "75101", 75L, "TDCFE", 400, 40);
		run(CREATE, "ct_declaration_departement", "2024", "3");

		List<Map<String, Object>> lines = rows("select * from ct_declaration_departement");
		assertEquals(1, lines.size());
		assertEquals("75", lines.get(0).get("num_departement"));
		assertAmount("90", lines.get(0).get("montant_taxe"));
		assertEquals("FR7630001", lines.get(0).get("iban_classique"));
		assertNotNull(lines.get(0).get("date_integration"));
	}

	@Test
	void missingOrNonNumericYearOrQuarterRunsNoStep() throws Exception {
		// A year with a letter counts as missing, like the null quarter, and both are reported in
		// the same run.
		Map<String, Object> context = run(CREATE, "ct_declaration_commune", "2024x", null);

		String report = (String) context.get(Script.JOB_RESULT_REPORT);
		assertTrue(report.contains("Le paramètre num_trimestre est obligatoire"));
		assertTrue(report.contains("Le paramètre annee est obligatoire"));
		// No declaration row is written when a parameter fails.
		assertTrue(rows("select id from ct_declaration_commune").isEmpty());
	}

	@Test
	void exportsOneDetailFilePerCommuneAndDepartement() throws Exception {
		run(CREATE, "ct_declaration_commune", "2024", "3");
		run(CREATE, "ct_declaration_departement", "2024", "3");
		run(EXPORT, "ct_declaration_commune", "2024", "3");
		run(EXPORT, "ct_declaration_departement", "2024", "3");

		Path communes = chroot.resolve("exports/taxes/tccfe/fichier_csv");
		// Detail files are named type_codeInsee_T<quarter>_<year>.csv under the chroot's exports
		// folder.
		List<String> paris = Files.readAllLines(communes.resolve("TCCFE_75056_T3_2024.csv"));
		// Three lines, the second being F1's detail, with dates as dd/MM/yyyy and the department
		// last.
		assertEquals(3, paris.size());
		assertEquals("F1;FACTURE;10/07/2024;PRM-F1;75056;500;01/07/2024;30/09/2024;0.2;TCCFE;100;75", paris.get(1));
		assertTrue(Files.exists(communes.resolve("TCCFE_69123_T3_2024.csv")));
		assertTrue(Files.exists(chroot.resolve("exports/taxes/tdcfe/fichier_csv/TDCFE_75_T3_2024.csv")));
		// The file name is written back on the declaration line, and the department line also gets
		// date_export.
		assertEquals("TCCFE_75056_T3_2024.csv", rows("select exported_file from ct_declaration_commune where code_insee = '75056'").get(0).get("exported_file"));
		Map<String, Object> departement = rows("select * from ct_declaration_departement").get(0);
		assertEquals("TDCFE_75_T3_2024.csv", departement.get("exported_file"));
		assertNotNull(departement.get("date_export"));
	}

	@Test
	void exportsTransferFiles() throws Exception {
		run(CREATE, "ct_declaration_departement", "2024", "3");
		// The beneficiary line is inserted by hand with id 7, since no create run in this test
		// makes it.
		update("insert into ct_declaration_beneficiaire_commune (id, type_taxe, num_trimestre, annee, taxe_a_reverser, iban_classique, nom_structure, libelle)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)", 7L, "TCCFE", 3L, 2024L, new BigDecimal("985"), "FR7610107", "Ville", "Paris");
		run(EXPORT, "ct_declaration_departement_virement", "2024", "3");
		run(EXPORT, "ct_declaration_beneficiaire_commune", "2024", "3");

		// Names start with the type, then the quarter and year run together as 32024, and go on
		// with a part the test does not fix, hence onlyFile.
		List<String> departement = Files.readAllLines(onlyFile("exports/taxes/tdcfe/virement/fichier_csv", "VIREMENT_TDCFE_32024_"));
		assertEquals(2, departement.size());
		// The department line has an empty first column, the IBAN second and an empty third.
		assertTrue(departement.get(1).startsWith(";FR7630001;;"));
		List<String> communes = Files.readAllLines(onlyFile("exports/taxes/tccfe/benef/virement/fichier_csv", "VIREMENT_TCCFE_BENEF_32024_"));
		assertEquals("TAXE_A_REVERSER;IBAN_CLASSIQUE;IBAN_AUTOMATISE;LIBELE_MOTIF_VIREMENT;BENEFICIAIRE_VIREMENT", communes.get(0));
		// The transfer reason holds id 7, the tax type, quarter 3 and year 2024, separated by
		// commas; the beneficiary is nom_structure and libelle joined by a comma.
		assertEquals("985;FR7610107;;7,TCCFE,EXEMPLE ENERGIE SA,T,3,2024;Ville,Paris", communes.get(1));
	}

	private Path onlyFile(String dir, String prefix) {
		File[] files = chroot.resolve(dir).toFile().listFiles();
		// Exactly one file is expected in the folder.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().startsWith(prefix));
		return files[0].toPath();
	}

	/**
	 * The target table and the two period parameters go into the context as strings, and null is
	 * allowed; the runner writes the job's report and counts back into the same map, which is
	 * returned.
	 */
	private static Map<String, Object> run(String script, String target, String annee, String numTrimestre) throws Exception {
		Map<String, Object> context = new HashMap<>();
		context.put("target_tax_entity", target);
		context.put("annee", annee);
		context.put("num_trimestre", numTrimestre);
		ScriptRunner.run(script, context);
		return context;
	}

	private static void communalData(String codeInsee, String sirenMembre, String sirenBenef) throws Exception {
		// nom_collec_benef is "Paris " plus the beneficiary SIREN, so 75056 gets "Paris 111".
		update("insert into cust_cei (code, cet_code, cf_values) values (?, ?, ?)", codeInsee, "ce_communal_data",
				"{\"code_insee\":[{\"string\":\"" + codeInsee + "\"}],\"siren_commune_membre\":[{\"string\":\"" + sirenMembre
						+ "\"}],\"siren_collec_benef\":[{\"string\":\"" + sirenBenef + "\"}],\"nom_collec_benef\":[{\"string\":\"Paris " + sirenBenef + "\"}]}");
	}

	private static void tax(String invoice, String codeInsee, Long departement, String type, int conso, int montant) throws Exception {
		// Every row is a FACTURE with the same invoice date, quarter-3 period and year. montant /
		// conso must come out as a finite decimal, because BigDecimal.divide without a scale
		// throws otherwise, as for 100 / 300 or a zero conso.
		update("insert into ct_taxes_locales (invoice_number, type_piece, invoice_date, pod, code_insee, num_departement, conso, start_date, end_date,"
				+ " taux_taxe, type_taxe, montant_taxe, num_trimestre, annee) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				invoice, "FACTURE", Date.valueOf("2024-07-10"), "PRM-" + invoice, codeInsee, departement, new BigDecimal(conso),
				Date.valueOf("2024-07-01"), Date.valueOf("2024-09-30"), new BigDecimal(montant).divide(new BigDecimal(conso)), type,
				new BigDecimal(montant), 3L, 2024L);
	}

	private static void assertAmount(String expected, Object actual) {
		// compareTo ignores scale, so 1.5 matches 1.50.
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
	}
}
