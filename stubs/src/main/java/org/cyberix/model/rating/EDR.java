// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.model.rating;

import java.math.BigDecimal;
import java.util.Date;

/** An event to rate. */
public class EDR {

	private String accessCode;
	private BigDecimal quantity;
	private Date dateParam1;
	private Date dateParam2;
	private Date dateParam3;
	private Date dateParam4;
	private String parameter5;
	private String parameter6;
	private String parameter7;
	private String rejectReason;

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public Date getDateParam1() {
		return dateParam1;
	}

	public void setDateParam1(Date dateParam1) {
		this.dateParam1 = dateParam1;
	}

	public Date getDateParam2() {
		return dateParam2;
	}

	public void setDateParam2(Date dateParam2) {
		this.dateParam2 = dateParam2;
	}

	public Date getDateParam3() {
		return dateParam3;
	}

	public void setDateParam3(Date dateParam3) {
		this.dateParam3 = dateParam3;
	}

	public Date getDateParam4() {
		return dateParam4;
	}

	public void setDateParam4(Date dateParam4) {
		this.dateParam4 = dateParam4;
	}

	public String getParameter5() {
		return parameter5;
	}

	public void setParameter5(String parameter5) {
		this.parameter5 = parameter5;
	}

	public String getParameter6() {
		return parameter6;
	}

	public void setParameter6(String parameter6) {
		this.parameter6 = parameter6;
	}

	public String getParameter7() {
		return parameter7;
	}

	public void setParameter7(String parameter7) {
		this.parameter7 = parameter7;
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(String rejectReason) {
		this.rejectReason = rejectReason;
	}
}
