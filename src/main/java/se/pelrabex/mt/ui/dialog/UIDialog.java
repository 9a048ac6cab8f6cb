package se.pelrabex.mt.ui.dialog;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The program's base for its dialogs.
 */
public class UIDialog extends JDialog {

    /**
     * Constructor
     *
     * @param parent the parent frame
     * @param modal whether the dialog blocks its parent while shown
     */
    public UIDialog(final Frame parent, final boolean modal) {
        super(parent, modal);
    }
}
