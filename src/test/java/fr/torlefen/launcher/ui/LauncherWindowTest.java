/*
 * Drives the launcher window headlessly on the JavaFX thread, clicking through it as a user would.
 * One test ticks auto-launch, saves, and reads the properties file written into the temporary
 * profile. The other checks how settings cards are laid out after switching tabs. The toolkit must
 * be started once before any scene is built, and every step runs inside onFxThread.
 */
package fr.torlefen.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LauncherWindowTest {
	@TempDir
	Path profile;

	@BeforeAll
	static void startToolkit() {
		// Platform.startup may run only once per JVM. A second call throws IllegalStateException,
		// which here means the toolkit is already up.
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// Another test class started it.
		}
	}

	@Test
	void settingsPageSavesItsSettings() throws Exception {
		onFxThread(() -> {
			Scene scene = new LauncherWindow(profile).createScene();
			// The sidebar's "Paramètres" entry opens the settings page, as a user would.
			click(scene, ".nav-link", "Paramètres");
			((CheckBox) find(scene, "#auto-launch")).fire();
			((ButtonBase) find(scene, "#save-preferences")).fire();
		});
		// The file is read only after onFxThread has returned, so the save triggered by the button
		// has already run.
		var saved = new Properties();
		try (var reader = Files.newBufferedReader(profile.resolve("launcher-preferences.properties"),
				StandardCharsets.UTF_8)) {
			saved.load(reader);
		}
		assertEquals("true", saved.getProperty("autoLaunch"));
		// ramMiB is written too, though the test never touched it, so saving writes every setting
		// and not only the changed one.
		assertEquals("4096", saved.getProperty("ramMiB"));
	}

	@Test
	void allTabPutsCardsBackSideBySide() throws Exception {
		onFxThread(() -> {
			Scene scene = new LauncherWindow(profile).createScene();
			click(scene, ".nav-link", "Paramètres");
			click(scene, ".settings-tab", "Général");
			click(scene, ".settings-tab", "Tout");
			// Switching to Général and back to Tout must return the first card to a single column.
			Node general = find(scene, "#page-settings").lookupAll(".card").iterator().next();
			assertEquals(1, GridPane.getColumnSpan(general));
		});
	}

	/**
	 * Runs the step with Platform.runLater and waits for it through a future. A failure in the
	 * step surfaces as an ExecutionException from get, and a hang beyond 30 seconds surfaces as a
	 * TimeoutException.
	 */
	private static void onFxThread(Executable step) throws Exception {
		var done = new CompletableFuture<Void>();
		Platform.runLater(() -> {
			try {
				step.execute();
				done.complete(null);
			} catch (Throwable error) {
				done.completeExceptionally(error);
			}
		});
		done.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Fires the first node matching the selector whose text equals the given label. A missing node
	 * throws NoSuchElementException, and a non-button match throws ClassCastException.
	 */
	private static void click(Scene scene, String selector, String text) {
		scene.getRoot().lookupAll(selector).stream()
				.filter(node -> text.equals(((Labeled) node).getText()))
				.findFirst().map(ButtonBase.class::cast).orElseThrow().fire();
		// CSS and layout are applied right away so that newly shown nodes get their skins and
		// sizes before the next lookup or span check.
		scene.getRoot().applyCss();
		scene.getRoot().layout();
	}

	private static Node find(Scene scene, String selector) {
		Node node = scene.lookup(selector);
		if (node == null) {
			// scene.lookup returns null when nothing matches, so the error names the missing
			// selector.
			throw new AssertionError(selector + " absent");
		}
		return node;
	}
}
