/*
 * Runs the Microsoft device-code sign-in. It first requests a code pair, then checks its shape and
 * the verification address, and hands the prompt to the caller's callback. It then polls the token
 * endpoint at the announced interval until it gets a token, a refusal or the deadline. The clock
 * and the sleeper can be injected, so tests can drive the timing without real waiting.
 */
package fr.torlefen.launcher.auth;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Connexion Microsoft par code d'appareil via le flux MSA hérité. */
final class LegacyDeviceAuthorization {
	static final URI CONNECT = URI.create("https://login.live.com/oauth20_connect.srf");
	private static final URI VERIFICATION = URI.create("https://www.microsoft.com/link");
	private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";
	private static final String FORM = "application/x-www-form-urlencoded";
	private final MicrosoftAuth.Transport transport;
	private final LongSupplier nanoTime;
	private final Sleeper sleeper;

	LegacyDeviceAuthorization(MicrosoftAuth.Transport transport) {
		this(transport, System::nanoTime, TimeUnit.NANOSECONDS::sleep);
	}

	LegacyDeviceAuthorization(
			MicrosoftAuth.Transport transport,
			LongSupplier nanoTime,
			Sleeper sleeper
	) {
		this.transport = transport;
		this.nanoTime = nanoTime;
		this.sleeper = sleeper;
	}

	JsonObject authenticate(Consumer<OpenAuthMicrosoftSignIn.DevicePrompt> display)
			throws IOException, InterruptedException {
		JsonObject start = MicrosoftAuth.request(transport, "Microsoft", CONNECT, FORM, MicrosoftAuth.encode(Map.of(
				"client_id", "YOUR_CLIENT_ID",
				"scope", "service::user.auth.xboxlive.com::MBI_SSL",
				"response_type", "device_code"
		)), null);
		String deviceCode = MicrosoftAuth.optionalText(start, "device_code");
		String userCode = MicrosoftAuth.optionalText(start, "user_code");
		// The user code must be 4 to 32 characters of uppercase letters, digits and hyphens, and
		// cannot start or end with a hyphen.
		if (!MicrosoftAuth.isOpaqueToken(deviceCode)
				|| !userCode.matches("[A-Z0-9][A-Z0-9-]{2,30}[A-Z0-9]")) {
			throw new IOException("Microsoft a renvoyé un code de connexion invalide.");
		}
		// Exact comparison, so the prompt can only ever show this fixed verification address.
		if (!VERIFICATION.toString().equals(MicrosoftAuth.optionalText(start, "verification_uri"))) {
			throw new IOException("Microsoft a renvoyé une adresse de connexion inattendue.");
		}

		// A fallback of 0 makes expires_in required; interval defaults to 5 seconds when absent.
		long lifetimeSeconds = seconds(start, "expires_in", 0, 3_600);
		long interval = seconds(start, "interval", 5, 120);
		long deadline = nanoTime.getAsLong() + TimeUnit.SECONDS.toNanos(lifetimeSeconds);
		display.accept(new OpenAuthMicrosoftSignIn.DevicePrompt(VERIFICATION, userCode));
		String tokenForm = MicrosoftAuth.encode(Map.of(
				"client_id", "YOUR_CLIENT_ID",
				"grant_type", DEVICE_GRANT,
				"device_code", deviceCode
		));
		// Each pass waits before polling, so the first token request comes one interval after the
		// prompt is shown.
		while (true) {
			waitForPoll(deadline, interval);
			MicrosoftAuth.Response response = MicrosoftAuth.send(
					transport, MicrosoftAuth.LEGACY_TOKEN, FORM, tokenForm, null
			);
			if (response.statusCode() == 200) {
				return MicrosoftAuth.parseObject(response.body(), "Microsoft");
			}
			// HTTP 429 slows polling by 5 seconds without reading the body; only a 400 response is
			// parsed for an error code.
			if (response.statusCode() == 429) {
				interval += 5;
				continue;
			}
			if (response.statusCode() != 400) {
				throw new IOException("Microsoft n’a pas pu vérifier le code de connexion (HTTP "
						+ response.statusCode() + ").");
			}
			String error = MicrosoftAuth.optionalText(
					MicrosoftAuth.parseObject(response.body(), "Microsoft"), "error"
			);
			switch (error) {
				// authorization_pending means the user has not finished yet, so polling continues
				// at the same interval.
				case "authorization_pending" -> {}
				case "slow_down" -> interval += 5;
				case "authorization_declined", "access_denied" ->
						throw new IOException("La connexion a été refusée chez Microsoft.");
				case "expired_token" -> throw expired();
				default -> throw new IOException("Microsoft a refusé la vérification du code de connexion.");
			}
		}
	}

	/**
	 * Sleeps for the interval, or only until the deadline if that is sooner. If the interval does
	 * not fit before the deadline, it expires after sleeping, since no poll would happen in time.
	 * Example: 3 s left and a 5 s interval gives a 3 s sleep, then expiry. The clock is read again
	 * after waking.
	 */
	private void waitForPoll(long deadline, long intervalSeconds)
			throws IOException, InterruptedException {
		long remaining = deadline - nanoTime.getAsLong();
		if (remaining <= 0) {
			throw expired();
		}
		long sleep = TimeUnit.SECONDS.toNanos(intervalSeconds);
		sleeper.sleep(Math.min(remaining, sleep));
		if (sleep >= remaining || deadline - nanoTime.getAsLong() <= 0) {
			throw expired();
		}
	}

	/**
	 * Accepts 1 to 9999 with no leading zero, capped at maximum. For example, "900" gives 900,
	 * while "0", "05" or 4000 for interval are rejected.
	 */
	private static int seconds(JsonObject object, String name, int fallback, int maximum)
			throws IOException {
		String value = MicrosoftAuth.optionalText(object, name);
		if (!object.has(name) && fallback > 0) {
			return fallback;
		}
		if (value.matches("[1-9][0-9]{0,3}")) {
			int seconds = Integer.parseInt(value);
			if (seconds <= maximum) {
				return seconds;
			}
		}
		throw new IOException("Microsoft a renvoyé un délai de connexion invalide.");
	}

	private static IOException expired() {
		return new IOException("Le code de connexion Microsoft a expiré. Demande un nouveau code.");
	}

	@FunctionalInterface
	interface Sleeper {
		void sleep(long nanos) throws InterruptedException;
	}
}
