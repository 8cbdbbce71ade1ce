/*
 * A Swing form for a case's basic data, laid out in four bordered blocks: format, number, leader
 * and plenipotentiary; status and dates; suitor side with descriptions and a no-charge flag; and
 * branch, division and base text. The constructor reads the session employee, builds the widgets
 * through initComponents, fills the combo models from the Format, Employee and Branch select
 * calls, and only then resets the dirty flag. Edits to the fields go through setDirty(true), which
 * fires the DIRTY property change that an enclosing component can listen for. Getters and setters
 * convert between combo selections and model objects. In the format and plenipotentiary combos,
 * index 0 holds a translated placeholder string that the getters report as null. setEditable needs
 * the user field set by the constructor.
 */
package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Branch;
import eu.valvalin.r2.core.model.Division;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Format;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.view.EmptyComboBoxRenderer;
import eu.valvalin.r2.core.view.ViewUtilities;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.icon.EmptyIcon;
import org.jdesktop.swingx.painter.BusyPainter;

/**
 * Implements PropertyChangeListener so the panel itself receives the "value" and "date" changes it
 * registers for on its text fields and date pickers.
 */
public class BasicPanel extends JPanel implements PropertyChangeListener {
	private static Log log = LogFactory.getLog(BasicPanel.class);
	/**
	 * Property name fired by setDirty; listeners subscribe with addPropertyChangeListener(DIRTY,
	 * ...).
	 */
	public static final String DIRTY = "DIRTY";
	/**
	 * Hex RGB of the look-and-feel disabled label colour, used inside HTML labels to grey them
	 * out. getRGB gives ARGB, so for an opaque colour toHexString yields eight digits such as
	 * ff808080, and substring(2) drops the alpha pair to leave 808080. This is evaluated at class
	 * load, so the UIManager key must resolve by then.
	 */
	public static final String disableForegroundHex = Integer.toHexString(UIManager.getColor("Label.disabledForeground").getRGB()).substring(2);

	// Block 1
	private DefaultComboBoxModel formatComboModel = new DefaultComboBoxModel();
	/**
	 * Index 0 is the CASE_FORMAT_NONE placeholder string; the later entries are Format objects.
	 */
	private JComboBox formatCombo = new JComboBox(formatComboModel);
	private ActionListener formatComboListener = null;
	/**
	 * Switched by the format listener between a red-asterisk version and a greyed version.
	 */
	private JLabel numberLabel = new JLabel("<html>" + Main.getInstance().translate("CASE_NUMBER") + "<em style=\"color: red\">*</em> :</html>");
	private JTextField numberField = new JTextField();
	/**
	 * Index 0 is the translated CHOOSE string, followed by employees; setPlenipotentiary may
	 * append further employees.
	 */
	private DefaultComboBoxModel plenipotentiaryComboModel = new DefaultComboBoxModel();
	private JComboBox plenipotentiaryCombo = new JComboBox(plenipotentiaryComboModel);
	/**
	 * Has no placeholder entry, so getLeader returns the selection as it is.
	 */
	private DefaultComboBoxModel leaderComboModel = new DefaultComboBoxModel();
	private JComboBox leaderCombo = new JComboBox(leaderComboModel);

	// Block 2
	private DefaultComboBoxModel statusComboModel = new DefaultComboBoxModel();
	/**
	 * Holds the raw strings OPENED and CLOSED; the custom renderer shows their translations.
	 */
	private JComboBox statusCombo = new JComboBox(statusComboModel);
	private ActionListener statusComboListener = null;
	/**
	 * Starts greyed because the status starts as OPENED and the closing picker starts disabled.
	 */
	private JLabel closingDateLabel = new JLabel("<html><p style=\"color: #" + disableForegroundHex + "\">" + Main.getInstance().translate("CASE_CLOSING_DATE") + "<em>*</em> :</p></html>");
	private JXDatePicker openingDatePicker = new JXDatePicker();
	private JXDatePicker closingDatePicker = new JXDatePicker();

	// Block 3
	private JRadioButton activeRadio = new JRadioButton(Main.getInstance().translate("CASE_SUITOR_ACTIVE"), null, true);
	private JRadioButton pasiveRadio = new JRadioButton(Main.getInstance().translate("CASE_SUITOR_PASSIVE"), null, false);
	private ButtonGroup suitorGroup = new ButtonGroup();
	private ActionListener suitorListener = null;
	private JTextField activeDescField = new JTextField();
	private JTextField pasiveDescField = new JTextField();
	private JCheckBox atNoChargeCheck = new JCheckBox(Main.getInstance().translate("DIALOG_CASE_AT_NO_CHARGE"));

	// Block 4
	private JComboBox branchCombo = null;
	/**
	 * Attached to branchCombo only at the end of the constructor, so the initial addItem calls
	 * trigger no division loads.
	 */
	private ItemListener branchItemListener = null;
	private JComboBox divisionCombo = null;
	private JXBusyLabel divisionBusyLabel = null;
	private JTextArea baseArea = new JTextArea(5, 50);

	/**
	 * Shared by the number, description and base documents; all three document event kinds mark
	 * the panel dirty.
	 */
	private DocumentListener changeListener = null;
	private boolean dirty = false;
	private boolean editable = false;
	/**
	 * Session employee; setEditable calls hasPrivilege on it, so it must be set before setEditable
	 * is used.
	 */
	Employee user = null;

	/**
	 * Called once from the constructor before the models are filled. The outer layout has one FILL
	 * column and four blocks in rows 0, 2, 4 and 6, separated by 5 px gaps. Only row 6 is FILL, so
	 * the block holding the base text area takes the leftover height.
	 */
	public void initComponents() {
		changeListener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				BasicPanel.this.setDirty(true);
			}
		};

		this.setLayout(new TableLayout(
				new double[][] { { TableLayout.FILL },
						{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL } }));

		/** ----------------- Block 1
		 * ------------------------------------------------------------------------- 
		 **/
		JPanel firstPanel = new JPanel(new TableLayout(
				new double[][] {
						{ 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 },
						{ 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 } }));
		firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		JLabel formatLabel = new JLabel("<html>" + Main.getInstance().translate("CASE_FORMAT") + "<em style=\"color: red\">*</em> :</html>");
		// Selecting a Format disables the number field and greys its label; selecting the
		// placeholder string enables the field and restores the red asterisk. Both cases mark the
		// panel dirty.
		formatComboListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (formatCombo.getSelectedItem() instanceof Format) {
					numberLabel.setText("<html><p style=\"color: #" + disableForegroundHex + "\">" + Main.getInstance().translate("CASE_NUMBER") + "<em>*</em> :</p></html>");
					numberField.setEnabled(false);
				} else {
					numberLabel.setText("<html>" + Main.getInstance().translate("CASE_NUMBER") + "<em style=\"color: red\">*</em> :</html>");
					numberField.setEnabled(true);
				}
				BasicPanel.this.setDirty(true);
			}
		};
		formatCombo.addActionListener(formatComboListener);
		firstPanel.add(formatLabel, "1,1,r,c");
		firstPanel.add(formatCombo, "3,1,f,c");
		firstPanel.add(numberLabel, "5,1,r,c");
		// The limited document is installed before the listener is added, because setDocument
		// replaces the document and a listener on the old one would never fire.
		numberField.setDocument(new LimitedPlainDocument(255));
		numberField.getDocument().addDocumentListener(this.changeListener);
		numberField.addPropertyChangeListener("value", this);
		firstPanel.add(numberField, "7,1,f,c");
		JLabel leaderLabel = new JLabel("<html>" + Main.getInstance().translate("CASE_LEADER") + "<em style=\"color: red\">*</em> :</html>");
		firstPanel.add(leaderLabel, "1,3,r,c");
		leaderCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				BasicPanel.this.setDirty(true);
			}
		});
		firstPanel.add(leaderCombo, "3,3,f,c");
		JLabel plenipotentiaryLabel = new JLabel("<html>" + Main.getInstance().translate("CASE_PLENIPOTENTIARY")
				+ "<em style=\"color: red\">*</em> :</html>");
		firstPanel.add(plenipotentiaryLabel, "5,3,r,c");
		plenipotentiaryCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				BasicPanel.this.setDirty(true);
			}
		});
		firstPanel.add(plenipotentiaryCombo, "7,3,f,c");

		this.add(firstPanel, "0,0,f,f");

		/** ----------------- Block 2
		 * ------------------------------------------------------------------------- 
		 **/
		JPanel secondPanel = new JPanel(new TableLayout(
				new double[][] {
						{ 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
								10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 }, { 5, TableLayout.PREFERRED, 5 } }));
		secondPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		JLabel statusLabel = new JLabel("<html>" + Main.getInstance().translate("CASE_STATUS") + "<em style=\"color: red\">*</em> :</html>");
		secondPanel.add(statusLabel, "1,1,r,c");
		// The first element added becomes the selection, so the status starts as OPENED, matching
		// the disabled closing picker.
		statusComboModel.addElement("OPENED");
		statusComboModel.addElement("CLOSED");
		statusCombo.setRenderer(new BasicComboBoxRenderer() {

			public Component getListCellRendererComponent(@SuppressWarnings("rawtypes") JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Builds the key from the raw value, for example CLOSED becomes
				// CASE_STATUS_CLOSED.
				label.setText(Main.getInstance().translate("CASE_STATUS_" + value.toString()));
				return label;

			}
		});
		statusComboListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The selected item is never null here, since the model holds two fixed strings
				// and one is always selected.
				if (statusCombo.getSelectedItem().equals("OPENED")) {
					closingDateLabel.setText("<html><p style=\"color: #" + disableForegroundHex + "\">" + Main.getInstance().translate("CASE_CLOSING_DATE")
							+ "<em>*</em> :</p></html>");
					closingDatePicker.setEnabled(false);
				} else {
					closingDateLabel.setText("<html>" + Main.getInstance().translate("CASE_CLOSING_DATE") + "<em style=\"color: red\">*</em> :</html>");
					closingDatePicker.setEnabled(true);
				}
				BasicPanel.this.setDirty(true);
			}
		};
		statusCombo.addActionListener(statusComboListener);

		HashMap<Object, Object> floatPanelTranslateMap = new HashMap<Object, Object>();

		secondPanel.add(statusCombo, "3,1,f,c");
		JLabel openingDateLabel = new JLabel("<html>" + Main.getInstance().translate("CASE_OPENING_DATE")
				+ "<em style=\"color: red\">*</em> :</html>");
		secondPanel.add(openingDateLabel, "5,1,r,c");
		// The opening date defaults to now and is set before this panel listens for "date", so the
		// default does not count as an edit.
		openingDatePicker.setDate(new Date());
		openingDatePicker.addPropertyChangeListener("date", this);
		secondPanel.add(openingDatePicker, "7,1,f,c");
		secondPanel.add(closingDateLabel, "9,1,r,c");
		// Disabled to match the initial OPENED status; the status listener and setEditable
		// re-enable it for CLOSED.
		closingDatePicker.setEnabled(false);
		closingDatePicker.addPropertyChangeListener("date", this);
		secondPanel.add(closingDatePicker, "11,1,f,c");

		this.add(secondPanel, "0,2,f,f");

		/** ----------------- Block 3
		 * ------------------------------------------------------------------------- 
		 **/
		JPanel thirdPanel = new JPanel(new TableLayout(
				new double[][] {
						{ 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 2, TableLayout.PREFERRED,
								10, TableLayout.PREFERRED, 5, TableLayout.FILL, 2, TableLayout.PREFERRED, 5 },
						{ 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 } }));
		thirdPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		JLabel suitorLabel = new JLabel(Main.getInstance().translate("CASE_SUITOR") + ":");
		thirdPanel.add(suitorLabel, "1,1,r,c");
		suitorListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				BasicPanel.this.setDirty(true);
			}
		};
		// The action commands are the values getSuitor returns and setSuitor compares against.
		activeRadio.setActionCommand("ACTIVE");
		activeRadio.addActionListener(suitorListener);
		suitorGroup.add(activeRadio);
		thirdPanel.add(activeRadio, "3,1,r,c");
		activeDescField.setDocument(new LimitedPlainDocument(255));
		// The default description texts are set before the change listener is attached, so they do
		// not mark the panel dirty.
		activeDescField.setText("powód");
		activeDescField.getDocument().addDocumentListener(this.changeListener);
		activeDescField.addPropertyChangeListener("value", this);
		thirdPanel.add(activeDescField, "5,1,f,c");
		thirdPanel.add(ViewUtilities.createHelpLabel(Main.getInstance().translate("ACTIVE_DESC")), "7,1,f,c");
		pasiveRadio.setActionCommand("PASSIVE");
		pasiveRadio.addActionListener(suitorListener);
		suitorGroup.add(pasiveRadio);
		thirdPanel.add(pasiveRadio, "9,1,r,c");
		pasiveDescField.setDocument(new LimitedPlainDocument(255));
		pasiveDescField.setText("pozwany");
		pasiveDescField.getDocument().addDocumentListener(this.changeListener);
		pasiveDescField.addPropertyChangeListener("value", this);
		thirdPanel.add(pasiveDescField, "11,1,f,c");
		thirdPanel.add(ViewUtilities.createHelpLabel(Main.getInstance().translate("PASSIVE_DESC")), "13,1,f,c");
		atNoChargeCheck.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				BasicPanel.this.setDirty(true);
			}
		});
		// The cell string spans columns 1 to 9 of row 3, so the checkbox lies under both radio
		// groups.
		thirdPanel.add(atNoChargeCheck, "1,3,9,3");

		this.add(thirdPanel, "0,4,f,f");

		/** ----------------- Block 4
		 * ------------------------------------------------------------------------- 
		 **/
		JPanel fourthPanel = new JPanel(new TableLayout(
				new double[][] { { 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 },
						{ 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 } }));
		fourthPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		JLabel branchLabel = new JLabel(Main.getInstance().translate("CASE_BRANCH") + ":");
		// Deselecting a non-null branch empties the division combo back to its single null entry.
		// Selecting a branch fills the combo, either from divisions cached on the Branch or by a
		// background load. For example, switching from A to B first fires DESELECTED for A, which
		// clears the list, then SELECTED for B, which fills it. Changes involving the null entry
		// do neither.
		branchItemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				final Branch branch = (Branch) e.getItem();
				if (branch != null && e.getStateChange() == ItemEvent.DESELECTED) {
					divisionCombo.removeAllItems();
					divisionCombo.addItem(null);
				} else if (branch != null && e.getStateChange() == ItemEvent.SELECTED) {
					// Divisions are loaded in the background the first time a branch is selected
					if (branch.getDivisions() == null) {
						final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
							@Override
							protected Void doInBackground() throws Exception {
								// Runs off the event thread; the result is cached on the Branch
								// object, so later selections of the same branch skip the query.
								List<Division> divisions = Division.selectByBranchId(branch.getId());
								branch.setDivisions(divisions);
								return null;
							}

							@Override
							protected void done() {
								// Only the branch still selected fills the list; a branch left before its
								// divisions arrived would mix them into the new branch's list.
								if (branch.getDivisions() != null && branch.equals(branchCombo.getSelectedItem())) {
									for (Division d : branch.getDivisions()) {
										divisionCombo.addItem(d);
									}
								}
							}
						};
						// Shows the busy label on STARTED and hides it on DONE. It then calls get,
						// which rethrows a doInBackground failure as an ExecutionException that is
						// shown in a dialog. The listener removes itself afterwards.
						worker.addPropertyChangeListener(new PropertyChangeListener() {
							public void propertyChange(PropertyChangeEvent evt) {
								if (evt.getPropertyName().equals("state")) {
									if (evt.getNewValue() == SwingWorker.StateValue.STARTED) {
										divisionBusyLabel.setVisible(true);
										divisionBusyLabel.setBusy(true);
									} else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
										divisionBusyLabel.setVisible(false);
										divisionBusyLabel.setBusy(false);
										try {
											worker.get();
										} catch (InterruptedException e) {
										} catch (ExecutionException ex) {
											Main.getInstance().showException(Main.getInstance().getMainFrame(), ex);
										} finally {
											worker.removePropertyChangeListener(this);
										}
									}
								}
							}
						});
						worker.execute();
					} else {
						// The cached path fills the combo synchronously on the event thread.
						for (Division d : branch.getDivisions()) {
							divisionCombo.addItem(d);
						}
					}
				}

			}
		};
		branchCombo = new JComboBox();
		// The null first entry is drawn by this renderer, which is built with the translated
		// CHOOSE text.
		branchCombo.setRenderer(new EmptyComboBoxRenderer(Main.getInstance().translate("CHOOSE")));
		branchCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				BasicPanel.this.setDirty(true);
			}
		});
		fourthPanel.add(branchLabel, "1,1,r,c");
		fourthPanel.add(branchCombo, "3,1,f,c");
		JLabel divisionLabel = new JLabel(Main.getInstance().translate("CASE_DIVISION") + ":");
		fourthPanel.add(divisionLabel, "5,1,r,c");
		JPanel divisionPanel = new JPanel();
		divisionPanel.setLayout(new BoxLayout(divisionPanel, BoxLayout.X_AXIS));
		divisionCombo = new JComboBox();
		divisionCombo.setRenderer(new EmptyComboBoxRenderer(Main.getInstance().translate("CHOOSE")));
		// The null entry lets no division be chosen; the branch listener re-adds it after each
		// clear.
		divisionCombo.addItem(null);
		divisionCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				BasicPanel.this.setDirty(true);
			}
		});

		divisionBusyLabel = new JXBusyLabel(new Dimension(25, 25));
		// Ten 3 px circular points move along a 15 px circular path offset by 3 px, with a trail
		// of five points, inside the 25 px label.
		BusyPainter painter = new BusyPainter(new Ellipse2D.Float(0f, 0f, 3f, 3f), new Ellipse2D.Float(3f, 3f, 15f, 15f));
		painter.setTrailLength(5);
		painter.setPoints(10);
		painter.setFrame(7);
		painter.setHighlightColor(new Color(30, 42, 102));
		painter.setBaseColor(new Color(240, 255, 255));
		divisionBusyLabel.setPreferredSize(new Dimension(25, 25));
		divisionBusyLabel.setIcon(new EmptyIcon(25, 25));
		divisionBusyLabel.setBusyPainter(painter);
		// Hidden until a background division load starts.
		divisionBusyLabel.setVisible(false);

		divisionPanel.add(divisionCombo);
		divisionPanel.add(Box.createHorizontalStrut(3));
		divisionPanel.add(divisionBusyLabel);
		fourthPanel.add(divisionPanel, "7,1,f,c");
		JLabel baseLabel = new JLabel(Main.getInstance().translate("CASE_BASE") + ":");
		fourthPanel.add(baseLabel, "1,3,7,3");
		baseArea.setLineWrap(true);
		baseArea.setWrapStyleWord(true);
		baseArea.getDocument().addDocumentListener(this.changeListener);
		// Placed in row 5, the FILL row, so the base area grows with the panel.
		fourthPanel.add(new JScrollPane(baseArea), "1,5,7,5");

		this.add(fourthPanel, "0,6,f,f");
	}

	/**
	 * Fires DIRTY only when the value actually changes, because firePropertyChange skips equal old
	 * and new booleans.
	 */
	public void setDirty(boolean dirty) {
		boolean old = this.dirty;
		this.dirty = dirty;
		firePropertyChange(DIRTY, old, this.dirty);
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * Index 0 is the placeholder, reported as null. With no selection at all (index -1),
	 * getSelectedItem also gives null.
	 */
	public Format getFormat() {
		if (formatCombo.getSelectedIndex() == 0) {
			return null;
		} else {
			return (Format) formatCombo.getSelectedItem();
		}
	}

	/**
	 * Accepts null for the placeholder, a Format to select directly, or a String code. Any other
	 * type fails the String cast. For a code, the loop scans from the last index down and stops at
	 * the Format whose getFormat equals it; the placeholder string is skipped by instanceof. For
	 * example, with [placeholder, F("A"), F("B")] and "A", i=2 does not match and i=1 does, so
	 * index 1 is selected. If nothing matches, i ends at -1 and the selection is cleared.
	 */
	public void setFormat(Object format) {
		if (format == null) {
			formatCombo.setSelectedIndex(0);
		} else if (!(format instanceof Format)) {
			String formatString = (String) format;
			int i = 0;
			for (i = formatCombo.getItemCount() - 1; i >= 0; i--) {
				if (formatCombo.getItemAt(i) instanceof Format) {
					Format f = (Format) formatCombo.getItemAt(i);
					if (f.getFormat().equals(formatString)) {
						break;
					}
				}
			}

			formatCombo.setSelectedIndex(i);
		} else {
			formatCombo.setSelectedItem(format);
		}
	}

	public String getNumber() {
		return numberField.getText().toString().trim();
	}

	public void setNumber(String number) {
		numberField.setText(number);
	}

	public Employee getPlenipotentiary() {
		if (plenipotentiaryCombo.getSelectedIndex() == 0) {
			return null;
		} else {
			return (Employee) plenipotentiaryCombo.getSelectedItem();
		}
	}

	/**
	 * An employee missing from the list is appended first so that setSelectedItem can select it;
	 * the non-editable combo ignores items not in its model.
	 */
	public void setPlenipotentiary(Employee plenipotentiary) {
		if (plenipotentiary == null) {
			plenipotentiaryCombo.setSelectedIndex(0);
		} else {
			if (plenipotentiaryComboModel.getIndexOf(plenipotentiary) < 0) {
				plenipotentiaryComboModel.addElement(plenipotentiary);
			}
			plenipotentiaryCombo.setSelectedItem(plenipotentiary);
		}
	}

	public Employee getLeader() {
		return (Employee) leaderCombo.getSelectedItem();
	}

	/**
	 * A null leader is not added and leaves the combo with no selection.
	 */
	public void setLeader(Employee leader) {
		if (leader != null && leaderComboModel.getIndexOf(leader) < 0) {
			leaderComboModel.addElement(leader);
		}
		leaderCombo.setSelectedItem(leader);
	}

	public JComboBox getLeaderCombo() {
		return this.leaderCombo;
	}

	public String getStatus() {
		return statusCombo.getSelectedItem().toString();
	}

	/**
	 * A string other than OPENED or CLOSED leaves the selection unchanged, since the combo is not
	 * editable.
	 */
	public void setStatus(String status) {
		statusCombo.setSelectedItem(status);
	}

	public Date getOpeningDate() {
		return openingDatePicker.getDate();
	}

	public void setOpeningDate(Date openingDate) {
		openingDatePicker.setDate(openingDate);
	}

	/**
	 * Returns null while the status is OPENED, whatever date the picker holds.
	 */
	public Date getClosingDate() {
		if (statusCombo.getSelectedItem().toString().equals("OPENED")) {
			return null;
		} else {
			return closingDatePicker.getDate();
		}

	}

	public void setClosingDate(Date closingDate) {
		closingDatePicker.setDate(closingDate);
	}

	/**
	 * The group always has a selection, because activeRadio starts selected and grouped radios
	 * cannot be cleared by clicking.
	 */
	public String getSuitor() {
		return suitorGroup.getSelection().getActionCommand();
	}

	/**
	 * Values other than ACTIVE and PASSIVE are ignored; suitor must not be null.
	 */
	public void setSuitor(String suitor) {
		if (suitor.equals("ACTIVE")) {
			activeRadio.setSelected(true);
		} else if (suitor.equals("PASSIVE")) {
			pasiveRadio.setSelected(true);
		}
	}

	public String getActiveDesc() {
		return activeDescField.getText().trim();
	}

	public void setActiveDesc(String activeDesc) {
		activeDescField.setText(activeDesc);
	}

	public String getPasiveDesc() {
		return pasiveDescField.getText().trim();
	}

	public void setPasiveDesc(String pasiveDesc) {
		pasiveDescField.setText(pasiveDesc);
	}

	public boolean isAtNoCharge() {
		return atNoChargeCheck.isSelected();
	}

	public void setAtNoCharge(boolean atNoCharge) {
		atNoChargeCheck.setSelected(atNoCharge);
	}

	public Branch getBranch() {
		return (Branch) branchCombo.getSelectedItem();
	}

	/**
	 * Copies the incoming divisions onto the combo's own equal Branch instance before selecting
	 * it. The item listener then reads them from that instance and can skip the background query,
	 * while a null list forces a reload. The cast holds because the no-argument JComboBox
	 * constructor creates a DefaultComboBoxModel.
	 */
	public void setBranch(Branch branch) {
		if (branch != null) {
			DefaultComboBoxModel comboModel = (DefaultComboBoxModel) branchCombo.getModel();
			int index = comboModel.getIndexOf(branch);
			if (index > -1) {
				Branch comboBranch = (Branch) comboModel.getElementAt(index);
				comboBranch.setDivisions(branch.getDivisions());
			}

		}
		branchCombo.setSelectedItem(branch);
	}

	public Division getDivision() {
		return (Division) divisionCombo.getSelectedItem();
	}

	/**
	 * The division must already be in the list to be selected. With cached divisions, setBranch
	 * fills the list synchronously, so call this after it. While a background load runs, the list
	 * holds only the null entry.
	 */
	public void setDivision(Division division) {
		divisionCombo.setSelectedItem(division);
	}

	public String getBase() {
		return baseArea.getText().trim();
	}

	public void setBase(String base) {
		baseArea.setText(base);
	}

	/**
	 * Records the flag and applies it. The number field is editable only when no Format is chosen,
	 * the leader combo also needs CASE_MANAGE, and the closing picker is enabled only when the
	 * status index is above 0, meaning CLOSED. For example, with editable true and the status
	 * OPENED, the closing picker stays disabled.
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;

		formatCombo.setEnabled(editable);
		numberField.setEditable(editable && !(formatCombo.getSelectedItem() instanceof Format));
		leaderCombo.setEnabled(editable && this.user.hasPrivilege(Privilege.CASE_MANAGE));
		plenipotentiaryCombo.setEnabled(editable);
		statusCombo.setEnabled(editable);
		openingDatePicker.setEditable(editable);
		closingDatePicker.setEnabled(editable && statusCombo.getSelectedIndex() > 0);

		activeRadio.setEnabled(editable);
		activeDescField.setEditable(editable);
		pasiveRadio.setEnabled(editable);
		pasiveDescField.setEditable(editable);
		atNoChargeCheck.setEnabled(editable);
		branchCombo.setEnabled(editable);
		divisionCombo.setEnabled(editable);
		baseArea.setEditable(editable);
	}

	public boolean isEditable() {
		return editable;
	}

	/**
	 * Adding the first element to an empty combo model selects it and fires the combo's action
	 * listeners, which set dirty. The final setDirty(false) resets that. An exception from any
	 * select call is logged and skips the remaining fills, including attaching the branch
	 * listener.
	 */
	public BasicPanel() {
		user = Main.getInstance().getSession().getEmployee();
		initComponents();

		try {
			List<Format> formats = Format.selectAll();
			formatComboModel.addElement(Main.getInstance().translate("CASE_FORMAT_NONE"));
			for (Format format : formats) {
				formatComboModel.addElement(format);
			}

			List<Employee> plenipotentiaries = Employee.selectPlenipotentiaries();
			plenipotentiaryComboModel.addElement(Main.getInstance().translate("CHOOSE"));
			for (Employee employee : plenipotentiaries) {
				plenipotentiaryComboModel.addElement(employee);
			}

			List<Employee> leaders = Employee.selectLeaders();
			for (Employee leader : leaders) {
				leaderComboModel.addElement(leader);
			}

			List<Branch> branches = Branch.selectAll();
			// The null first entry is the "no branch" choice; the item listener is attached only
			// after all branches are added.
			branchCombo.addItem(null);
			for (Branch branch : branches) {
				branchCombo.addItem(branch);
			}
			branchCombo.addItemListener(branchItemListener);
		} catch (Exception ex) {
			ex.printStackTrace();
			log.debug(ex);
		}
		setDirty(false);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Compares by reference, so an equal but distinct Date object still counts as a change,
		// while the same object or two nulls do not.
		if (evt.getNewValue() != evt.getOldValue()) {
			setDirty(true);
		}
	}
}
