/*
 * Generic envelope whose only field wraps a WebResult; result stays null until assigned.
 */
package ir.norrivio.raadconnect.model;

public class WebResponse<T> {
    public WebResult<T> result;

}
