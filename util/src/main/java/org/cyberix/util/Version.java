/*
 * Holds fixed build-time, application version and build number strings as public constants.
 */
package org.cyberix.util;

public final class Version {

	public final static String build_time="2021-04-29T07:55:19Z";
	public final static String appVersion="10.0.0-SNAPSHOT";
	public final static String buildNumber="d44a530c26de18a77d3b0873a14180153472ad35";
}
