package com.dalvarel.licenseClient.services;

import com.dalvarel.licenseClient.dto.PodDetails;
import com.dorrerio.configdb.dbManagerFactory.DBManager;
import com.dorrerio.configdb.dbManagerFactory.DBManagerFactory;
import com.google.gson.Gson;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads the pod details (SaaS switch, secret key, CR address, feed settings) from the one document
 * of the saasDetails collection in the config DB.
 */
public class SaasDetails {

	private static final Logger logger = LogManager.getLogger(SaasDetails.class);

	public static final String SAAS_DETAILS_COLLECTION = "saasDetails";

	/**
	 * The config DB is read again on every call, and nothing is cached.
	 */
	public static PodDetails getPodDetails() throws Exception {
		return getPodDetailsFromMongo();
	}

	/**
	 * Throws IllegalStateException when the config DB cannot be reached or holds no pod document.
	 */
	public static PodDetails getPodDetailsFromMongo() {
		DBManager dbManager = DBManagerFactory.getDBManagerInstance();
		if (dbManager == null) {
			throw new IllegalStateException("Config DB is not configured, pod details not available.");
		}
		// MongoCrudRepository takes the collection first and the database last; null is the
		// default config DB.
		JSONArray documents = dbManager.getRepository().find(SAAS_DETAILS_COLLECTION, null);
		// An empty collection is an error here, so callers never get a null PodDetails.
		if (documents.isEmpty()) {
			throw new IllegalStateException("No pod details document in collection " + SAAS_DETAILS_COLLECTION + ".");
		}
		// When several documents exist, only the first is used.
		JSONObject document = (JSONObject) documents.get(0);
		// On failure the repository returns an element with status false and a msg, as
		// ConfigDbTest shows. A pod document does not carry status false.
		if (Boolean.FALSE.equals(document.get("status"))) {
			throw new IllegalStateException("Pod details not read from config DB: " + document.get("msg"));
		}
		// Gson matches fields by name. Keys it does not know are skipped, and missing ones stay
		// null.
		PodDetails podDetails = new Gson().fromJson(document.toJSONString(), PodDetails.class);
		logger.debug("Pod details read, SaaS enabled: {}, CR: {}.", podDetails.getSaasEnabled(), podDetails.getCRUrl());
		return podDetails;
	}
}
