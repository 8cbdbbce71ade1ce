/*
 * Builds a Swing panel for finding persons: a filter strip on top (search phrase, field to search
 * by, side selector and type checkboxes) and a result table below with a legend of icons and
 * colours. The panel runs no search itself. Pressing Enter in the phrase field and the find button
 * both invoke the findAction passed to the constructor, which reads the filter state through the
 * getters and fills the table model returned by getTableModel. Table rows are coloured by whether
 * their Person is a customer, and the first column shows an icon for the person's type.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Person;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

public class PersonPanel extends JPanel implements PropertyChangeListener
{

	/**
	 * Foreground for rows whose Person reports isCustomer(), and the fill of the matching legend
	 * square.
	 */
	public static final Color CUSTOMER_COLOR = new Color(0x336633);

	/**
	 * Foreground for every row whose Person is not a customer, and the fill of the matching legend
	 * square.
	 */
	public static final Color OPPONENT_COLOR = new Color(0x990000);

	/**
	 * Read from the look-and-feel defaults when the class loads; used only to outline the two
	 * legend squares.
	 */
	public static final Color FRAME_COLOR = UIManager.getColor("TaskPane.borderColor");

	private AbstractAction findAction = null;

	private Person selected = null;

	private Window owner = null;

	private Container container = null;

	private static final Log log = LogFactory.getLog(PersonPanel.class);

	private JTextField whatField = null;

	private JComboBox byCombo = null;

	private JComboBox orderCombo = null;

	private JComboBox sideCombo = null;

	/**
	 * Labels are translated while the fields initialise, so Main.getInstance() must be ready
	 * before any PersonPanel is constructed.
	 */
	private JCheckBox personCheck =
			new JCheckBox(Main.getInstance().translate("PERSON_TYPE_PERSONAL"));
	private JCheckBox companyCheck =
			new JCheckBox(Main.getInstance().translate("PERSON_TYPE_COMPANY"));
	private JCheckBox otherCheck =
			new JCheckBox(Main.getInstance().translate("PERSON_TYPE_OTHER"));
	private JCheckBox contactCheck =
			new JCheckBox(Main.getInstance().translate("PERSON_CONTACT"));

	private ModelTableModel<Person> tableModel = null;

	private JXTable table = null;

	/**
	 * Maps each translated label shown in byCombo to the internal field name that getBy returns to
	 * the search code.
	 */
	private Map<String, String> fieldMap = new Hashtable<String, String>();

	/**
	 * Placed at the right end of the legend; this class never sets its text.
	 */
	private JLabel resultLabel = new JLabel();

	public PersonPanel(Container container, AbstractAction findAction)
	{
		this.container = container;

		// Stored before initComponents, because the find button is built from this action and the
		// Enter handler calls it.
		this.findAction = findAction;

		initComponents();
	}

	/**
	 * Zainicjowanie komponentow
	 */
	public void initComponents()
	{
		// Layout
		this.setLayout(new TableLayout(new double[][] { { -1.0 }, { -2, 5, -1.0 } }));

		// Panel sluzacy do filtrowania osob
		JPanel filterPanel =
				new JPanel(new TableLayout(new double[][] {
						{ 5.0, -2.0, 5.0, -2.0, 10.0, -2.0, 5.0, -2.0, -1.0, 5.0 }, {5, -2, 5, -2, 5 } }));
		filterPanel.setBorder(BorderFactory.createLineBorder(UIManager
				.getColor("TaskPane.borderColor")));
		filterPanel.add(
				new JLabel(Main.getInstance().translate("FIND") + ":"), "1,1,r,c");
		whatField = new JTextField(30);
		whatField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					// The event has this panel as source, id ACTION_FIRST and a null command, so
					// the action must not depend on the command string.
					findAction.actionPerformed(new ActionEvent(PersonPanel.this, ActionEvent.ACTION_FIRST,
							null));
				}
			}
		});
		filterPanel.add(whatField, "3,1,f,c");

		// Keys are translated labels so the combo shows the user's language; getBy maps the chosen
		// label back to the field name.
		fieldMap.put(Main.getInstance().translate("PERSON_LAST_NAME") + "/"
				+ Main.getInstance().translate("PERSON_NAME"),
				"name");
		fieldMap.put(Main.getInstance().translate("PERSON_ADDRESS"), "address");
		fieldMap.put(Main.getInstance().translate("PERSON_PESEL"), "pesel");
		fieldMap.put(Main.getInstance().translate("PERSON_REGON"), "regon");
		fieldMap.put(Main.getInstance().translate("PERSON_NIP"), "nip");
		fieldMap.put(Main.getInstance().translate("PERSON_IBAN"), "iban");
		fieldMap.put(Main.getInstance().translate("PERSON_PHONE"), "phone");
		fieldMap.put(Main.getInstance().translate("PERSON_MOBILE"), "mobile");
		fieldMap.put(Main.getInstance().translate("PERSON_EMAIL"), "email");
		Object[] fields = fieldMap.keySet().toArray();
		// Sorting uses the translated text, so the order of the "by" choices changes with the
		// language.
		Arrays.sort(fields);
		JLabel byLabel = new JLabel(Main.getInstance().translate("BY") + ":");
		DefaultComboBoxModel byComboModel = new DefaultComboBoxModel(fields);
		byCombo = new JComboBox(byComboModel);
		// Built by the same concatenation as the key above, so name search is the default
		// selection.
		byCombo.setSelectedItem(Main.getInstance().translate("PERSON_LAST_NAME") + "/"
				+ Main.getInstance().translate("PERSON_NAME"));
		filterPanel.add(byLabel, "5,1,r,c");
		filterPanel.add(byCombo, "7,1,r,c");

		filterPanel.add(new JButton(findAction), "8,1,r,c");

		filterPanel.add(
			new JLabel(Main.getInstance().translate("AMONG") + ":"), "1,3,r,c");

		
		JPanel flagPanel = new JPanel();
		flagPanel.setLayout(new BoxLayout(flagPanel, BoxLayout.X_AXIS));

		DefaultComboBoxModel sideModel = new DefaultComboBoxModel();
		// The model holds untranslated codes, which getSide returns as-is; only the renderer below
		// shows translated text.
		sideModel.addElement("ALL");
		sideModel.addElement("CUSTOMER");
		sideModel.addElement("OPPONENT");
		sideCombo = new JComboBox(sideModel);
		// Customizacja renderer'a
		sideCombo.setRenderer(new BasicComboBoxRenderer()
		{
			public Component getListCellRendererComponent(JList list, Object value, int index,
					boolean isSelected, boolean cellHasFocus)
			{
				JLabel label =
						(JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
								cellHasFocus);
				// Translates the code only for display; the selected item stays ALL, CUSTOMER or
				// OPPONENT.
				label.setText(Main.getInstance().translate(value.toString()));
				return label;
			}
		});
		flagPanel.add(sideCombo);
		flagPanel.add(Box.createHorizontalStrut(10));
		// The three type filters start checked and the contact filter starts unchecked, so by
		// default every type is searched.
		personCheck.setSelected(true);
		flagPanel.add(personCheck);
		flagPanel.add(Box.createHorizontalStrut(10));
		companyCheck.setSelected(true);
		flagPanel.add(companyCheck);
		flagPanel.add(Box.createHorizontalStrut(10));
		otherCheck.setSelected(true);
		flagPanel.add(otherCheck);
		flagPanel.add(Box.createHorizontalStrut(10));
		
		contactCheck.setSelected(false);
		flagPanel.add(contactCheck);
		
		flagPanel.add(Box.createHorizontalGlue());

		// Spans columns 3 through 8 of row 3, under the phrase field and across to the button
		// column.
		filterPanel.add(flagPanel, "3,3,8,3");

		this.add(filterPanel, "0,0,f,f");

		// Panel sluzacy do prezentacji wynikow
		JPanel tablePanel = new JPanel(new TableLayout(new double[][] {
				{ 5.0, -1.0, 5.0 }, { 5.0, -1.0, 5, -2, 5.0 } }));
		tablePanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));

		// The first row lists property names and the second the column headers; the renderers
		// below rely on column 0 ("this") holding the Person itself.
		tableModel = new ModelTableModel<Person>(
				new Object[][] {
						{"this", "address", "phone", "mobile", "email", "pesel", "nip", "regon"},
						{ Main.getInstance().translate("LAST_NAME") + "/"
								+ Main.getInstance().translate("PERSON_NAME"),
								Main.getInstance().translate("PERSON_ADDRESS"),
								Main.getInstance().translate("PHONE"),
								Main.getInstance().translate("MOBILE"),
								Main.getInstance().translate("EMAIL"),
								Main.getInstance().translate("PERSON_PESEL"),
								Main.getInstance().translate("PERSON_NIP"),
								Main.getInstance().translate("PERSON_REGON")
								} });
		table = new JXTable(tableModel)
		{
			// Kolor wiersza zalezy od tego, czy osoba jest klientem czy przeciwnikiem
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
			{
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
				// Converts the view row to the model row because sorting reorders the view: if
				// view row 0 shows model row 5, skipping the conversion would colour the row by
				// the wrong person.
				Person person =
						(Person) tableModel.getValueAt(table.convertRowIndexToModel(rowIndex), 0);
				// Applies to every cell of the row: customers get green text, everyone else red.
				if( person.isCustomer())
				{
					c.setForeground(CUSTOMER_COLOR);
				}
				else
				{
					c.setForeground(OPPONENT_COLOR);
				}
				return c;
			}
		};

		// Renderer for all Object columns; it sets an icon only in cells whose value is a Person,
		// chosen by the row's type.
		table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer()
		{
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column)
			{
				JLabel label =
						(JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
								row, column);
				Person person =
						tableModel.getModel(table.convertRowIndexToModel(row));

				if( value instanceof Person )
				{
					Person p = (Person) value;
					if (person.getType().equals("COMPANY"))
					{
						label.setIcon(IconBundle.getSmallIcon(IconType.COMPANY));
					}
					else if (person.getType().equals("PERSONAL"))
					{
						label.setIcon(IconBundle.getSmallIcon(IconType.PERSONAL));
					}
					else if (person.getType().equals("OTHER"))
					{
						label.setIcon(IconBundle.getSmallIcon(IconType.OTHER));
					}
				}
				else
				{
					// The renderer label is reused for every cell, so non-Person cells must clear
					// the icon or they would keep the one set for column 0.
					label.setIcon(null);
				}

				return label;
			}
		}) ;

		// Results are read-only, and several rows can be selected at once for actions on the
		// panel's table.
		table.setEditable(false);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		table.setColumnControlVisible(true);

		// Alternating row stripes; the foreground set in prepareRenderer stays.
		table.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping() });

		tablePanel.add(new JScrollPane(table), "1,1,f,f");

		JPanel legendPanel = new JPanel();
		legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.X_AXIS));
		JLabel personLabel =
				new JLabel(Main.getInstance().translate("PERSON_TYPE_PERSONAL"),
						IconBundle.getSmallIcon(IconType.PERSONAL), SwingConstants.LEFT);
		legendPanel.add(personLabel);
		legendPanel.add(Box.createHorizontalStrut(10));
		JLabel companyLabel =
				new JLabel(Main.getInstance().translate("PERSON_TYPE_COMPANY"),
						IconBundle.getSmallIcon(IconType.COMPANY), SwingConstants.LEFT);
		legendPanel.add(companyLabel);
		legendPanel.add(Box.createHorizontalStrut(10));
		JLabel otherLabel =
			new JLabel(Main.getInstance().translate("PERSON_TYPE_OTHER"),
				IconBundle.getSmallIcon(IconType.OTHER), SwingConstants.LEFT);
		legendPanel.add(otherLabel);
		legendPanel.add(Box.createHorizontalStrut(10));
		// A 14x14 square filled with the customer colour; drawRect(0,0,13,13) covers pixels 0..13,
		// so the outline lies exactly on the image edge.
		BufferedImage customerImage = new BufferedImage(14, 14, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D customerImageGraphics = customerImage.createGraphics();
		customerImageGraphics.setColor(CUSTOMER_COLOR);
		customerImageGraphics.fillRect(0, 0, 14, 14);
		customerImageGraphics.setColor(FRAME_COLOR);
		customerImageGraphics.drawRect(0, 0, 13, 13);
		JLabel customerLabel =
				new JLabel(Main.getInstance().translate("PERSON_CUSTOMER"),
						new ImageIcon(customerImage), SwingConstants.LEFT);
		legendPanel.add(customerLabel);
		legendPanel.add(Box.createHorizontalStrut(10));
		// Same construction as the customer square, using the opponent colour.
		BufferedImage opponentImage = new BufferedImage(14, 14, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D opponentImageGraphics = opponentImage.createGraphics();
		opponentImageGraphics.setColor(OPPONENT_COLOR);
		opponentImageGraphics.fillRect(0, 0, 14, 14);
		opponentImageGraphics.setColor(FRAME_COLOR);
		opponentImageGraphics.drawRect(0, 0, 13, 13);
		JLabel opponentLabel =
				new JLabel(Main.getInstance().translate("PERSON_OPPONENT"), new ImageIcon(
						opponentImage), SwingConstants.LEFT);
		legendPanel.add(opponentLabel);
		legendPanel.add(Box.createHorizontalGlue());
		// After the glue, so the result label is pushed to the far right of the legend.
		legendPanel.add(resultLabel);

		tablePanel.add(legendPanel, "1,3,f,c");
		this.add(tablePanel, "0,2,f,f");
	}

	/**
	 * @return the tableModel
	 */
	public ModelTableModel<Person> getTableModel()
	{
		return tableModel;
	}

	/**
	 * @return the table
	 */
	public JXTable getTable()
	{
		return table;
	}

	/**
	 * Fraza do wyszukania.
	 * 
	 * @return Fraza do wyszukania
	 */
	public String getWhat()
	{
		// Trimmed, so a phrase of spaces only becomes an empty string.
		return whatField.getText().trim();
	}

	/**
	 * Pole po ktorym ma nastapic wyszukiwanie.
	 * 
	 * @return Pole po ktorym ma nastapic wyszukiwanie
	 */
	public String getBy()
	{
		// Looks up the displayed label in fieldMap; the result is null if the selection is not one
		// of its keys.
		return fieldMap.get(byCombo.getSelectedItem());
	}
	
	/**
	 * Strona po ktorej ma nastapic wyszukiwanie.
	 * 
	 * @return Strona po ktorej ma nastapic wyszukiwanie
	 */
	public String getSide()
	{
		// Returns the raw code (ALL, CUSTOMER or OPPONENT), not the translated text.
		return sideCombo.getSelectedItem().toString();
	}

	/**
	 * True when personal entries should be included in the search.
	 */
	public boolean isPerson()
	{
		return personCheck.isSelected();
	}

	/**
	 * True when company entries should be included in the search.
	 */
	public boolean isCompany()
	{
		return companyCheck.isSelected();
	}
	
	/**
	 * True when entries of type other should be included in the search.
	 */
	public boolean isOther()
	{
		return otherCheck.isSelected();
	}
	
	/**
	 * State of the contact checkbox, which starts unchecked.
	 */
	public boolean isContact()
	{
		return contactCheck.isSelected();
	}
	
	/**
	 * Combo z wyborem strony wyszukiwania.
	 * 
	 * @return Combo z wyborem strony wyszukiwania
	 */
	public JComboBox getSideCombo()
	{
		// Exposed so callers can listen for side changes or change the selection.
		return sideCombo;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
	}

}
