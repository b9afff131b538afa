// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.service.script;

import java.io.Serializable;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.custom.CustomTableService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A script that the platform loads and runs with a context of named values. */
public abstract class Script implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String JOB_RESULT_TO_PROCESS = "JOB_RESULT_TO_PROCESS";
	public static final String JOB_RESULT_REPORT = "JOB_RESULT_REPORT";
	public static final String JOB_RESULT_NB_OK = "JOB_RESULT_NB_OK";
	public static final String JOB_RESULT_NB_KO = "JOB_RESULT_NB_KO";
	/** The entity that the script works on, such as the wallet operation to rate. */
	public static final String CONTEXT_ENTITY = "CONTEXT_ENTITY";

	/** One instance of each service, by simple class name. */
	private static final Map<String, Object> SERVICES = Map.of(
			CustomTableService.class.getSimpleName(), new CustomTableService(),
			ParamBeanFactory.class.getSimpleName(), new ParamBeanFactory(),
			WalletOperationService.class.getSimpleName(), new WalletOperationService());

	protected transient Logger log = LoggerFactory.getLogger(getClass());

	public Object getServiceInterface(String simpleName) {
		return SERVICES.get(simpleName);
	}

	public abstract void execute(Map<String, Object> methodContext) throws BusinessException;
}
