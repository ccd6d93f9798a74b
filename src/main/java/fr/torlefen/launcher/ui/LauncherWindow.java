/*
 * A JavaFX window for a Minecraft launcher: it builds the sidebar, top bar, login, home, modpack
 * and settings pages, signs the user in with Microsoft, prepares the game profile and starts the
 * game process. Long work runs as JavaFX Tasks on daemon threads through startTask. Only one such
 * task may run at a time; while it runs, its messages drive the status label. When it succeeds, is
 * cancelled or fails, control returns to the UI thread through finishTask, which clears the busy
 * state. The session field decides what showAccount displays and changes only through setSession.
 * A server status query runs on its own flag and never takes the active-task slot.
 */
package fr.torlefen.launcher.ui;

import fr.torlefen.launcher.LauncherPreferences;
import fr.torlefen.launcher.Main;
import fr.torlefen.launcher.auth.MicrosoftAuth;
import fr.torlefen.launcher.auth.MinecraftSession;
import fr.torlefen.launcher.auth.OpenAuthMicrosoftSignIn;
import fr.torlefen.launcher.auth.RememberedMicrosoftSession;
import fr.torlefen.launcher.game.GameEngine;
import fr.torlefen.launcher.game.GameSession;
import fr.torlefen.launcher.network.MinecraftServerStatus;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;
import java.util.function.Function;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Shared controls are fields so that pages built once in createScene can be updated later by event
 * handlers and task callbacks.
 */
public final class LauncherWindow extends Application {
    // Microsoft application id, also the key of the remembered refresh token.
    private static final String MICROSOFT_CLIENT_ID = OpenAuthMicrosoftSignIn.STORAGE_ID;

    /**
     * Preferences, the remembered token and the game directories are all resolved against this
     * directory.
     */
    private final Path profileDirectory;
    /**
     * Keeps the Microsoft refresh token between runs, keyed by the client id; it is read on silent
     * resume and cleared on sign-out.
     */
    private final RememberedMicrosoftSession remembered;
    /**
     * Replaced as a whole by savePreferences; play copies it before launching, so a later change
     * does not affect a launch already underway.
     */
    private LauncherPreferences preferences;

    private final BorderPane workArea = new BorderPane();
    /**
     * While a task runs this label is bound to the task's messages; afterwards it holds the final
     * message, and its emptiness decides whether the activity strip shows.
     */
    private final Label status = label("", "operation-status");
    private final Label accountState = label("", "account-status");
    private final Button headerAccount = button("", "header-account");
    private final Label serverStatus = label("Vérification…", "server-check");
    private final Label serverPlayers = label("", "muted");
    private final ProgressBar progress = new ProgressBar();
    private final Button play = button("Lancer le jeu", "primary");
    private final Button prepare = button("Installer le profil", "primary");
    private final Button connect = button("Se connecter avec Microsoft", "primary");
    private final Button dismissLogin = button("Annuler", "secondary");
    /**
     * Holds the device code, the copy and open actions and the cancel button; it is hidden except
     * while a sign-in task waits for the user.
     */
    private final VBox devicePanel = new VBox(10);
    private final Label deviceCode = label("", "device-code");
    private final ToggleGroup menu = new ToggleGroup();
    private final ToggleButton loginNav = navigation("Connexion");
    private final ToggleButton playNav = navigation("Jouer");
    private final ToggleButton settingsNav = navigation("Paramètres");
    private final ToggleButton packNav = navigation("Modpacks");
    /**
     * Loaded at construction; asset throws if the image resource is missing.
     */
    private final Image logo = new Image(asset("logo.png"));

    /**
     * Built in createScene; its callbacks save preferences, sign out, and switch account.
     */
    private LauncherSettingsPane settings;
    private Node loginPage;
    private Node playPage;
    private Node packPage;

    /**
     * Set only while the current sign-in task waits for the user to enter the code; while it is
     * null, the copy and reopen buttons do nothing.
     */
    private OpenAuthMicrosoftSignIn.DevicePrompt devicePrompt;
    /**
     * Null means signed out; change it through setSession so the account display stays in step.
     */
    private MinecraftSession session;
    /**
     * The single running background task, or null; startTask and connect refuse to start another
     * while this is set.
     */
    private Task<?> active;
    /**
     * The last launched game process, kept so play can refuse a second launch while it is still
     * alive.
     */
    private Process minecraft;
    /**
     * Prevents overlapping status queries; it is separate from active so the query can run
     * alongside other work.
     */
    private boolean checkingServer;

    public LauncherWindow() {
        this(defaultDirectory());
    }

    /**
     * Package-private so another profile directory can be supplied; the public constructor uses
     * the per-user default.
     */
    LauncherWindow(Path profileDirectory) {
        this.profileDirectory = profileDirectory;
        this.remembered = new RememberedMicrosoftSession(profileDirectory);
    }

    private static Path defaultDirectory() {
        // Uses LOCALAPPDATA when it is set and non-blank, otherwise .local/share under the user
        // home; the launcher folder is appended to either.
        String appData = System.getenv("LOCALAPPDATA");
        Path base = appData == null || appData.isBlank()
            ? Path.of(System.getProperty("user.home"), ".local", "share")
            : Path.of(appData);
        return base.resolve("MoonfieldCraftJava");
    }

    @Override
    public void start(Stage stage) {
        // createScene must run before the last line of this method, because it loads the
        // preferences that autoLaunch reads.
        stage.setScene(createScene());
        stage.getIcons().add(logo);
        stage.setTitle("Moonfield Launcher");
        stage.setMinWidth(820);
        stage.setMinHeight(560);
        // Closing the window cancels any running task; worker threads are daemons, so they do not
        // keep the JVM alive.
        stage.setOnCloseRequest(event -> {
            if (active != null) {
                active.cancel(true);
            }
        });
        stage.show();
        connect.requestFocus();
        // Starts the server query and a silent session resume together; connect(false, …) never
        // opens the browser, and with autoLaunch on, a successful resume then calls play.
        refreshServer();
        connect(false, preferences.autoLaunch() ? this::play : null);
    }

    Scene createScene() {
        // Unreadable or invalid saved preferences do not block startup: defaults take over and the
        // status line says so.
        try {
            preferences = LauncherPreferences.load(profileDirectory);
        } catch (IOException | IllegalArgumentException e) {
            preferences = LauncherPreferences.defaults();
            status.setText("Les préférences enregistrées sont illisibles. Les réglages par défaut sont actifs.");
        }
        settings = new LauncherSettingsPane(
            profileDirectory,
            preferences,
            this::savePreferences,
            this::signOut,
            () -> {
                // Switching account starts a fresh browser sign-in only after the remembered token
                // was cleared without error.
                if (signOut()) {
                    connect(true, null);
                }
            }
        );
        ScrollPane loginScroll = scroll(loginPage());
        // Lets the centering login StackPane fill the viewport height, so the card stays
        // vertically centered.
        loginScroll.setFitToHeight(true);
        this.loginPage = loginScroll;
        this.playPage = scroll(homePage());
        this.packPage = scroll(modpackPage());

        // The sidebar sits left of workArea; show swaps workArea's center, while its top bar and
        // activity strip stay in place.
        BorderPane root = new BorderPane(workArea);
        root.getStyleClass().add("launcher");
        root.setLeft(sidebar());
        workArea.setTop(topBar());
        workArea.setBottom(activity());

        Scene scene = new Scene(root, 1280, 756);
        scene.getStylesheets().add(asset("launcher.css"));
        loginNav.setOnAction(event -> show(loginPage, loginNav));
        playNav.setOnAction(event -> show(playPage, playNav));
        settingsNav.setOnAction(event -> show(settings, settingsNav));
        packNav.setOnAction(event -> show(packPage, packNav));
        play.setOnAction(event -> play());
        prepare.setOnAction(event -> prepare());
        connect.setOnAction(event -> connect(true, null));
        dismissLogin.setOnAction(event -> {
            if (active != null) {
                active.cancel(true);
            }
        });
        // Starts on the login page; showAccount then sets navigation for the still-null session.
        show(loginPage, loginNav);
        showAccount();
        return scene;
    }

    private VBox sidebar() {
        VBox brandText = new VBox(1, label("Moonfield", "brand-name"), label("Launcher", "muted"));
        HBox brand = new HBox(12, logo(44), brandText);
        brand.setAlignment(Pos.CENTER_LEFT);
        brand.getStyleClass().add("brand");

        // Grows to push the account state and version label to the bottom of the sidebar.
        Region spacer = spacer();
        VBox.setVgrow(spacer, Priority.ALWAYS);

        Label version = label("Version " + Main.VERSION, "version-label");
        version.setId("launcher-version");

        Button community = button("Communauté  ↗", "nav-link");
        community.setOnAction(event -> open("https://www.moonfield.example/#communaute"));
        decorate(loginNav, "user");
        decorate(playNav, "play");
        decorate(settingsNav, "gear");
        decorate(packNav, "download");
        decorate(community, "link");

        VBox sidebar = new VBox(9, brand, loginNav, playNav, settingsNav, packNav, community,
            spacer, accountState, version);
        sidebar.getStyleClass().add("sidebar");
        return sidebar;
    }

    /**
     * All navigation buttons share one ToggleGroup, so only the current page's entry is selected.
     */
    private ToggleButton navigation(String text) {
        ToggleButton button = new ToggleButton(text);
        button.getStyleClass().add("nav-link");
        button.setToggleGroup(menu);
        button.setMaxWidth(Double.MAX_VALUE);
        return button;
    }

    private HBox topBar() {
        Region spacer = spacer();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        decorate(headerAccount, "user");
        // The button shows the player's name, in which an underscore is text, not a mnemonic.
        headerAccount.setMnemonicParsing(false);
        // Leads to login when signed out and to settings, with the account actions, when signed
        // in.
        headerAccount.setOnAction(event -> {
            if (session == null) {
                show(loginPage, loginNav);
            } else {
                show(settings, settingsNav);
            }
        });
        HBox topBar = new HBox(10, label("MoonfieldCraft", "top-name"), spacer, headerAccount);
        topBar.setAlignment(Pos.CENTER_LEFT);
        topBar.getStyleClass().add("top-bar");
        return topBar;
    }

    private Node loginPage() {
        Label title = label("Moonfield", "login-title");
        Label subtitle = label("Connecte-toi à ton compte Minecraft Java", "login-detail");
        Label description = label("Continue sur la page Microsoft qui s’ouvre dans ton navigateur.", "muted");
        subtitle.setWrapText(true);
        description.setWrapText(true);
        description.setStyle("-fx-text-alignment: center;");

        connect.setMaxWidth(Double.MAX_VALUE);
        decorate(connect, "user");
        // Binding managed to visible removes the connect button from layout when showAccount hides
        // it, instead of leaving a gap.
        connect.managedProperty().bind(connect.visibleProperty());

        Label deviceHint = label("Saisis ce code sur la page Microsoft pour autoriser le launcher.", "muted");
        deviceHint.setWrapText(true);
        deviceHint.setStyle("-fx-text-alignment: center;");
        Button copyCode = button("Copier le code", "secondary");
        // Copies only while a prompt is pending; once finishTask clears devicePrompt the button
        // has no effect.
        copyCode.setOnAction(event -> {
            if (devicePrompt != null) {
                ClipboardContent content = new ClipboardContent();
                content.putString(devicePrompt.userCode());
                Clipboard.getSystemClipboard().setContent(content);
            }
        });
        Button openAgain = button("Ouvrir Microsoft", "secondary");
        openAgain.setOnAction(event -> openDevicePage());
        HBox codeActions = new HBox(8, copyCode, openAgain);
        codeActions.setAlignment(Pos.CENTER);
        devicePanel.getChildren().setAll(deviceHint, deviceCode, codeActions, dismissLogin);
        devicePanel.setAlignment(Pos.CENTER);
        devicePanel.getStyleClass().add("device-panel");
        devicePanel.managedProperty().bind(devicePanel.visibleProperty());
        // Stays hidden until showDevicePrompt reveals it; the bound managed property keeps it from
        // taking space meanwhile.
        devicePanel.setVisible(false);

        VBox login = new VBox(17, logo(70), title, subtitle, description, connect, devicePanel);
        login.setAlignment(Pos.CENTER);
        login.setMaxWidth(530);
        // Keeps the card at its preferred height, so the StackPane centers it rather than
        // stretching it.
        login.setMaxHeight(Region.USE_PREF_SIZE);
        login.getStyleClass().add("login-card");

        StackPane page = new StackPane(login);
        page.setId("page-login");
        page.getStyleClass().add("login-page");
        return page;
    }

    private VBox homePage() {
        Label title = label("MoonfieldCraft", "hero-title");
        Label description = label(
            "Construis, explore et retrouve la communauté Moonfield sur notre serveur de survie moddée.",
            "hero-copy");
        description.setWrapText(true);
        description.setMaxWidth(430);

        decorate(play, "play");
        Button openSettings = button("Paramètres", "secondary");
        decorate(openSettings, "gear");
        openSettings.setOnAction(event -> show(settings, settingsNav));
        HBox actions = new HBox(11, play, openSettings);
        actions.setAlignment(Pos.CENTER_LEFT);

        VBox hero = new VBox(12, label("MINECRAFT JAVA EDITION", "hero-edition"), title,
            label("Survie moddée · Communauté · Économie", "hero-lead"), description, actions);
        hero.getStyleClass().add("hero");
        hero.setId("home-hero");

        VBox gameCard = card("Version du jeu", "cube", label("Minecraft Java 1.21.1", "field-value"));
        VBox modpackCard = card("Modpack", "download", label("NeoForge 21.1.268", "field-value"));
        Button refresh = button("Actualiser", "text-button");
        refresh.setOnAction(event -> refreshServer());
        VBox server = card("Statut du serveur", "server", serverStatus, serverPlayers, refresh);
        Label latestRelease = label("Mises à jour automatiques des mods", "release-title");
        Label latestDetails = label(
            "Le launcher vérifie le modpack avant de te connecter directement à MoonfieldCraft.", "muted");
        latestDetails.setWrapText(true);
        Button website = button("Voir le site  ↗", "text-button");
        website.setOnAction(event -> open("https://www.moonfield.example/"));
        VBox latest = card("Actualités", "news", latestRelease, latestDetails, website);
        VBox links = card("Liens rapides", "link",
            external("La communauté", "https://www.moonfield.example/#communaute"),
            external("Boutique", "https://shop.moonfield.example/"));

        // Two rows of cards, three in the first and two in the second, each card sharing its row's
        // width.
        VBox panels = new VBox(18, row(gameCard, modpackCard, server), row(latest, links));
        panels.getStyleClass().add("panels");

        VBox content = new VBox(hero, panels);
        content.setId("page-home");
        return content;
    }

    private VBox modpackPage() {
        Label detail = label(
            "Le profil MoonfieldCraft installe Minecraft Java 1.21.1, NeoForge et les mods de la Survie moddée.",
            "muted");
        detail.setWrapText(true);
        // The prepare field is placed here, so setBusy and showAccount control this button.
        VBox modpack = card("Survie moddée", "cube", detail, prepare);
        VBox page = new VBox(20, label("Modpacks", "page-title"), modpack);
        page.getStyleClass().add("standalone-page");
        page.setId("page-modpacks");
        return page;
    }

    /**
     * Each card gets zero preferred width, unlimited maximum width and ALWAYS horizontal grow, so
     * the row splits its width evenly instead of by content. For example, three cards in a
     * 900-pixel row, less two 15-pixel gaps, get about 290 pixels each, as far as their minimum
     * widths allow.
     */
    private HBox row(Node... cards) {
        HBox row = new HBox(15, cards);
        for (Node card : cards) {
            HBox.setHgrow(card, Priority.ALWAYS);
            if (card instanceof VBox box) {
                box.setPrefWidth(0);
                box.setMaxWidth(Double.MAX_VALUE);
            }
        }
        return row;
    }

    /**
     * Puts an icon-and-title header above the given children in a styled column.
     */
    static VBox card(String title, String icon, Node... children) {
        HBox header = new HBox(9, icon(icon), label(title, "card-title"));
        header.setAlignment(Pos.CENTER_LEFT);
        VBox card = new VBox(10, header);
        card.getChildren().addAll(children);
        card.getStyleClass().add("card");
        return card;
    }

    private VBox activity() {
        progress.setMaxWidth(Double.MAX_VALUE);
        progress.managedProperty().bind(progress.visibleProperty());
        progress.setVisible(false);
        status.setWrapText(true);
        VBox content = new VBox(5, progress, status);
        content.getStyleClass().add("activity");
        // The strip shows only when there is a status message or a visible progress bar; the bound
        // managed property keeps it from taking space otherwise.
        content.visibleProperty().bind(status.textProperty().isNotEmpty().or(progress.visibleProperty()));
        content.managedProperty().bind(content.visibleProperty());
        return content;
    }

    static ScrollPane scroll(Node content) {
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        // Content fits the viewport width and the horizontal bar is disabled, so pages wrap rather
        // than scroll sideways.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("page-scroll");
        return scroll;
    }

    /**
     * Swaps the center page and marks its navigation entry. Enter triggers play only on the play
     * page while signed in, and connect only on the login page while signed out.
     */
    private void show(Node page, ToggleButton nav) {
        workArea.setCenter(page);
        nav.setSelected(true);
        play.setDefaultButton(page == playPage && session != null);
        connect.setDefaultButton(page == loginPage && session == null);
    }

    /**
     * With promptWhenMissing false it silently resumes the remembered session; with it true it
     * runs the browser device-code sign-in. andThen runs after a successful sign-in.
     */
    private void connect(boolean promptWhenMissing, Runnable andThen) {
        // A request made while any task runs is dropped, not queued.
        if (active != null) {
            return;
        }

        OpenAuthMicrosoftSignIn signIn = new OpenAuthMicrosoftSignIn();
        startTask(new Task<MicrosoftAuth.SignIn>() {
            @Override
            protected MicrosoftAuth.SignIn call() throws Exception {
                updateMessage("Vérification de la session Microsoft…");
                // With promptWhenMissing false the saved result is returned even when null, so the
                // startup and expiry paths never open a browser; with it true, the remembered
                // token is not tried at all.
                if (!promptWhenMissing) {
                    return resume(signIn);
                }
                updateMessage("Connexion Microsoft dans le navigateur…");
                // The prompt callback fires on the worker thread, so it is passed to the JavaFX
                // thread. Passing this task lets showDevicePrompt ignore prompts from a task that
                // was cancelled or replaced.
                MicrosoftAuth.SignIn result = signIn.authenticateInBrowser(prompt ->
                    Platform.runLater(() -> showDevicePrompt(this, prompt)));
                // Remember the refresh token so the next start can resume the session.
                if (!result.refreshToken().isBlank()) {
                    remembered.save(MICROSOFT_CLIENT_ID, result.refreshToken());
                }
                return result;
            }
        }, result -> {
            // Runs on the JavaFX thread after success; a null result means no remembered session
            // could be resumed.
            setSession(result == null ? null : result.session());
            if (result == null) {
                if (workArea.getCenter() == playPage) {
                    show(loginPage, loginNav);
                }
                // An empty message clears the status line, which lets the activity strip hide.
                return "";
            }
            show(playPage, playNav);
            if (andThen != null) {
                // Deferred so andThen runs after finishTask has cleared active; otherwise play or
                // prepare would find a task still set and startTask would drop it.
                Platform.runLater(andThen);
            }
            // A blank refresh token is not remembered, so the user is warned that the next start
            // will ask again.
            return result.refreshToken().isBlank()
                ? "Prêt à jouer. Microsoft demandera une nouvelle connexion à la prochaine ouverture."
                : "";
        });
    }

    /**
     * Reveals the code panel and opens the verification page only for the current, uncancelled
     * task; a late runLater from an older task is ignored.
     */
    private void showDevicePrompt(Task<?> task, OpenAuthMicrosoftSignIn.DevicePrompt prompt) {
        if (active != task || task.isCancelled()) {
            return;
        }
        devicePrompt = prompt;
        deviceCode.setText(prompt.userCode());
        devicePanel.setVisible(true);
        show(loginPage, loginNav);
        openDevicePage();
    }

    private void openDevicePage() {
        if (devicePrompt != null) {
            open(devicePrompt.verificationUri().toString());
        }
    }

    /**
     * Returns null when no token is remembered, when re-authentication is required, or when
     * replace returns false; otherwise it returns the refreshed sign-in.
     */
    private MicrosoftAuth.SignIn resume(OpenAuthMicrosoftSignIn signIn)
        throws IOException, InterruptedException {
        String rememberedRefreshToken = remembered.load(MICROSOFT_CLIENT_ID);
        if (rememberedRefreshToken == null) {
            return null;
        }
        try {
            MicrosoftAuth.SignIn refreshed = signIn.refresh(rememberedRefreshToken);
            // The refreshed result is kept only if replace, given both the loaded and the new
            // refresh token, returns true.
            return remembered.replace(MICROSOFT_CLIENT_ID, rememberedRefreshToken,
                refreshed.refreshToken()) ? refreshed : null;
        } catch (MicrosoftAuth.ReauthenticationRequiredException e) {
            // Called with the token that was loaded, then the caller sees null and falls back to
            // no session.
            remembered.clearIfCurrent(MICROSOFT_CLIENT_ID, rememberedRefreshToken);
            return null;
        }
    }

    /**
     * Returns whether sign-out succeeded; if clearing the token throws, the session stays set and
     * the switch-account callback starts no new sign-in.
     */
    private boolean signOut() {
        try {
            remembered.clear();
            setSession(null);
            show(loginPage, loginNav);
            status.setText("Compte déconnecté.");
            return true;
        } catch (IOException e) {
            status.setText("La session n’a pas pu être effacée. Réessaie.");
            return false;
        }
    }

    private void play() {
        // Without a usable session this either shows the login page or starts a silent refresh
        // that retries play on success.
        if (!requireSession(this::play)) {
            return;
        }
        if (minecraft != null && minecraft.isAlive()) {
            status.setText("Minecraft est déjà ouvert.");
            return;
        }

        // Copies the session and preferences so the worker thread uses the values from the click,
        // even if the fields change meanwhile.
        MinecraftSession launchSession = session;
        LauncherPreferences launchPreferences = preferences;
        GameEngine game = gameEngine(launchPreferences);
        startTask(new Task<Process>() {
            @Override
            protected Process call() throws Exception {
                // Prepares the profile before every launch, then starts the game; both steps
                // report progress through the task message.
                game.prepare(message -> updateMessage(message));
                return game.launch(new GameSession(
                    launchSession.username(),
                    launchSession.uuid(),
                    launchSession.accessToken(),
                    launchSession.xuid(),
                    launchSession.clientId()
                ), launchPreferences, message -> updateMessage(message));
            }
        }, process -> {
            minecraft = process;
            // Exit is deferred so this handler and finishTask complete first.
            if (launchPreferences.closeAfterLaunch()) {
                Platform.runLater(Platform::exit);
            }
            return "Minecraft est lancé. Connexion à MoonfieldCraft…";
        });
    }

    private void prepare() {
        if (!requireSession(this::prepare)) {
            return;
        }
        // Preparation only, without a launch; it still requires a session.
        GameEngine game = gameEngine(preferences);
        startTask(new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                game.prepare(message -> updateMessage(message));
                return null;
            }
        }, ignored -> "Le profil NeoForge et les mods sont prêts.");
    }

    private GameEngine gameEngine(LauncherPreferences preferences) {
        // The launcher's own game files live under the profile directory, apart from the game
        // directory that the preferences choose.
        return new GameEngine(profileDirectory.resolve("jeu"), preferences.resolveGameDirectory(profileDirectory));
    }

    /**
     * Returns true only when a session exists and stays valid for more than 120 seconds. For
     * example, a session expiring 90 seconds from now fails the check; it is cleared, and a silent
     * resume starts that reruns the action on success.
     */
    private boolean requireSession(Runnable afterAuthentication) {
        if (session == null) {
            show(loginPage, loginNav);
            return false;
        }
        if (!session.expiresAt().isAfter(Instant.now().plusSeconds(120))) {
            setSession(null);
            connect(false, afterAuthentication);
            return false;
        }
        return true;
    }

    private void savePreferences(LauncherPreferences updated) throws IOException {
        // Saves first and updates the field only if saving did not throw, so a failed write keeps
        // the old preferences in memory.
        updated.save(profileDirectory);
        preferences = updated;
    }

    private void refreshServer() {
        // Requests made while a query is running are ignored.
        if (checkingServer) {
            return;
        }
        checkingServer = true;
        serverStatus.setText("Vérification…");
        // Cleared up front so that a failed query is never left showing as online.
        serverStatus.getStyleClass().remove("online");
        serverPlayers.setText("");
        Task<MinecraftServerStatus.Result> task = new Task<>() {
            @Override
            protected MinecraftServerStatus.Result call() throws IOException {
                return MinecraftServerStatus.query();
            }
        };
        // Both callbacks run on the JavaFX thread and reset the flag, so the refresh button works
        // again.
        task.setOnSucceeded(event -> {
            checkingServer = false;
            MinecraftServerStatus.Result result = task.getValue();
            serverStatus.setText("●  En ligne");
            serverStatus.getStyleClass().add("online");
            serverPlayers.setText(result.playersOnline() + " / " + result.maxPlayers() + " joueurs");
        });
        task.setOnFailed(event -> {
            checkingServer = false;
            serverStatus.setText("Statut indisponible");
        });
        run(task, "moonfieldcraft-status");
    }

    /**
     * While the task runs, the status text follows the task message. Success, cancellation and
     * failure all go through finishTask, which unbinds the label and writes the final text; on
     * success, completionMessage turns the task's value into that text.
     */
    private <T> void startTask(Task<T> task, Function<T, String> completionMessage) {
        if (active != null) {
            return;
        }
        active = task;
        setBusy(true);
        status.textProperty().bind(task.messageProperty());
        task.setOnSucceeded(event -> finishTask(completionMessage.apply(task.getValue())));
        task.setOnCancelled(event -> finishTask("Opération annulée."));
        task.setOnFailed(event -> finishTask(userMessage(task.getException())));
        run(task, "moonfieldcraft-launcher");
    }

    /**
     * Daemon threads do not keep the JVM running after the window closes.
     */
    private static void run(Task<?> task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void finishTask(String message) {
        // A bound text property cannot be set directly, so unbinding must come before setText.
        status.textProperty().unbind();
        status.setText(message);
        active = null;
        // Clears any device-code prompt, whatever the outcome.
        devicePanel.setVisible(false);
        devicePrompt = null;
        deviceCode.setText("");
        // setBusy(false) enables prepare, and showAccount then disables it again while signed out,
        // so this order matters.
        setBusy(false);
        showAccount();
    }

    private void setBusy(boolean busy) {
        play.setDisable(busy);
        prepare.setDisable(busy);
        connect.setDisable(busy);
        settings.setDisable(busy);
        progress.setVisible(busy);
    }

    private void showAccount() {
        // Switches between the login and play entries and between the play and connect buttons;
        // the settings pane gets the session and whether a token is remembered.
        boolean connected = session != null;
        accountState.setText(connected ? "Compte connecté" : "Compte déconnecté");
        headerAccount.setText(connected ? session.username() + "  ▾" : "Compte Microsoft");
        playNav.setVisible(connected);
        playNav.setManaged(connected);
        loginNav.setVisible(!connected);
        loginNav.setManaged(!connected);
        play.setVisible(connected);
        play.setManaged(connected);
        // Disabled while signed out or while a task is running.
        prepare.setDisable(!connected || active != null);
        connect.setVisible(!connected);
        settings.setAccount(session, remembered.exists());
    }

    /**
     * The one place where session changes, so the account display always follows it.
     */
    void setSession(MinecraftSession value) {
        session = value;
        showAccount();
    }

    private ImageView logo(double size) {
        ImageView view = new ImageView(logo);
        view.setFitWidth(size);
        view.setFitHeight(size);
        view.setPreserveRatio(true);
        return view;
    }

    private Button external(String text, String url) {
        Button button = button(text + "   ↗", "secondary");
        button.setMaxWidth(Double.MAX_VALUE);
        button.setOnAction(event -> open(url));
        return button;
    }

    private void open(String url) {
        // Hands the URL to the platform through the application's host services.
        getHostServices().showDocument(url);
    }

    static Button button(String text, String style) {
        Button button = new Button(text);
        button.getStyleClass().add(style);
        return button;
    }

    static Label label(String text, String style) {
        Label label = new Label(text);
        label.getStyleClass().add(style);
        return label;
    }

    private static void decorate(Labeled control, String name) {
        control.setGraphic(icon(name));
        control.setGraphicTextGap(10);
    }

    private static Node icon(String name) {
        return LauncherIcons.create(name);
    }

    private static Region spacer() {
        Region region = new Region();
        // A zero minimum size lets the spacer shrink to nothing when space is tight.
        region.setMinSize(0, 0);
        return region;
    }

    private static String asset(String name) {
        // Fails at once with a NullPointerException when the resource is absent next to this
        // class.
        return Objects.requireNonNull(LauncherWindow.class.getResource(name)).toExternalForm();
    }

    /**
     * Shows an IOException's own message only when it is non-null, contains no "://" and is under
     * 250 characters. A message holding a URL, or any other exception type, yields the generic
     * text instead.
     */
    private static String userMessage(Throwable error) {
        if (error instanceof IOException
            && error.getMessage() != null
            && !error.getMessage().contains("://")
            && error.getMessage().length() < 250) {
            return error.getMessage();
        }
        return "L’opération a échoué. Vérifie la connexion et réessaie.";
    }
}
