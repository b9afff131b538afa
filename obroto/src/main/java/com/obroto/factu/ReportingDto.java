package com.obroto.factu;

/**
 * Execution report of a job: the lines of text to publish and the counts of items processed.
 */
public class ReportingDto {

	private final StringBuilder reportBuilder = new StringBuilder();

	private long nbItemsToProcess;
	private long nbItemsCorrectlyProcessed;
	private long nbItemsProcessedWithError;
	private long nbItemsProcessedWithWarning;

	/** Adds the text as one line of the report. */
	public void rep(String text) {
		reportBuilder.append(text).append('\n');
	}

	/** Counts one item to process, correctly processed. */
	public void ok() {
		nbItemsToProcess++;
		nbItemsCorrectlyProcessed++;
	}

	/** Counts one item to process, processed with error. */
	public void ko() {
		nbItemsToProcess++;
		nbItemsProcessedWithError++;
	}

	/** Counts one item to process, processed with warning. */
	public void warn() {
		nbItemsToProcess++;
		nbItemsProcessedWithWarning++;
	}

	public StringBuilder getReportBuilder() {
		return reportBuilder;
	}

	public long getNbItemsToProcess() {
		return nbItemsToProcess;
	}

	public long getNbItemsCorrectlyProcessed() {
		return nbItemsCorrectlyProcessed;
	}

	public void setNbItemsCorrectlyProcessed(long nbItemsCorrectlyProcessed) {
		this.nbItemsCorrectlyProcessed = nbItemsCorrectlyProcessed;
	}

	public long getNbItemsProcessedWithError() {
		return nbItemsProcessedWithError;
	}

	public void setNbItemsProcessedWithError(long nbItemsProcessedWithError) {
		this.nbItemsProcessedWithError = nbItemsProcessedWithError;
	}
}
