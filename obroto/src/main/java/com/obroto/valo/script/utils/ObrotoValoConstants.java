/*
 * Holds the shared string keys and messages of the valorisation scripts. These are error texts
 * with an ERR_VAL code prefix or an internal-error prefix, custom table and column names, and
 * custom field codes for PoD, subscription, service and wallet operation entities. It also holds
 * the separators used to split rule strings. Scripts reference these constants instead of
 * repeating literals; the CTA script, for example, reads CF_POD_ELEC_PUISS_SOUSCRITE and the
 * TARIF_COMPOSANTE keys from a period and writes CF_WO fields onto the operations it builds.
 */
package com.obroto.valo.script.utils;

import java.text.SimpleDateFormat;

public class ObrotoValoConstants {

	/**
	 * A single SimpleDateFormat instance shared by every user of this class, with a two-digit day,
	 * a two-digit month and a four-digit year separated by dashes.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Generic no-price error. The CTA script raises it when the lines to rate or the CTA rows are
	 * missing, or when no period produced an operation.
	 */
	public static final String ERR_VAL_001 ="ERR_VAL_001-Impossible de s\u00e9lectionner un prix pour cette p\u00e9riode";
	public static final String ERR_VAL_200 ="ERR_VAL_200-Aucun niveau de prix r\u00e9cup\u00e9r\u00e9 dans la souscription";
	public static final String ERR_VAL_201 ="ERR_VAL_201-Aucune version d'offre r\u00e9cup\u00e9r\u00e9e dans la souscription";
	public static final String ERR_VAL_202 ="ERR_VAL_202-Aucune puissance souscrite r\u00e9cup\u00e9r\u00e9e dans l'objet PoD";
	/**
	 * Ends with a trailing space so that further text can be appended to it.
	 */
	public static final String ERR_VAL_203 ="ERR_VAL_203-Aucune quantit\u00e9 d\u00e9termin\u00e9e pour ";
	public static final String ERR_VAL_204 ="ERR_VAL_204-Aucune quantit\u00e9 d\u00e9termin\u00e9e";
	/**
	 * Ends with ': ', and the CTA script appends the period's toString to it.
	 */
	public static final String ERR_VAL_206 ="ERR_VAL_206-Aucun Prix d\u00e9termin\u00e9 pour : ";
	public static final String ERR_VAL_210 ="ERR_VAL_210-D\u00e9tection d'un changement de puissance souscrite dans l'objet PoD";	
	public static final String ERR_VAL_211 ="ERR_VAL_211-Aucune Code INSEE r\u00e9cup\u00e9r\u00e9e dans la table Point of Delivery";
	public static final String ERR_VAL_212 ="ERR_VAL_212-Aucune FTA r\u00e9cup\u00e9r\u00e9e dans l'objet PoD";
	public static final String ERR_VAL_213 ="ERR_VAL_213-Aucune Option tarifaire fournisseur r\u00e9cup\u00e9r\u00e9e dans la souscription";
	public static final String ERR_VAL_214 ="ERR_VAL_214-Aucune propri\u00e9t\u00e9 du compteur r\u00e9cup\u00e9r\u00e9e dans l'objet PoD";
	public static final String ERR_VAL_215 ="ERR_VAL_215-D\u00e9tection d'un changement de FTA dans l'objet PoD";
	public static final String ERR_VAL_216 ="ERR_VAL_216-D\u00e9tection d'un changement d'option tarifaire fournisseur";
	public static final String ERR_VAL_217 ="ERR_VAL_217-D\u00e9tection Changement  de r\u00e9gime de propri\u00e9t\u00e9 du compteur dans l'objet PoD";

	/**
	 * The messages of the green electricity service put ' - ' after the code instead of a bare
	 * dash.
	 */
	public static final String ERR_VAL_207 ="ERR_VAL_207 - Aucune Techno_ElecVerte r\u00e9cup\u00e9r\u00e9e dans le service \u00e9lectricit\u00e9 Verte";
	public static final String ERR_VAL_208 ="ERR_VAL_208 - Aucune Origine_ElecVerte r\u00e9cup\u00e9r\u00e9e dans le service \u00e9lectricit\u00e9 Verte";
	public static final String ERR_VAL_218 ="ERR_VAL_218 - Aucun niveau de prix r\u00e9cup\u00e9r\u00e9 dans le service \u00e9lectricit\u00e9 Verte";
	public static final String ERR_VAL_219 ="ERR_VAL_219 - Aucune version d'offre r\u00e9cup\u00e9r\u00e9e dans le service \u00e9lectricit\u00e9 Verte";
	/**
	 * Quotes the PoD field cf_pod_elec_num_serie, the same code that CF_POD_ELEC_NUM_SERIE holds.
	 */
	public static final String ERR_VAL_CPT ="ERR_VAL_XXX-D\u00e9tection d'un changement du compteur dans l'objet PoD 'cf_pod_elec_num_serie'";
	
	

	/**
	 * The internal error messages carry no ERR_VAL code; those ending in ': ' are followed by the
	 * offending value when concatenated.
	 */
	public static final String INCORRECT_PERIOD_IN_TIME_ERROR = "Erreur interne : la startDate de la p\u00e9riode doit \u00eatre avant la endDate";
	public static final String MISSING_PARAM_ERROR_MSG = "Erreur interne : Un param\u00e8tre obligatoire est manquant : ";	
	public static final String EDR_DATE_PARAM2_LESS_THAN_DATE_PARAM_1_ERROR = "Erreur interne : EDR DateParam2 doit \u00eatre sup\u00e9rieur \u00e0 DateParam1 : ";	
	/**
	 * The two parts form one sentence when joined in order, with MSG_1 ending in a space.
	 */
	public static final String MISSING_PROVIDER_CONFIG_ERROR_MSG_1 = "Erreur interne : La configuration de la valorisation au niveau du Provider ";
	public static final String MISSING_PROVIDER_CONFIG_ERROR_MSG_2 = "est incompl\u00e8te ! ";
	public static final String POD_ENTITY = "POD";

	/**
	 * Custom table codes; the CTA script keeps a private copy of TAB_COEFF_CTA with the same
	 * value.
	 */
	public static final String CUSTOM_TABLE_TAB_ABO_TURPE = "TAB_ABO_TURPE";
	public static final String CUSTOM_TABLE_TAB_COEFF_CTA = "TAB_COEFF_CTA";

	/**
	 * Column names that serve as keys of the Map rows a custom table listing returns, as the CTA
	 * script does with code_prix.
	 */
	public static final String CT_FIELD_MONTANT_KWH = "montant_eur_kwh";
	public static final String CT_FIELD_PRIX_CONSO_KWH = "prix_conso_kwh";	
	public static final String CT_FIELD_CLASSE_TEMPORELLE_FOUR = "classe_temporelle_four";
	public static final String CT_FIELD_ENERGIE = "energie";
	public static final String CT_FIELD_PRIX_CONSO_KWH_CONSO = "prix_kwh";
	public static final String CT_FIELD_CLASSE_TEMPORELLE = "classe_temp_dist";
	public static final String CT_FIELD_FTA = "fta";

	/**
	 * Declared as Object rather than String: they work as map keys but need a cast wherever a
	 * String is required.
	 */
	public static final Object CT_FIELD_PRIX_CSPE = "prix_cspe";
	public static final Object CT_FIELD_PRIX_TCCFE = "prix_tccfe";


	public static final String CT_ABO_FOUR_PRIX_ABO = "prix_abo_annuel";
	public static final String CT_ABO_FOUR_CODE_PRIX = "code_prix";

	public static final String CT_FIELD_PRIX_TDCFE = "prix_tdcfe";


	/**
	 * Used both as keys of a ValoDto rate map and as period properties; the CTA script combines
	 * all three into turpe_amount.
	 */
	public static final String TARIF_COMPOSANTE_SOUTIRAGE = "tarif_composante_soutirage";
	public static final String TARIF_COMPOSANTE_COMPTAGE = "tarif_composante_comptage";
	public static final String TARIF_COMPOSANTE_GESTION = "tarif_composante_gestion";

	public static final String CF_PROVIDER_VALO_CONFIG = "cf_prv_valo_config";
	public static final String ONE_VALUE_RULE = "ONE_VALUE_RULE";
	public static final String MANY_VALUES_RULE = "MANY_VALUES_RULE";
	public static final String MIXED_CHARGE_RULE = "MIXED_CHARGE_RULE";

	/**
	 * PoD custom field codes; the CTA script reads the subscribed power from a period as a Long.
	 */
	public static final String CF_POD_ELEC_PUISS_SOUSCRITE = "cf_pod_elec_puiss_souscrite";
	public static final String CF_POD_ELEC_FTA = "cf_pod_elec_fta";
	public static final String CF_POD_ELEC_PPT_COMPT = "cf_pod_elec_ppt_compt";
	public static final String CF_POD_ELEC_CODE_INSEE = "cf_pod_elec_code_insee";
	public static final String CF_POD_ELEC_NUM_SERIE = "cf_pod_elec_num_serie";

	public static final String CF_SUB_OPTION_TARIFAIRE = "cf_sub_option_tarifaire";
	public static final String CF_SUB_PRICE_LEVEL = "cf_sub_price_level";
	public static final String CF_SUB_OFFER_VERSION = "cf_sub_offer_version";

	// Elec Verte
	public static final String CF_SRV_NIVEAU_ELEC_VERTE = "cf_srv_niveau_elec_verte";
	public static final String CF_SRV_ORIGINE_ELEC_VERTE = "cf_srv_origine_elec_verte";
	public static final String CF_SRV_TECHNO_ELEC_VERTE = "cf_srv_techno_elec_verte";
	public static final String CF_SRV_NIVEAU_PRIX_ELEC_VERTE = "cf_srv_niveau_prix_elec_verte";
	public static final String CF_SRV_VERSION_OFFRE_ELEC_VERTE = "cf_srv_version_offre_elec_verte";

	/**
	 * Custom field codes written onto produced wallet operations; the CTA script fills a subset of
	 * them through setCfValue.
	 */
	public static final String CF_WO_NB_JOURS_SOUS_PERIODE = "cf_wo_nb_jours_sous_periode";
	public static final String CF_WO_FTA = "cf_wo_fta";
	public static final String CF_WO_OPTION_TARIFAIRE_FOURNISSEUR = "cf_wo_option_tarifaire_fournisseur";
	public static final String CF_WO_VERSION_OFFRE = "cf_wo_version_offre";
	public static final String CF_WO_NIVEAU_PRIX = "cf_wo_niveau_prix";
	public static final String CF_WO_CODE_PRIX = "cf_wo_code_prix";
	public static final String CF_WO_PS = "cf_wo_ps";
	public static final String CF_WO_ID_PRM = "cf_wo_id_prm";
	public static final String CF_WO_CODE_INSEE = "cf_wo_code_insee";
	public static final String CF_WO_PRIX_COMPOSANTE_COMPTAGE = "cf_wo_prix_composante_comptage";
	public static final String CF_WO_PRIX_COMPOSANTE_GESTION = "cf_wo_prix_composante_gestion";
	public static final String CF_WO_PRIX_COMPOSANTE_SOUTIRAGE = "cf_wo_prix_composante_soutirage";
	public static final String CF_WO_VERSION_OFFRE_ELEC_VERTE = "cf_wo_version_offre_elec_verte";
	public static final String CF_WO_NIVEAU_PRIX_ELEC_VERTE = "cf_wo_niveau_prix_elec_verte";
	public static final String CF_WO_TECHNO_ELEC_VERTE = "cf_wo_techno_elec_verte";
	public static final String CF_WO_ORIGINE_ELEC_VERTE = "cf_wo_origine_elec_verte";
	public static final String CF_WO_NIVEAU_ELEC_VERTE = "cf_wo_niveau_elec_verte";
	public static final String CF_WO_ID_OPERATION_DE_TRAITEMENT ="cf_wo_id_operation_de_traitement";
	public static final String CF_WO_DATE_DEBUT_OPERATION ="cf_wo_date_debut_operation";
	public static final String CF_WO_DATE_FIN_OPERATION ="cf_wo_date_fin_operation";
	public static final String CF_WO_TYPE_OPERATION ="cf_wo_type_operation";
	public static final String CF_WO_PRIX_UNITAIRE_ANNUEL ="cf_wo_prix_unitaire_annuel";
	public static final String CF_WO_PRIX_UNITAIRE_MENSUEL = "cf_wo_prix_unitaire_mensuel";
	public static final String CF_WO_INDEX_DEBUT = "cf_wo_index_debut";
	public static final String CF_WO_INDEX_FIN = "cf_wo_index_fin";
	public static final String CF_WO_TYPE_ABO = "cf_wo_type_abo";
	public static final String CF_WO_ABO_REG = "cf_wo_abo_reg";
	public static final String CF_WO_NUMERO_COMPTEUR = "cf_wo_numero_compteur";
	
	public static final String CH_AQ_USG_CONSO_TDCFE = "CH_AQ_USG_CONSO_TDCFE";


	public static final String PASS = "PASS";

	/**
	 * '|' is a regex metacharacter, so String.split needs the escaped form, while plain text
	 * searches can use the bare one.
	 */
	public static final String RULE_SPLITTER = "|";
	public static final String RULE_SPLITTER_ESCAPED = "\\|";
	public static final String RULES_SPLITTER = "&";

	public static final String ENTITY_ATTRIBUTE_PREFIX = "att_";
	public static final String SUBSTR = "SUBSTR";

	/**
	 * Method context key under which the CTA script's execute expects the List of ValoDto lines to
	 * rate.
	 */
	public static final String VALO_RESULT = "VALO_RESULT";

}
