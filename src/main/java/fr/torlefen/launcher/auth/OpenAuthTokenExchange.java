/*
 * Turns a Microsoft access token into a Minecraft access token by running the inherited OpenAuth
 * chain on a separate virtual thread under a time limit. The two entry points differ only in
 * whether the ticket gets a "d=" prefix and in how a Minecraft refusal is worded. Library
 * failures, timeouts and unexpected errors all surface as an IOException with a French message,
 * while interrupts are passed on as InterruptedException.
 */
package fr.torlefen.launcher.auth;

import fr.litarvan.openauth.microsoft.MicrosoftAuthenticationException;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticator;
import fr.litarvan.openauth.microsoft.model.response.XboxLoginResponse;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Completes the Xbox Live, XSTS and Minecraft token exchange through OpenAuth. */
class OpenAuthTokenExchange extends MicrosoftAuthenticator
    implements MicrosoftAuth.TokenExchange {
  private static final long TIMEOUT_SECONDS = 100;

  @Override
  public final MicrosoftAuth.GameToken exchange(String userToken)
      throws IOException, InterruptedException {
    // Prefixes the ticket with "d=" before it reaches xboxLiveLogin and marks the call as device
    // flow, which only affects the refusal message.
    return exchangeTicket("d=" + userToken, true);
  }

  final MicrosoftAuth.GameToken exchangeLegacy(String accessToken)
      throws IOException, InterruptedException {
    // Passes the token unchanged; OpenAuthMicrosoftSignIn uses this path by default.
    return exchangeTicket(accessToken, false);
  }

  private MicrosoftAuth.GameToken exchangeTicket(String oauthToken, boolean device)
      throws IOException, InterruptedException {
    // Fails at once if the caller is already interrupted, before any thread is started.
    checkInterrupted();
    var work = new FutureTask<MicrosoftAuth.GameToken>(() -> exchangeWithOpenAuth(oauthToken, device));
    // Running the blocking library calls on their own thread lets get enforce the 100-second limit
    // and lets the caller's interrupt abandon the work.
    Thread.ofVirtual().name("torlefen-openauth").start(work);
    try {
      return work.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException exception) {
      // cancel(true) interrupts the worker so that it stops at its next checkInterrupted, and the
      // caller's interrupt is then rethrown.
      work.cancel(true);
      throw exception;
    } catch (TimeoutException exception) {
      work.cancel(true);
      throw new IOException("Les services Xbox et Minecraft n’ont pas répondu à temps.");
    } catch (ExecutionException exception) {
      // An IOException or InterruptedException raised by the worker keeps its own message; any
      // other cause, such as a runtime error, gets a generic message.
      if (exception.getCause() instanceof IOException error) throw error;
      if (exception.getCause() instanceof InterruptedException error) throw error;
      throw new IOException("Impossible de terminer l’échange de jetons avec OpenAuth.");
    }
  }

  private MicrosoftAuth.GameToken exchangeWithOpenAuth(String oauthToken, boolean device)
      throws IOException, InterruptedException {
    String liveToken;
    try {
      liveToken = xboxToken(xboxLiveLogin(oauthToken));
    } catch (MicrosoftAuthenticationException | RuntimeException exception) {
      throw new IOException("Impossible de se connecter à Xbox Live.");
    }
    // These checks between stages stop the chain once cancel(true) has interrupted this thread,
    // instead of starting the next request.
    checkInterrupted();
    XboxLoginResponse xsts;
    try {
      xsts = xstsLogin(liveToken);
    } catch (MicrosoftAuthenticationException | RuntimeException exception) {
      throw new IOException("Xbox n’a pas autorisé la session Minecraft. Vérifie ton profil et tes paramètres familiaux Xbox.");
    }
    checkInterrupted();
    var xstsToken = xboxToken(xsts);
    var userHash = userHash(xsts);
    try {
      var minecraft = minecraftLogin(userHash, xstsToken);
      // A null response falls through to the generic failure at the end, as does any exception
      // that is not recognized as a 403.
      if (minecraft != null) {
        return new MicrosoftAuth.GameToken(
            minecraft.getAccessToken(), minecraft.getExpiresIn());
      }
    } catch (MicrosoftAuthenticationException | RuntimeException exception) {
      // Only a 403 from the login_with_xbox endpoint gets a specific message, and device selects
      // the wording for device-flow sign-ins.
      if (isMinecraftForbidden(exception)) {
        throw new IOException(
            device
                ? "Minecraft Services a refusé la connexion. Vérifie que cette application Microsoft est approuvée par Mojang."
                : "Minecraft Services a refusé la connexion Xbox utilisée par OpenAuth.");
      }
    }
    throw new IOException("Minecraft Services n’a pas pu établir la session.");
  }

  private static String xboxToken(XboxLoginResponse response) throws IOException {
    // Rejects a null response, a missing token or a token made only of whitespace.
    if (response != null && response.getToken() != null && !response.getToken().isBlank()) {
      return response.getToken();
    }
    throw new IOException("Xbox n’a pas renvoyé de jeton de session.");
  }

  private static String userHash(XboxLoginResponse response) throws IOException {
    var claims = response.getDisplayClaims();
    var users = claims == null ? null : claims.getUsers();
    // Reads the hash of the first user claim only; missing claims, an empty user list or a null
    // first entry all end in the IOException below.
    var hash = users == null || users.length == 0 || users[0] == null ? null : users[0].getUserHash();
    if (hash != null && hash.matches("[A-Za-z0-9]+")) return hash;
    throw new IOException("Xbox n’a pas renvoyé d’identité de joueur valide.");
  }

  private static boolean isMinecraftForbidden(Throwable exception) {
    // Checks the exception and at most three of its causes, so a wrapper around the library's
    // IOException still matches but a fifth nested level is ignored.
    for (int i = 0; exception != null && i < 4; i++, exception = exception.getCause()) {
      var message = exception.getMessage();
      if (exception instanceof IOException
          && message != null
          && message.startsWith(
              "Server returned HTTP response code: 403 for URL: https://api.minecraftservices.com/authentication/login_with_xbox")) {
        return true;
      }
    }
    return false;
  }

  private static void checkInterrupted() throws InterruptedException {
    // Thread.interrupted clears the flag as it reads it, so from then on the thrown exception is
    // what reports the interrupt.
    if (Thread.interrupted()) throw new InterruptedException();
  }
}
