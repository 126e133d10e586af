/*
 * Tests that start the config DB and a licence server stub once for the class, write a pod
 * document that points at the stub, and run the programs' main methods while capturing their
 * console output. Each test compares the stub's request count before and after the run and checks
 * the printed text. Together they cover refused registration and feed, op 0 printing the pod
 * settings, no requests while SaaS is off, and a card lookup that blocks until the card status
 * page is served.
 */
package com.dalvarel.licenseClient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvarel.licenseClient.dto.Account;
import com.dalvarel.licenseClient.services.AccountService;
import com.dalvarel.licenseClient.services.SaasDetails;
import com.dorrerio.configdb.ConfigDbTest;
import com.dorrerio.configdb.crudFactory.CrudRepository;
import com.netforest.stubs.licence.LicenceServerStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MyMain and UsageFeed run as a user runs them: the pod document in the config DB (Mongo
 * stand-in) points the client at the licence-server stand-in, which refuses every request.
 */
class LicenceClientTest {

	/**
	 * Secret key written into the pod document and expected back in op 0's output.
	 */
	static final String KEY = "QWNjb3VudC1uYW1lLTEkMTIz";

	static LicenceServerStub licence;
	static CrudRepository repo;

	@BeforeAll
	static void start(@TempDir Path tmp) throws IOException {
		ConfigDbTest.start(tmp);
		repo = ConfigDbTest.repo;
		// The stub's port is read back through port() when the pod document is written.
		licence = LicenceServerStub.start(0);
	}

	@AfterAll
	static void stop() {
		licence.stop();
		ConfigDbTest.stop();
	}

	static void pod(String saasEnabled) {
		// Empties the collection in the default config DB, so the new pod is the first and only
		// document that getPodDetailsFromMongo reads.
		repo.delete(SaasDetails.SAAS_DETAILS_COLLECTION, null);
		// Only "1" or "2" let calls be sent; any other value gives the 503 reply without
		// contacting the stub.
		assertEquals(true, repo.insert(SaasDetails.SAAS_DETAILS_COLLECTION, "{\"saasEnabled\":\"" + saasEnabled + "\",\"secretKey\":\""
				+ KEY + "\",\"crProtocol\":\"http\",\"crIp\":\"127.0.0.1\",\"crPort\":\"" + licence.port()
				+ "\",\"feedFrequency\":\"60000\"}", null).get("status"));
	}

	/** Runs the program's main and gives what it printed to System.out and System.err. */
	static String run(Runnable main) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out, err = System.err;
		// Both streams go to one buffer, so errors and normal output are checked together; the
		// finally restores them even if main throws.
		System.setOut(new PrintStream(buf, true));
		System.setErr(new PrintStream(buf, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	static String feed(String... args) {
		return run(() -> UsageFeed.main(args));
	}

	static final String[] FEED = { "1", "", "", "APM", "Host per hour", "15", "3000", "1700000000000", "ip=127.0.0.1,env=test" };

	@Test
	void registrationIsRefused() {
		pod("1");
		// Counts are relative because all tests of the class share the stub.
		int before = licence.requestCount();
		String printed = run(() -> MyMain.main(new String[0]));
		assertEquals(before + 1, licence.requestCount());
		assertTrue(printed.contains("Failed due to :Licence refused for /CavLicensing/cr/account/registration"), printed);
		// saasOffSendsNothing shows resq= printed along with a returned reply; here it must be
		// absent.
		assertFalse(printed.contains("resq="), printed);
	}

	@Test
	void opZeroPrintsPodSettings() {
		pod("2");
		String printed = feed("0", "", "", "", "", "", "", "", "");
		// The whole output must be exactly this one line; \d+ accepts any stream id, since the id
		// comes from the clock.
		assertTrue(printed.matches("DURATION=60000,STREAM_ID=\\d+,SECRET_KEY=" + KEY + "\\R"), printed);
	}

	@Test
	void feedIsRefused() {
		pod("2");
		int before = licence.requestCount();
		String printed = feed(FEED);
		assertEquals(before + 1, licence.requestCount());
		assertTrue(printed.contains("Error=Failed due to :Licence refused for /CavLicensing/cr/consumption/feed"), printed);
	}

	@Test
	void saasOffSendsNothing() {
		pod("0");
		int before = licence.requestCount();
		String registration = run(() -> MyMain.main(new String[0]));
		assertTrue(registration.contains("resq=") && registration.contains("SaaS is disabled"), registration);
		String feed = feed(FEED);
		// The skipped feed prints the 503 reply that ResponseUtil builds.
		assertTrue(feed.contains("FEED_RESPONSE=") && feed.contains("\"statusCode\":503"), feed);
		pod("1");
		// With "1" the feed still prints a reply, and the final count shows that none of the three
		// runs reached the stub.
		assertTrue(feed(FEED).contains("FEED_RESPONSE="));
		assertEquals(before, licence.requestCount());
	}

	@Test
	void cardsWaitForTheCardStatusPage() throws Exception {
		pod("1");
		Account account = new Account();
		account.setUpdatedCardListFlag(true);
		// Runs on another thread because the flag makes getAccountCards wait in
		// CardStatusConsumeAndNotify.consume.
		CompletableFuture<Exception> cards = CompletableFuture.supplyAsync(() -> {
			try {
				new AccountService().getAccountCards(account);
				return null;
			} catch (Exception e) {
				return e;
			}
		});
		// After 300 ms the call must still be blocked, waiting for the card status page.
		Thread.sleep(300);
		assertFalse(cards.isDone());
		// Serving the page releases the waiting call, as the next assertion checks.
		assertEquals("<html><body><script>window.close();</script></body></html>", new AccountService().getCardStatusTemplate("passed"));
		// The future returns the exception rather than throwing it, and its message carries the
		// stub's refusal of the getCards path.
		assertTrue(cards.get(10, TimeUnit.SECONDS).getMessage().contains("Licence refused for /CavLicensing/cr/account/getCards"));
	}
}
