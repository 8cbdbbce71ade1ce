package eu.valvalin.r2.core.dnd;

/**
 * Interfejs do łapania o odpowiednim zdarzeniu wyniku chwycenia i odpuszczenia dowolnego elementu w <code>GridList</code>
 *
 */
public interface Reorderable {

    /**
     * Metoda wywoływana przy zmianie kolejności komponentów w <code>GridList</code>
     * @param fromIndex indeks elementu chwytanego
     * @param toInsertionPoint wstawiany indeks
     */
    void reorder (int fromIndex, int toInsertionPoint);
}
