/*
 * Carries one page of records with its page number, page size and overall total. The shorter
 * constructors pass page 1, limit 100 and total 0 on to the full one, and the no-argument form
 * starts with an empty ArrayList.
 */
package eu.valvalin.r2.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of records together with its paging information.
 */
public class Resultset<T> {

    private int page = 1, limit = 100, total = 0;
    private List<T> records = null;

    public Resultset() {
        this(new ArrayList<T>(), 1, 100, 0);
    }

    public Resultset(List<T> records) {
        this(records, 1, 100, 0);
    }
    
    public Resultset(List<T> records, int page) {
        this(records, page, 100, 0);
    }

    public Resultset(List<T> records, int page, int limit) {
        this(records, page, limit, 0);
    }

    /**
     * Values are stored as passed, with no range checks; the list is kept as the same reference.
     */
    public Resultset(List<T> records, int page, int limit, int total) {
        this.records = records;
        this.page = page;
        this.limit = limit;
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public int getLimit() {
        return limit;
    }

    public int getTotal() {
        return total;
    }

    public List<T> getRecords() {
        return records;
    }

}
