// Stand-in for the Outlook COM bridge (no registry serves it): walks the items a collection found.
package com.moyosoft.connector.ms.outlook.item;

import java.util.Iterator;

public class ItemsIterator {
    private final Iterator<OutlookItem> items;

    ItemsIterator(Iterator<OutlookItem> items) { this.items = items; }

    public boolean hasNext() { return items.hasNext(); }

    public OutlookItem nextItem() { return items.next(); }
}
