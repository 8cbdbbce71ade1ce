package eu.valvalin.r2.core.view;

import eu.valvalin.r2.Main;
import eu.valvalin.r2.core.icon.IconBundle;
import eu.valvalin.r2.core.icon.IconType;
import eu.valvalin.r2.core.model.Case;
import eu.valvalin.r2.core.model.Document;
import eu.valvalin.r2.core.model.Employee;
import eu.valvalin.r2.core.model.FileM;
import eu.valvalin.r2.core.model.exception.ModelException;
import eu.valvalin.r2.core.view.document.LimitedPlainDocument;
import eu.valvalin.r2.core.view.renderer.SizeTableRenderer;
import eu.valvalin.r2.core.watcher.FileWatcher;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.IndexedPropertyChangeEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.swingx.JXDatePicker;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.SortOrder;

/**
 * Dijalog za prikaz/unos dokumenta
 *
 */
public class DocumentDialog extends JDialog implements PropertyChangeListener {

	/** Naziv svojstva dijaloga */
	public static final String DOCUMENT = "document";
	/** Trenutni direktorij */
	public static File currentDirectory = null;

	/** Predmet kojem dokument pripada */
	private Case caze = null;
	/** Dokument za prikaz */
	private Document document = null;
	/** Element korisničkog sučelja za blokiranje */
	private BusyPainterUI busyUI = null;
	/** Gumb */
	private JButton actionButton = null;
	/** Polje za unos/ispis naziva */
	private JTextArea titleArea = new JTextArea(new LimitedPlainDocument(255), null, 3, 10);
	/** Polje za unos/ispis datuma */
	private JXDatePicker datePicker = new JXDatePicker();
	/** Polje za unos/ispis broja dokumenta */
	private JFormattedTextField numberField = null;
	/** Skupina gumba za vrstu dokumenta */
	private ButtonGroup typeGroup = new ButtonGroup();
	/** Radio gumb za 'ulazni dokument' */
	private JRadioButton inRadio = new JRadioButton(Main.getInstance().translate("DOCUMENT_TYPE_IN"));
	/** Radio gumb za 'izlazni dokument' */
	private JRadioButton outRadio = new JRadioButton(Main.getInstance().translate("DOCUMENT_TYPE_OUT"));
	/** Polje za unos/ispis sažetka */
	private JTextArea keywordsArea = new JTextArea(7, 10);
	/** Model tablice priloga */
	private FileTableModel fileModel = null;
	/** Tablica priloga */
	private JXTable fileTable = null;
	/** Uređuje se ili ne */
	private boolean editable = true;
	/** Prijavljeni korisnik */
	private Employee uzer = Main.getInstance().getSession().getEmployee();

	/**
	 * Omogućuje uređivanje dokumenta
	 * 
	 */
	private class EditAction extends MnemonicAction {

		public EditAction(String text, ImageIcon icon, String desc, KeyStroke mnemonic) {
			super(text, icon, desc, mnemonic);
		}

		/**
		 * Uređuje se
		 * 
		 * Promijeni akciju gumba, omogući uređivanje
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			setEditable(true);

			actionButton.setAction(saveAction);
		}
	}

	/**
	 * Zatvara dijalog. Ne može se zatvoriti ukoliko je korisničko sučelje
	 * blokirano.
	 */
	private class CloseAction extends MnemonicAction {

		public CloseAction(String text, ImageIcon icon, String desc, KeyStroke mnemonic) {
			super(text, icon, desc, mnemonic);
		}

		/**
		 * Zatvaranje
		 * 
		 * Ne može se zatvoriti ukoliko je sučelje blokirano
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog detaches itself from the document before disposing, so the document no
			// longer notifies a closed dialog.
			if (!busyUI.isLocked()) {
				// odspoji se od modela podataka
				document.removePropertyChangeListener(DocumentDialog.this);
				// objekt se uništava
				dispose();
			}
		}
	}

	/**
	 * Učitava polja i sprema ih u bazu podataka.
	 */
	private class SaveAction extends MnemonicAction {

		public SaveAction(String text, ImageIcon icon, String desc, KeyStroke mnemonic) {
			super(text, icon, desc, mnemonic);
		}

		/**
		 * Spremanje
		 * 
		 * Ne može se spremiti ukoliko je dijalog za prikaz (nije u uređivačkom
		 * stanju)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			// This keeps a view-only dialog from saving even if the action is triggered some other
			// way than the button.
			if (!isEditable() || busyUI.isLocked()) {
				return;
			}

			// Dretva za spremanje podataka
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

				/**
				 * Glavni posao.
				 * 
				 * Postojeći dokument se ažurira, a novi se unosi i dodaje
				 * predmetu.
				 */
				@Override
				protected Void doInBackground() throws Exception {
					// The field must hold a value. getValue returns a Number for a parsed or
					// programmatically set value, and intValue drops any fraction.
					int number = ((Number) numberField.getValue()).intValue();
					// An existing record gets every field in a single update call. A new one has
					// its fields set one by one, is inserted, and only then is added to the case,
					// so a failing insert leaves the case untouched.
					if (document.getId() > 0) {
						// postojeći zapis
						document.update(number, titleArea.getText().trim(), keywordsArea.getText().trim(),
								datePicker.getDate(), typeGroup.getSelection().getActionCommand());
					} else {
						// novi zapis
						document.setCaze(caze);
						document.setNumber(number);
						document.setTitle(titleArea.getText().trim());
						document.setSummary(keywordsArea.getText().trim());
						document.setDate(datePicker.getDate());
						document.setType(typeGroup.getSelection().getActionCommand());
						document.insert();
						caze.addDocument(document);
					}
					// notificiraj osluškivatelje (glavni prozor)
					DocumentDialog.this.firePropertyChange(DOCUMENT, null, document);

					return null;
				}
			};

			// The listener removes itself in the finally block, so its DONE branch runs at most
			// once for this worker.
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// dohvati svojstvo stanje
					if (evt.getPropertyName().equals("state")) {
						// ukoliko je posao dretve startan
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// zaključaj dijalog
							busyUI.setLocked(true);
						}
						// ako je dretva završena
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							// The lock is released before closeAction is called, because
							// closeAction does nothing while busyUI is locked and the dialog would
							// otherwise stay open after a successful save.
							busyUI.setLocked(false);
							try {
								// get() rethrows a failure from doInBackground as
								// ExecutionException. The dialog closes only when saving
								// succeeded; on failure it stays open with the entered values and
								// shows the error.
								worker.get();
								closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
							} catch (InterruptedException ie) {
								// ignoriraj
							} catch (ExecutionException ex) {
								// ispiši pogrešku
								Main.getInstance().showException(DocumentDialog.this, ex);
							} finally {
								// odspoji osluškivač
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});

			// pokreni dretvu
			busyUI.setLocked(true);
			worker.execute();
		}
	}

	/**
	 * Unosi novi prilog u dokument.
	 */
	private class FileInsertAction extends MnemonicAction {

		public FileInsertAction(String text, ImageIcon icon, String desc, KeyStroke mnemonic) {
			super(text, icon, desc, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// otvori dijalog za pozivanje datoteke za unos
			final FileDialog fd = new FileDialog(DocumentDialog.this,
					Main.getInstance().translate("FILE_INSERT_TITLE"), FileDialog.LOAD);
			// FileDialog is modal, so setVisible blocks until the user picks files or cancels. On
			// cancel getFiles returns an empty array and the worker adds nothing.
			fd.setMultipleMode(true);
			fd.setVisible(true);

			// dretva za unos datoteka
			SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// dohvati datoteke za unos
					File files[] = fd.getFiles();
					// unesi sve datoteke
					for (File file : files) {
						document.addFile(new FileM(file));
					}
					return null;
				}
			};

			// dohvati svojstvo stanje
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// dohvati svojstvo stanje
					if (evt.getPropertyName().equals("state")) {
						// ukoliko je posao dretve startan
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// zaključaj dijalog
							busyUI.setLocked(true);
						}
						// ako je dretva završena
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							busyUI.setLocked(false);
							try {
								worker.get();
							} catch (InterruptedException ie) {
								// ignoriraj
							} catch (ExecutionException ex) {
								// ispiši pogrešku
								Main.getInstance().showException(DocumentDialog.this, ex);
							} finally {
								// odspoji osluškivač
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});

			// pokreni dretvu
			worker.execute();
		}

	}

	/**
	 * Skeniraj datoteku (JPG ili PDF)
	 */
	private class FileScanAction extends MnemonicAction {

		public FileScanAction(String text, ImageIcon icon, String desc, KeyStroke mnemonic) {
			super(text, icon, desc, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ScannerDialog sd = new ScannerDialog(DocumentDialog.this, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only the two attach commands add a file, and the event source must be the
					// produced File. Failures are shown to the user.
					if (e.getActionCommand().equals("COMMAND_ATTACH_JPG")
							|| e.getActionCommand().equals("COMMAND_ATTACH_PDF")) {
						try {
							document.addFile((File) e.getSource());
						} catch (Exception ex) {
							ex.printStackTrace();
							Main.getInstance().showException(DocumentDialog.this, ex);
						}
					}
				}
			});

			sd.setVisible(true);
		}
	}

	/**
	 * Briše odabrani prilog
	 * 
	 */
	private class FileDeleteAction extends MnemonicAction {

		public FileDeleteAction(String text, ImageIcon icon, String desc, KeyStroke mnemonic) {
			super(text, icon, desc, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// dohvati opcije
			Object[] options = { Main.getInstance().translate("YES"), Main.getInstance().translate("NO") };

			// ispiši dijalog za provjeru
			int selected = JOptionPane.showOptionDialog(DocumentDialog.this,
					Main.getInstance().translate("FILE_DELETE_QUESTION"),
					Main.getInstance().translate("QUESTION_TITLE"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			// uzmi odgovor; briše se samo uz potvrdu
			if (selected != JOptionPane.YES_OPTION) {
				return;
			}

			// dretva za brisanje priloga
			final SwingWorker worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// uzmi odabir liste
					FileM selected = fileModel.getFile(fileTable.convertRowIndexToModel(fileTable.getSelectedRow()));
					// izbriši odabrano
					document.removeFile(selected);
					return null;
				}
			};

			// dohvati svojstvo stanje
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// dohvati svojstvo stanje
					if (evt.getPropertyName().equals("state")) {
						// ukoliko je posao dretve startan
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// zaključaj dijalog
							busyUI.setLocked(true);
						}
						// ako je dretva završena
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							busyUI.setLocked(false);
							busyUI.setLocked(false);
							try {
								worker.get();
							} catch (InterruptedException ie) {
								// ignoriraj
							} catch (ExecutionException ex) {
								// ispiši pogrešku
								Main.getInstance().showException(DocumentDialog.this, ex);
							} finally {
								// odspoji osluškivač
								worker.removePropertyChangeListener(this);
							}
						}
					}
				}
			});

			// pokreni dretvu
			worker.execute();
		}
	}

	/**
	 * Otvara izabrani prilog za pregled.
	 */
	private class FileViewAction extends MnemonicAction {

		public FileViewAction(String text, ImageIcon icon, String desc, KeyStroke mnemonic) {
			super(text, icon, desc, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// dretva za pregledavanje podatka
			final SwingWorker worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// dohvati izabranu datoteku
					FileM selected = fileModel.getFile(fileTable.convertRowIndexToModel(fileTable.getSelectedRow()));
					// sačuvaj datoteku
					File f = selected.save(null);
					// pokreni desktop
					Desktop.getDesktop().open(f);
					return null;
				}
			};

			// dohvati svojstvo stanje
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// dohvati dretvu
					SwingWorker worker = (SwingWorker) evt.getSource();
					// dohvati svojstvo stanje
					if (evt.getPropertyName().equals("state")) {
						// ukoliko je posao dretve startan
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// zaključaj dijalog
							busyUI.setLocked(true);
						}
						// ako je dretva završena
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							busyUI.setLocked(false);
							try {
								worker.get();
							} catch (Exception ex) {
								String msg = null;
								// A ModelException message is used as a translation key. For
								// "UNKNOWN_MSG" the message of its cause is appended, so that
								// exception must have a cause. An IOException, as Desktop.open
								// throws when no application can open the file, gets a fixed
								// message.
								if (ex.getCause() != null) {
									if (ex.getCause() instanceof ModelException) {
										ModelException me = (ModelException) ex.getCause();
										if (me.getMessage().equals("UNKNOWN_MSG")) {
											msg = Main.getInstance().translate(me.getMessage()) + ":\n"
													+ me.getCause().getMessage();
										} else {
											msg = Main.getInstance().translate(me.getMessage());
										}
									} else if (ex.getCause() instanceof IOException) {
										msg = Main.getInstance().translate("DESKTOP_OPEN_MSG");
									} else {
										msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n"
												+ ex.getCause().getMessage();
									}
								} else {
									// An exception without a cause, such as an interruption of
									// get(), is shown as unknown with its own message.
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
								}
								// ispiši pogrešku
								JOptionPane.showMessageDialog(DocumentDialog.this, msg,
										Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				}
			});

			// pokreni dretvu
			worker.execute();
		}
	}

	/**
	 * Otvara izabrani prilog u vanjskom uređivaču i prati njegove promjene
	 * 
	 */
	private class FileEditAction extends MnemonicAction {

		public FileEditAction(String text, ImageIcon icon, String desc, KeyStroke mnemonic) {
			super(text, icon, desc, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// dretva za editiranje podatka
			final SwingWorker<FileM, Void> worker = new SwingWorker<FileM, Void>() {
				@Override
				protected FileM doInBackground() throws Exception {
					// dohvati izabranu datoteku
					final FileM selected = fileModel
							.getFile(fileTable.convertRowIndexToModel(fileTable.getSelectedRow()));
					// sačuvaj datoteku
					File f = selected.saveTmp();
					// pokreni desktop u režimu editiranja
					try {
						// Some platforms support open but not edit, so opening is the fallback.
						// Changes are still tracked through the file watcher below.
						Desktop.getDesktop().edit(f);
					} catch (UnsupportedOperationException uoex) {
						// uređivanje nije podržano, pokreni u režimu otvaranja
						Desktop.getDesktop().open(f);
					}
					// daj datoteku na osluškivanje
					Main.getInstance().getFileWatcher().addFile(f, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							FileWatcher.Record r = (FileWatcher.Record) e.getSource();
							if (e.getActionCommand().equals("ACTION_SAVE")) {
								// ažuriraj prilog promijenjenom datotekom
								FileM fm = (FileM) r.getParam();
								try {
									fm.update(r.getFile());
								} catch (ModelException ex) {
									Main.getInstance().showException(DocumentDialog.this, ex);
								}
							} else if (e.getActionCommand().equals("ACTION_REMOVE")) {
								// makni je sa osluškivanja
								Main.getInstance().getFileWatcher().removeFile(r.getFile());
							}
						}
					}, selected, DocumentDialog.this);
					return selected;
				}
			};

			// dohvati svojstvo stanje
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// dohvati dretvu
					SwingWorker worker = (SwingWorker) evt.getSource();
					// dohvati svojstvo stanje
					if (evt.getPropertyName().equals("state")) {
						// ukoliko je posao dretve startan
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// zaključaj dijalog
							busyUI.setLocked(true);
						}
						// ako je dretva završena
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							busyUI.setLocked(false);
							try {
								final FileM m = (FileM) worker.get();
							} catch (Exception ex) {
								String msg = null;
								if (ex.getCause() != null) {
									if (ex.getCause() instanceof ModelException) {
										ModelException me = (ModelException) ex.getCause();
										if (me.getMessage().equals("UNKNOWN_MSG")) {
											msg = Main.getInstance().translate(me.getMessage()) + ":\n"
													+ me.getCause().getMessage();
										} else {
											msg = Main.getInstance().translate(me.getMessage());
										}
									} else if (ex.getCause() instanceof IOException) {
										msg = Main.getInstance().translate("DESKTOP_OPEN_MSG");
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
								}
								// ispiši pogrešku
								JOptionPane.showMessageDialog(DocumentDialog.this, msg,
										Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				}
			});

			// pokreni dretvu
			worker.execute();
		}
	}

	/**
	 * Sprema izabrani prilog na disk
	 * 
	 */
	private class FileSaveAction extends MnemonicAction {

		public FileSaveAction(String text, ImageIcon icon, String desc, KeyStroke mnemonic) {
			super(text, icon, desc, mnemonic);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// dohvati izabranu datoteku
			final FileM selected = fileModel.getFile(fileTable.convertRowIndexToModel(fileTable.getSelectedRow()));

			// otvori dijalog za odabir odredišne datoteke
			final FileDialog fd = new FileDialog(Main.getInstance().getMainFrame(),
					Main.getInstance().translate("FILE_SAVE_TITLE"), FileDialog.SAVE);
			fd.setFile(selected.getName());
			fd.setMultipleMode(false);
			fd.setVisible(true);

			// uzmi izabranu datoteku
			final File selectedFile = fd.getFiles().length > 0 ? fd.getFiles()[0] : null;

			if (selectedFile == null) {
				return;
			}

			// dretva za spremanje priloga
			final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					// sačuvaj odabir na disk
					selected.save(selectedFile);
					return null;
				}
			};

			// dohvati svojstvo stanje
			worker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// dohvati dretvu
					SwingWorker worker = (SwingWorker) evt.getSource();
					// dohvati svojstvo stanje
					if (evt.getPropertyName().equals("state")) {
						// ukoliko je posao dretve startan
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							// zaključaj dijalog
							busyUI.setLocked(true);
						}
						// ako je dretva završena
						else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							busyUI.setLocked(false);
							try {
								worker.get();
							} catch (Exception ex) {
								String msg = null;
								// Only ModelException gets a specific message here; every other
								// failure is reported as unknown with its own message.
								if (ex.getCause() != null && ex.getCause() instanceof ModelException) {
									ModelException me = (ModelException) ex.getCause();
									if (me.getMessage().equals("UNKNOWN_MSG")) {
										msg = Main.getInstance().translate(me.getMessage()) + ":\n"
												+ me.getCause().getMessage();
									} else {
										msg = Main.getInstance().translate(me.getMessage());
									}
								} else {
									msg = Main.getInstance().translate("UNKNOWN_MSG") + ":\n" + ex.getMessage();
								}
								// ispiši pogrešku
								JOptionPane.showMessageDialog(DocumentDialog.this, msg,
										Main.getInstance().translate("ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				}
			});

			// pokreni dretvu
			worker.execute();
		}
	}

	/** Akcija spremanja */
	SaveAction saveAction = new SaveAction(Main.getInstance().translate("SAVE"), IconBundle.getSmallIcon(IconType.SAVE),
			Main.getInstance().translate("SAVE_DESC"), null);
	/** Akcija uređivanja */
	EditAction editAction = new EditAction(Main.getInstance().translate("EDIT"), IconBundle.getSmallIcon(IconType.EDIT),
			Main.getInstance().translate("EDIT_DESC"), null);
	/** Akcija zatvaranja */
	CloseAction closeAction = new CloseAction(Main.getInstance().translate("CLOSE"),
			IconBundle.getSmallIcon(IconType.CLOSE), Main.getInstance().translate("CLOSE_DESC"), null);
	/** Akcija unosa datoteke */
	FileInsertAction fileInsertAction = new FileInsertAction("", IconBundle.getSmallIcon(IconType.ADD),
			Main.getInstance().translate("FILE_INSERT_DESC"), null);
	/** Akcija skeniranja dokumenta */
	FileScanAction fileScanAction = new FileScanAction("", IconBundle.getSmallIcon(IconType.SCANNER),
			Main.getInstance().translate("SCAN"), null);
	/** Akcija brisanja datoteke */
	FileDeleteAction fileDeleteAction = new FileDeleteAction("", IconBundle.getSmallIcon(IconType.DEL),
			Main.getInstance().translate("FILE_DELETE_DESC"), null);
	/** Akcija pregleda podatka */
	FileViewAction fileViewAction = new FileViewAction("", IconBundle.getSmallIcon(IconType.VIEW),
			Main.getInstance().translate("FILE_VIEW_DESC"), null);
	/** Akcija uređivanja podatka */
	FileEditAction fileEditAction = new FileEditAction("", IconBundle.getSmallIcon(IconType.EDIT),
			Main.getInstance().translate("FILE_EDIT_DESC"), null);
	/** Akcija spremanje podatka */
	FileSaveAction fileSaveAction = new FileSaveAction("", IconBundle.getSmallIcon(IconType.SAVE),
			Main.getInstance().translate("FILE_SAVE_DESC"), null);

	/**
	 * Inicijalizacija komponenti dijaloga
	 */
	@SuppressWarnings("unchecked")
	public void initComponents() {
		// kreiraj ljuskicu za spremnik
		double size[][] = { { TableLayout.FILL }, { TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
				TableLayout.FILL, 5, TableLayout.PREFERRED } };

		JPanel borderPanel = new JPanel(new TableLayout(size));
		borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// kreiraj ljuskicu za gornji panel
		double firstPanelSize[][] = {
				{ 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5,
						TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.FILL,
						5 },
				{ 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5 } };

		JPanel firstPanel = new JPanel(new TableLayout(firstPanelSize));
		firstPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		// etiketa naziva dokumenta
		JLabel titleLabel = new JLabel(
				"<html>" + Main.getInstance().translate("DOCUMENT_TITLE") + "<em style=\"color: red\">*</em> :</html>");
		firstPanel.add(titleLabel, "1,1,r,t");
		// polje za unos/ispis naziva dokumenta
		titleArea.setWrapStyleWord(true);
		titleArea.setLineWrap(true);
		// The title spans from column 3 to column 12, the fill column, so it takes the full width
		// next to its label.
		firstPanel.add(new JScrollPane(titleArea), "3,1,12,1");
		// etiketa datuma dokumenta
		JLabel dateLabel = new JLabel(Main.getInstance().translate("DOCUMENT_DATE") + ":");
		firstPanel.add(dateLabel, "1,3,r,c");
		firstPanel.add(datePicker, "3,3,f,c");
		// etiketa broja dokumenta
		JLabel numberLabel = new JLabel("<html>" + Main.getInstance().translate("DOCUMENT_NUMBER")
				+ "<em style=\"color: red\">*</em> :</html>");
		firstPanel.add(numberLabel, "5,3,r,c");
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setParseIntegerOnly(true);
		// Formatting keeps at most four integer digits. Higher digits are dropped on display, so a
		// stored 12345 would show as 2345. Parsing accepts whole numbers only.
		numberFormat.setMaximumIntegerDigits(4);
		numberField = new JFormattedTextField(numberFormat);
		numberField.setColumns(4);
		numberField.setHorizontalAlignment(JTextField.RIGHT);
		firstPanel.add(numberField, "7,3,f,c");
		// radio gumb ulaznog dokumenta
		inRadio.setActionCommand("IN");
		// New documents default to an incoming type, so the group always has a selection and
		// getSelection never returns null on save.
		inRadio.setSelected(true);
		typeGroup.add(inRadio);
		firstPanel.add(inRadio, "9,3,f,c");
		// radio gumb izlaznog dokumenta
		outRadio.setActionCommand("OUT");
		typeGroup.add(outRadio);
		firstPanel.add(outRadio, "11,3,f,c");

		borderPanel.add(firstPanel, "0,0,f,f");

		// kreiraj ljuskicu za srednji panel
		double secondPanelSize[][] = { { 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 },
				{ 5, TableLayout.FILL, 5 } };

		JPanel secondPanel = new JPanel(new TableLayout(secondPanelSize));
		secondPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		// etiketa sažetka
		JLabel summaryLabel = new JLabel(Main.getInstance().translate("DOCUMENT_SUMMARY") + ":");
		secondPanel.add(summaryLabel, "1,1,r,t");
		// polje sažetka
		keywordsArea.setWrapStyleWord(true);
		keywordsArea.setLineWrap(true);
		secondPanel.add(new JScrollPane(keywordsArea), "3,1,f,f");

		borderPanel.add(secondPanel, "0,2,f,f");

		// kreiraj ljuskicu zadnji panel
		double thirdPanelSize[][] = { { 5, TableLayout.FILL, 5 }, { 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 } };

		JPanel thirdPanel = new JPanel(new TableLayout(thirdPanelSize));
		thirdPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("TaskPane.borderColor")));
		// kreiraj model tablice priloga
		fileModel = new FileTableModel(Main.getInstance().translate("FILE_NAME"),
				Main.getInstance().translate("FILE_EXT"), Main.getInstance().translate("FILE_SIZE"));
		// kreiraj tablicu
		fileTable = new JXTable(fileModel);
		// Column 2 holds the size, matching the third header passed to the model.
		fileTable.getColumn(2).setCellRenderer(new SizeTableRenderer());
		fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events during a mouse drag are skipped; the actions are updated
				// once the selection settles.
				if (!e.getValueIsAdjusting()) {
					int count = fileTable.getSelectedRowCount();
					// Per-attachment actions need exactly one selected row. Zero rows or several
					// rows (multiple-interval selection is allowed) disable all of them. Delete is
					// additionally enabled only while the form is editable.
					switch (count) {
					case 1:
						// ako je odabran jedan zapis
						fileDeleteAction.setEnabled(editable);
						fileViewAction.setEnabled(true);
						fileEditAction.setEnabled(true);
						fileSaveAction.setEnabled(true);
						break;
					default:
						fileDeleteAction.setEnabled(false);
						fileViewAction.setEnabled(false);
						fileEditAction.setEnabled(false);
						fileSaveAction.setEnabled(false);
						break;
					}
				}
			}
		});
		fileTable.setEditable(false);
		fileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		fileTable.setColumnControlVisible(true);
		fileTable.setHighlighters(new Highlighter[] { HighlighterFactory.createSimpleStriping() });
		// Sorting by name makes view order differ from model order. This is why every lookup of
		// the selected attachment goes through convertRowIndexToModel.
		fileTable.setSortOrder(0, SortOrder.ASCENDING);
		// dodaj tablicu u ljuskicu
		thirdPanel.add(new JScrollPane(fileTable), "1,1,f,f");
		// kreiraj panel sa akcijama
		JPanel fileButtonPanel = new JPanel();
		fileButtonPanel.setLayout(new BoxLayout(fileButtonPanel, BoxLayout.X_AXIS));

		// dodaj gumb za unos datoteke
		fileInsertAction.setEnabled(true);
		fileButtonPanel.add(new JButton(fileInsertAction));
		fileButtonPanel.add(Box.createHorizontalStrut(5));

		// dodaj gumb za skeniranje dokumenta
		fileButtonPanel.add(new JButton(fileScanAction));
		fileButtonPanel.add(Box.createHorizontalStrut(5));

		// dodaj gumb za pregled datoteke
		fileViewAction.setEnabled(false);
		fileButtonPanel.add(new JButton(fileViewAction));
		fileButtonPanel.add(Box.createHorizontalStrut(5));

		// dodaj gumb za editiranje datoteke
		fileEditAction.setEnabled(false);
		fileButtonPanel.add(new JButton(fileEditAction));
		fileButtonPanel.add(Box.createHorizontalStrut(5));

		// dodaj gumb za spremanje datoteke
		fileSaveAction.setEnabled(false);
		fileButtonPanel.add(new JButton(fileSaveAction));
		fileButtonPanel.add(Box.createHorizontalStrut(5));

		// dodaj gumb za brisanje datoteke
		fileDeleteAction.setEnabled(false);
		fileButtonPanel.add(new JButton(fileDeleteAction));
		fileButtonPanel.add(Box.createHorizontalGlue());

		thirdPanel.add(fileButtonPanel, "1,3,f,c");

		borderPanel.add(thirdPanel, "0,4,f,f");

		// kreiraj panel sa gumbima
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		// dodaj lijevi gumb (spremanje/uređivanje)
		actionButton = new JButton(saveAction);
		buttonPanel.add(actionButton);
		// dodaj razmak
		buttonPanel.add(Box.createHorizontalGlue());
		// dodaj gumb zatvori
		buttonPanel.add(new JButton(closeAction));

		borderPanel.add(buttonPanel, "0,6,f,f");

		// kreiraj i dodaj UI za blokiranje obrasca
		busyUI = new BusyPainterUI();
		busyUI.setLockedCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// The layer wraps the whole form, so locking busyUI blocks input to every field and button
		// at once.
		JXLayer<JComponent> layer = new JXLayer<JComponent>(borderPanel);
		layer.setUI(busyUI);

		setLayout(new BorderLayout());
		add(layer, BorderLayout.CENTER);
	}

	/**
	 * Dohvati dokument
	 * 
	 * @return Dokument
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Postavljanje uređivanja
	 * 
	 * @param editable
	 *            Uređivanje ili ne
	 */
	public void setEditable(boolean editable) {

		// This must run after initComponents, because it uses actionButton, numberField and
		// fileTable, and it needs a non-null document for the title.
		this.editable = editable;

		// promijeni naslov dijaloga
		setTitle(String.format("%1$s: %2$s",
				Main.getInstance().translate(editable ? "DIALOG_DOCUMENT_EDIT" : "DIALOG_DOCUMENT_VIEW"),
				document.getTitle()));

		// postavi ikonu dijaloga
		setIconImage(IconBundle.getSmallIcon(editable ? IconType.EDIT : IconType.VIEW).getImage());

		titleArea.setEditable(editable);
		datePicker.setEditable(editable);
		numberField.setEditable(editable);
		inRadio.setEnabled(editable);
		outRadio.setEnabled(editable);
		keywordsArea.setEditable(editable);

		fileInsertAction.setEnabled(editable);
		fileScanAction.setEnabled(editable);
		// Viewing, editing in an external program and saving to disk are allowed in view mode too.
		// Only insert, scan and delete follow the editable flag.
		fileViewAction.setEnabled(fileTable.getSelectedRowCount() > 0);
		fileEditAction.setEnabled(fileTable.getSelectedRowCount() > 0);
		fileSaveAction.setEnabled(fileTable.getSelectedRowCount() > 0);
		fileDeleteAction.setEnabled(editable && fileTable.getSelectedRowCount() > 0);

		actionButton.setAction(editable ? saveAction : editAction);
	}

	/**
	 * Uređuje se?
	 * 
	 * @return Ukoliko da
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Konstruktor klase
	 * 
	 * Ukoliko je document=null tada se radi o unosu novog zapisa.
	 * 
	 * @param owner
	 *            Roditeljski prozor
	 * @param caze
	 *            Predmet kojem dokument pripada
	 * @param document
	 *            Dokument za prikaz/uređivanje/unos
	 * @param editable
	 *            Ukoliko je true tada se dijalog otvara u uređivačkom stanju
	 */
	public DocumentDialog(Window owner, Case caze, Document document, boolean editable) {
		// pozovi konstruktor roditelja
		super(owner);

		this.caze = caze;
		// A null document is replaced by a new Document. From here on, id 0 means a record not yet
		// in the database, and a positive id means an existing one. Both the save worker and the
		// number suggestion branch on this.
		this.document = (document != null) ? document : new Document();

		// postavi modalnost dijaloga
		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

		// Closing through the window frame does nothing by default. windowClosing routes it
		// through closeAction, which ignores the request while busyUI is locked, so the dialog
		// cannot vanish while a worker is running.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// definiraj dimenzije dijaloga
		Dimension dim = new Dimension(730, 590);
		// postavi lokaciju dijaloga
		setLocation(owner.getBounds().x + (owner.getSize().width - dim.width) / 2,
				owner.getBounds().y + (owner.getSize().height - dim.height) / 2);
		// postavi dimenzije dijaloga
		setSize(dim);

		// inicijaliziraj komponente
		initComponents();

		// poveži escape tipku sa zatvaranjem dijaloga
		KeyStroke closeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Escape goes through the same closeAction, so it is also ignored while busyUI is locked.
		getRootPane().registerKeyboardAction(closeAction, closeKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeAction.actionPerformed(new ActionEvent(DocumentDialog.this, ActionEvent.ACTION_PERFORMED, null));
			}

			@Override
			public void windowOpened(WindowEvent e) {

				// dretva za dohvat zadnjeg broja dokumenta
				SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

					@Override
					protected Void doInBackground() throws Exception {
						// Only a new document gets a suggested number, which is the case's highest
						// document number plus one (a maximum of 41 suggests 42). The form stays
						// locked while the query runs.
						if (DocumentDialog.this.document.getId() == 0) {
							// dohvati maksimalan broj dokumenta
							final int number = DocumentDialog.this.caze.selectMaxDocumentNumber();
							// predloži sljedeći slobodan broj
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									numberField.setValue(number + 1);
								}
							});
						}
						return null;
					}

				};

				worker.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// This listener does not filter by property name. Progress events carry
						// Integer values, which never equal a StateValue and are ignored.
						if (evt.getNewValue().equals(SwingWorker.StateValue.STARTED)) {
							busyUI.setLocked(true);
						} else if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
							busyUI.setLocked(false);
							try {
								((SwingWorker) evt.getSource()).get();
							} catch (Exception ex) {
								Main.getInstance().showException(DocumentDialog.this, ex);
							}
						}
					}
				});

				worker.execute();
			}
		});

		// ako je dokument novo kreirani tada se radi o unosu
		if (this.document.getId() == 0) {
			// postavi naslov
			setTitle(Main.getInstance().translate("DIALOG_DOCUMENT_NEW"));
			// postavi ikonu dijaloga
			setIconImage(IconBundle.getSmallIcon(IconType.NEW).getImage());
		}
		// inače je u pitanju uređivanje/pregledavanje podataka
		else {
			// postavi vrijednosti polja za dokument
			titleArea.setText(document.getTitle());
			datePicker.setDate(document.getDate());
			numberField.setValue(document.getNumber());
			if (document.getType().equals("IN")) {
				inRadio.setSelected(true);
			} else {
				outRadio.setSelected(true);
			}
			keywordsArea.setText(document.getSummary());

			// ukoliko prilozi dokumenta nisu učitani, dohvati ih
			if (document.getFiles() == null || document.getFiles().size() == 0) {
				try {
					document.setFiles(FileM.selectByDocumentId(document.getId()));
				} catch (Exception ex) {
					ex.printStackTrace();
					Main.getInstance().showException(this, ex);
				}
			}

			// učitaj priloge sa liste
			if (document.getFiles() != null) {
				for (FileM file : document.getFiles()) {
					fileModel.addFile(file);
				}
			}

			// postavi stanje obrasca (predstavi ili uredi)
			setEditable(editable);
		}

		// dodaj osluškivač modela podataka
		this.document.addPropertyChangeListener(this);

	}

	/**
	 * Notificira dijalog o promjeni liste
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// Ukoliko se promijenila lista priloga
		if (evt.getSource() == document && evt.getPropertyName().equals("files")
				&& (evt instanceof IndexedPropertyChangeEvent)) {
			final IndexedPropertyChangeEvent ievt = (IndexedPropertyChangeEvent) evt;

			if (ievt.getNewValue() != null) {
				// obavezno invokaj kasnije u EDT dijelu
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						fileModel.addFile((FileM) ievt.getNewValue());
					}
				});

			} else {
				// obavezno invokaj kasnije u EDT dijelu
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						fileModel.removeFile((FileM) ievt.getOldValue());
					}
				});

			}
		}
	}

}
