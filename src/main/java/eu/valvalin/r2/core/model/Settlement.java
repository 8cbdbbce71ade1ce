/*
 * Holds settlement terms, an amount, a type among lump, hourly and case, an optional limit, an
 * overtime value and a currency, persisted through SQL map statements. The currency is kept both
 * as an id and as an optional attached Currency object, and getCurrencyId prefers the object.
 * Setters fire property changes, and update applies new values to the fields only after the
 * database write succeeds.
 */
package eu.valvalin.r2.core.model;

import eu.valvalin.r2.core.model.exception.ModelException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Settlement extends Model {

	public static final String AMOUNT			= "amount";
	public static final String TYPE				= "type";
	public static final String LIMITED			= "limited";
	public static final String LIMIT			= "limit";
	public static final String CURRENCY_ID 		= "currencyId";
	public static final String CURRENCY 		= "currency";
	public static final String OVERTIME			= "overtime";

	/**
	 * Allowed values for type; setType itself does not check them.
	 */
	public static final String TYPE_LUMP		= "LUMP";
	public static final String TYPE_HOURLY		= "HOURLY";
	public static final String TYPE_CASE		= "CASE";

	private static Log log = LogFactory.getLog(Settlement.class);

	private int amount				= 0;
	/**
	 * New instances start as hourly, with every number 0 and no limit.
	 */
	private String type				= TYPE_HOURLY;
	private boolean limited			= false;
	private int limit				= 0;
	private int currencyId			= 0;
	private Currency currency		= null;
	private int overtime			= 0;

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		int old = this.amount;
		this.amount = amount;
		this.firePropertyChange(AMOUNT, old, this.amount);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		String old = this.type;
		this.type = type;
		this.firePropertyChange(TYPE, old, this.type);
	}

	public boolean isLimited() {
		return limited;
	}

	public void setLimited(boolean limited) {
		boolean old = this.limited;
		this.limited = limited;
		this.firePropertyChange(LIMITED, old, this.limited);
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		int old = this.limit;
		this.limit = limit;
		this.firePropertyChange(LIMIT, old, this.limit);
	}

	public int getCurrencyId() {
		// An attached currency wins: currencyId 3 with a Currency of id 5 returns 5.
		if (currency != null) {
			return currency.getId();
		}
		return currencyId;
	}

	public void setCurrencyId(int currencyId) {
		int old = this.currencyId;
		this.currencyId = currencyId;
		this.firePropertyChange(CURRENCY_ID, old, this.currencyId);
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		Currency old = this.currency;
		this.currency = currency;
		// Clearing the currency also resets the id to 0, so getCurrencyId does not return a stale
		// id; the currencyId event fires before the currency event.
		if (this.currency == null) {
			this.setCurrencyId(0);
		}
		this.firePropertyChange(CURRENCY, old, this.currency);
	}

	public int getOvertime() {
		return overtime;
	}

	public void setOvertime(int overtime) {
		int old = this.overtime;
		this.overtime = overtime;
		this.firePropertyChange(OVERTIME, old, this.overtime);
	}

	/**
	 * Returns the statement's result cast to Settlement, so the insert mapping must produce a
	 * Settlement object or the cast throws ClassCastException.
	 */
	public static Settlement insert (String type, int amount, int currencyId, boolean limited, int limit, int overtime) throws ModelException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type",				type);
			params.put("amount",			amount);
			params.put("currencyId",		currencyId);
			params.put("limited",			limited);
			params.put("limit",				limit);
			params.put("overtime",			overtime);

			Object result = getSqlMapClient().queryForObject("Settlement.insert", params);

			return (Settlement) result;
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	public void update (String type, int amount, int currencyId, boolean limited, int limit, int overtime) throws ModelException {
		// Logs the new amount at debug level before writing.
		log.debug(amount);
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("type",			type);
			params.put("amount",		amount);
			params.put("currencyId",	currencyId);
			params.put("limited",		limited);
			params.put("limit",			limit);
			params.put("overtime",		overtime);
			// The id selects the row that gets the new values.
			params.put("id",			getId());

			// Fields change only after the update succeeds. An attached Currency with a different
			// id is detached first, so getCurrencyId returns the new currencyId.
			getSqlMapClient().update("Settlement.update", params);
			this.setType(type);
			this.setAmount(amount);
			if (this.currency != null && this.currency.getId() != currencyId) {
				this.setCurrency(null);
			}
			// When the currency stays attached its id already equals currencyId, so getCurrencyId
			// gives the same value either way.
			this.setCurrencyId(currencyId);
			this.setLimited(limited);
			this.setLimit(limit);
			this.setOvertime(overtime);

		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}

	@Override
	public void delete () throws ModelException {
		try {
			getSqlMapClient().delete("Settlement.delete", getId());
		} catch (SQLException ex) {
			ModelException me = ModelException.create(ex);
			if (me == null) {
				me = new ModelException("UNKNOWN_MSG", ex);
			}
			throw me;
		}
	}
}
