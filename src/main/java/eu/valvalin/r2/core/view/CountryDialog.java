/*
 * Shows a modal one-field form that inserts a new country or renames an existing one. Save locks a
 * busy layer and starts a SwingWorker whose toString is one of two public keys, so listeners can
 * tell an insert from an update. The dialog listens to both kinds of worker: on completion it
 * reads the result, unlocks, and either closes or shows a translated error. Only the insert worker
 * also reports to the owner window, which must therefore implement PropertyChangeListener.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Country;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.jxlayer.JXLayer;

/** 
 * A dialog for country creation/edition thanks to a country form.
 */
public class CountryDialog extends JDialog implements PropertyChangeListener {
	
	/**
	 * Returned by the workers' toString, so the owner can compare a worker's string with these
	 * keys to learn which operation finished.
	 */
	public static final String INSERT_WORKER = "countryInsertWorker";
	public static final String UPDATE_WORKER = "countryUpdateWorker";
	
	private static Log log = LogFactory.getLog(CountryDialog.class);
	
	/**
	 * Set in initComponents; save, close and propertyChange all read its lock.
	 */
	private BusyPainterUI busyUI = null;
	
	/** Country edited */
	private Country country = null;

	/**
	 * The value 50 is given both to the document and as the column count, which sets the preferred
	 * width.
	 */
	private JTextField nameField = new JTextField(new LimitedPlainDocument(50), null, 50);
	
	/** Action for country validation. */
	class SaveAction extends MnemonicAction {
		
		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * Locks before choosing a worker, so a repeated Enter during a save is stopped by the
		 * check above.
		 */
		public void actionPerformed(ActionEvent e) {
			if (busyUI.isLocked()) {
				return;
			}
			busyUI.setLocked(true);
			// A null country means insert; passing a non-null country to setCountry selects
			// update.
			if (country == null) {
				SwingWorker insertWorker = new SwingWorker<Country, Void>() {
					
					@Override
					protected Country doInBackground() throws Exception {
						// The inserted country is returned by the worker but is not stored in the
						// country field.
						return Country.insert(nameField.getText().trim());
					}
					
					@Override
					public String toString() {
						return INSERT_WORKER;
					}
				};
				
				// Two listeners receive the insert's state events: this dialog, which unlocks and
				// closes, and the owner. The cast of the owner throws ClassCastException unless it
				// implements PropertyChangeListener.
				insertWorker.addPropertyChangeListener(CountryDialog.this);
				
				// Event sent to the caller through its PropertyChangeListener.
				insertWorker.addPropertyChangeListener((PropertyChangeListener) getOwner());
				insertWorker.execute();
			} else {
				// The update worker returns nothing and notifies only this dialog, so the owner
				// receives no event for a rename.
				SwingWorker updateWorker = new SwingWorker<Void, Void>() {
	
					@Override
					protected Void doInBackground() throws Exception {
						country.update(nameField.getText().trim());
						
						return null;
					}
					
					@Override
					public String toString() {
						return UPDATE_WORKER;
					}
				};
				
				updateWorker.addPropertyChangeListener(CountryDialog.this);
				updateWorker.execute();
			}
		}
	}

	class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		public void actionPerformed(ActionEvent e) {
			// Escape, the close button, the window close event and a successful save all end here,
			// and none of them dispose the dialog while a save runs.
			if (!busyUI.isLocked()) {
				dispose();
			}
		}
	}

	SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE), Main.getInstance().translate("SAVE_DESC"), null);
	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"), IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);

	public void initComponents() {
		
		/* Content panel */
		JPanel mainPanel = new JPanel(new BorderLayout());
		
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// A label column and a filling field column with 5-pixel margins, and one preferred-height
		// row at index 1 for the name.
		double[][] size = {
				{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
				{5, TableLayout.PREFERRED, 5} };
		JPanel contentPanel = new JPanel(new TableLayout(size));
		
		contentPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		
		JLabel nameLabel = new JLabel("<html>" + Main.getInstance().translate("NAME") + "<em style=\"color: red\">*</em> :</html>");
		contentPanel.add(nameLabel, "1,1,r,c");
		contentPanel.add(nameField, "3,1,f,c");
		
		mainPanel.add(contentPanel, BorderLayout.CENTER);
		
		/* Buttons panel */
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		
		BoxLayout buttonPanelLayout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
		buttonPanel.setLayout(buttonPanelLayout);
		
		//  Country create/edit button
		buttonPanel.add(new JButton(saveAction));
		
		buttonPanel.add(Box.createHorizontalGlue());
		
		// Dialog close button
		buttonPanel.add(new JButton(closeAction));
		
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
     	// Layer for locking while treating
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		JXLayer<JComponent> layer = new JXLayer<JComponent>(mainPanel);
		layer.setUI(busyUI);
		
		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}
	
	/**
	 * Set the country to edit.
	 * @param country
	 */
	public void setCountry(Country country) {
		// A null argument changes neither the title nor the field, though it still puts the dialog
		// into insert mode.
		this.country = country;
		
		if (this.country != null) {
			setTitle(Main.getInstance().translate("DIALOG_COUNTRY_EDIT") + " - " + country.getName());
			
			nameField.setText(country.getName());
		}
	}
	
	/**
	 * Constructor.
	 * @param owner
	 */
	public CountryDialog(Window owner) {
		super(owner);
		
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		
		// Location and size
		Dimension dim = new Dimension(360, 220);
		// Centres a 360 by 220 dialog over owner, which must not be null. For an owner at y 50
		// with height 600, y = 50 + (600 - 220) / 2 = 240.
		setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2, owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
		setSize(dim);
		
		setIconImage(IconBundle.getSmallIcon(IconType.COUNTRY).getImage());
		
		// UI
		initComponents();
		
		// Bind escape key
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// Bind enter key
		KeyStroke saveKeyStroke = KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ENTER, 0);
		getRootPane().registerKeyboardAction(saveAction, saveKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		setTitle(Main.getInstance().translate("DIALOG_COUNTRY_NEW"));
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeAction.actionPerformed(new ActionEvent(CountryDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// This listener is attached to every worker the dialog starts, and only their state
		// changes are handled.
		if (!(evt.getSource() instanceof SwingWorker) || 
				!evt.getPropertyName().equals("state")) {
			return;
		}
		
		SwingWorker worker = (SwingWorker)evt.getSource();
		
		if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
			busyUI.setLocked(true);
		} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
		
			try {
				// Retrieve return value to trigger any exception that may have occurred
				worker.get();
				
				// Unlocking must come before the close call, because CloseAction disposes only
				// when the layer is unlocked.
				busyUI.setLocked(false);
				closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
			} catch (Exception ex) {
				String msg = null;
				// Unlocks on failure too, so the user can edit the name and retry, or close.
				busyUI.setLocked(false);
				if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
					ModelException me = (ModelException) ex.getCause();
					// A ModelException's message is a translation key. For the UNKNOWN_MSG key the
					// detail text comes from that exception's own cause; any other key is
					// translated alone.
					if (me.getMessage().equals("UNKNOWN_MSG")) {
						msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + me.getCause().getMessage();
					} else {
						msg = Main.getInstance().translate(me.getMessage());
					}
				} else {
					msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
				}
					
				JOptionPane.showMessageDialog(this, msg, Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);	
			}
			
			// Detaches this dialog after DONE on both success and failure; the owner's listener on
			// an insert worker stays attached.
			worker.removePropertyChangeListener(this);
		}
	}

}
