/*
 * Shows the Microsoft sign-in page in a modal JavaFX WebView and catches the OAuth redirect by
 * watching navigations instead of listening on a port. A worker thread calls authorize, which
 * schedules show on the FX thread and blocks on a shared CompletableFuture. Every outcome settles
 * that future: callback reached, window closed, load failure, navigation outside the allowed
 * hosts, or the five-minute timeout. Completion then closes the window and clears the page.
 */
package fr.torlefen.launcher.auth;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/** Fenêtre Microsoft capturant le retour OAuth sans serveur ni navigateur externe. */
final class MicrosoftSignInWindow {
    /**
     * Exact host names, compared in lower case; a subdomain of any of them is not accepted.
     */
    private static final Set<String> LOGIN_HOSTS = Set.of(
            "login.microsoftonline.com", "login.live.com", "account.live.com",
            "account.microsoft.com", "login.microsoft.com", "consent.live.com",
            "signup.live.com");

    private MicrosoftSignInWindow() { }

    /** Bloque le thread appelant jusqu'au callback, à l'annulation ou au délai de cinq minutes. */
    static URI authorize(URI authorizationUri) throws IOException, InterruptedException {
        // show needs the FX thread, so waiting on it here would block the window this call is
        // waiting for.
        if (Platform.isFxApplicationThread()) {
            throw new IllegalStateException("L’autorisation doit être lancée depuis un thread de travail.");
        }
        CompletableFuture<URI> callback = new CompletableFuture<>();
        Platform.runLater(() -> show(authorizationUri, callback));
        try {
            return callback.get(5, TimeUnit.MINUTES);
        } catch (TimeoutException exception) {
            throw new IOException("La connexion Microsoft a expiré. Réessaie.");
        } catch (ExecutionException exception) {
            // Keeps specific causes such as a closed window or blocked navigation, so the user
            // sees that message.
            if (exception.getCause() instanceof IOException cause) throw cause;
            throw new IOException("Impossible d’ouvrir la fenêtre de connexion Microsoft.");
        } finally {
            // After a timeout or interrupt this settles the future, whose whenComplete then closes
            // the window; on an already completed future it does nothing.
            callback.cancel(false);
        }
    }

    private static void show(URI authorizationUri, CompletableFuture<URI> callback) {
        // The future may already be cancelled by the time runLater runs, in which case no window
        // is opened.
        if (callback.isDone()) return;
        try {
            Stage stage = new Stage();
            stage.setTitle("Connexion Microsoft");
            stage.initModality(Modality.APPLICATION_MODAL);
            WebView webView = new WebView();
            webView.setContextMenuEnabled(false);
            WebEngine engine = webView.getEngine();
            // Les popups sont bloqués.
            engine.setCreatePopupHandler(request -> null);
            stage.setScene(new Scene(webView, 760, 700));
            // When the window closes after a successful callback, this call does nothing, because
            // the future is already complete.
            stage.setOnHidden(event -> callback.completeExceptionally(
                    new IOException("Connexion Microsoft annulée.")));
            // Completion may happen on the worker thread, so the cleanup is moved back to the FX
            // thread.
            callback.whenComplete((value, error) -> Platform.runLater(() -> {
                // Arrête le chargement, ferme la fenêtre et vide la page.
                engine.getLoadWorker().cancel();
                stage.close();
                engine.load(null);
            }));
            // Every location change, redirects included, is checked against the callback and the
            // allowed hosts.
            engine.locationProperty().addListener((observed, previous, current) ->
                    navigated(current, callback));
            engine.getLoadWorker().stateProperty().addListener((observed, previous, current) -> {
                if (current == Worker.State.FAILED) {
                    callback.completeExceptionally(new IOException(
                            "Impossible de charger la page de connexion Microsoft."));
                }
            });
            stage.show();
            // Loading starts only after the listeners are attached, so the first navigation is
            // checked too.
            engine.load(authorizationUri.toString());
        } catch (RuntimeException | LinkageError exception) {
            callback.completeExceptionally(new IOException(
                    "Impossible d’ouvrir la fenêtre de connexion Microsoft."));
        }
    }

    private static void navigated(String location, CompletableFuture<URI> callback) {
        // Empty and about:blank locations are skipped, which is what the cleanup's load(null) can
        // produce.
        if (callback.isDone() || location.isEmpty()
                || location.equals("about:blank")) return;
        try {
            URI target = URI.create(location);
            // Checked before the host list, so the callback is accepted even though its host is
            // not listed.
            if (OpenAuthMicrosoftSignIn.isCallbackLocation(target)) {
                callback.complete(target);
                return;
            }
            String host = target.getHost();
            if ("https".equalsIgnoreCase(target.getScheme()) && host != null
                    && host.equalsIgnoreCase(target.getRawAuthority())
                    && LOGIN_HOSTS.contains(host.toLowerCase(Locale.ROOT))) return;
        } catch (IllegalArgumentException ignored) {
            // L’URI suspecte subit la même réponse qu’une host non autorisée.
        }
        // Any other location fails the sign-in, which closes the window.
        callback.completeExceptionally(new IOException(
                "La page de connexion a tenté de quitter les adresses Microsoft autorisées."));
    }
}
