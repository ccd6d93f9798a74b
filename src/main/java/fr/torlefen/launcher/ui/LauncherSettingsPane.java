/*
 * A scrollable settings page that edits a LauncherPreferences value: it fills its controls from
 * the last saved preferences, lets the user change them, and on confirm builds a new
 * LauncherPreferences and passes it to the Save callback. The saved field is the baseline: cancel
 * repopulates the controls from it and only a successful save replaces it. Four cards sit in a
 * two-column grid, and a row of toggle tabs shows either all of them or one. Account status is
 * pushed in through setAccount, while logout and account switching are delegated to Runnables from
 * the caller.
 */
package fr.torlefen.launcher.ui;

import fr.torlefen.launcher.LauncherPreferences;
import fr.torlefen.launcher.auth.MinecraftSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

final class LauncherSettingsPane extends ScrollPane {
    /**
     * Null width and height mean the game's own resolution is left alone; populate selects this
     * item whenever the preferences hold no width.
     */
    private static final Resolution DEFAULT_RESOLUTION = new Resolution("Réglage du jeu", null, null);

    /**
     * May throw IOException; savePreferences catches it, shows an error and keeps the previous
     * baseline.
     */
    @FunctionalInterface
    interface Save {
        void apply(LauncherPreferences preferences) throws IOException;
    }

    /**
     * Records compare by value, so select(memory, new Memory(x)) finds an existing item with the
     * same size. toString sets the ChoiceBox text: 4096 gives "4 Go", 1536 gives "1536 Mio".
     */
    private record Memory(int mib) {
        @Override
        public String toString() {
            return mib % 1024 == 0 ? mib / 1024 + " Go" : mib + " Mio";
        }
    }

    private record Resolution(String label, Integer width, Integer height) {
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A null fullscreen value leaves the game's display mode unchanged.
     */
    private record Display(String label, Boolean fullscreen) {
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A null limit leaves the game's frame limit unchanged.
     */
    private record Fps(Integer limit) {
        @Override
        public String toString() {
            // 260 stands for the unlimited setting.
            return limit == null ? "Réglage du jeu" : limit == 260 ? "Illimité" : limit + " FPS";
        }
    }

    private final Path profileDirectory;
    private final Save save;
    /**
     * The last successfully stored preferences; reassigned after each successful save.
     */
    private LauncherPreferences saved;
    /**
     * The text field shows the resolved path, but savePreferences stores this field, so an
     * unchanged directory is saved exactly as it was loaded.
     */
    private Path selectedDirectory;
    private final TextField directory = new TextField();
    private final CheckBox autoLaunch = new CheckBox();
    private final CheckBox closeAfter = new CheckBox();
    private final ChoiceBox<Memory> memory = new ChoiceBox<>();
    private final ChoiceBox<Resolution> resolution = new ChoiceBox<>();
    private final ChoiceBox<Display> display = new ChoiceBox<>();
    private final ChoiceBox<Fps> fps = new ChoiceBox<>();
    private final Slider volume = new Slider(0, 100, 100);
    private final Label volumeValue = LauncherWindow.label("100 %", "muted");
    private final CheckBox applyVolume = new CheckBox("Régler le volume depuis le launcher");
    private final Label nickname = LauncherWindow.label("—", "field-value");
    private final Label account = LauncherWindow.label("Déconnecté", "muted");
    private final Label feedback = LauncherWindow.label("", "operation-status");
    private final Button logout = LauncherWindow.button("Se déconnecter", "danger");
    private final Button switchAccount = LauncherWindow.button("Changer de compte", "secondary");

    /**
     * Controls and layout are built first and populate runs last, so the page opens showing the
     * given preferences.
     */
    LauncherSettingsPane(Path profileDirectory, LauncherPreferences saved,
                         Save save, Runnable logoutAction, Runnable switchAccountAction) {
        this.profileDirectory = profileDirectory;
        this.save = save;
        this.saved = saved;

        setId("page-settings");
        setFitToWidth(true);
        setHbarPolicy(ScrollBarPolicy.NEVER);
        getStyleClass().add("page-scroll");

        // Read-only, so the path changes only through the folder dialog.
        directory.setEditable(false);
        directory.setAccessibleText("Dossier du jeu");
        autoLaunch.setId("auto-launch");
        Button choose = LauncherWindow.button("Parcourir", "secondary");
        choose.setOnAction(event -> chooseDirectory());
        HBox directoryBox = new HBox(6, directory, choose);
        HBox.setHgrow(directory, Priority.ALWAYS);

        // A saved size missing from this list is appended by select rather than lost.
        memory.getItems().setAll(new Memory(1024), new Memory(2048), new Memory(4096),
                new Memory(6144), new Memory(8192), new Memory(12288), new Memory(16384), new Memory(32768));
        resolution.getItems().setAll(DEFAULT_RESOLUTION,
                new Resolution("1280 × 720", 1280, 720),
                new Resolution("1600 × 900", 1600, 900),
                new Resolution("1920 × 1080", 1920, 1080),
                new Resolution("2560 × 1440", 2560, 1440),
                new Resolution("3840 × 2160", 3840, 2160));
        display.getItems().setAll(new Display("Réglage du jeu", null),
                new Display("Fenêtré", false), new Display("Plein écran", true));
        fps.getItems().setAll(new Fps(null), new Fps(30), new Fps(60),
                new Fps(120), new Fps(180), new Fps(240), new Fps(260));
        for (var choice : new ChoiceBox<?>[]{memory, resolution, display, fps}) {
            choice.setMaxWidth(Double.MAX_VALUE);
        }

        // While the box is unchecked the slider is disabled and savePreferences stores null for
        // the volume.
        volume.disableProperty().bind(applyVolume.selectedProperty().not());
        volume.setAccessibleText("Volume du jeu");
        // intValue truncates, so 72.6 is shown as "72 %", while savePreferences rounds it to 73.
        volume.valueProperty().addListener((observable, oldValue, newValue) ->
                volumeValue.setText(newValue.intValue() + " %"));
        HBox volumeBox = new HBox(12, volume, volumeValue);
        volumeBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(volume, Priority.ALWAYS);

        logout.setOnAction(event -> logoutAction.run());
        switchAccount.setOnAction(event -> switchAccountAction.run());

        VBox general = LauncherWindow.card("Général", "gear", LauncherWindow.label("Options de lancement et dossier des fichiers du jeu.", "muted"),
                field("Dossier du jeu", directoryBox),
                field("Version", LauncherWindow.label("Minecraft Java 1.21.1 · NeoForge", "field-value")),
                field("Lancer le jeu à l’ouverture", autoLaunch),
                field("Fermer le launcher après le lancement", closeAfter));
        VBox graphics = LauncherWindow.card("Graphiques", "screen", LauncherWindow.label("Performance et affichage de Minecraft.", "muted"),
                field("Mémoire allouée", memory),
                field("Résolution du jeu", resolution),
                field("Mode d’affichage", display),
                field("Limite d’images par seconde", fps));
        VBox audio = LauncherWindow.card("Audio", "audio", LauncherWindow.label("Volume principal de Minecraft.", "muted"),
                applyVolume, field("Volume du jeu", volumeBox));
        VBox account = LauncherWindow.card("Compte", "user", LauncherWindow.label("Compte Microsoft utilisé pour Minecraft Java.", "muted"),
                field("Pseudo en jeu", nickname),
                field("Compte Microsoft", this.account),
                new HBox(8, switchAccount, logout));

        GridPane cards = new GridPane();
        cards.setHgap(16);
        cards.setVgap(16);
        // Two equal 50 % columns, so side-by-side cards keep the same width.
        for (int i = 0; i < 2; i++) {
            var column = new ColumnConstraints();
            column.setPercentWidth(50);
            column.setHgrow(Priority.ALWAYS);
            cards.getColumnConstraints().add(column);
        }
        var panels = new VBox[]{general, graphics, audio, account};
        showCards(cards, panels, -1);

        // The first tab shows every card; the others show a single one.
        var filters = new ToggleGroup();
        var tabs = new HBox(8);
        var categories = new String[]{"Tout", "Général", "Graphiques", "Audio", "Compte"};
        for (int i = 0; i < categories.length; i++) {
            // The index is shifted by one: "Tout" gives -1 (all cards) and "Audio" gives 2, the
            // audio card's slot in panels.
            final int panel = i - 1;
            var tab = new ToggleButton(categories[i]);
            tab.getStyleClass().add("settings-tab");
            tab.setToggleGroup(filters);
            tab.setSelected(i == 0);
            tab.setOnAction(event -> {
                // A ToggleButton in a group is deselected when clicked while selected; forcing it
                // back keeps exactly one tab selected.
                tab.setSelected(true);
                showCards(cards, panels, panel);
            });
            tabs.getChildren().add(tab);
        }

        Button cancel = LauncherWindow.button("Annuler", "secondary");
        // this.saved is read when the button is clicked, so it restores the latest saved
        // preferences; the bare name would mean the constructor parameter captured at construction
        // time.
        cancel.setOnAction(event -> {
            populate(this.saved);
            feedback.setText("");
        });
        Button confirm = LauncherWindow.button("Enregistrer les modifications", "primary");
        confirm.setId("save-preferences");
        confirm.setOnAction(event -> savePreferences());
        var footer = new HBox(10, cancel, confirm);
        footer.setAlignment(Pos.CENTER_RIGHT);

        feedback.setWrapText(true);
        var page = new VBox(15,
                LauncherWindow.label("Paramètres", "page-title"),
                LauncherWindow.label("Personnalise ton expérience de jeu sur NovaStream.", "muted"),
                tabs,
                cards,
                footer,
                feedback);
        page.getStyleClass().add("standalone-page");
        setContent(page);

        populate(saved);
    }

    /**
     * All cards go in row-major order, so general and graphics fill the first row and audio and
     * account the second; a single card spans both columns.
     */
    private static void showCards(GridPane cards, VBox[] panels, int selected) {
        cards.getChildren().clear();
        if (selected < 0) {
            for (int i = 0; i < panels.length; i++) {
                cards.add(panels[i], i % 2, i / 2, 1, 1);
            }
        } else {
            cards.add(panels[selected], 0, 0, 2, 1);
        }
    }

    /**
     * A Control gets setLabelFor for accessibility. Other regions stretch to fill the row, while
     * checkboxes keep their natural width.
     */
    private static HBox field(String label, Node control) {
        var text = LauncherWindow.label(label, "field-label");
        text.setWrapText(true);
        text.setMinWidth(116);
        text.setPrefWidth(168);
        if (control instanceof Control nativeControl) {
            text.setLabelFor(nativeControl);
        }
        if (control instanceof Region region && !(control instanceof CheckBox)) {
            region.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(region, Priority.ALWAYS);
        }
        var row = new HBox(8, text, control);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(4, 0, 0, 0));
        return row;
    }

    /**
     * With no live session, the buttons stay enabled only if a session is stored, and the status
     * reads "Session enregistrée" instead of "Déconnecté".
     */
    void setAccount(MinecraftSession session, boolean savedExists) {
        nickname.setText(session == null ? "—" : session.username());
        account.setText(session == null ? (savedExists ? "Session enregistrée" : "Déconnecté") : "Connecté");
        logout.setDisable(session == null && !savedExists);
        switchAccount.setDisable(session == null && !savedExists);
    }

    /**
     * Replaces every control value, including the directory baseline, without touching saved; the
     * constructor and cancel both call it.
     */
    private void populate(LauncherPreferences preferences) {
        selectedDirectory = preferences.gameDirectory();
        directory.setText(preferences.resolveGameDirectory(profileDirectory).toString());
        directory.positionCaret(0);
        autoLaunch.setSelected(preferences.autoLaunch());
        closeAfter.setSelected(preferences.closeAfterLaunch());
        select(memory, new Memory(preferences.ramMiB()));
        if (preferences.width() == null) {
            resolution.setValue(DEFAULT_RESOLUTION);
        } else {
            // Whenever width is set, height is also dereferenced. A size that matches no preset,
            // such as 1366 × 768, becomes a new item with that label and is appended.
            var custom = resolution.getItems().stream()
                    .filter(item -> preferences.width().equals(item.width()) && preferences.height().equals(item.height()))
                    .findFirst()
                    .orElseGet(() -> new Resolution(preferences.width() + " × " + preferences.height(),
                            preferences.width(), preferences.height()));
            select(resolution, custom);
        }
        // The three display items cover null, false and true, so orElseThrow always finds a match.
        var currentDisplay = display.getItems().stream()
                .filter(item -> Objects.equals(item.fullscreen(), preferences.fullscreen()))
                .findFirst().orElseThrow();
        display.setValue(currentDisplay);
        // An unlisted limit such as 90 is appended and shown as "90 FPS".
        select(fps, new Fps(preferences.fpsLimit()));
        applyVolume.setSelected(preferences.masterVolume() != null);
        // With no stored volume the slider returns to 100, ready if the user enables the checkbox.
        volume.setValue(preferences.masterVolume() == null ? 100 : preferences.masterVolume());
    }

    /**
     * Appended items stay in the list for later populate calls; contains relies on record
     * equality, so equal values are never added twice.
     */
    private static <T> void select(ChoiceBox<T> control, T value) {
        if (!control.getItems().contains(value)) {
            control.getItems().add(value);
        }
        control.setValue(value);
    }

    /**
     * The dialog opens at the displayed folder when it exists. Cancelling returns null and changes
     * nothing, and a chosen folder is stored only when the user saves.
     */
    private void chooseDirectory() {
        var chooser = new DirectoryChooser();
        chooser.setTitle("Choisir un dossier dédié à TorleFen");
        var current = Path.of(directory.getText());
        if (Files.isDirectory(current)) {
            chooser.setInitialDirectory(current.toFile());
        }
        var chosen = chooser.showDialog(getScene().getWindow());
        if (chosen != null) {
            selectedDirectory = chosen.toPath().toAbsolutePath().normalize();
            directory.setText(selectedDirectory.toString());
        }
    }

    /**
     * Reads every control's current value. saved and the success message change only after
     * save.apply returns. An IOException or IllegalArgumentException leaves saved and the edited
     * controls as they are and shows the directory error message.
     */
    private void savePreferences() {
        try {
            var selectedResolution = resolution.getValue();
            var preferences = new LauncherPreferences(
                    memory.getValue().mib(), selectedResolution.width(), selectedResolution.height(),
                    display.getValue().fullscreen(), fps.getValue().limit(),
                    applyVolume.isSelected() ? (int) Math.round(volume.getValue()) : null,
                    closeAfter.isSelected(), autoLaunch.isSelected(), selectedDirectory);
            save.apply(preferences);
            saved = preferences;
            feedback.setText("Modifications enregistrées.");
        } catch (IOException | IllegalArgumentException e) {
            feedback.setText("Impossible d’enregistrer ces réglages. Vérifie le dossier du jeu.");
        }
    }

}
