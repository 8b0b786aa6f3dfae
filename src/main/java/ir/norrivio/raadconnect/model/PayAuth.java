/*
 * Mutable holder for one payment record's identifier, status, amount, invoice and trace numbers.
 */
package ir.norrivio.raadconnect.model;

public class PayAuth {
    public String guid;
    public int status;
    public long amount;
    public long invoiceNumber;
    public long traceNumber;
}
