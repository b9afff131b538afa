/*
 * Exports one quarter of local-tax data from custom tables into semicolon-separated CSV files, as
 * a job script that reads its settings from the context map. The job parameter target_tax_entity
 * chooses one of two paths. Declaration modes (departement or commune) list declaration lines and
 * look up each line's rows in ct_taxes_locales. They group those rows by departement number or
 * INSEE code through prepareLines, stamp each declaration line with its export date and file name,
 * then write one file per group. Transfer modes turn each declaration line into one transfer row
 * in a single timestamped file. A shared ReportingDto gathers messages and counts, and
 * jobReporting copies it into the context at the end.
 */
package com.obroto.taxes;

import com.obroto.factu.ReportingDto;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvParser;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.script.Script;

public class ExportTaxEntityDeclarationScript extends Script {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the job parameter that chooses the export mode; its value is also the custom table
     * that gets listed, except in departement transfer mode.
     */
    protected static final String JOB_PARAM_TARGET_TAX_ENTITY = "target_tax_entity";

    // values possible for Job Param JOB_PARAM_TARGET_TAX_ENTITY
    protected static final String CT_DECLARATION_DEPARTEMENT = "ct_declaration_departement";
    protected static final String CT_DECLARATION_COMMUNE = "ct_declaration_commune";
    protected static final String CT_DECLARATION_BENEFICIAIRE_COMMUNE = "ct_declaration_beneficiaire_commune";
    protected static final String CT_DECLARATION_DEPARTEMENT_VIREMENT = "ct_declaration_departement_virement";

    // values used as filters
    private static final String CT_TAXES_LOCALES = "ct_taxes_locales";
    /**
     * Column names in the custom tables; quarter, year, departement number and INSEE code are also
     * read as job parameters under these same names.
     */
    private static final String NUM_TRIMESTRE = "num_trimestre";
    private static final String ANNEE = "annee";
    private static final String DEPTNO = "num_departement";
    private static final String CODE_INSEE = "code_insee";
    private static final String TYPE_TAXE = "type_taxe";

    /**
     * Columns set on each exported declaration line: the time of export and the name of the CSV
     * file that holds its rows.
     */
    private static final String DATE_EXPORT_FIELD = "date_export";
    private static final String EXPORTED_FILE_FIELD = "exported_file";

    /**
     * Formats date columns in the rows as two-digit day, two-digit month and four-digit year,
     * separated by slashes.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Timestamp used in transfer file names: day, month and four-digit year with no separators,
     * then an underscore, then hours, minutes and seconds.
     */
    private SimpleDateFormat sdf2 = new SimpleDateFormat("ddMMyyyy_HHmmss");

    /**
     * Both services are looked up by their simple class name when the script object is built, so
     * they are ready before execute runs.
     */
    private CustomTableService customTableService = (CustomTableService) this
            .getServiceInterface(CustomTableService.class.getSimpleName());
    private ParamBeanFactory paramBeanFactory = (ParamBeanFactory) this
            .getServiceInterface(ParamBeanFactory.class.getSimpleName());

    /**
     * Runs the export described by the context parameters. Each failure is recorded in the report,
     * and the report is always written back to the context before the method returns.
     */
    @SuppressWarnings("unchecked")
    public void execute(Map<String, Object> context) throws BusinessException {

        ReportingDto report = new ReportingDto();

        try {
            String targetTaxEntity = getStringJobParam(context, JOB_PARAM_TARGET_TAX_ENTITY);
            if (StringUtils.isNotBlank(targetTaxEntity)) {

                String taxEntitySelectorValue = null;// Insee Code or Num Deprtement on which we filter
                String targetField = null;
                String subDir = null;
                String declarationFilePrefix = null;
                String filePrefix = null;

                // The transfer modes set no targetField or selector, so they export every
                // declaration line of the quarter. Only the declaration modes set a
                // declarationFilePrefix, and only the transfer modes set a filePrefix.
                switch (targetTaxEntity) {
                    case CT_DECLARATION_DEPARTEMENT:
                        targetField = DEPTNO;
                        taxEntitySelectorValue = getStringJobParam(context, DEPTNO);
                        subDir = "tdcfe";
                        declarationFilePrefix = "TDCFE_";
                        break;
                    case CT_DECLARATION_COMMUNE:
                        targetField = CODE_INSEE;
                        taxEntitySelectorValue = getStringJobParam(context, CODE_INSEE);
                        subDir = "tccfe";
                        declarationFilePrefix = "TCCFE_";
                        break;
                    case CT_DECLARATION_BENEFICIAIRE_COMMUNE:
                        subDir = "tccfe" + File.separator + "benef" + File.separator + "virement";
                        filePrefix = "VIREMENT_TCCFE_BENEF_";
                        break;
                    case CT_DECLARATION_DEPARTEMENT_VIREMENT:
                        subDir = "tdcfe" + File.separator + "virement";
                        filePrefix = "VIREMENT_TDCFE_";
                        break;
                }

                // A value that is missing, blank or not a number is read as null here, so a
                // quarter of "T3" is reported as a missing parameter, the same as an absent one.
                Long numTrimestre = getLongJobParam(context, NUM_TRIMESTRE);
                Long annee = getLongJobParam(context, ANNEE);

                // Without both a year and a quarter nothing is listed or written, and the run is
                // marked KO.
                if (numTrimestre == null || annee == null || StringUtils.isBlank(targetTaxEntity)) {
                    if (annee == null) {
                        report.rep("Le paramètre du job '" + ANNEE + "' est obligatoire");
                    }
                    if (numTrimestre == null) {
                        report.rep("Le paramètre du job '" + NUM_TRIMESTRE + "' est obligatoire");
                    }
                    report.ko();
                } else {
                    Map<String, Object> filters = new HashMap<String, Object>();
                    filters.put(NUM_TRIMESTRE, numTrimestre);
                    filters.put(ANNEE, annee);
                    // The selector narrows the listing to one departement or commune only when it
                    // is given; otherwise every declaration line of the quarter is exported.
                    if (StringUtils.isNotBlank(taxEntitySelectorValue)) {
                        filters.put(targetField, taxEntitySelectorValue);
                    }
                    PaginationConfiguration paginationConfiguration = new PaginationConfiguration(filters);
                    List<Map<String, Object>> res = null;
                    // Departement transfer mode has no table of its own and reads the departement
                    // declaration table; beneficiary commune mode lists the table named by its own
                    // mode value.
                    if (CT_DECLARATION_DEPARTEMENT_VIREMENT.equals(targetTaxEntity)) {
                        res = customTableService.list(CT_DECLARATION_DEPARTEMENT, paginationConfiguration);
                    } else {
                        res = customTableService.list(targetTaxEntity, paginationConfiguration);
                    }
                    if (CollectionUtils.isNotEmpty(res)) {
                        // Builds <chroot>/exports/taxes/<subDir>/fichier_csv/, for example
                        // .../taxes/tccfe/fichier_csv/ in commune mode; mkdirs creates any missing
                        // parent folders.
                        String exportParentDir = paramBeanFactory.getChrootDir() + File.separator + "exports"
                                + File.separator + "taxes" + File.separator + subDir + File.separator + "fichier_csv"
                                + File.separator;

                        File dir = new File(exportParentDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        //export fields
                        if (!CT_DECLARATION_DEPARTEMENT_VIREMENT.equals(targetTaxEntity) && !CT_DECLARATION_BENEFICIAIRE_COMMUNE.equals(targetTaxEntity)) {

                            // Collects the CSV rows of all declaration lines; each key becomes one
                            // output file.
                            Map<String, List<Map<String, Object>>> linesBySelector = new HashMap<>(); // key = departement or insee code
                            // Each declaration line sits in its own try block, so an error on one
                            // line is reported and the loop goes on to the next.
                            for (Map<String, Object> line : res) {

                                try {
                                    Map<String, Object> filters2 = new HashMap<String, Object>();
                                    filters2.put(NUM_TRIMESTRE, numTrimestre);
                                    filters2.put(ANNEE, annee);
                                    String taxType = line.get(TYPE_TAXE) != null ? (String) line.get(TYPE_TAXE) : null;
                                    filters2.put(TYPE_TAXE, taxType);
                                    // Uses the selector from the job parameters when one was
                                    // given, otherwise the departement number or INSEE code of
                                    // this declaration line.
                                    String entitySelector = getDeptnoOrCodeInsee(targetTaxEntity, taxEntitySelectorValue, line);
                                    // Departement numbers are filtered as Long and INSEE codes as
                                    // String; a departement selector that is not numeric throws
                                    // here, and the line is reported KO.
                                    filters2.put(targetField, CT_DECLARATION_DEPARTEMENT.equals(targetTaxEntity) ? Long.valueOf(entitySelector) : entitySelector);

                                    PaginationConfiguration paginationConfiguration2 = new PaginationConfiguration(filters2);
                                    List<Map<String, Object>> res2 = customTableService.list(CT_TAXES_LOCALES, paginationConfiguration2);

                                    // A declaration line with no matching tax rows adds no CSV
                                    // rows and is not stamped.
                                    if (CollectionUtils.isNotEmpty(res2)) {
                                        // Holds the code_insee of the last tax row read. It names
                                        // the file stored on a commune declaration line.
                                        String insee = null;
                                        for (Map<String, Object> line2 : res2) {

                                            // Per-row try block: a value of an unexpected type
                                            // fails only this tax row, which is reported KO and
                                            // left out.
                                            try {
                                                Map<String, Object> newLine = new HashMap<>();

                                                String invoice_number = line2.get("invoice_number") != null ? (String) line2.get("invoice_number") : null;
                                                newLine.put("N_FACTURE", invoice_number);

                                                String type_piece = line2.get("type_piece") != null ? (String) line2.get("type_piece") : null;
                                                newLine.put("TYPE_PIECE", type_piece);

                                                String invoice_date = line2.get("invoice_date") != null ? sdf.format((Date) line2.get("invoice_date")) : null;
                                                newLine.put("DATE_FACTURE", invoice_date);

                                                String pod = line2.get("pod") != null ? (String) line2.get("pod") : null;
                                                newLine.put("PRM", pod);

                                                String code_insee = line2.get("code_insee") != null ? (String) line2.get("code_insee") : null;
                                                insee = code_insee;
                                                newLine.put("INSEE_COMMUNE", code_insee);

                                                BigDecimal conso = line2.get("conso") != null ? (BigDecimal) line2.get("conso") : null;
                                                newLine.put("CONSO", conso);

                                                String start_date = line2.get("start_date") != null ? sdf.format((Date) line2.get("start_date")) : null;
                                                newLine.put("DATE_DEBUT_CONSO", start_date);

                                                String end_date = line2.get("end_date") != null ? sdf.format((Date) line2.get("end_date")) : null;
                                                newLine.put("DATE_FIN_CONSO", end_date);

                                                BigDecimal taux_taxe = line2.get("taux_taxe") != null ? (BigDecimal) line2.get("taux_taxe") : null;
                                                newLine.put("TAUX_TAXE", taux_taxe);

                                                // A tax type on the declaration line takes
                                                // precedence over the tax row's own type_taxe.
                                                String type_taxe = StringUtils.isNotBlank(taxType) ? taxType : line2.get("type_taxe") != null ? (String) line2.get("type_taxe") : null;
                                                newLine.put("TYPE_TAXE", type_taxe);

                                                BigDecimal montant_taxe = line2.get("montant_taxe") != null ? (BigDecimal) line2.get("montant_taxe") : null;
                                                newLine.put("MONTANT_TAXE", montant_taxe);

                                                // The departement number comes back as a BigInteger
                                                // and becomes a plain decimal string to serve as a
                                                // grouping key.
                                                BigInteger num_departement = line2.get("num_departement") != null ? (BigInteger) line2.get("num_departement") : null;
                                                newLine.put("N_DEPARTEMENT", num_departement);

                                                // Adds the row to its departement or commune group;
                                                // a row without a key is dropped with a warning.
                                                prepareLines(targetTaxEntity, linesBySelector, newLine, num_departement != null ? num_departement.toString() : null, code_insee, targetField, report);

                                            } catch (Exception e) {
                                                log.error(e.getLocalizedMessage(), e);
                                                report.rep(e.getLocalizedMessage());
                                                report.ko();
                                            }
                                        }
                                        // update export date and exported file name of the declaration line
                                        Long lineId = ((BigInteger) line.get("id")).longValue();
                                        if (lineId != null) {
                                            customTableService.updateValue(targetTaxEntity, lineId, DATE_EXPORT_FIELD, new Date());
                                            // With declarationFilePrefix "TCCFE_", quarter 3 and
                                            // annee 2024 this gives TCCFE_<insee>_T3_2024.csv, and for a
                                            // departement TDCFE_<num_departement>_T3_2024.csv: the
                                            // name of the file written below.
                                            String exportFileName = declarationFilePrefix + (CT_DECLARATION_DEPARTEMENT.equals(targetTaxEntity) ? Long.valueOf(entitySelector) : insee) + "_T" + numTrimestre + "_" + annee + ".csv";
                                            customTableService.updateValue(targetTaxEntity, lineId, EXPORTED_FILE_FIELD, exportFileName);
                                        }
                                    }

                                } catch (Exception e) {
                                    log.error(e.getLocalizedMessage(), e);
                                    report.rep(e.getLocalizedMessage());
                                    report.ko();
                                }
                            }
                            //do export in files
                            if (MapUtils.isNotEmpty(linesBySelector)) {
                                // The key is trimmed before it goes into the name, so " 75" and
                                // "75" give the same file name. Iteration order of the HashMap is
                                // unspecified, so files are written in no fixed order.
                                for (Map.Entry<String, List<Map<String, Object>>> entry : linesBySelector.entrySet()) {

                                    String exportFileName = declarationFilePrefix + entry.getKey().trim() + "_T" + numTrimestre
                                            + "_" + annee + ".csv";
                                    // true selects the twelve-column declaration schema.
                                    saveToCSV(Path.of(exportParentDir + exportFileName), entry.getValue(), report, true);
                                }
                            }

                        } else {
                            // transfer export: departement virement or beneficiary commune
                            List<Map<String, Object>> lines = new ArrayList<>();
                            for (Map<String, Object> line : res) {

                                // One transfer row per declaration line, with no lookup in the tax
                                // table.
                                Map<String, Object> newLine = new HashMap<String, Object>();

                                BigDecimal taxe_a_reverser = line.get("taxe_a_reverser") != null ? (BigDecimal) line.get("taxe_a_reverser") : null;
                                newLine.put("TAXE_A_REVERSER", taxe_a_reverser);

                                String iban_classique = line.get("iban_classique") != null ? (String) line.get("iban_classique") : null;
                                newLine.put("IBAN_CLASSIQUE", iban_classique);

                                String iban_auto = line.get("iban_auto") != null ? (String) line.get("iban_auto") : null;
                                newLine.put("IBAN_AUTOMATISE", iban_auto);

                                BigInteger id = line.get("id") != null ? (BigInteger) line.get("id") : null;
                                String type_taxe = line.get("type_taxe") != null ? (String) line.get("type_taxe") : null;
                                // Joins id, tax type, a fixed issuer label, "T", quarter and year
                                // with commas; id 42, type X and quarter 3 give
                                // "42,X,<label>,T,3,<annee>". The commas do not split columns
                                // because the separator is ';'. The id must be present, since
                                // toString on null throws into the outer handler.
                                newLine.put("LIBELE_MOTIF_VIREMENT", id.toString() + "," + type_taxe + ",EXEMPLE ENERGIE SA," + "T," + numTrimestre + "," + annee);

                                String nom_structure = line.get("nom_structure") != null ? (String) line.get("nom_structure") : null;
                                String libelle = line.get("libelle") != null ? (String) line.get("libelle") : null;
                                // String concatenation turns a missing name or label into the text
                                // "null".
                                newLine.put("BENEFICIAIRE_VIREMENT", nom_structure + "," + libelle);

                                lines.add(newLine);
                            }

                            if (CollectionUtils.isNotEmpty(lines)) {
                                Date now = new Date();
                                // Quarter and year are joined without a separator, so quarter 3 of
                                // year Y gives VIREMENT_TDCFE_3Y_<timestamp>.csv; the timestamp
                                // makes each run write a new file.
                                String exportFileName = filePrefix + numTrimestre + annee + "_" + sdf2.format(now)
                                        + ".csv";
                                // false selects the five-column transfer schema.
                                saveToCSV(Path.of(exportParentDir + exportFileName), lines, report, false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions outside the per-line handlers end the export. The message is still added
            // to the report published below, and the export is counted KO.
            log.error(e.getLocalizedMessage(), e);
            report.rep(e.getLocalizedMessage());
            report.ko();
        }

        // Reached on every path, because the catch above records the failure and does not rethrow.
        jobReporting(context, report);
    }

    /**
     * Files one CSV row under its departement number in departement mode or its INSEE code in
     * commune mode, creating the list for a new key. Each row filed counts as OK; a row whose key
     * is blank, or whose mode is neither of the two, counts as a warning and is left out. For
     * example, two rows with the same INSEE code end up in one list and so in one file.
     */
    private void prepareLines(String targetTaxEntity, Map<String, List<Map<String, Object>>> linesBySelector,
                              Map<String, Object> newLine, String num_departement, String code_insee, String targetField, ReportingDto report) {
        //"ct_declaration_departement","ct_declaration_commune"
        final String mapKey;
        // Mode names are compared without regard to case here, unlike the exact matches used in
        // execute.
        if (CT_DECLARATION_DEPARTEMENT.equalsIgnoreCase(targetTaxEntity) && StringUtils.isNotBlank(num_departement)) {
            mapKey = num_departement;
        } else if (CT_DECLARATION_COMMUNE.equalsIgnoreCase(targetTaxEntity) && StringUtils.isNotBlank(code_insee)) {
            mapKey = code_insee;
        } else {
            log.warn("no " + targetField + " found for this line");
            report.warn();
            return;
        }

        if (linesBySelector.containsKey(mapKey)) {
            linesBySelector.get(mapKey).add(newLine);
            report.ok();
        } else {
            List<Map<String, Object>> newList = new ArrayList<>();
            newList.add(newLine);
            linesBySelector.put(mapKey, newList);
            report.ok();
        }
    }

    /**
     * Returns the selector from the job parameters when it is not blank. Otherwise it reads
     * num_departement or code_insee from the declaration line according to the mode. For any other
     * mode it logs a warning and returns the blank value unchanged.
     */
    private String getDeptnoOrCodeInsee(String targetTaxEntity, String taxEntitySelectorValue, Map<String, Object> line) {
        String res = taxEntitySelectorValue;
        if (StringUtils.isBlank(taxEntitySelectorValue)) {
            // no selector given as job param: take it from the declaration line
            switch (targetTaxEntity) {
                case CT_DECLARATION_DEPARTEMENT:
                    res = line.get("num_departement") != null ? (String) line.get("num_departement") : null;
                    break;
                case CT_DECLARATION_COMMUNE:
                    res = line.get("code_insee") != null ? (String) line.get("code_insee") : null;
                    break;
                default:
                    log.warn("Technical Problem, Invalid Tax Entity {}", targetTaxEntity);
                    break;
            }
        }
        return res;
    }

    /**
     * Write errors are added to the report, counted KO and logged; nothing is rethrown to the caller.
     */
    public void saveToCSV(Path resultCSVFile, List<Map<String, Object>> records, ReportingDto report, boolean notVirement) {
        // CSV
        CsvMapper csvMapper = new CsvMapper();
        CsvSchema invoiceCsvSchema = buildCsvSchema(notVirement);

        try {
            csvMapper.enable(CsvParser.Feature.WRAP_AS_ARRAY);
            // Closing the writer flushes the rows to disk, so the close call must stay at the end
            // of the chain.
            csvMapper
                    .writer(invoiceCsvSchema)
                    .writeValues(new File(resultCSVFile.toUri()))
                    .writeAll(records)
                    .close();
        } catch (IOException e) {
            report.rep("Erreur lors de la création du fichier csv (" + e.getLocalizedMessage() + ")");
            report.ko();
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Column order here is the order in the file, and every column name must match a key put into
     * the row maps in execute. Both schemas write a header row, separate columns with ';', end
     * lines with "\n" and use no quote character, so values are written exactly as they are.
     */
    private CsvSchema buildCsvSchema(boolean notVirment) {
        if (notVirment) {
            return CsvSchema
                    .builder()
                    .addColumn("N_FACTURE", CsvSchema.ColumnType.STRING)
                    .addColumn("TYPE_PIECE", CsvSchema.ColumnType.STRING)
                    .addColumn("DATE_FACTURE", CsvSchema.ColumnType.STRING)
                    .addColumn("PRM", CsvSchema.ColumnType.STRING)
                    .addColumn("INSEE_COMMUNE", CsvSchema.ColumnType.STRING)
                    .addColumn("CONSO", CsvSchema.ColumnType.NUMBER_OR_STRING)
                    .addColumn("DATE_DEBUT_CONSO", CsvSchema.ColumnType.STRING)
                    .addColumn("DATE_FIN_CONSO", CsvSchema.ColumnType.STRING)
                    .addColumn("TAUX_TAXE", CsvSchema.ColumnType.NUMBER_OR_STRING)
                    .addColumn("TYPE_TAXE", CsvSchema.ColumnType.STRING)
                    .addColumn("MONTANT_TAXE", CsvSchema.ColumnType.NUMBER_OR_STRING)
                    .addColumn("N_DEPARTEMENT", CsvSchema.ColumnType.STRING)
                    .build()
                    .withColumnSeparator(';')
                    .withLineSeparator("\n")
                    .withoutQuoteChar()
                    .withHeader();
        } else {
            return CsvSchema
                    .builder()
                    .addColumn("TAXE_A_REVERSER", CsvSchema.ColumnType.NUMBER_OR_STRING)
                    .addColumn("IBAN_CLASSIQUE", CsvSchema.ColumnType.STRING)
                    .addColumn("IBAN_AUTOMATISE", CsvSchema.ColumnType.STRING)
                    .addColumn("LIBELE_MOTIF_VIREMENT", CsvSchema.ColumnType.STRING)
                    .addColumn("BENEFICIAIRE_VIREMENT", CsvSchema.ColumnType.STRING)
                    .build()
                    .withColumnSeparator(';')
                    .withLineSeparator("\n")
                    .withoutQuoteChar()
                    .withHeader();
        }

    }

    /**
     * Returns the trimmed String value of a context entry, or null when it is missing or blank.
     * The entry must hold a String, or the cast throws.
     */
    private String getStringJobParam(Map<String, Object> context, String pName) throws BusinessException {
        String param = (String) context.getOrDefault(pName, null);
        if (param != null && StringUtils.isNotBlank(param.trim())) {
            try {
                return (param.trim());
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Parses a trimmed context entry as a Long: " 3 " gives 3, while a missing, blank or
     * non-numeric value gives null instead of an exception.
     */
    private Long getLongJobParam(Map<String, Object> context, String pName) throws BusinessException {
        String param = (String) context.getOrDefault(pName, null);
        if (param != null && StringUtils.isNotBlank(param.trim())) {
            try {
                return Long.valueOf(param.trim());
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Copies the report's counts and its text into the result keys that the Script base class
     * defines, where the caller of the job reads them.
     */
    private void jobReporting(Map<String, Object> context, ReportingDto report) {
        context.put(JOB_RESULT_TO_PROCESS, report.getNbItemsToProcess());
        context.put(JOB_RESULT_REPORT, report.getReportBuilder().toString());
        context.put(JOB_RESULT_NB_OK, report.getNbItemsCorrectlyProcessed());
        context.put(JOB_RESULT_NB_KO, report.getNbItemsProcessedWithError());
    }

}
