/*
 * Shows a person in three read-only parts: the name from the person's string form, an address text
 * built line by line from the postal fields (plus a correspondence address when the person has
 * one), and one extra value chosen in a combo box. That extra value is read by reflection: the
 * chosen item is turned into a getter name on Person. setPerson calls the combo listener, which
 * initComponents creates, so initComponents must run first; the constructor does this.
 */
package eu.valvalin.r2.core.view.caze;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.model.Person;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * A panel used to display basic person informations.
 * It display name, address and user customizable data field.
 * @see Person
 */
public class PersonPanel extends JPanel {
    /**
     * The person, whose data are displayed.
     */
    private Person person = null;

    /**
     * A text area used to display person's name.
     */
    private JTextArea nameArea = new JTextArea();

    /**
     * A text area used to display person's address.
     */
    private JTextArea addressArea = new JTextArea();

    /**
     * A combo box used to choose, which field will set in the {@link #dataField}.
     */
    private JComboBox dataCombo = new JComboBox();

    /**
     * A text box in which selected data are displayed.
     */
    private JTextField dataField = new JTextField();

    /**
     * An event listener for {@link #dataCombo}. It writes selected person field in text box.
     * @see #dataField
     */
    private ActionListener dataListener = null;

    /**
     * Sets the person to the panel.
     * @param person The person to set.
     */
    public void setPerson(Person person) {
        // Stored before the null check so that getPerson and the combo listener, which reads this
        // field, see the new person.
        this.person = person;

        if (person != null) {
            nameArea.setText(person.toString());
            nameArea.setCaretPosition(0);

            // The address is built as lines: street line, zip/city line, country, then the
            // optional correspondence block.
            StringBuilder sb = new StringBuilder(1000);

            // The street line is "street number/apt". The apartment is shown only with a number
            // and the number only with a street, e.g. "Main", "5", "2" gives "Main 5/2".
            if (person.getStreet() != null) {
                sb.append(person.getStreet());
                if (person.getNumber() != null) {
                    sb.append(' ');
                    sb.append(person.getNumber());
                    if (person.getApt() != null) {
                        sb.append('/');
                        sb.append(person.getApt());
                    }
                }
                sb.append('\n');
            }

            if (person.getZip() != null) {
                sb.append(person.getZip());
            }
            if (person.getCity() != null) {
                if (person.getZip() != null) {
                    sb.append(' ');
                }
                sb.append(person.getCity());

                // With no street, the number and apartment go after the city instead, e.g. zip
                // "00-001", city "Town", number "5" gives "00-001 Town 5". If there is no city
                // either, the number is not shown.
                if (person.getStreet() == null && person.getNumber() != null) {
                    sb.append(' ');
                    sb.append(person.getNumber());
                    if (person.getApt() != null) {
                        sb.append('/');
                        sb.append(person.getApt());
                    }
                }
            }

            // Starts the country on a new line only when text exists and does not already end in a
            // newline. This avoids a blank line when a street line is followed by no zip or city,
            // and it keeps the country as the first line when nothing came before it.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                sb.append('\n');
            }

            if (person.getCountry() != null) {
                sb.append(person.getCountry().toString());
            }

            // The correspondence block follows the same rules with the c-prefixed getters, after a
            // blank line and a translated heading.
            if (person.isCorrespondence()) {
                sb.append("\n\n");
                sb.append(Main.getInstance().translate("CORRESPONDENCE_ADDRESS") + ":\n");

                if (person.getCstreet() != null) {
                    sb.append(person.getCstreet());
                    if (person.getCnumber() != null) {
                        sb.append(' ');
                        sb.append(person.getCnumber());
                        if (person.getCapt() != null) {
                            sb.append('/');
                            sb.append(person.getCapt());
                        }
                    }
                    sb.append('\n');
                }

                if (person.getCzip() != null) {
                    sb.append(person.getCzip());
                }
                if (person.getCcity() != null) {
                    if (person.getCzip() != null) {
                        sb.append(' ');
                    }
                    sb.append(person.getCcity());

                    if (person.getCstreet() == null && person.getCnumber() != null) {
                        sb.append(' ');
                        sb.append(person.getCnumber());
                        if (person.getCapt() != null) {
                            sb.append('/');
                            sb.append(person.getCapt());
                        }
                    }
                }

                // The heading is already in the builder here, so the length test always passes;
                // only the trailing-newline test decides.
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                    sb.append('\n');
                }

                if (person.getCcountry() != null) {
                    sb.append(person.getCcountry().toString());
                }
            }

            addressArea.setText(sb.toString());
            addressArea.setCaretPosition(0);

            // Refreshes the data field for the new person with the current combo choice, as if the
            // user had picked it again.
            dataListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, null));
        } else {
            // The listener is not called here, so the data field is cleared directly.
            nameArea.setText(null);
            addressArea.setText(null);
            dataField.setText(null);
        }
    }

    /**
     * Returns the person, whose data are displayed.
     * @return The person, whose data are displayed.
     */
    public Person getPerson() {
        return person;
    }

    /**
     * This method performs visual initialization.
     */
    public void initComponents() {
        // The columns are two label/area pairs with 5 px margins and a 10 px gap between the
        // pairs. Row 1 stretches and row 3 holds the combo row at its preferred height.
        setLayout(new TableLayout(new double[][]{{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 10, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}, {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}}));

        JLabel nameLabel = new JLabel(Main.getInstance().translate("NAME") + ":");
        add(nameLabel, "1,1,r,t");

        nameArea.setWrapStyleWord(true);
        nameArea.setLineWrap(true);
        nameArea.setEditable(false);
        add(new JScrollPane(nameArea), "3,1,f,f");

        JLabel addressLabel = new JLabel(Main.getInstance().translate("ADDRESS") + ":");
        add(addressLabel, "5,1,r,t");

        addressArea.setWrapStyleWord(true);
        addressArea.setLineWrap(true);
        addressArea.setEditable(false);
        add(new JScrollPane(addressArea), "7,1,f,f");

        // Each item string is used twice: as a translation key in the renderer and as the stem of
        // a Person getter name in the listener.
        dataCombo.addItem("phone");
        dataCombo.addItem("mobile");
        dataCombo.addItem("fax");
        dataCombo.addItem("email");
        dataCombo.addItem("www");
        dataCombo.addItem("pesel");
        dataCombo.addItem("nip");
        dataCombo.addItem("regon");
        dataCombo.addItem("krs");
        dataCombo.setRenderer(new BasicComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                // Only the shown text is translated. The selected item stays the raw key, which
                // the listener needs to build the method name.
                setText(value != null ? Main.getInstance().translate(value.toString()) : "");
                return label;
            }
        });

        // Reads the selected field through the matching Person getter, e.g. "phone" -> getPhone()
        dataListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (person != null) {
                    String field = dataCombo.getSelectedItem().toString();
                    // The first letter is upper-cased and "get" is added, e.g. "pesel" becomes
                    // "getPesel".
                    String methodName = "get" + field.substring(0, 1).toUpperCase() + field.substring(1);
                    try {
                        // getDeclaredMethod finds only methods that Person itself declares, not
                        // inherited ones. A missing getter throws here.
                        Method method = Person.class.getDeclaredMethod(methodName);
                        Object result = method.invoke(person);
                        dataField.setText(result != null ? result.toString() : "");
                    } catch (Exception ex) {
                        dataField.setText("");
                    }
                }
            }
        };

        dataCombo.addActionListener(dataListener);

        add(dataCombo, "1,3,r,c");

        dataField.setEditable(false);
        // The constraint "3,3,7,3" spans the field from column 3 to column 7 of row 3, across the
        // gap and the address label column.
        add(dataField, "3,3,7,3");
    }

    /**
     * Constructor. It sets up a default panel content.
     */
    public PersonPanel() {
        // Builds the components and the combo listener that setPerson relies on.
        initComponents();
    }
}
