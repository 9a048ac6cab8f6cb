package se.pelrabex.mt.releasenotes;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the host program's part: a parent window that shows the release notes
 * unless they have been shown. The local folder, which must exist, comes from
 * -D2c8.appdata.local=DIR.
 */
public class ReleaseNotesExample {

    /**
     * Starts the example.
     *
     * @param args not used
     */
    public static void main(final String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Release notes example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(400, 300);
            frame.setVisible(true);
            ReleaseNotesDialog dialog = new ReleaseNotesDialog(frame);
            if (dialog.hasBeenShown()) {
                System.out.println("The release notes have been shown.");
            } else {
                System.out.println("Showing the release notes.");
                dialog.showReleaseNotes();
            }
        });
    }
}
