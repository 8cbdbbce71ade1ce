/*
 * Builds a two-tab Swing panel for finding cases: a Results tab with a quick-search row, a
 * sortable case table and a paginator, and an advanced tab whose controls are turned into a filter
 * map. FilterAction collects the advanced controls into the shared filter field and then runs
 * FindAction with the FILTER command. Any other call of FindAction, including find() and every
 * paginator change, rebuilds a quick-search filter from findField instead. FindAction runs
 * Case.select on a SwingWorker with that filter and the paginator's page and limit, then, on the
 * event thread, updates the paginator and replaces the rows of CaseTableModel. A single selected
 * row is published as the SELECTED_CASE property, and the owner window must implement ILocable
 * because each search locks it while running.
 */
package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconSize;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Branch;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Customer;
import eu.valvalin.r2.core.model.Division;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.Privilege;
import eu.valvalin.r2.core.model.Resultset;
import eu.valvalin.r2.core.view.renderer.DateTableRenderer;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;
import org.jdesktop.swingx.icon.EmptyIcon;
import org.jdesktop.swingx.painter.BusyPainter;

/**
 * Panel spraw.
 */
@SuppressWarnings("unchecked")
public class CaseListPanel extends JPanel {
	/**
	 * Rodzic.
	 */
	private Window owner = null;
	/**
	 * Klucz - wybrana sprawa.
	 */
	public final static String SELECTED_CASE = "SELECTED_CASE";
	/**
	 * Wielkość odstępu.
	 */
	public final static int SPACER_HEIGHT = 5;

	/**
	 * Model tabeli spraw.
	 */
	public class CaseTableModel extends AbstractTableModel {
		/**
		 * Tytuł kolumny.
		 */
		private String numberCaption = Main.getInstance().translate(
				"CASE_NUMBER");
		/**
		 * Tytuł kolumny.
		 */
		private String modifiedAtCaption = Main.getInstance().translate(
				"CASE_MODIFIED_DATE");
		/**
		 * Tytuł kolumny.
		 */
		private String customersCaption = Main.getInstance().translate(
				"CASE_CUSTOMERS");
		/**
		 * Tytuł kolumny.
		 */
		private String opponentsCaption = Main.getInstance().translate(
				"CASE_OPPONENTS");
		/**
		 * Tytuł kolumny.
		 */
		private String leaderCaption = Main.getInstance().translate(
				"CASE_LEADER");
		/**
		 * Dane.
		 */
		protected List<Map> data = new ArrayList<>();

		/**
		 * @see AbstractTableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			// Each row is a Map taken from the search result. Besides the five displayed keys, the
			// case renderer reads closingDate and atNoCharge, and getIndex reads id, so every row
			// map needs those entries too.
			return data.size();
		}

		/**
		 * @see AbstractTableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			// Fixed at five to match the cases in getColumnName and getValueAt, so adding a column
			// means changing all three methods together.
			return 5;
		}

		/**
		 * @see AbstractTableModel#getColumnClass(int)
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Only column 1 reports Date, so the table treats the modification date as a date when
			// sorting, and the DateTableRenderer set in initComponents formats it.
			switch (columnIndex) {
			case 1:
				return Date.class;
			default:
				return String.class;
			}
		}

		/**
		 * @see AbstractTableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int columnIndex) {
			// Captions are translated once, when the model is created, so the headers keep the
			// language that was active at that moment.
			switch (columnIndex) {
			case 0:
				return numberCaption;
			case 1:
				return modifiedAtCaption;
			case 2:
				return customersCaption;
			case 3:
				return opponentsCaption;
			case 4:
				return leaderCaption;
			default:
				return null;
			}
		}

		/**
		 * @see AbstractTableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Throws IndexOutOfBoundsException for a row outside data, so callers must pass a
			// model index, not a view index.
			Map map = data.get(rowIndex);

			switch (columnIndex) {
			case 0:
				return map.get("number");
			case 1:
				return map.get("modifiedAt");
			case 2:
				return map.get("customers");
			case 3:
				return map.get("opponents");
			case 4:
				return map.get("leader");

			default:
				return null;
			}
		}

		/**
		 * Dodaje nowa sprawe.
		 * 
		 * @param caze
		 *            Sprawa.
		 */
		public void add(Map caze) {
			// Appends at the end, so the new row's index is the old size, and a single insert
			// event covers it.
			data.add(caze);
			int index = data.size() - 1;
			fireTableRowsInserted(index, index);
		}

		/**
		 * Dodaje nowe sprawy.
		 * 
		 * @param cazes
		 *            Sprawy.
		 */
		public void addMany(List<Map> cazes) {
			// An empty list fires nothing, since an insert from first to first - 1 would name no
			// rows. For example, with 3 rows and 2 added, first is 3 and last is 4.
			if (cazes.size() > 0) {
				int first = data.size();
				data.addAll(cazes);
				int last = data.size() - 1;
				fireTableRowsInserted(first, last);
			}
		}

		/**
		 * Usuwa sprawe.
		 * 
		 * @param caze
		 *            Sprawa.
		 */
		public void remove(Map caze) {
			// indexOf compares maps by content, so the first row with equal entries is removed
			// even if it is a different map instance. An absent row leaves the model and its
			// listeners untouched.
			int index = data.indexOf(caze);

			if (index > -1) {
				data.remove(index);
				fireTableRowsDeleted(index, index);
			}
		}

		/**
		 * Czyści tabele.
		 */
		public void clear() {
			// The last index is taken before clearing because size is 0 afterwards. An already
			// empty model fires no DELETE, so listeners keyed on that event see no change.
			if (data.size() > 0) {
				int last = data.size() - 1;
				data.clear();
				fireTableRowsDeleted(0, last);
			}
		}

		/**
		 * Zwraca index rekordu.
		 * 
		 * @param cazeId
		 *            Identyfikator.
		 * @return Index.
		 */
		public int getIndex(int cazeId) {
			// Linear scan over all rows. The id is read through Number, so Integer and Long ids
			// compare alike, but a row whose id is missing throws NullPointerException on the cast
			// result.
			for (int i = 0; i < data.size(); i++) {
				Map caze = data.get(i);

				if (((Number) caze.get("id")).intValue() == cazeId) {
					return i;
				}
			}

			// -1 marks an id that is not loaded; contains and update both rely on this value.
			return -1;
		}

		/**
		 * Aktualizuje sprawe.
		 * 
		 * @param caze
		 *            Sprawa.
		 */
		public void update(Case caze) {
			// The case must already be in the list: getIndex returns -1 otherwise, and
			// data.get(-1) throws. Only the number, modification date and leader are refreshed;
			// the customers and opponents text stays as loaded.
			int index = getIndex(caze.getId());
			Map map = data.get(index);
			map.put("number", caze.getNumber());
			map.put("modifiedAt", caze.getModifiedAt());
			// The leader is shown as last name, a space, then first name. Without a leader the
			// cell becomes an empty string rather than null.
			map.put(
					"leader",
					caze.getLeader() != null ? (caze.getLeader().getLastName() + " " + caze
							.getLeader().getFirstName()) : "");

			fireTableRowsUpdated(index, index);
		}

		/**
		 * Zwraca sprawe dla zadanego wiersza.
		 * 
		 * @param index
		 *            Index.
		 * @return Sprawa.
		 */
		public Map getCaze(int index) {
			// Expects a model index; the renderer and the selection listener convert view rows
			// with convertRowIndexToModel before calling.
			return data.get(index);
		}

		/**
		 * Sprawdza, czy sprawa o danym identyfikatorze jest juz na liście.
		 * 
		 * @param cazeId
		 *            Id sprawy.
		 * @return TRUE - jest na liście.
		 */
		public boolean contains(int cazeId) {
			// Costs a full scan on each call, because it goes through getIndex.
			return getIndex(cazeId) > -1;
		}
	}

	/**
	 * Model tabeli pracowników.
	 */
	private class EmployeeTableModel extends AbstractTableModel {
		/**
		 * Tytuł kolumny.
		 */
		private String employeeCaption = Main.getInstance().translate(
				"EMPLOYEE");
		/**
		 * Tytuł kolumny.
		 */
		private String plenipotantiaryCaption = Main.getInstance().translate(
				"PLENIPOTENTIARY");
		/**
		 * Tytuł kolumny.
		 */
		private String leaderCaption = Main.getInstance()
				.translate("LEADER");
		/**
		 * Tytuł kolumny.
		 */
		private String assistantCaption = Main.getInstance().translate(
				"ASSISTANT");
		/**
		 * Dane.
		 */
		protected List<Map> data = new ArrayList<>();

		/**
		 * @see AbstractTableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			// Each row is a Map holding the Employee and three Boolean flags for the
			// plenipotentiary, leader and assistant roles. addEmployees starts all three flags as
			// false.
			return data.size();
		}

		/**
		 * @see AbstractTableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			return 4;
		}

		/**
		 * @see AbstractTableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case 0:
				return employeeCaption;
			case 1:
				return plenipotantiaryCaption;
			case 2:
				return leaderCaption;
			case 3:
				return assistantCaption;
			default:
				return null;
			}
		}

		/**
		 * @see AbstractTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The employee column is read-only; the three role columns can be edited as check
			// boxes.
			switch (columnIndex) {
			case 0:
				return false;
			default:
				return true;
			}
		}

		/**
		 * @see AbstractTableModel#getColumnClass(int)
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Columns 1 to 3 report Boolean, so JTable draws and edits them as check boxes.
			switch (columnIndex) {
			case 0:
				return Customer.class;
			default:
				return Boolean.class;
			}
		}

		/**
		 * Dodaje pracowników.
		 * 
		 * @param employees
		 *            Pracownicy.
		 */
		public void addEmployees(List<Employee> employees) {
			// Rows are appended, so a second call adds the same employees again instead of
			// replacing the list.
			int first = data.size();

			for (Employee e : employees) {
				Map map = new HashMap<>();
				map.put("employee", e);
				map.put("plenipotentiary", false);
				map.put("leader", false);
				map.put("assistant", false);

				data.add(map);
			}

			int last = data.size() - 1;
			// Skips the event when the list was empty, because last is then first - 1.
			if (last >= first)
				fireTableRowsInserted(first, last);
		}

		/**
		 * Zwraca pracownikow.
		 * 
		 * @return Pracownicy.
		 */
		public List<Employee> getEmployees() {
			// Reads the model rather than the sorted view, so blocked employees hidden by
			// employeeFilter are returned too.
			List<Employee> employees = new ArrayList<>();

			for (Map map : data) {
				employees.add((Employee) map.get("employee"));
			}

			return employees;
		}

		/**
		 * Wiersz.
		 * 
		 * @param rowIndex
		 *            Index wiersza.
		 * @return Wiersz.
		 */
		public Map getRow(int rowIndex) {
			return data.get(rowIndex);
		}

		/**
		 * Czyści wybrę pracownika.
		 */
		public void clearSelection() {
			// Resets every role flag and repaints all rows with one update event. It runs when
			// allEmployeesCheck becomes selected.
			if (data.size() > 0) {
				for (Map map : data) {
					map.put("plenipotentiary", false);
					map.put("leader", false);
					map.put("assistant", false);
				}

				fireTableRowsUpdated(0, data.size() - 1);
			}
		}

		/**
		 * @see AbstractTableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// The flags are unboxed, so a row map without them would throw NullPointerException.
			Map map = data.get(rowIndex);

			switch (columnIndex) {
			case 0:
				return (Employee) map.get("employee");
			case 1:
				return (boolean) map.get("plenipotentiary");
			case 2:
				return (boolean) map.get("leader");
			case 3:
				return (boolean) map.get("assistant");
			default:
				return null;
			}
		}

		/**
		 * @see AbstractTableModel#setValueAt(Object, int, int)
		 */
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			Map map = data.get(rowIndex);

			// Ticking any role clears the "any employee" box. That box's listener reacts only to
			// SELECTED, so clearing it leaves the other ticks in place. Unticking a role leaves
			// the box unchanged.
			if ((value != null) && (boolean) value) {
				allEmployeesCheck.setSelected(false);
			}

			// Column 0 is never editable, so its case stores nothing.
			switch (columnIndex) {
			case 0:
				break;
			case 1:
				map.put("plenipotentiary", ((boolean) value));
				break;
			case 2:
				map.put("leader", ((boolean) value));
				break;
			case 3:
				map.put("assistant", ((boolean) value));
				break;
			default:
				break;
			}
		}

		/**
		 * Zwraca zaznaczonych pracownikow.
		 * 
		 * @return Pracownicy zaznaczeni.
		 */
		public Map<String, List> getSelection() {
			// Builds the three lists in row order, so an employee ticked for several roles appears
			// in several lists.
			Map<String, List> result = new HashMap<>();
			List<Employee> plenipotentiaries = new ArrayList<>();
			List<Employee> leaders = new ArrayList<>();
			List<Employee> assistants = new ArrayList<>();

			for (Map map : data) {
				Employee e = (Employee) map.get("employee");

				if ((boolean) map.get("plenipotentiary")) {
					plenipotentiaries.add(e);
				}

				if ((boolean) map.get("leader")) {
					leaders.add(e);
				}

				if ((boolean) map.get("assistant")) {
					assistants.add(e);
				}
			}

			// FilterAction reads these three keys by name, so renaming one here breaks the filter.
			result.put("plenipotentiaries", plenipotentiaries);
			result.put("leaders", leaders);
			result.put("assistants", assistants);
			return result;
		}
	}

	/**
	 * Modele tabeli.
	 */
	private CaseTableModel caseModel = null;
	/**
	 * Tabela spraw.
	 */
	private JXTable caseTable = null;
	/**
	 * Tworzenie logów.
	 */
	private static Log log = LogFactory.getLog(CaseListPanel.class);
	/**
	 * Opcje dodatkowe tabeli spraw.
	 */
	private JPopupMenu popupMenu = new JPopupMenu();
	/**
	 * Ustawiona zakładka.
	 */
	private Case bookmarkCase = null;
	/**
	 * Przycisk dodawania.
	 */
	private JButton addButton = null;
	/**
	 * Przycisk edycji.
	 */
	private JButton editButton = null;
	/**
	 * Przycisk wyświetlania.
	 */
	private JButton viewButton = null;
	/**
	 * Przycisk usuwania.
	 */
	private JButton deleteButton = null;
	/**
	 * Zakładki filtórw.
	 */
	private JTabbedPane tabbedPane = null;
	/**
	 * Checkbox wyszukiwania tylko w otwartych.
	 */
	private JCheckBox onlyOpenCheck = null;
	/**
	 * Pole szukania.
	 */
	private JTextField findField = null;
	/**
	 * Wybrana sprawa.
	 */
	private Map selectedCase = null;
	/**
	 * Liczba wyników.
	 */
	private JLabel resultLabel = null;
	/**
	 * Panel z przyciskami.
	 */
	private JPanel buttonPanel = null;
	/**
	 * Uzytkownik.
	 */
	private Employee user = Main.getInstance().getSession().getEmployee();
	/**
	 * Cache spraw.
	 */
	private Map<Integer, Case> cache = new HashMap<>();
	/**
	 * Pole poszukiwanej frazy.
	 */
	private JTextField phraseField = null;
	/**
	 * Szukaj po wszystkich polach.
	 */
	private JCheckBox allFieldsCheck = null;
	/**
	 * Przypisuje zaznaczenie do pól.
	 */
	private HashMap<JCheckBox, Object> fieldMap = null;
	/**
	 * Model tabeli pracownikow.
	 */
	private EmployeeTableModel employeeModel = null;
	/**
	 * Tabela pracownikow.
	 */
	private JTable employeeTable = null;
	/**
	 * Sorter tabeli pracownikow.
	 */
	private TableRowSorter<EmployeeTableModel> employeeSorter = null;
	/**
	 * Filtr tabeli pracowników.
	 */
	private RowFilter<EmployeeTableModel, Integer> employeeFilter = null;
	/**
	 * Dowolny pracownik.
	 */
	private JCheckBox allEmployeesCheck = null;
	/**
	 * Pokazuj zablokowanych.
	 */
	private JCheckBox showBlockedCheck = null;
	/**
	 * Data otwarcia od.
	 */
	private JXDatePicker openDateFromPicker = null;
	/**
	 * Data otwarcia do.
	 */
	private JXDatePicker openDateToPicker = null;
	/**
	 * Data zamknięcia od.
	 */
	private JXDatePicker closeDateFromPicker = null;
	/**
	 * Data zamknięcia do.
	 */
	private JXDatePicker closeDateToPicker = null;
	/**
	 * Data modyfikacji od.
	 */
	private JXDatePicker modifiedAtDateFromPicker = null;
	/**
	 * Data modyfikacji do.
	 */
	private JXDatePicker modifiedAtDateToPicker = null;
	/**
	 * Grupa przycisków.
	 */
	private ButtonGroup statusButtonGroup = null;
	/**
	 * Wszystkie.
	 */
	private JRadioButton statusAllRadio = null;
	/**
	 * Grupa przycisków.
	 */
	private ButtonGroup sideButtonGroup = null;
	/**
	 * Wszystkie.
	 */
	private JRadioButton sideAllRadio = null;
	/**
	 * Grupa przycisków.
	 */
	private ButtonGroup financingButtonGroup = null;
	/**
	 * Wszystkie.
	 */
	private JRadioButton financingAllRadio = null;
	/**
	 * Dłużna kwota od.
	 */
	private JFormattedTextField debtFromField = null;
	/**
	 * Dłużna kwota do.
	 */
	private JFormattedTextField debtToField = null;
	/**
	 * Checkbox filtrowania po czynnościach.
	 */
	private JCheckBox actionsCheck = null;
	/**
	 * Pole daty czynności.
	 */
	private JXDatePicker actionsDate = null;
	/**
	 * Filtr.
	 */
	private Map<String, Object> filter = null;
	/**
	 * Id wybranej sprawy.
	 */
	private int bookmarkCaseId = 0;
	/**
	 * Lista z oddziałami.
	 */
	private JComboBox branchComboBox = null;
	/**
	 * Lista z wydziałami.
	 */
	private JComboBox divisionComboBox = null;
	/**
	 * Wskaznik busy dla wydziałów.
	 */
	private JXBusyLabel divisionBusyLabel = null;
	/**
	 * Reakcja na zmiane oddziału.
	 */
	private ItemListener branchItemListener = null;
	/**
	 * Stronnicowanie.
	 */
	private Paginator paginator = null;

	/**
	 * Akcja: wyszukiwanie.
	 */
	private class FindAction extends MnemonicAction {
		/**
		 * @see MnemonicAction#MnemonicAction(String, javax.swing.Icon,
		 *      String, KeyStroke)
		 */
		public FindAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// The Find button and FILTER start a new search on the first page; find() keeps its page.
			if (e.getSource() instanceof JButton || "FILTER".equals(e.getActionCommand())) paginator.setPage(1);
			// A FILTER command keeps the filter FilterAction has just built. Any other command
			// replaces it with a quick-search filter, including the null sent by find() and by
			// Enter in findField.
			if ((e.getActionCommand() == null)
					|| (!e.getActionCommand().equals("FILTER"))) {
				filter = new HashMap<>();

				String phrase = findField.getText().trim();

				// An empty or blank phrase adds no phrase entry, so the search is narrowed only by
				// status and privilege.
				if (!phrase.isEmpty()) {
					filter.put("phrase", phrase);
					// The fields entry lists the translated captions of the searched columns,
					// joined as "a, b, c, d". Unlike FilterAction, no where clause is built here.
					filter.put("fields", String.format("%1$s, %2$s, %3$s, %4$s",
							Main.getInstance().translate("CASE_NUMBER"), Main
									.getInstance().translate("SIGNATURE"),
							Main.getInstance().translate("CUSTOMER"), Main
									.getInstance().translate("OPPONENT")));
				}

				// With "only among open" ticked, the search is limited to status OPENED; unticked,
				// no status key is set and every status matches.
				if (onlyOpenCheck.isSelected()) {
					filter.put("status", "OPENED");
				}

				// Without CASE_SELECT, the current user is the only employee given as
				// plenipotentiary, leader and assistant in the filter.
				if (!user.hasPrivilege(Privilege.CASE_SELECT)) {
					List<Employee> employees = new ArrayList<>();
					employees.add(user);
					filter.put("plenipotentiaries", employees);
					filter.put("leaders", employees);
					filter.put("assistants", employees);
				}
			}

			// The query runs off the event thread. The filter field is read when doInBackground
			// starts, not when the worker is created.
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// Case.select receives the current paginator page and limit. The returned
					// Resultset carries the records together with the page, limit and total count
					// that apply to them.
					final Resultset<Map> resultset = Case.select(filter, paginator.getPage(),
							paginator.getLimit());

					// Swing components and the table model are touched only on the event thread,
					// so the results are handed over with invokeLater.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// count is the number of rows on this page and total the number across
							// all pages. For example, a limit of 50 with 120 matches on page 3
							// gives count 20 and total 120.
							paginator.setCount(resultset.getRecords().size());
							paginator.setPage(resultset.getPage());
							paginator.setLimit(resultset.getLimit());
							paginator.setTotal(resultset.getTotal());

							// Clearing and then adding fires a DELETE and an INSERT event, and
							// those events refresh the result label. With an empty result after an
							// empty table, neither event fires.
							caseModel.clear();
							caseModel.addMany(resultset.getRecords());
						}
					});

					return null;
				}
			};

			// Locks the owner while the worker runs and unlocks it once the worker is done. The
			// owner must implement ILocable, or the cast throws ClassCastException.
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("state")) {
						if (evt.getNewValue()
								.equals(SwingWorker.StateValue.STARTED)) {
							((ILocable) owner).setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							((ILocable) owner).setLocked(false);

							try {
								// get() rethrows any exception from doInBackground wrapped in
								// ExecutionException, which is then shown over the owner. The
								// listener removes itself in every outcome.
								worker.get();
							} catch (Exception ex) {
								Main.getInstance().showException(owner, ex);
							} finally {
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});

			worker.execute();
		}
	}

	/**
	 * Akcja: filtrowanie.
	 */
	private class FilterAction extends MnemonicAction {

		/**
		 * @see MnemonicAction#MnemonicAction(String, javax.swing.Icon,
		 *      String, KeyStroke)
		 */
		public FilterAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Always starts a fresh filter; the advenced key marks it as built from this tab.
			filter = new HashMap<>();
			filter.put("advenced", true);

			// The phrase is stored raw under phrase; only the where clause uses the escaped copy.
			String phrase = phraseField.getText().trim();

			if (!phrase.isEmpty()) {
				filter.put("phrase", phrase);

				// fraza trafia do literału SQL (E'...'), więc ukośniki wsteczne
				// i apostrofy są podwajane
				String escapedPhrase = phrase.replace("\\", "\\\\").replace(
						"'", "''");

				// conditions collects ILIKE tests joined by OR, and fields collects the captions
				// of the chosen boxes. For example, the phrase ab with only the case-number box
				// gives "Case".number ILIKE E'%ab%' followed by " OR ".
				StringBuilder conditions = new StringBuilder(1000);
				StringBuilder fields = new StringBuilder(500);
				// HashMap iteration order is unspecified, so conditions and captions may come out
				// in a different order than the boxes on screen. OR makes the order of the
				// conditions irrelevant.
				Iterator<JCheckBox> iter = fieldMap.keySet().iterator();

				while (iter.hasNext()) {
					JCheckBox box = iter.next();

					// With "all fields" ticked, every box counts regardless of its own state.
					if ((allFieldsCheck.isSelected() || box.isSelected())) {
						Object value = fieldMap.get(box);
						fields.append(box.getText());
						fields.append(", ");

						// A String value is one column. An Object[] value is several columns
						// tested inside one pair of parentheses, so the customer box yields (name
						// ILIKE … OR firstName ILIKE … OR lastName ILIKE …).
						if (value instanceof String) {
							conditions.append(String.format(
									"%1$s ILIKE E'%%%2$s%%' OR ", value, escapedPhrase));
						} else {
							Object[] objects = (Object[]) value;
							conditions.append('(');

							for (int i = 0; i < objects.length; i++) {
								if (i > 0) {
									conditions.append(" OR ");
								}

								conditions.append(String.format(
										"%1$s ILIKE E'%%%2$s%%'", objects[i],
										escapedPhrase));
							}

							conditions.append(") OR ");
						}
					}
				}

				// Cuts the trailing "OR " (three characters), leaving one space at the end of the
				// clause. If no box counts, no where entry is set, although phrase still is.
				if (conditions.length() > 0) {
					filter.put("where", conditions.substring(0,
							conditions.length() - 3));
				}

				// Cuts the trailing ", " so the captions read "a, b".
				if (fields.length() > 0) {
					filter.put("fields", fields.substring(0,
							fields.length() - 2));
				}
			}

			Map<String, List> selection = employeeModel.getSelection();
			List<Employee> plenipotentiaries = selection.get("plenipotentiaries");
			List<Employee> leaders = selection.get("leaders");
			List<Employee> assistants = selection.get("assistants");

			// With no role ticked, every loaded employee, blocked ones included, is passed for all
			// three roles. Otherwise each list holds just the ticked employees, and a role nobody
			// ticked is passed as an empty list.
			if (plenipotentiaries.isEmpty() && leaders.isEmpty()
					&& assistants.isEmpty()) {
				List<Employee> employees = employeeModel.getEmployees();
				filter.put("plenipotentiaries", employees);
				filter.put("leaders", employees);
				filter.put("assistants", employees);
			} else {
				filter.put("plenipotentiaries", plenipotentiaries);
				filter.put("leaders", leaders);
				filter.put("assistants", assistants);
			}

			// Each date bound is added only when picked, so an empty picker leaves that side of
			// the range open.
			if (openDateFromPicker.getDate() != null) {
				filter.put("openDateFrom", openDateFromPicker.getDate());
			}

			if (openDateToPicker.getDate() != null) {
				filter.put("openDateTo", openDateToPicker.getDate());
			}

			if (closeDateFromPicker.getDate() != null) {
				filter.put("closeDateFrom", closeDateFromPicker.getDate());
			}

			if (closeDateToPicker.getDate() != null) {
				filter.put("closeDateTo", closeDateToPicker.getDate());
			}

			if (modifiedAtDateFromPicker.getDate() != null) {
				filter.put("modifiedAtFrom", modifiedAtDateFromPicker.getDate());
			}

			if (modifiedAtDateToPicker.getDate() != null) {
				filter.put("modifiedAtTo", modifiedAtDateToPicker.getDate());
			}

			// The action command of the selected radio decides the value. ALL adds no key; OPENED
			// or CLOSED is stored under status.
			String status = statusButtonGroup.getSelection().getActionCommand();

			if (!status.equals("ALL")) {
				filter.put("status", status);
			}

			// The side choice goes under the key suitor, with the value ACTIVE or PASSIVE.
			String suitor = sideButtonGroup.getSelection().getActionCommand();

			if (!suitor.equals("ALL")) {
				filter.put("suitor", suitor);
			}

			String financing = financingButtonGroup.getSelection()
					.getActionCommand();

			// Financing becomes a boolean: CUSTOMER gives atNoCharge false, AT_NO_CHARGE gives
			// true, and ALL adds no key.
			if (financing.equals("CUSTOMER")) {
				filter.put("atNoCharge", false);
			}

			if (financing.equals("AT_NO_CHARGE")) {
				filter.put("atNoCharge", true);
			}

			// Amounts are multiplied by 100 before filtering, so 12.50 entered becomes 1250.0. A
			// field with no committed value adds no bound.
			if (debtFromField.getValue() != null) {
				filter.put("debtFrom",
						((Number) debtFromField.getValue()).doubleValue() * 100);
			}

			if (debtToField.getValue() != null) {
				filter.put("debtTo",
						((Number) debtToField.getValue()).doubleValue() * 100);
			}

			// The leading null item in each combo stands for no choice, so only a real branch or
			// division adds a key.
			if (branchComboBox.getSelectedItem() != null) {
				filter.put("branch", (Branch) branchComboBox.getSelectedItem());
			}

			if (divisionComboBox.getSelectedItem() != null) {
				filter.put("division",
						(Division) divisionComboBox.getSelectedItem());
			}

			// Switches to the Results tab so the new rows are visible.
			tabbedPane.setSelectedIndex(0);

			// The FILTER command tells FindAction to keep this filter and start from page 1.
			findAction.actionPerformed(new ActionEvent(this,
					ActionEvent.ACTION_PERFORMED, "FILTER"));
		}
	}

	/**
	 * Akcja: resetowanie.
	 */
	private class ResetAction extends MnemonicAction {

		/**
		 * @see MnemonicAction#MnemonicAction(String, javax.swing.Icon,
		 *      String, KeyStroke)
		 */
		public ResetAction(String text, ImageIcon icon, String desc,
				KeyStroke keyStroke) {
			super(text, icon, desc, keyStroke);
		}

		/**
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Restores the advanced controls to their defaults without running a search.
			phraseField.setText(null);
			// Ticking "all fields" unticks each field box through its listener.
			allFieldsCheck.setSelected(true);

			// If the box was unticked, selecting it clears every role flag through its listener.
			// If it was already ticked, no item event fires.
			allEmployeesCheck.setSelected(true);
			// Unticking puts back the row filter that hides blocked employees.
			showBlockedCheck.setSelected(false);

			openDateFromPicker.setDate(null);
			openDateToPicker.setDate(null);
			closeDateFromPicker.setDate(null);
			closeDateToPicker.setDate(null);
			modifiedAtDateFromPicker.setDate(null);
			modifiedAtDateToPicker.setDate(null);

			// Selects the ALL radio of each group, which adds no status, side or financing key to
			// the next filter.
			statusButtonGroup.setSelected(statusAllRadio.getModel(), true);
			sideButtonGroup.setSelected(sideAllRadio.getModel(), true);
			financingButtonGroup.setSelected(financingAllRadio.getModel(), true);
			debtFromField.setValue(null);
			debtToField.setValue(null);
			// Deselecting the branch empties the division list too.
			branchComboBox.setSelectedItem(null);
		}
	}

	/**
	 * Akcja: wyszukiwanie.
	 */
	public FindAction findAction = new FindAction("", IconBundle
			.getSmallIcon(IconType.FIND), Main.getInstance().translate(
			"FIND_DESC"), null);

	/**
	 * Akcja: filtrowanie.
	 */
	public FilterAction filterAction = new FilterAction(Main.getInstance()
			.translate("FIND"), IconBundle.getSmallIcon(IconType.FIND), Main
			.getInstance().translate("FIND_DESC"), null);

	/**
	 * Akcja: resetowanie.
	 */
	public ResetAction resetAction = new ResetAction(Main.getInstance()
			.translate("RESET"), IconBundle.getSmallIcon(IconType.RESET), Main
			.getInstance().translate("RESET_DESC"), null);

	/**
	 * Ustawia wybraną sprawę.
	 * 
	 * @param selectedCase
	 *            Wybrana sprawa.
	 */
	public void setSelectedCase(Map selectedCase) {
		// Fires SELECTED_CASE with the old and new value. As with any bound property, no event
		// goes out when both are equal non-null maps.
		Map old = this.selectedCase;
		this.selectedCase = selectedCase;
		firePropertyChange(SELECTED_CASE, old, selectedCase);
	}

	/**
	 * Zwraca wybraną sprawę.
	 * 
	 * @return Wybrana sprawa.
	 */
	public Map getSelectedCase() {
		return selectedCase;
	}

	/**
	 * Tabela spraw.
	 * 
	 * @return Tabela spraw.
	 */
	public JTable getCaseTable() {
		return caseTable;
	}

	/**
	 * Model tabeli spraw.
	 * 
	 * @return Model tabeli spraw.
	 */
	public CaseTableModel getCaseModel() {
		return caseModel;
	}

	/**
	 * Ustawia listę pracowników.
	 * 
	 * @param employees
	 */
	public void setEmployees(List<Employee> employees) {
		// Appends to the employee table, so calling it twice lists each employee twice.
		employeeModel.addEmployees(employees);
	}

	/**
	 * Ustawia oddziały.
	 * 
	 * @param branches
	 *            Lista oddziałów.
	 */
	public void setBranches(List<Branch> branches) {
		// The branch listener is detached while the items are rebuilt, so removing and adding
		// items neither clears nor loads divisions. It is attached again at the end.
		branchComboBox.removeItemListener(branchItemListener);
		branchComboBox.removeAllItems();
		// The null first item is the "none" choice, drawn with the NONE text by
		// EmptyComboBoxRenderer.
		branchComboBox.addItem(null);

		for (Branch branch : branches) {
			branchComboBox.addItem(branch);
		}

		branchComboBox.addItemListener(branchItemListener);
	}

	/**
	 * Filtr.
	 * 
	 * @return Filtr.
	 */
	public Map getFilter() {
		// Null until the first quick search or filter has run.
		return filter;
	}

	/**
	 * Inicjalizacja komponentów.
	 */
	public void initComponents() {
		// Called by the constructor. It creates every component field the actions read, so no
		// action may run before it returns.
		setLayout(new BorderLayout());

		// Users without CASE_SELECT get a warning above the tabs, and FindAction narrows their
		// searches to themselves.
		if (!user.hasPrivilege(Privilege.CASE_SELECT)) {
			JLabel warningLabel = new JLabel("<html>"
					+ Main.getInstance().translate("NO_CASE_SELECT_PRIVILEGE")
					+ "</html>", IconBundle.getIcon(IconType.WARNING,
					IconSize.SMALL), SwingConstants.LEFT);
			warningLabel.setFont(warningLabel.getFont().deriveFont(Font.PLAIN));
			warningLabel.setBorder(BorderFactory.createEmptyBorder(0, 0,
					SPACER_HEIGHT, 0));

			add(warningLabel, BorderLayout.NORTH);
		}

		tabbedPane = new JTabbedPane();

		//Panel zakładki 'Wyniki'
		JPanel resultPanel = new JPanel(new TableLayout(new double[][] {
				{ SPACER_HEIGHT, TableLayout.FILL, SPACER_HEIGHT },
				{ SPACER_HEIGHT, TableLayout.PREFERRED, SPACER_HEIGHT,
						TableLayout.FILL, SPACER_HEIGHT,
						TableLayout.PREFERRED, SPACER_HEIGHT } }));

		{
			// TableLayout constraints read column, row, horizontal and vertical alignment. Here
			// columns 1, 3 and 5 are 5-pixel gaps between the label, field, check box and button.
			JPanel searchPanel = new JPanel(new TableLayout(new double[][] {
					{ TableLayout.PREFERRED, SPACER_HEIGHT, TableLayout.FILL,
							SPACER_HEIGHT, TableLayout.PREFERRED, SPACER_HEIGHT,
							TableLayout.PREFERRED },
					{ TableLayout.PREFERRED } }));

			JLabel findLabel = new JLabel(Main.getInstance().translate("FIND")
					+ ":");
			searchPanel.add(findLabel, "0,0,l,c");

			findField = new JTextField();
			findField.addKeyListener(new KeyAdapter() {
				/**
				 * @see java.awt.event.KeyListener#keyReleased(KeyEvent)
				 */
				@Override
				public void keyReleased(KeyEvent e) {
					// Enter starts a quick search from page 1 with a null command, so a fresh
					// quick-search filter is built.
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						paginator.setPage(1);
						findAction.actionPerformed(new ActionEvent(CaseListPanel.this,
								ActionEvent.ACTION_PERFORMED, null));
					}
				}
			});
			searchPanel.add(findField, "2,0,f,c");

			onlyOpenCheck = new JCheckBox(Main.getInstance().translate(
					"ONLY_AMONG_OPEN"));
			// Quick searches start limited to open cases.
			onlyOpenCheck.setSelected(true);
			searchPanel.add(onlyOpenCheck, "4,0,l,c");

			// The button is the event source, which makes FindAction reset to page 1.
			JButton findButton = new JButton(findAction);
			searchPanel.add(findButton, "6,0,l,c");

			resultPanel.add(searchPanel, "1,1,f,c");

			caseModel = new CaseTableModel();
			caseTable = new JXTable(caseModel) {
				@Override
				public Component prepareRenderer(TableCellRenderer renderer,
						int rowIndex, int vColIndex) {
					// The result is cast to JLabel, so every column's renderer must produce a
					// label.
					JLabel label = (JLabel) super.prepareRenderer(renderer,
							rowIndex, vColIndex);

					// rowIndex is a view index; it is mapped to the model index because sorting
					// reorders the rows.
					Map map = caseModel.getCaze(caseTable
							.convertRowIndexToModel(rowIndex));

					// Cases with a closingDate are drawn in the disabled colour, matching the
					// closed legend below.
					if (map.get("closingDate") != null) {
						label.setForeground(UIManager
								.getColor("Label.disabledForeground"));
					}

					// vColIndex is a view column, so the icon goes on whichever column is shown
					// first. atNoCharge must be a non-null Boolean in every row.
					if (vColIndex == 0) {
						boolean atNoCharge = (boolean) map.get("atNoCharge");

						if (atNoCharge) {
							label.setIcon(IconBundle
									.getSmallIcon(IconType.FROM_OFFICE));
						} else {
							label.setIcon(null);
						}
					} else {
						// Icons are cleared explicitly because the same renderer label is reused
						// for many cells.
						label.setIcon(null);
					}

					return label;
				}
			};
			caseTable.setEditable(false);
			caseTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			caseTable.setColumnControlVisible(true);
			caseTable.setHighlighters(HighlighterFactory.createSimpleStriping());
			caseTable.getColumn(1).setCellRenderer(new DateTableRenderer());
			// The initial sort is by case number, descending.
			caseTable.setSortOrder(caseTable.convertColumnIndexToView(0),
					SortOrder.DESCENDING);

			caseTable.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						@Override
						public void valueChanged(ListSelectionEvent e) {
							// Waits until the selection stops adjusting. With zero or several rows
							// selected, the selected case becomes null.
							if (!e.getValueIsAdjusting()) {
								int[] rows = caseTable.getSelectedRows();

								setSelectedCase((rows.length == 1) ? caseModel
										.getCaze(caseTable
												.convertRowIndexToModel(rows[0]))
										: null);
							}
						}
					});

			TableModelListener tableModelListener = new TableModelListener() {
				/**
				 * @see TableModelListener#tableChanged(TableModelEvent)
				 */
				@Override
				public void tableChanged(TableModelEvent e) {
					// Only inserts and deletes change the count; updates from
					// CaseTableModel.update leave the label as it is.
					if ((e.getType() == TableModelEvent.INSERT)
							|| (e.getType() == TableModelEvent.DELETE)) {
						// For example, 12 rows show the FOUND caption with 12 in the normal
						// colour, and an empty table shows 0 in red.
						if (caseModel.getRowCount() > 0) {
							resultLabel.setText(String.format("%1$s: %2$d",
									Main.getInstance().translate("FOUND"),
									caseModel.getRowCount()));
							resultLabel.setForeground(UIManager
									.getColor("label.foreground"));
						} else {
							resultLabel.setText(String.format("%1$s: 0", Main
									.getInstance().translate("FOUND")));
							resultLabel.setForeground(Main.RED_COLOR);
						}
					}
				}
			};
			caseModel.addTableModelListener(tableModelListener);

			resultPanel.add(new JScrollPane(caseTable), "1,3,f,f");

			// Two legend labels sit 5 pixels apart on the left, and the paginator is pushed to the
			// right edge.
			JPanel legendPanel = new JPanel(new MigLayout("insets 0",
					"[]5[]push[]", ""));

			JLabel atNoChargeLabel = new JLabel(Main.getInstance().translate(
					"CASE_FINANCING_AT_NO_CHARGE"), IconBundle
					.getSmallIcon(IconType.FROM_OFFICE), SwingConstants.LEFT);
			legendPanel.add(atNoChargeLabel);

			// The closed legend uses a 14 by 14 swatch in the same disabled colour as closed rows.
			JLabel closedLabel = new JLabel(Main.getInstance().translate(
					"CASE_STATUS_CLOSED"), Main.getInstance().generateIcon(
					UIManager.getColor("Label.disabledForeground"), 14, 14),
					SwingConstants.LEFT);
			legendPanel.add(closedLabel);

			// The page size comes from the config property limit, falling back to
			// Paginator.DEFAULT_LIMIT. A non-numeric value makes Integer.valueOf throw
			// NumberFormatException.
			int limit = Integer.valueOf(Main.getInstance().getConfig()
					.getProperty("limit", String.valueOf(Paginator.DEFAULT_LIMIT)));

			paginator = new Paginator(limit);

			// A new limit is saved back to the config and reruns the search; a new page only
			// reruns it. Both go through find(), which builds a quick-search filter.
			paginator.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("limit")) {
						Main.getInstance().getConfig()
								.setProperty("limit", String.valueOf(evt.getNewValue()));
						find();
					} else if (evt.getPropertyName().equals("page")) {
						find();
					}
				}
			});

			legendPanel.add(paginator);

			resultLabel = new JLabel();
			resultPanel.add(legendPanel, "1,5,f,c");

			tabbedPane.addTab(Main.getInstance().translate("RESULT"),
					IconBundle.getSmallIcon(IconType.FIND), resultPanel);
			tabbedPane.setTabComponentAt(0, new TabComponent(tabbedPane));
		}

		//Panel zakładki 'Zaawansowane szukanie'
		JPanel filterPanel = new JPanel(new TableLayout(new double[][] {
				{ SPACER_HEIGHT, TableLayout.FILL, SPACER_HEIGHT },
				{ SPACER_HEIGHT, TableLayout.PREFERRED, SPACER_HEIGHT,
						TableLayout.FILL, SPACER_HEIGHT,
						TableLayout.PREFERRED, SPACER_HEIGHT } }));

		JLabel filterLabel = new JLabel(Main.getInstance().translate(
				"FILTER_DESC"));
		filterLabel.setIcon(IconBundle.getSmallIcon(IconType.INFO));
		filterLabel.setFont(filterLabel.getFont().deriveFont(Font.PLAIN));
		filterPanel.add(filterLabel, "1,1,l,c");

		{
			//Panel ustawien

			JPanel settingsPanel = new JPanel(new TableLayout(new double[][] {
					{ SPACER_HEIGHT, TableLayout.PREFERRED, SPACER_HEIGHT,
							600, SPACER_HEIGHT },
					{ SPACER_HEIGHT, TableLayout.PREFERRED, SPACER_HEIGHT,
							TableLayout.PREFERRED, SPACER_HEIGHT,
							TableLayout.PREFERRED, SPACER_HEIGHT, 100,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT, TableLayout.PREFERRED,
							SPACER_HEIGHT } }));
			// The columns are a 5-pixel gap, the label column, a gap, a 600-pixel control column
			// and a gap. Rows alternate 5-pixel gaps with content, and row 7 is fixed at 100
			// pixels for the employee table.
			settingsPanel.setBackground(Color.WHITE);
			settingsPanel.setOpaque(true);

			JLabel phraseLabel = new JLabel(Main.getInstance().translate(
					"PHRASE")
					+ ":");
			Font plainFont = phraseLabel.getFont().deriveFont(Font.PLAIN);
			phraseField = new JTextField(30);
			phraseField.addKeyListener(new KeyAdapter() {
				/**
				 * @see java.awt.event.KeyListener#keyReleased(KeyEvent)
				 */
				@Override
				public void keyReleased(KeyEvent e) {
					// Enter in the phrase field runs the full advanced filter, not just a quick
					// search.
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						filterAction.actionPerformed(new ActionEvent(CaseListPanel.this,
								ActionEvent.ACTION_PERFORMED, null));
					}
				}
			});
			settingsPanel.add(phraseLabel, "1,1,l,c");
			settingsPanel.add(phraseField, "3,1,l,c");

			JLabel findByLabel = new JLabel(Main.getInstance().translate(
					"FIND_BY")
					+ ":");
			JPanel findByPanel = new JPanel(new WrapLayout(FlowLayout.LEFT, 0,
					0));
			findByPanel.setOpaque(false);

			// Shared by every field box: ticking one unticks "all fields".
			ItemListener itemListener = new ItemListener() {
				/**
				 * @see ItemListener#itemStateChanged(ItemEvent)
				 */
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						allFieldsCheck.setSelected(false);
					}
				}
			};

			// Maps each field box to the column or columns FilterAction searches: a String is one
			// column, an Object[] several.
			fieldMap = new HashMap<>();

			allFieldsCheck = new JCheckBox(Main.getInstance().translate("ALLF"));
			allFieldsCheck.setOpaque(false);
			allFieldsCheck.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			allFieldsCheck.addItemListener(new ItemListener() {
				/**
				 * @see ItemListener#itemStateChanged(ItemEvent)
				 */
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						// Unticks each field box while the shared listener is detached, so these
						// changes never reach it.
						Iterator<JCheckBox> iter = fieldMap.keySet().iterator();

						while (iter.hasNext()) {
							JCheckBox check = iter.next();
							check.removeItemListener(itemListener);
							check.setSelected(false);
							check.addItemListener(itemListener);
						}
					}
				}
			});
			// Selected after its listener is added. fieldMap is still empty at that point, so no
			// other box changes.
			allFieldsCheck.setSelected(true);
			findByPanel.add(allFieldsCheck);

			JCheckBox box = new JCheckBox(Main.getInstance().translate(
					"CASE_NUMBER"));
			box.setBorder(BorderFactory
					.createEmptyBorder(2, 0, 2, SPACER_HEIGHT));
			box.addItemListener(itemListener);
			box.setOpaque(false);
			box.setFont(plainFont);
			fieldMap.put(box, "\"Case\".number");
			findByPanel.add(box);

			box = new JCheckBox(Main.getInstance().translate("SIGNATURE"));
			box.setBorder(BorderFactory
					.createEmptyBorder(2, 0, 2, SPACER_HEIGHT));
			box.addItemListener(itemListener);
			box.setOpaque(false);
			box.setFont(plainFont);
			fieldMap.put(box, "\"Number\".value");
			findByPanel.add(box);

			box = new JCheckBox(Main.getInstance().translate("CUSTOMER"));
			box.setBorder(BorderFactory
					.createEmptyBorder(2, 0, 2, SPACER_HEIGHT));
			box.addItemListener(itemListener);
			box.setOpaque(false);
			box.setFont(plainFont);
			// The customer box searches three columns of the customer person at once; the opponent
			// box below does the same for the opponent.
			fieldMap.put(
					box,
					new Object[] { "\"CustomerPerson\".name",
							"\"CustomerPerson\".firstName",
							"\"CustomerPerson\".lastName" });
			findByPanel.add(box);

			box = new JCheckBox(Main.getInstance().translate("OPPONENT"));
			box.setBorder(BorderFactory
					.createEmptyBorder(2, 0, 2, SPACER_HEIGHT));
			box.addItemListener(itemListener);
			box.setOpaque(false);
			box.setFont(plainFont);
			fieldMap.put(
					box,
					new Object[] { "\"OpponentPerson\".name",
							"\"OpponentPerson\".firstName",
							"\"OpponentPerson\".lastName" });
			findByPanel.add(box);

			box = new JCheckBox(Main.getInstance().translate(
					"CUSTOMER_PLENIPOTENTIARY"));
			box.setBorder(BorderFactory
					.createEmptyBorder(2, 0, 2, SPACER_HEIGHT));
			box.addItemListener(itemListener);
			box.setOpaque(false);
			box.setFont(plainFont);
			fieldMap.put(box, "\"CustomerPlenipotentiary\".name");
			findByPanel.add(box);

			box = new JCheckBox(Main.getInstance().translate(
					"OPPONENT_PLENIPOTENTIARY"));
			box.setBorder(BorderFactory
					.createEmptyBorder(2, 0, 2, SPACER_HEIGHT));
			box.addItemListener(itemListener);
			box.setOpaque(false);
			box.setFont(plainFont);
			fieldMap.put(box, "\"OpponentPlenipotentiary\".name");
			findByPanel.add(box);

			box = new JCheckBox(Main.getInstance().translate("PARTICIPANT"));
			box.setBorder(BorderFactory
					.createEmptyBorder(2, 0, 2, SPACER_HEIGHT));
			box.addItemListener(itemListener);
			box.setOpaque(false);
			box.setFont(plainFont);
			fieldMap.put(box, "\"Participant\".name");
			findByPanel.add(box);

			box = new JCheckBox(Main.getInstance().translate("CASE_BASE"));
			box.setBorder(BorderFactory
					.createEmptyBorder(2, 0, 2, SPACER_HEIGHT));
			box.addItemListener(itemListener);
			box.setOpaque(false);
			box.setFont(plainFont);
			fieldMap.put(box, "\"Case\".base");
			findByPanel.add(box);

			settingsPanel.add(findByLabel, "1,3,l,t");
			settingsPanel.add(findByPanel, "3,3,f,f");

			JLabel employeeLabel = new JLabel(Main.getInstance().translate(
					"EMPLOYEE")
					+ ":");
			JLabel employeeCommentLabel = new JLabel(Main.getInstance().translate(
					"EMPLOYEE_FILTER")
					+ ":");
			employeeCommentLabel.setFont(plainFont);

			employeeModel = new EmployeeTableModel();
			employeeTable = new JTable(employeeModel) {
				/**
				 * @see JTable#prepareRenderer(TableCellRenderer,int,int)
				 */
				@Override
				public Component prepareRenderer(TableCellRenderer renderer,
						int rowIndex, int vColIndex) {
					Component component = super.prepareRenderer(renderer,
							rowIndex, vColIndex);

					// Blocked employees are greyed. The foreground is set in both branches because
					// renderers are reused across rows.
					Map map = employeeModel.getRow(employeeTable
							.convertRowIndexToModel(rowIndex));
					Employee e = (Employee) map.get("employee");

					if (e.isBlocked()) {
						component.setForeground(UIManager
								.getColor("Label.disabledForeground"));
					} else {
						component.setForeground(UIManager
								.getColor("Label.foreground"));
					}

					return component;
				}
			};
			employeeTable.setOpaque(false);
			employeeSorter = new TableRowSorter<>(employeeModel);
			// Hides blocked employees in the view only. The model, and therefore getEmployees and
			// getSelection, still holds them.
			employeeFilter = new RowFilter<EmployeeTableModel, Integer>() {
				/**
				 * @see javax.swing.RowFilter#include(javax.swing.RowFilter.Entry)
				 */
				@Override
				public boolean include(
						RowFilter.Entry<? extends EmployeeTableModel, ? extends Integer> entry) {
					// The entry's identifier is the model row index, so getRow can use it
					// directly.
					Map row = entry.getModel().getRow(entry.getIdentifier());
					Employee e = (Employee) row.get("employee");

					return !e.isBlocked();
				}
			};
			employeeSorter.setRowFilter(employeeFilter);
			employeeTable.setRowSorter(employeeSorter);

			JPanel employeeOptionsPanel = new JPanel(new WrapLayout(
					FlowLayout.LEFT, 0, 0));
			employeeOptionsPanel.setOpaque(false);

			allEmployeesCheck = new JCheckBox(Main.getInstance().translate(
					"ANY_EMPLOYEE"));
			allEmployeesCheck.setOpaque(false);
			allEmployeesCheck.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			allEmployeesCheck.setFont(plainFont);
			allEmployeesCheck.setSelected(true);
			allEmployeesCheck.addItemListener(new ItemListener() {
				/**
				 * @see ItemListener#itemStateChanged(ItemEvent)
				 */
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Becoming selected clears every role tick; becoming unselected does nothing.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						employeeModel.clearSelection();
					}
				}
			});
			employeeOptionsPanel.add(allEmployeesCheck);

			showBlockedCheck = new JCheckBox(Main.getInstance().translate(
					"SHOW_BLOCKED"));
			showBlockedCheck.setOpaque(false);
			showBlockedCheck.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			showBlockedCheck.setFont(plainFont);
			showBlockedCheck.addItemListener(new ItemListener() {
				/**
				 * @see ItemListener#itemStateChanged(ItemEvent)
				 */
				@Override
				public void itemStateChanged(ItemEvent e) {
					// A null row filter shows every row, blocked employees included.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						employeeSorter.setRowFilter(null);
					} else {
						employeeSorter.setRowFilter(employeeFilter);
					}
				}
			});
			employeeOptionsPanel.add(showBlockedCheck);

			settingsPanel.add(employeeLabel, "1,5,l,t");
			settingsPanel.add(employeeCommentLabel, "3,5,l,t");
			settingsPanel.add(new JScrollPane(employeeTable), "3,7,f,f");
			settingsPanel.add(employeeOptionsPanel, "3,9,f,c");

			JLabel openDateFromLabel = new JLabel(Main.getInstance().translate(
					"OPENING_DATE")
					+ ":");
			// Each date range is two pickers side by side with a "to" label. FilterAction reads
			// them as the from and to bounds, and ResetAction empties them.
			JPanel openDatePanel = new JPanel();
			openDatePanel.setOpaque(false);
			openDatePanel.setLayout(new BoxLayout(openDatePanel,
					BoxLayout.X_AXIS));
			openDateFromPicker = new JXDatePicker();

			JLabel openDateToLabel = new JLabel(Main.getInstance().translate(
					"TO"));
			openDateToLabel.setFont(plainFont);
			openDateToPicker = new JXDatePicker();
			openDatePanel.add(openDateFromPicker);
			openDatePanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			openDatePanel.add(openDateToLabel);
			openDatePanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			openDatePanel.add(openDateToPicker);
			settingsPanel.add(openDateFromLabel, "1,11,f,c");
			settingsPanel.add(openDatePanel, "3,11,f,c");

			JLabel closeDateFromLabel = new JLabel(Main.getInstance().translate(
					"CLOSING_DATE")
					+ ":");
			JPanel closeDatePanel = new JPanel();
			closeDatePanel.setOpaque(false);
			closeDatePanel.setLayout(new BoxLayout(closeDatePanel,
					BoxLayout.X_AXIS));
			closeDateFromPicker = new JXDatePicker();

			JLabel closeDateToLabel = new JLabel(Main.getInstance().translate(
					"TO"));
			closeDateToLabel.setFont(plainFont);
			closeDateToPicker = new JXDatePicker();
			closeDatePanel.add(closeDateFromPicker);
			closeDatePanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			closeDatePanel.add(closeDateToLabel);
			closeDatePanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			closeDatePanel.add(closeDateToPicker);
			settingsPanel.add(closeDateFromLabel, "1,13,f,c");
			settingsPanel.add(closeDatePanel, "3,13,f,c");

			JLabel modifiedAtDateFromLabel = new JLabel(Main.getInstance()
					.translate("MODIFIED_AT")
					+ ":");
			JPanel modifiedAtDatePanel = new JPanel();
			modifiedAtDatePanel.setOpaque(false);
			modifiedAtDatePanel.setLayout(new BoxLayout(modifiedAtDatePanel,
					BoxLayout.X_AXIS));
			modifiedAtDateFromPicker = new JXDatePicker();

			JLabel modifiedAtDateToLabel = new JLabel(Main.getInstance().translate(
					"TO"));
			modifiedAtDateToLabel.setFont(plainFont);
			modifiedAtDateToPicker = new JXDatePicker();
			modifiedAtDatePanel.add(modifiedAtDateFromPicker);
			modifiedAtDatePanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			modifiedAtDatePanel.add(modifiedAtDateToLabel);
			modifiedAtDatePanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			modifiedAtDatePanel.add(modifiedAtDateToPicker);
			settingsPanel.add(modifiedAtDateFromLabel, "1,15,f,c");
			settingsPanel.add(modifiedAtDatePanel, "3,15,f,c");

			JLabel statusLabel = new JLabel(Main.getInstance().translate(
					"STATUS")
					+ ":");
			JPanel statusPanel = new JPanel();
			statusPanel.setOpaque(false);
			statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
			statusButtonGroup = new ButtonGroup();

			statusAllRadio = new JRadioButton(Main.getInstance().translate(
					"ALLF"));
			statusAllRadio.setSelected(true);
			statusAllRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			statusAllRadio.setOpaque(false);
			// The radio's action command is what FilterAction reads from statusButtonGroup: ALL,
			// OPENED or CLOSED.
			statusAllRadio.setActionCommand("ALL");
			statusButtonGroup.add(statusAllRadio);

			JRadioButton statusOpenedRadio = new JRadioButton(Main.getInstance()
					.translate("ONLY_OPENED"));
			statusOpenedRadio.setSelected(true);
			statusOpenedRadio.setFont(plainFont);
			statusOpenedRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			statusOpenedRadio.setOpaque(false);
			statusOpenedRadio.setActionCommand("OPENED");
			statusButtonGroup.add(statusOpenedRadio);

			JRadioButton statusClosedRadio = new JRadioButton(Main.getInstance()
					.translate("ONLY_CLOSED"));
			statusClosedRadio.setSelected(true);
			statusClosedRadio.setFont(plainFont);
			statusClosedRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			statusClosedRadio.setOpaque(false);
			statusClosedRadio.setActionCommand("CLOSED");
			statusButtonGroup.add(statusClosedRadio);

			statusPanel.add(statusAllRadio);
			statusPanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			statusPanel.add(statusOpenedRadio);
			statusPanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			statusPanel.add(statusClosedRadio);
			settingsPanel.add(statusLabel, "1,17,f,c");
			settingsPanel.add(statusPanel, "3,17,f,c");

			JLabel sideLabel = new JLabel(Main.getInstance().translate("SIDE")
					+ ":");
			JPanel sidePanel = new JPanel();
			sidePanel.setOpaque(false);
			sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.X_AXIS));
			sideButtonGroup = new ButtonGroup();

			sideAllRadio = new JRadioButton(Main.getInstance().translate("ALLF"));
			sideAllRadio.setSelected(true);
			sideAllRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			sideAllRadio.setOpaque(false);
			// Side radios carry ALL, ACTIVE or PASSIVE, which FilterAction stores under suitor.
			sideAllRadio.setActionCommand("ALL");
			sideButtonGroup.add(sideAllRadio);

			JRadioButton sideActiveRadio = new JRadioButton(Main.getInstance()
					.translate("ONLY_ACTIVE"));
			sideActiveRadio.setSelected(true);
			sideActiveRadio.setFont(plainFont);
			sideActiveRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			sideActiveRadio.setOpaque(false);
			sideActiveRadio.setActionCommand("ACTIVE");
			sideButtonGroup.add(sideActiveRadio);

			JRadioButton sidePassiveRadio = new JRadioButton(Main.getInstance()
					.translate("ONLY_PASSIVE"));
			sidePassiveRadio.setSelected(true);
			sidePassiveRadio.setFont(plainFont);
			sidePassiveRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			sidePassiveRadio.setOpaque(false);
			sidePassiveRadio.setActionCommand("PASSIVE");
			sideButtonGroup.add(sidePassiveRadio);

			sidePanel.add(sideAllRadio);
			sidePanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			sidePanel.add(sideActiveRadio);
			sidePanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			sidePanel.add(sidePassiveRadio);
			settingsPanel.add(sideLabel, "1,19,f,c");
			settingsPanel.add(sidePanel, "3,19,f,c");

			JLabel financingLabel = new JLabel(Main.getInstance().translate(
					"FINANCING")
					+ ":");
			JPanel financingPanel = new JPanel();
			financingPanel.setOpaque(false);
			financingPanel.setLayout(new BoxLayout(financingPanel,
					BoxLayout.X_AXIS));
			financingButtonGroup = new ButtonGroup();

			financingAllRadio = new JRadioButton(Main.getInstance().translate(
					"CUSTOMER_AND_AT_NO_CHARGE"));
			financingAllRadio.setSelected(true);
			financingAllRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 2,
					SPACER_HEIGHT));
			financingAllRadio.setOpaque(false);
			// Financing radios carry ALL, CUSTOMER or AT_NO_CHARGE, which FilterAction turns into
			// the atNoCharge flag.
			financingAllRadio.setActionCommand("ALL");
			financingButtonGroup.add(financingAllRadio);

			JRadioButton financingCustomerRadio = new JRadioButton(Main.getInstance()
					.translate("ONLY_CUSTOMER"));
			financingCustomerRadio.setSelected(true);
			financingCustomerRadio.setFont(plainFont);
			financingCustomerRadio.setBorder(BorderFactory.createEmptyBorder(2, 0,
					2, SPACER_HEIGHT));
			financingCustomerRadio.setOpaque(false);
			financingCustomerRadio.setActionCommand("CUSTOMER");
			financingButtonGroup.add(financingCustomerRadio);

			JRadioButton financingAtNoChargeRadio = new JRadioButton(Main.getInstance()
					.translate("ONLY_AT_NO_CHARGE"));
			financingAtNoChargeRadio.setSelected(true);
			financingAtNoChargeRadio.setFont(plainFont);
			financingAtNoChargeRadio.setBorder(BorderFactory.createEmptyBorder(2,
					0, 2, SPACER_HEIGHT));
			financingAtNoChargeRadio.setOpaque(false);
			financingAtNoChargeRadio.setActionCommand("AT_NO_CHARGE");
			financingButtonGroup.add(financingAtNoChargeRadio);

			financingPanel.add(financingAllRadio);
			financingPanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			financingPanel.add(financingCustomerRadio);
			financingPanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			financingPanel.add(financingAtNoChargeRadio);
			settingsPanel.add(financingLabel, "1,21,l,c");
			settingsPanel.add(financingPanel, "3,21,f,c");

			JLabel deptLabel = new JLabel(Main.getInstance().translate("DEBT")
					+ ":");
			JPanel deptPanel = new JPanel();
			// The debt range is two 100-pixel fields around a centred "to" label.
			deptPanel.setLayout(new TableLayout(new double[][] {
					{ 100, SPACER_HEIGHT, TableLayout.PREFERRED, SPACER_HEIGHT,
							100 }, { TableLayout.PREFERRED } }));
			deptPanel.setOpaque(false);
			// Both fields use the application currency format, and FilterAction reads their
			// committed value as a Number.
			debtFromField = new JFormattedTextField(Main.getInstance()
					.getCurrencyFormat());
			debtFromField.setHorizontalAlignment(SwingConstants.RIGHT);
			debtToField = new JFormattedTextField(Main.getInstance()
					.getCurrencyFormat());
			debtToField.setHorizontalAlignment(SwingConstants.RIGHT);
			deptPanel.add(debtFromField, "0,0,f,c");

			JLabel deptToLabel = new JLabel(Main.getInstance().translate("TO"));
			deptToLabel.setFont(plainFont);
			deptPanel.add(deptToLabel, "2,0,c,c");
			deptPanel.add(debtToField, "4,0,f,c");
			settingsPanel.add(deptLabel, "1,23,l,c");
			settingsPanel.add(deptPanel, "3,23,f,c");

			JLabel branchLabel = new JLabel(Main.getInstance().translate(
					"BRANCH")
					+ ":");
			branchComboBox = new JComboBox<>();
			branchComboBox.setRenderer(new EmptyComboBoxRenderer(Main.getInstance()
					.translate("NONE")));
			// The null item is the "no branch" choice, and the one ResetAction selects.
			branchComboBox.addItem(null);
			branchItemListener = new ItemListener() {
				/**
				 * @see ItemListener#itemStateChanged(ItemEvent)
				 */
				@Override
				public void itemStateChanged(ItemEvent e) {
					// JComboBox fires DESELECTED for the old item before SELECTED for the new one,
					// so the division list is reset to its null item before the new divisions are
					// added.
					if ((e.getStateChange() == ItemEvent.DESELECTED)) {
						divisionComboBox.removeAllItems();
						divisionComboBox.addItem(null);
					} else if (e.getStateChange() == ItemEvent.SELECTED) {
						if (branchComboBox.getSelectedItem() != null) {
							final Branch selectedBranch = (Branch) branchComboBox
									.getSelectedItem();

							// Divisions are loaded once per branch and kept on it with
							// setDivisions, so later selections of the same branch reuse the list
							// without a query.
							if (selectedBranch.getDivisions() == null) {
								SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
									/**
									 * @see SwingWorker#doInBackground()
									 */
									protected Void doInBackground()
											throws Exception {
										// Runs off the event thread. The list is stored on the
										// branch here, and the combo is filled afterwards on the
										// event thread.
										final List<Division> divisions = Division
												.selectByBranchId(selectedBranch
														.getId());
										selectedBranch.setDivisions(divisions);

										SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												for (Division d : divisions) {
													divisionComboBox.addItem(d);
												}
											}
										});

										return null;
									}
								};
								// Shows the spinner while loading and hides it when the worker is
								// done. An ExecutionException from the query is shown over the
								// owner.
								worker.addPropertyChangeListener(new PropertyChangeListener() {
									/**
									 * @see PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
									 */
									@Override
									public void propertyChange(
											PropertyChangeEvent evt) {
										if (evt.getPropertyName().equals("state")) {
											if (evt.getNewValue() == SwingWorker.StateValue.STARTED) {
												divisionBusyLabel
														.setVisible(true);
												divisionBusyLabel.setBusy(true);
											} else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
												divisionBusyLabel
														.setVisible(false);
												divisionBusyLabel
														.setBusy(false);

												try {
													worker.get();
												} catch (InterruptedException e) {

												} catch (ExecutionException ex) {
													Main.getInstance()
															.showException(
																	owner, ex);
												} finally {
													worker.removePropertyChangeListener(this);
												}
											}
										}
									}
								});

								worker.execute();
							} else {
								// Cached divisions are added directly, since this listener already
								// runs on the event thread.
								for (Division d : selectedBranch.getDivisions()) {
									divisionComboBox.addItem(d);
								}
							}
						}
					}
				}
			};
			branchComboBox.addItemListener(branchItemListener);
			settingsPanel.add(branchLabel, "1,25,l,c");
			settingsPanel.add(branchComboBox, "3,25,l,c");

			JLabel divisionLabel = new JLabel(Main.getInstance().translate(
					"DIVISION")
					+ ":");
			JPanel divisionPanel = new JPanel();
			divisionPanel.setLayout(new BoxLayout(divisionPanel,
					BoxLayout.X_AXIS));
			divisionPanel.setOpaque(false);
			divisionComboBox = new JComboBox<>();
			divisionComboBox.setRenderer(new EmptyComboBoxRenderer(Main
					.getInstance().translate("NONE")));
			divisionComboBox.addItem(null);

			// A 25 by 25 spinner of 10 dots on a 15-pixel circle. The empty icon keeps its size,
			// and the spinner stays hidden until a division load starts.
			divisionBusyLabel = new JXBusyLabel(new Dimension(25, 25));
			BusyPainter painter = new BusyPainter(
					new Ellipse2D.Float(0.0f, 0.0f, 3.0f, 3.0f),
					new Ellipse2D.Float(3.0f, 3.0f, 15.0f, 15.0f));
			painter.setTrailLength(5);
			painter.setPoints(10);
			painter.setFrame(7);
			painter.setHighlightColor(new Color(30, 42, 102));
			painter.setBaseColor(new Color(240, 255, 255));
			divisionBusyLabel.setPreferredSize(new Dimension(25, 25));
			divisionBusyLabel.setIcon(new EmptyIcon(25, 25));
			divisionBusyLabel.setBusyPainter(painter);
			divisionBusyLabel.setVisible(false);

			divisionPanel.add(divisionComboBox);
			divisionPanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
			divisionPanel.add(divisionBusyLabel);

			settingsPanel.add(divisionLabel, "1,27,l,c");
			settingsPanel.add(divisionPanel, "3,27,l,c");

			filterPanel.add(new JScrollPane(settingsPanel), "1,3,f,f");
		}

		JPanel filterButtonsPanel = new JPanel();
		filterButtonsPanel.setLayout(new BoxLayout(filterButtonsPanel,
				BoxLayout.X_AXIS));

		// The Filter button runs FilterAction, and the Reset button restores the defaults without
		// searching.
		filterButtonsPanel.add(new JButton(filterAction));
		filterButtonsPanel.add(Box.createHorizontalStrut(SPACER_HEIGHT));
		filterButtonsPanel.add(new JButton(resetAction));
		filterPanel.add(filterButtonsPanel, "1,5,l,c");
		tabbedPane.addTab(Main.getInstance().translate("ADVENCED_SEARCH"),
				IconBundle.getSmallIcon(IconType.FILTER), filterPanel);
		tabbedPane.setTabComponentAt(1, new TabComponent(tabbedPane));

		add(tabbedPane, BorderLayout.CENTER);
	}

	/**
	 * Konstruktor.
	 */
	public CaseListPanel(Window owner) {
		// The owner is stored before initComponents, because the workers use it for locking and
		// for error dialogs.
		this.owner = owner;
		initComponents();
	}

	/**
	 * Wyszukiwanie.
	 */
	public void find() {
		// Runs FindAction with a null command, so the quick-search filter is rebuilt from
		// findField and the current paginator page is kept.
		findAction.actionPerformed(new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, null));
	}
}
