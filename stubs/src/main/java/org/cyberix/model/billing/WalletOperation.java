// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.Date;

import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.rating.EDR;

/** A rated operation, made from an EDR. */
public class WalletOperation {

	private EDR edr;
	private Date startDate;
	private Date endDate;
	private BigDecimal quantity;
	private BigDecimal unitAmountWithoutTax;
	private BigDecimal amountWithoutTax;
	private BigDecimal unitAmountWithTax;
	private BigDecimal amountWithTax;
	private String parameterExtra;
	private CustomFieldValues cfValues;

	public EDR getEdr() {
		return edr;
	}

	public void setEdr(EDR edr) {
		this.edr = edr;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public BigDecimal getUnitAmountWithoutTax() {
		return unitAmountWithoutTax;
	}

	public void setUnitAmountWithoutTax(BigDecimal unitAmountWithoutTax) {
		this.unitAmountWithoutTax = unitAmountWithoutTax;
	}

	public BigDecimal getAmountWithoutTax() {
		return amountWithoutTax;
	}

	public void setAmountWithoutTax(BigDecimal amountWithoutTax) {
		this.amountWithoutTax = amountWithoutTax;
	}

	public BigDecimal getUnitAmountWithTax() {
		return unitAmountWithTax;
	}

	public void setUnitAmountWithTax(BigDecimal unitAmountWithTax) {
		this.unitAmountWithTax = unitAmountWithTax;
	}

	public BigDecimal getAmountWithTax() {
		return amountWithTax;
	}

	public void setAmountWithTax(BigDecimal amountWithTax) {
		this.amountWithTax = amountWithTax;
	}

	public String getParameterExtra() {
		return parameterExtra;
	}

	public void setParameterExtra(String parameterExtra) {
		this.parameterExtra = parameterExtra;
	}

	public CustomFieldValues getCfValues() {
		return cfValues;
	}

	public void setCfValues(CustomFieldValues cfValues) {
		this.cfValues = cfValues;
	}
}
