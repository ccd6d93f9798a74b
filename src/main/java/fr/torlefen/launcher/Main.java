/*
 * Picks a mode from the arguments. --version prints the version. --prepare FOLDER runs the game
 * engine's preparation without a window and prints its progress. No argument, or the play URI
 * alone, opens the JavaFX window. Anything else prints the usage and exits with code 2.
 */
package fr.torlefen.launcher;

import fr.torlefen.launcher.game.GameEngine;
import fr.torlefen.launcher.ui.LauncherWindow;

import java.nio.file.Path;

import javafx.application.Application;

/** Point d’entrée : {@code --version}, mode autonome {@code --prepare} ou application graphique par défaut. */
public final class Main {
	public static final String VERSION = "1.4.1";
	private static final String PLAY_URI = "torlefen://play";

	private Main() {}

	public static void main(String[] arguments) {
		if (arguments.length == 1 && "--version".equals(arguments[0])) {
			System.out.println("TorleFen Java " + VERSION);
			return;
		}

		if (arguments.length == 2 && "--prepare".equals(arguments[0])) {
			try {
				var engine = new GameEngine(Path.of(arguments[1]));
				engine.prepare(System.out::println);
			} catch (Exception e) {
				System.err.println("La préparation a échoué. Vérifie la connexion et l’espace disque, puis réessaie.");
				System.exit(1);
			}
			return;
		}

		// The play URI only opens the window like a plain start; its value is not passed on.
		if (arguments.length == 0 || (arguments.length == 1 && isPlayUri(arguments[0]))) {
			Application.launch(LauncherWindow.class);
			return;
		}

		System.err.println("Usage : java -jar TorleFenLauncher.jar [--version | --prepare DOSSIER | " + PLAY_URI + "]");
		System.exit(2);
	}

	/** Reconnaît l’URI de lancement, avec ou sans barre oblique finale. */
	private static boolean isPlayUri(String value) {
		// The match is exact and case-sensitive, so any query string or different letter case
		// falls through to the usage message.
		return PLAY_URI.equals(value) || (PLAY_URI + "/").equals(value);
	}
}
