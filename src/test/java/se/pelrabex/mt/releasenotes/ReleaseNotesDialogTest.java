/*
 * Drives the release notes dialog against a real parent window and checks its visible effects:
 * whether it is showing, whether an indicator file appears in a temporary local folder, and which
 * thread it is shown or hidden on. Each test builds a fresh dialog after pointing the local-folder
 * property at that test's temporary folder. The page is reached by walking from the dialog's Swing
 * content into its embedded JavaFX view, and buttons are clicked through page script. Results are
 * polled with await, which allows up to about thirty seconds.
 */
package se.pelrabex.mt.releasenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Robot;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the dialog as the host program does, under Xvfb with the stand-in browser (stubs/run).
 */
public class ReleaseNotesDialogTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Made once for all tests, so each dialog gets the same visible parent with known bounds.
     */
    private static JFrame parent;

    private ReleaseNotesDialog dialog;

    /**
     * Whether the dialog was shown or hidden off the Swing thread.
     */
    private volatile boolean offSwingThread;

    @BeforeClass
    public static void startHost() {
        // Keeps the JavaFX runtime alive after a dialog's JavaFX content closes, so later tests
        // can still use Platform.runLater.
        Platform.setImplicitExit(false);
        parent = new JFrame("Host");
        parent.setBounds(300, 200, 400, 300);
        parent.setVisible(true);
    }

    @Before
    public void makeDialog() {
        // This must be set before the dialog is constructed, so each dialog uses this test's empty
        // folder.
        System.setProperty("2c8.appdata.local", folder.getRoot().getPath());
        dialog = new ReleaseNotesDialog(parent);
    }

    @Test
    public void hasBeenShownMatchesTheIndicatorIgnoringCase() throws Exception {
        assertFalse(dialog.hasBeenShown());
        // The file is created in a different case from the name indicator() checks, so this test
        // passes only if the dialog matches the name ignoring case.
        folder.newFile("Release-Notes");
        assertTrue(dialog.hasBeenShown());
    }

    @Test
    public void skipAndStartCloseTheDialogAndMarkTheNotesShown() throws Exception {
        for (String button : new String[] {"skip", "start"}) {
            // The indicator is removed and a new dialog is made so each button starts from unshown
            // notes. On the first pass the file does not exist yet, and delete simply returns
            // false.
            indicator().delete();
            makeDialog();
            click(show(), button);
            awaitClosedAndMarked();
        }
    }

    @Test
    public void linkOpensInTheBrowserAndSkipStillCloses() throws Exception {
        Path opened = Paths.get(System.getenv("STUB_BROWSER_LOG"));
        Files.deleteIfExists(opened);
        WebView view = show();
        click(view, "link");
        await(() -> Files.exists(opened));
        assertEquals("https://example.org/", Files.readAllLines(opened).get(0));
        click(view, "skip");
        awaitClosedAndMarked();
    }

    @Test
    public void pageThatFailsToLoadShowsNothingAndMarksNothing() throws Exception {
        Locale before = Locale.getDefault();
        CountDownLatch failed = new CountDownLatch(1);
        Handler handler = new Handler() {
            // Any record logged by the dialog's logger counts as the load failure.
            @Override public void publish(final LogRecord record) { failed.countDown(); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger logger = Logger.getLogger(ReleaseNotesDialog.class.getName());
        logger.addHandler(handler);
        try {
            Locale.setDefault(new Locale("xx"));
            makeDialog();
            dialog.showReleaseNotes();
            assertTrue(failed.await(30, TimeUnit.SECONDS));
            // This gives a wrongly shown dialog time to appear before the test asserts that it is
            // hidden.
            Thread.sleep(500);
            assertFalse(dialog.isShowing());
            assertFalse(indicator().exists());
        } finally {
            logger.removeHandler(handler);
            Locale.setDefault(before);
        }
    }

    /**
     * Waits until the dialog is closed and the indicator file is written.
     */
    private void awaitClosedAndMarked() throws InterruptedException {
        await(() -> !dialog.isShowing() && indicator().exists());
        assertFalse(offSwingThread);
    }

    private File indicator() {
        return new File(folder.getRoot(), "release-notes");
    }

    /**
     * Shows the notes and gives the page's view once the dialog is up, centred on its parent.
     */
    private WebView show() throws Exception {
        // Records whether any show or hide event arrived off the event dispatch thread.
        // awaitClosedAndMarked then asserts this never happened.
        dialog.addHierarchyListener(e -> offSwingThread |= !SwingUtilities.isEventDispatchThread());
        dialog.showReleaseNotes();
        await(dialog::isShowing);
        Robot robot = new Robot();
        // Example: the parent is at 300,200 with size 400×300, so its centre is 500,350. A 200×100
        // dialog then has its top left corner at 400,300.
        int left = (int) parent.getBounds().getCenterX() - dialog.getWidth() / 2;
        int top = (int) parent.getBounds().getCenterY() - dialog.getHeight() / 2;
        // The page's white fills the top left corner of a dialog that is centred on its parent.
        await(() -> Color.WHITE.equals(robot.getPixelColor(left + 1, top + 1)));
        // The test assumes this layout: the content pane's first component is a JFXPanel, and its
        // scene root is a VBox whose first child is the WebView.
        JFXPanel panel = (JFXPanel) dialog.getContentPane().getComponent(0);
        return (WebView) ((VBox) panel.getScene().getRoot()).getChildren().get(0);
    }

    /**
     * Clicks an element of the page through the page's own script.
     */
    private static void click(final WebView view, final String id) {
        // executeScript must run on the JavaFX thread, so the click is queued and may run after
        // this method returns.
        Platform.runLater(() -> view.getEngine().executeScript("document.getElementById('" + id + "').click()"));
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times, 100 ms apart. The final check fails the test if the condition
        // is still false.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
