/*
 * Declares a dialog type that adds no fields, constructors or methods of its own to JDialog.
 */
package eu.valvalin.r2.core.view;

import javax.swing.JDialog;

public class ValidationDialog extends JDialog {
	
}
