// Stand-in for the billing platform that loads and runs the scripts: not the platform itself.
package org.cyberix.commons.utils;

public class ParamBeanFactory {

	/** The platform's files root: the system property chroot.dir, else the folder chroot under the working directory. */
	public String getChrootDir() {
		return System.getProperty("chroot.dir", "chroot");
	}
}
