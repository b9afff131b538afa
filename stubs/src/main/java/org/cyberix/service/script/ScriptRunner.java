// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.service.script;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityTransaction;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.util.Version;

/**
 * Does the platform's part in running a script: java ScriptRunner &lt;script class&gt; [name=value ...].
 * EDR fields among the values make a wallet operation to rate, as the platform's rating does.
 */
public class ScriptRunner {

	private static final List<String> EDR_FIELDS = List.of("access_code", "quantity", "date_param1", "date_param2",
			"date_param3", "date_param4", "parameter5", "parameter6", "parameter7");

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

	public static void main(String[] args) throws Exception {
		Map<String, Object> context = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] parameter = args[i].split("=", 2);
			context.put(parameter[0], parameter[1]);
		}
		run(args[0], context);
	}

	/** Runs the script in one transaction, prints its results and gives the wallet operations that it created. */
	public static List<WalletOperation> run(String scriptClass, Map<String, Object> context) throws Exception {
		System.out.println("Platform stand-in " + Version.appVersion + ", build " + Version.buildNumber);
		if (EDR_FIELDS.stream().anyMatch(context::containsKey)) {
			context.put(Script.CONTEXT_ENTITY, walletOperation(context));
		}
		Script script = (Script) Class.forName(scriptClass).getDeclaredConstructor().newInstance();
		// The services live in a static map in Script, so this list is shared across runs in the
		// same JVM. It is emptied first so that a run returns and prints only the operations it
		// creates.
		List<WalletOperation> created = ((WalletOperationService) script.getServiceInterface(WalletOperationService.class.getSimpleName())).getCreated();
		created.clear();
		EntityTransaction transaction = ((CustomTableService) script.getServiceInterface(CustomTableService.class.getSimpleName()))
				.getEntityManager().getTransaction();
		transaction.begin();
		try {
			script.execute(context);
		} catch (RuntimeException e) {
			transaction.setRollbackOnly();
			throw e;
		} finally {
			// A RuntimeException marks the transaction rollback-only before this block runs, so
			// the work is rolled back and the exception still reaches the caller. Otherwise the
			// work is committed.
			if (transaction.getRollbackOnly()) {
				transaction.rollback();
			} else {
				transaction.commit();
			}
		}
		for (String key : List.of(Script.JOB_RESULT_TO_PROCESS, Script.JOB_RESULT_NB_OK, Script.JOB_RESULT_NB_KO, Script.JOB_RESULT_REPORT)) {
			if (context.containsKey(key)) {
				System.out.println(key + ": " + context.get(key));
			}
		}
		WalletOperation walletOperation = (WalletOperation) context.get(Script.CONTEXT_ENTITY);
		// A rejected EDR prints only its reason. The operations created before the rejection are
		// still returned.
		if (walletOperation != null && walletOperation.getEdr().getRejectReason() != null) {
			System.out.println("EDR rejected: " + walletOperation.getEdr().getRejectReason());
		} else if (walletOperation != null) {
			print(walletOperation);
			created.forEach(ScriptRunner::print);
		}
		return new ArrayList<>(created);
	}

	private static WalletOperation walletOperation(Map<String, Object> context) throws ParseException {
		EDR edr = new EDR();
		edr.setAccessCode((String) context.get("access_code"));
		edr.setQuantity(context.containsKey("quantity") ? new BigDecimal((String) context.get("quantity")) : null);
		edr.setDateParam1(date(context, "date_param1"));
		edr.setDateParam2(date(context, "date_param2"));
		edr.setDateParam3(date(context, "date_param3"));
		edr.setDateParam4(date(context, "date_param4"));
		edr.setParameter5((String) context.get("parameter5"));
		edr.setParameter6((String) context.get("parameter6"));
		edr.setParameter7((String) context.get("parameter7"));
		WalletOperation walletOperation = new WalletOperation();
		walletOperation.setEdr(edr);
		return walletOperation;
	}

	private static Date date(Map<String, Object> context, String name) throws ParseException {
		return context.containsKey(name) ? DATE_FORMAT.parse((String) context.get(name)) : null;
	}

	private static void print(WalletOperation wo) {
		System.out.println("Wallet operation " + format(wo.getStartDate()) + " to " + format(wo.getEndDate())
				+ ", quantity " + wo.getQuantity() + ", unit amount without tax " + wo.getUnitAmountWithoutTax()
				+ ", amount without tax " + wo.getAmountWithoutTax() + ", unit amount with tax " + wo.getUnitAmountWithTax()
				+ ", amount with tax " + wo.getAmountWithTax() + ", parameterExtra " + wo.getParameterExtra());
		if (wo.getCfValues() != null) {
			wo.getCfValues().getValuesByCode().forEach((code, values) -> System.out.println("  " + code + " = " + values.get(0).getValue()));
		}
	}

	private static String format(Date date) {
		return date == null ? null : DATE_FORMAT.format(date);
	}
}
