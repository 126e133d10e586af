/*
 * Resolves the work directory once and caches it in a static field; the controller name is the
 * last segment of that path. The lookup order is the NS_WDIR system property, then the environment
 * variable, then an OS-specific default.
 */
package com.dorrerio.configdb.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigDBUtil {
	private static final Logger logger = LogManager.getLogger(ConfigDBUtil.class);

	public static String workPath;

	public static String getWorkPath() 
	{
		try {
			if (workPath != null) 
				return workPath;
			// If os.name is missing, the call throws; the catch then returns workPath, which is
			// null at that point.
			String osname = System.getProperty("os.name").trim().toLowerCase();
			workPath = System.getProperty("NS_WDIR");

			if (workPath == null) 
			{
				workPath = System.getenv("NS_WDIR");
				if (workPath != null)
					return workPath;

				if (osname.startsWith("win"))
					workPath = "C:/home/appuser/work";
				else
					workPath = "/home/appuser/work";
			}
			return workPath;

		} catch (Exception e) {
			logger.error("Exception Occurred Reason :", e);
			return workPath;
		}
	}
	
	public static String getControllerName() 
	{
		try 
		{
			// Splitting "/" yields an empty array, so the index is -1 and the catch returns
			// "work"; a trailing slash, as in "/a/b/", still gives "b".
			String [] pathParts = getWorkPath().split("/");
			return pathParts[pathParts.length -1 ];
		} catch (Exception e) {
			logger.error("Exception Occurred Reason :", e);
			return "work";	
		}
	}
}
