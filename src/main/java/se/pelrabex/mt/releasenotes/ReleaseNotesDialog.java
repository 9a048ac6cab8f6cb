package se.pelrabex.mt.releasenotes;

import consilium.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import se.pelrabex.mt.ui.dialog.UIDialog;

/**
 * Contains a Swing Dialog with a JavaFX webView (converted by using JFXPanel)
 * to show a Release notes document made from HTML and CSS.
 * Language support.
 */
public class ReleaseNotesDialog extends UIDialog {

    private final Frame parent;

    /**
     * Java connector
     */
    private JavaConnector javaCon; 

    /**
     * JFXPanel that contains the viewer
     */
    private final JFXPanel content = new JFXPanel();
    
    /**
     * The size of the release notes viewer
     */
    private final Dimension releaseNotesSize = new Dimension(700, 500);
    
    /**
     * Local application data directory
     */
    private final File localDir = new File(System.getProperty("2c8.appdata.local"));
    
    /**
     * Release notes folder within the built Jar.
     */
    private final URL releaseNotesURLDir = this.getClass().getResource("/release-notes/");

    /**
     * The index.html file containing the Release notes, taken from the language bundle.
     */
    private final String indexHTML = Babel.getInstance().getLanguageBundle().getString("ReleaseNotes.IndexHTML");
    
    
    /**
     * The name of the indicator file.
     * An indicator that the notes have been shown to the user (or that we've failed to show them).
     * If a file of this name exists within the local folder
     * the dialog has been shown. The file will be created by the dialog when it has been opened.
     */
    private final String releaseNotesFileName = "release-notes";
    
    /**
     * Constructor
     * 
     * @param parent the parent frame
     */
    public ReleaseNotesDialog(final Frame parent) {
        super(parent, true);
        this.parent = parent;
    }

    /**
     * Checks a local folder to see if the release notes have been shown.
     * 
     * @return true if the indicator file is present in the local folder
     * @see se.pelrabex.mt.releasenotes.ReleaseNotesDialog#markAsShown()
     */
    public boolean hasBeenShown() {
        // Names are matched ignoring case, so "Release-Notes" also counts as shown. localDir must
        // be an existing directory for listFiles to return an array.
        return Arrays.stream(localDir.listFiles()).anyMatch(file -> file.getName().equalsIgnoreCase(releaseNotesFileName));
    }

    /**
     * Set up the JavaFX webEngine and load writing to JFXPanel.
     * Then mark as shown.
     * 
     */
    public void showReleaseNotes() {
        // Call as a task with the javaFX toolkit
        Platform.runLater(
                () -> loadContentAndShow(
                    releaseNotesURLDir, 
                    parent));
    }

    /**
     * Creates a zero length indicator file within the local folder.
     * This is used to indicate that the release-notes have been shown to the user 
     * (or that we have failed to show them).
     * 
     * @see se.pelrabex.mt.releasenotes.ReleaseNotesDialog#hasBeenShown() 
     */
    private void markAsShown() {
        File notesShownIndicator = new File(localDir, this.releaseNotesFileName);
        try {
            // createNewFile returns false when the file already exists. That case goes to the same
            // warning log as a real I/O error.
            if (!notesShownIndicator.createNewFile()) {
                throw new IOException();
            }
        } catch (IOException e) {
            Logger.getLogger(this.getClass().getName()).log(
                Level.WARNING, 
                "Could not create release-notes file;\n" + 
                    notesShownIndicator, 
                e);
        }
    }

    /**
     * Loads the release notes into a web view and shows the dialog once loading succeeded.
     * 
     * @param releaseNotesHTMLDir The directory containing the index.html file.
     * @param parent The parent component
     */
    private void loadContentAndShow(
        final URL releaseNotesHTMLDir, final Component parent) {

        WebView webView = new WebView();
        WebEngine engine = webView.getEngine();

        // Set the JFXpanel to display the Release Notes
        content.setLayout(new BorderLayout());

        // Set up the java connector ...
        javaCon = new JavaConnector();
        // The listener is registered before engine.load so the SUCCEEDED or FAILED transition
        // cannot be missed.
        engine.getLoadWorker().stateProperty()
                .addListener((ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) -> {
                    if (newState == Worker.State.SUCCEEDED) {
                        JSObject win = (JSObject)engine.executeScript("window");
                        // The page's script can only call app.skip(), app.start() or
                        // app.openLink() after this point. The connector is kept in a field so it
                        // stays reachable while the page uses it.
                        win.setMember( "app", javaCon );
                        
                        // Call back to swing the following actions...
                       SwingUtilities.invokeLater(() -> {
                            add(content, BorderLayout.CENTER);
                            getRootPane().setWindowDecorationStyle(JRootPane.NONE);
                            setMinimumSize(releaseNotesSize);
                            // pack() keeps the minimum size set above, so the dialog is at least
                            // 700 by 500. It is centred on its parent at that final size.
                            pack();
                            setLocationRelativeTo(parent);
                            setVisible(true);
                            // The dialog is modal, so setVisible(true) blocks until it is closed.
                            // The indicator file is therefore written only after the user
                            // dismisses the notes.
                            markAsShown();
                        });
                    } else if (newState == Worker.State.FAILED) {
                        // On failure the dialog is never shown and no indicator file is written,
                        // so hasBeenShown() stays false and the notes are tried again next time.
                        SwingUtilities.invokeLater(() -> {
                            setVisible(false);
                            dispose();
                        });
                        Logger.getLogger(this.getClass().getName()).log(
                            Level.WARNING, 
                            "Worker State: Failed\n");
                    }
                  });
        // Set up the web view
        VBox vBox = new VBox(webView);
        Scene scene = new Scene(vBox);
        content.setScene(scene);
        
        // This starts the ReleaseNote displaying from the index.html file 
        // for the current language
        engine.load(releaseNotesHTMLDir.toString() + indexHTML);
    }


    /**
     * Handles messages from the JavaScript and calls to the ReleaseNotes cls for methods
     * Must be a public class.
     */
    public class JavaConnector {

        /**
         * Skip and start both only close the dialog, on the Swing thread.
         */
        public void skip() {
            SwingUtilities.invokeLater(() -> {
                setVisible(false);
                dispose();
            });
        }

        public void start() {
            SwingUtilities.invokeLater(() -> {
                setVisible(false);
                dispose();
            });
        }

        public void openLink(String href) {
            // Browse on the Swing thread: on the JavaFX thread the GTK call never returns.
            SwingUtilities.invokeLater(() -> {
                try {
                    // A link that is malformed or cannot be opened is only logged.
                    Desktop.getDesktop().browse(new URI(href));
                } catch (URISyntaxException | IOException e) {
                    Logger.getLogger(this.getClass().getName()).log(
                        Level.WARNING, "Could not open link :" + href, e);
                }
            });
        }

    }
}
