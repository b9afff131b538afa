package com.obroto.taxes;

import com.obroto.factu.ReportingDto;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.script.Script;

/**
 * @(#)CreateTaxEntityDeclarationScript.java
 * 
 *
 * Purpose: This JOB script is used to populate declaration table of Departmental or
 * Municipal taxe. Following steps are executed if all params exists
 * step1: delete all lines of target table with same annee and num_trimestre 
 * step2: This SQL command insert all customer data in table in target table. 
 * step3: This SQL command update missing data in target table from CE table
 * step4: This SQL command update calculates rules of target table  
 *  
 *
 *
 */

public class CreateTaxEntityDeclarationScript extends Script{

	private static final long serialVersionUID = 1L;

	/** Job parameter target tax entity name 
	 * Departmental tax name has value ct_declaration_departement */
	protected static final String JOB_PARAM_TARGET_TAX_ENTITY = "target_tax_entity";

	/** Declaration departmental taxe CET name */
	protected static final String CT_DECLARATION_DEPARTEMENT = "ct_declaration_departement";

	/** Declaration municipal taxe CET name */
	protected static final String CT_DECLARATION_COMMUNE = "ct_declaration_commune";

	/** JOB parameter num_trimestre name */
	private static final String JOB_PARAM_NUM_TRIMESTRE = "num_trimestre";	

	/** JOB parameter annee name */
	private static final String JOB_PARAM_NUM_ANNEE = "annee";	

	/** This SQL command calculates all data in ct_taxes_locales table and insert result in ct_declaration_commune table
	 * table */
	private static String STEP_DC_2_QUERY = "insert into target_table_name_param (id, code_insee, conso, taux_taxe, type_taxe, montant_taxe, num_trimestre, annee)" + 
			" select nextval('target_table_seq_param'), code_insee, sum(conso), sum(montant_taxe)/nullif(sum(conso), 0), type_taxe, sum(montant_taxe), num_trimestre, annee from ct_taxes_locales" + 
			" where type_taxe='tax_type_param' and annee=yearParam and num_trimestre=trimestreParam group by type_taxe, annee, num_trimestre, code_insee, type_taxe, num_trimestre, annee";

	/** This SQL command calculates all data in ct_taxes_locales table and insert result in ct_declaration_departement table 
	 * table */
	private static String STEP_DD_2_QUERY = "insert into target_table_name_param (id, num_departement, conso, taux_taxe, type_taxe, montant_taxe, num_trimestre, annee)" + 
			" select nextval('target_table_seq_param'), num_departement, sum(conso), sum(montant_taxe)/nullif(sum(conso), 0), type_taxe, sum(montant_taxe), num_trimestre, annee from ct_taxes_locales" + 
			" where type_taxe='tax_type_param' and annee=yearParam and num_trimestre=trimestreParam group by type_taxe, annee, num_trimestre, type_taxe, num_trimestre, annee, num_departement";

	/** This SQL command update missing data in ct_declaration_commune table
	 * with data of custom entity ce_communal_data. This steps contains 2 query.<br>
	 * Query 1 : Update ct_declaration_commune with data from ce_communal_data<br>
	 * Query 2 : return all code insee (Municipality) id not configured in ce_communal_data  */	
	private static String STEP_DC_3_1_QUERY = "update ct_declaration_commune dc set " + 
			"siren_commune_membre=cast(ce.cf_values as json)#>>'{siren_commune_membre,0, string}', " + 
			"nom_commune_membre=cast(ce.cf_values as json)#>>'{nom_commune_membre,0, string}', " + 
			"siren_collec_benef=cast(ce.cf_values as json)#>>'{siren_collec_benef,0, string}', " + 
			"nom_collev_bened=cast(ce.cf_values as json)#>>'{nom_collec_benef,0, string}', " + 
			"coeff_multiplicateur=cast(cast(ce.cf_values as json)#>>'{coeff_multiplicateur,0,double}' as numeric), " + 	
			"mail_commune=cast(ce.cf_values as json)#>>'{mail_commune,0, string}', " + 
			"nom_structure=cast(ce.cf_values as json)#>>'{nom_structure,0, string}', " + 
			"libelle=cast(ce.cf_values as json)#>>'{libelle,0, string}', " + 
			"adresse=cast(ce.cf_values as json)#>>'{adresse,0, string}', " + 
			"code_postal=cast(ce.cf_values as json)#>>'{code_postal,0, string}', " + 
			"ville=cast(ce.cf_values as json)#>>'{ville,0, string}' " + 
			"from cust_cei ce where ce.cet_code = 'ce_communal_data' and " + 
			"cast(ce.cf_values as json)#>>'{code_insee,0, string}'=dc.code_insee and dc.code_insee is not null and dc.annee=";

	/** The second query return all code insee (Municipality) id not configured in ce_communal_data */
	private static String STEP_DC_3_2_QUERY = "select dc.id, dc.code_insee as dc_id from ct_declaration_commune dc "
			+ "left join cust_cei ce on (ce.cet_code = 'ce_communal_data' and "
			+ "cast(ce.cf_values as json)#>>'{code_insee,0, string}'=dc.code_insee) where ce.id is null and dc.annee=";


	/** Computes declaration fees (1.5% when the beneficiary and the member municipality share the same SIREN, 1% otherwise),
	 * the amount to pay back and the integration date */
	private static String STEP_DC_4_QUERY = "update ct_declaration_commune set pourcentage_frais_declaration = case when siren_collec_benef=siren_commune_membre then 1.5 else 1 end, "
			+ "frais_declaration = montant_taxe * ((case when siren_collec_benef=siren_commune_membre then 1.5 else 1 end)/100), "
			+ "taxe_a_reverser=(montant_taxe-(montant_taxe * (( CASE WHEN siren_collec_benef=siren_commune_membre THEN 1.5 ELSE 1 END)/100))), "
			+ "date_integration=CURRENT_TIMESTAMP "
			+ "where annee=";


	/** This SQL command update missing data in ct_declaration_departement table
	 * table from ce_departmental_data. This steps contains 2 query.<br>
	 * Query 1 : Update ct_declaration_departement with data from ce_departmental_data<br>
	 * Query 2 : return all department numbers not configured in ce_departmental_data  */	
	private static String STEP_DD_3_1_QUERY = "update ct_declaration_departement dd set " + 
			"coeff_multiplicateur=cast(cast(ce.cf_values as json)#>>'{coeff_multiplicateur,0,double}' as numeric), " +  
			"nom_structure=cast(ce.cf_values as json)#>>'{nom_structure,0, string}', " + 
			"libelle=cast(ce.cf_values as json)#>>'{libelle,0, string}', " + 
			"adresse=cast(ce.cf_values as json)#>>'{adresse,0, string}', " + 
			"code_postal=cast(ce.cf_values as json)#>>'{code_postal,0, string}', " + 
			"ville=cast(ce.cf_values as json)#>>'{ville,0, string}', " + 
			"iban_classique=cast(ce.cf_values as json)#>>'{iban_classique,0, string}', " +
			"iban_auto=cast(ce.cf_values as json)#>>'{iban_auto,0, string}', " +
			"mail_comptable=cast(ce.cf_values as json)#>>'{mail_comptable,0, string}', " +
			"siret_comptable=cast(ce.cf_values as json)#>>'{siret_comptable,0, string}' " +
			"from cust_cei ce where ce.cet_code = 'ce_departmental_data' and " + 
			"cast(ce.cf_values as json)#>>'{num_departement,0, string}'=dd.num_departement and dd.num_departement is not null and dd.annee=";

	/** The second query return all department numbers not configured in ce_departmental_data */
	private static String STEP_DD_3_2_QUERY = "select dd.id, dd.num_departement as dd_id from ct_declaration_departement dd "
			+ "left join cust_cei ce on (ce.cet_code = 'ce_departmental_data' and "
			+ "cast(ce.cf_values as json)#>>'{num_departement,0, string}'=dd.num_departement) where ce.id is null and dd.annee=";

	/** Only updates date_integration field */
	private static String STEP_DD_4_QUERY = "update ct_declaration_departement set date_integration=CURRENT_TIMESTAMP where annee=";

	
	/** CustomTableService oject */
	private CustomTableService customTableService = null;

	public CreateTaxEntityDeclarationScript() {	
		// The service is looked up once, when the script is created. Every step uses the entity
		// manager it returns.
		customTableService = (CustomTableService) getServiceInterface(CustomTableService.class.getSimpleName());		
	}

	/*
	 * (non-Javadoc)
	 * @see org.cyberix.service.script.Script#execute(java.util.Map)
	 */
	@Override
	public void execute(Map<String, Object> context) throws BusinessException {
		ReportingDto report = new ReportingDto();
		
		// A value that is not a valid long also comes back as null, so it is reported as missing.
		Long numTrimestre=getLongJobParam(context, JOB_PARAM_NUM_TRIMESTRE);
		Long annee=getLongJobParam(context, JOB_PARAM_NUM_ANNEE);
		String targetTaxEntity=getStringJobParam(context, JOB_PARAM_TARGET_TAX_ENTITY);

		// Any missing parameter skips every step. Only num_trimestre and annee produce a message
		// here; a blank target_tax_entity is skipped without one.
		if(numTrimestre==null || annee==null || StringUtils.isBlank(targetTaxEntity)){
			if(numTrimestre==null)	
				report.rep("Le paramètre " + JOB_PARAM_NUM_TRIMESTRE + " est obligatoire (type long)");

			if(annee==null)
				report.rep("Le paramètre " + JOB_PARAM_NUM_ANNEE + " est obligatoire (type long)");

		}else{
			// Order matters. Step 1 clears the quarter so a rerun replaces rows instead of
			// duplicating them. Step 3 fills and prunes the rows step 2 inserted. Step 4 computes
			// fees from the SIREN fields that step 3 copied in.
			try {					
				EntityManager entityManager=customTableService.getEntityManager();
				step1(targetTaxEntity, numTrimestre, annee, entityManager, report);
				step2(targetTaxEntity, numTrimestre, annee, entityManager, report);
				step3(targetTaxEntity, numTrimestre, annee, entityManager, report);
				step4(targetTaxEntity, report, numTrimestre, annee, entityManager);				
			} catch (Exception e) {				
				// Any exception stops the remaining steps. Its message goes into the report and
				// the job still reaches jobReporting.
				report.rep(e.getLocalizedMessage());
				log.error(e.getLocalizedMessage(), e);
			}
		}

		// The report is written to the context on every path, including when parameters are
		// missing.
		jobReporting(context, report);
	}

	private void step4(String targetTaxEntity, ReportingDto report, Long numTrimestre, Long annee,
			EntityManager entityManager) {
		int executeUpdate =0;
		String query;
		// Any table name other than the two declaration tables leaves step 4 with nothing to do.
		switch (targetTaxEntity) {
		case CT_DECLARATION_COMMUNE:
			// STEP_DC_4_QUERY ends with "annee=", so the year completes that condition. With
			// montant_taxe 1000 and equal SIRENs the fee is 1.5%: frais_declaration 15,
			// taxe_a_reverser 985. Otherwise the fee is 1%: 10 and 990. A null SIREN makes the
			// comparison not true, so it gets 1%.
			query = STEP_DC_4_QUERY + annee + " and num_trimestre="+numTrimestre;

			executeUpdate=entityManager.createNativeQuery(query).executeUpdate();

			report.rep(executeUpdate + " lignes de la table " + CT_DECLARATION_COMMUNE + " mises à jour");

			break;
		case CT_DECLARATION_DEPARTEMENT:
			// Departmental rows get no fee calculation, only the integration timestamp.
			query = STEP_DD_4_QUERY + annee + " and num_trimestre="+numTrimestre;

			executeUpdate=entityManager.createNativeQuery(query).executeUpdate();
			report.rep(executeUpdate + " lignes de la table " + CT_DECLARATION_DEPARTEMENT + " mises à jour");
			break;
		default:
			break;
		}		 		
	}

	/**
	 * Update ct_declaration_commune or ct_declaration_departement table with 
	 * data of the ce_communal_data or ce_departmental_data custom entities.
	 * @param targetTaxEntity Tax Entity name 
	 * @param numTrimestre Num trimestre to update
	 * @param annee Year to update
	 * @param entityManager EntityManager
	 * @param report Object used to return excution report
	 */
	private void step3(String targetTaxEntity, Long numTrimestre, Long annee, EntityManager entityManager,
			ReportingDto report) {

		int createdLines=0;
		String query;
		switch (targetTaxEntity) {
		case CT_DECLARATION_COMMUNE:
			// Only rows whose code_insee matches a ce_communal_data record get updated. Rows
			// without a match keep null reference fields until the next query removes them.
			query = STEP_DC_3_1_QUERY + annee + " and dc.num_trimestre="+numTrimestre;

			createdLines=entityManager.createNativeQuery(query).executeUpdate();

			report.rep(createdLines + " lignes mises à jour de la table " + CT_DECLARATION_COMMUNE);
			// The success count is the number of rows the update matched for this year and
			// quarter.
			report.setNbItemsCorrectlyProcessed(createdLines);

			// Each result row is [id, code_insee]. These rows have no matching ce_communal_data
			// record.
			query = STEP_DC_3_2_QUERY + annee + " and dc.num_trimestre="+numTrimestre;
			@SuppressWarnings("unchecked")
			List<Object[]> resultList = entityManager.createNativeQuery(query).getResultList();

			// The IN list is built only for a non-empty result, so it never becomes "()".
			if(CollectionUtils.isNotEmpty(resultList)){
				String inClause="(";
				for (Object[] res : resultList) {
					report.rep("Code insee " + res[1] + " non configuré");
					inClause+=res[0] + ",";
				}

				// Drops the trailing comma, e.g. "(12,15," becomes "(12,15)".
				inClause=inClause.substring(0, inClause.length()-1);
				inClause+=")";

				// Unconfigured municipalities are removed before step 4, so they never get fees
				// and are not in the declaration.
				int ko=entityManager.createNativeQuery("delete from " + CT_DECLARATION_COMMUNE + " where id in " + inClause).executeUpdate();

				report.rep(ko + " lignes avec un code insee non configurées sont retirées de la table " + CT_DECLARATION_COMMUNE);
				// The error count is the number of unconfigured rows found, not the delete count
				// returned above.
				report.setNbItemsProcessedWithError(resultList.size());
			}
			break;
		case CT_DECLARATION_DEPARTEMENT:
			query = STEP_DD_3_1_QUERY + annee + " and dd.num_trimestre="+numTrimestre;

			createdLines=entityManager.createNativeQuery(query).executeUpdate();

			report.rep(createdLines + " lignes mises à jour de la table " + CT_DECLARATION_DEPARTEMENT);
			report.setNbItemsCorrectlyProcessed(createdLines);

			// Each result row is [id, num_departement]. These rows have no matching
			// ce_departmental_data record.
			query = STEP_DD_3_2_QUERY + annee + " and dd.num_trimestre="+numTrimestre;

			@SuppressWarnings("unchecked")
			List<Object[]> resultList2 = entityManager.createNativeQuery(query).getResultList();

			if(CollectionUtils.isNotEmpty(resultList2)){
				String inClause="(";
				for (Object[] res : resultList2) {
					report.rep("Numéro de département " + res[1] + " non configuré");
					inClause+=res[0] + ",";
				}

				// Same trimming as the municipal branch, e.g. "(3,7," becomes "(3,7)".
				inClause=inClause.substring(0, inClause.length()-1);
				inClause+=")";

				// Unconfigured departments are removed, so only configured ones stay in the
				// declaration.
				int ko=entityManager.createNativeQuery("delete from " + CT_DECLARATION_DEPARTEMENT + " where id in " + inClause).executeUpdate();
				report.rep(ko + " lignes avec un code insee non configurées sont retirées de la table " + CT_DECLARATION_DEPARTEMENT);
				report.setNbItemsProcessedWithError(resultList2.size());
			}
			break;
		default:
			break;
		}		 		
	}

	/**
	 * Delete all lines in target table with same annee & num_trimestre
	 * @param targetTaxEntity Target Table Name
	 * @param numTrimestre Num trimestre value
	 * @param annee Year value
	 * @param entityManager EntityManager
	 * @param report Object used to return excution report
	 */
	private void step1(String targetTaxEntity, Long numTrimestre, Long annee, EntityManager entityManager,
			ReportingDto report) {
		
		// The table name is concatenated into the query, so only the known declaration tables are accepted
		if(!CT_DECLARATION_COMMUNE.equals(targetTaxEntity) && !CT_DECLARATION_DEPARTEMENT.equals(targetTaxEntity)){
			report.rep("Table " + targetTaxEntity + " non prise en charge");
			// Returning here only skips the delete. Steps 2 to 4 still run for the unknown name:
			// step 2 reports zero created lines, and steps 3 and 4 fall to their default branch.
			return;
		}

		// Delete line of tax with same year & num_trimestre
		int deletedLinesCount = entityManager.createNativeQuery("delete from " + targetTaxEntity + " where num_trimestre=" + numTrimestre + " and annee=" + annee).executeUpdate();
		report.rep(((deletedLinesCount == 0)? "Aucune ligne suprimée " : deletedLinesCount + " lignes suprimées avec succès ") + "de la table " + targetTaxEntity);
		
	}

	/**
	 * Calculate and insert all data in target table
	 * @param targetTaxEntity Tax to insert departmental/municipal
	 * @param numTrimestre Num trimestre to update
	 * @param annee Year to update
	 * @param entityManager Entity manager
	 * @param report Object used to return excution report
	 */
	private void step2(String targetTaxEntity, Long numTrimestre, Long annee, EntityManager entityManager,
			ReportingDto report) {

		String sequenceName=null, taxType=null, query = null;
		int createdLinesCount=0;
		// There is no default branch. For any other name createdLinesCount stays 0 and "Aucune
		// ligne créée" is reported.
		switch (targetTaxEntity) {
		case CT_DECLARATION_COMMUNE:
			// The sequence and the tax type must match the target table. Municipal rows use TCCFE
			// and ct_declaration_commune_seq.
			sequenceName="ct_declaration_commune_seq";
			taxType="TCCFE";
			// The placeholders are plain text replacements in the SQL template. taux_taxe is the
			// ratio of the sums, e.g. montant_taxe 100 + 200 and conso 500 + 1000 give 300 / 1500
			// = 0.2, and null when conso sums to zero.
			query = STEP_DC_2_QUERY
					.replace("yearParam", String.valueOf(annee))
					.replace("trimestreParam", String.valueOf(numTrimestre))				
					.replace("target_table_name_param", targetTaxEntity)
					.replace("target_table_seq_param", sequenceName)
					.replace("tax_type_param", taxType);			
			createdLinesCount = entityManager.createNativeQuery(query).executeUpdate();						
			break;

		case CT_DECLARATION_DEPARTEMENT:
			// Departmental rows use TDCFE and ct_declaration_departement_seq.
			sequenceName="ct_declaration_departement_seq";
			taxType="TDCFE";
			query = STEP_DD_2_QUERY
					.replace("yearParam", String.valueOf(annee))
					.replace("trimestreParam", String.valueOf(numTrimestre))				
					.replace("target_table_name_param", targetTaxEntity)
					.replace("target_table_seq_param", sequenceName)
					.replace("tax_type_param", taxType);
			createdLinesCount = entityManager.createNativeQuery(query).executeUpdate();
			break;		
		}

		report.rep(((createdLinesCount == 0)? "Aucune ligne créée " : createdLinesCount + " lignes créées avec succès ") + "dans la table " + targetTaxEntity);
	}

	/**
	 * Get string values of a job parameter
	 * @param context Job context 
	 * @param pName Param name
	 * @return String value of parameter
	 * @throws BusinessException Business Excwption
	 */
	private String getStringJobParam(Map<String, Object> context, String pName) throws BusinessException {
		// A blank or whitespace-only value is treated as absent and returns null. Any other value
		// is returned trimmed.
		String param=(String) context.getOrDefault(pName, null);
		if(param==null || StringUtils.isBlank(param.trim()))
			return null;
		else{
			try{
				return param.trim();
			}catch(Exception e){
				return null;
			}			
		}
	}

	/**
	 * Get long values of the job parameter
	 * @param context Job context 
	 * @param pName Param name
	 * @return Long value of param
	 * @throws BusinessException Business Exception
	 */
	private Long getLongJobParam(Map<String, Object> context, String pName) throws BusinessException {
		// Surrounding spaces are trimmed before parsing, so " 2 " reads as 2.
		String param=(String) context.getOrDefault(pName, null);
		if(param==null || StringUtils.isBlank(param.trim()))
			return null;
		else{
			try{
				return Long.valueOf(param.trim());
			}catch(Exception e){
				return null;
			}			
		}
	}

	/**
	 * Set excution report to job context
	 * @param context Job execution context defined in the job in cyberix
	 * @param report Object used to return excution report
	 */
	private void jobReporting(Map<String, Object> context, ReportingDto report) {
		context.put(JOB_RESULT_TO_PROCESS, report.getNbItemsToProcess());
		context.put(JOB_RESULT_REPORT, report.getReportBuilder().toString());
		context.put(JOB_RESULT_NB_OK, report.getNbItemsCorrectlyProcessed());
		context.put(JOB_RESULT_NB_KO, report.getNbItemsProcessedWithError());
	}
}
