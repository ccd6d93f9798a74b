/*
 * Builds a fixed 23×23, non-interactive icon node from a name: it picks an inline SVG path string,
 * shrinks it, tags it with the "line-icon" style class so the stylesheet can draw it, and centres
 * it in a StackPane. Unknown names throw IllegalArgumentException, so every caller must use one of
 * the listed names.
 */
package fr.torlefen.launcher.ui;

import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.SVGPath;

final class LauncherIcons {
    private LauncherIcons() {
    }

    static StackPane create(String name) {
        String content = switch (name) {
            case "user" -> "M12 12a4 4 0 1 0 0-8 4 4 0 0 0 0 8 M4 21c0-4 3-7 8-7s8 3 8 7";
            case "play" -> "M6 3l15 9L6 21z";
            case "gear" -> "M11 2h2l1 3 2 1 3-1 2 2-1 3 1 2 3 1v2l-3 1-1 2 1 3-2 2-3-1-2 1-1 3h-2l-1-3-2-1-3 1-2-2 1-3-1-2-3-1v-2l3-1 1-2-1-3 2-2 3 1 2-1z M16 14a4 4 0 1 0-8 0 4 4 0 0 0 8 0";
            case "download" -> "M12 2v13 M7 10l5 5 5-5 M4 16v5h16v-5";
            case "cube" -> "M12 2l9 5v10l-9 5-9-5V7z M3 7l9 5 9-5 M12 12v10";
            case "server" -> "M3 3h18v7H3z M3 14h18v7H3z M6 6h1 M6 17h1 M10 6h7 M10 17h7";
            case "news" -> "M4 3h16v18H4z M8 7h8 M8 11h8 M8 15h8";
            case "link" -> "M9 15l6-6 M8 17l-2 2a4 4 0 0 1-6-6l4-4a4 4 0 0 1 6 0 M16 7l2-2a4 4 0 0 1 6 6l-4 4a4 4 0 0 1-6 0";
            case "screen" -> "M2 3h20v14H2z M12 17v4 M7 21h10";
            case "audio" -> "M3 9h4l5-4v14l-5-4H3z M16 8a6 6 0 0 1 0 8 M19 5a10 10 0 0 1 0 14";
            default -> throw new IllegalArgumentException("Icône inconnue.");
        };
        var path = new SVGPath();
        path.setContent(content);
        // Scaling applies around the path's centre, and the layout still reserves space for the
        // unscaled bounds.
        path.setScaleX(.77);
        path.setScaleY(.77);
        path.getStyleClass().add("line-icon");
        var icon = new StackPane(path);
        icon.setAlignment(Pos.CENTER);
        // Equal minimum and maximum sizes lock the box at 23×23 whatever the path's bounds.
        icon.setMinSize(23, 23);
        icon.setMaxSize(23, 23);
        // Mouse events pass through to the button or card that contains the icon.
        icon.setMouseTransparent(true);
        return icon;
    }
}
