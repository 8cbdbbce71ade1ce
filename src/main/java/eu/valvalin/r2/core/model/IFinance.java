/*
 * Contract for a money entry: an int amount with its Currency, a date, a title and a comment, each
 * with a getter and a setter.
 */
package eu.valvalin.r2.core.model;

import java.util.Date;

public interface IFinance {

    public int getAmount();

    public void setAmount(int v);

    public Currency getCurrency();

    public void setCurrency(Currency v);

    public Date getDate();

    public void setDate(Date v);

    public String getTitle();

    public void setTitle(String v);

    public String getComment();

    public void setComment(String v);
}
