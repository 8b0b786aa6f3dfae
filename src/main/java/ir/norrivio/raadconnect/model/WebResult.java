/*
 * Carries a status code, typed payload and message; statusCode starts at -1 until set.
 */
package ir.norrivio.raadconnect.model;

public class WebResult<T> {
    public int statusCode=-1;
    public T data;
    public String message;
}
