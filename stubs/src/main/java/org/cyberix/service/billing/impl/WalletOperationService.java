// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.service.billing.impl;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.model.billing.WalletOperation;

/** Keeps the created operations in memory, in order, for the runner to print. */
public class WalletOperationService {

	private final List<WalletOperation> created = new ArrayList<>();

	public void create(WalletOperation walletOperation) {
		created.add(walletOperation);
	}

	public List<WalletOperation> getCreated() {
		return created;
	}
}
