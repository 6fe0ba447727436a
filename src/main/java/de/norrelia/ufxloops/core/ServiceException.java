/*
 * Checked exception that carries a BillingResult built from a code and a message. The message also
 * becomes the exception message, and getError returns the result. The public constructors both
 * pass through the private two-argument one.
 */
package de.norrelia.ufxloops.core;

@SuppressWarnings("serial")
public final class ServiceException extends Exception
{
  BillingResult error;

  public ServiceException(final int code, final String message)
  {
    this(new BillingResult(code, message));
  }

  public ServiceException(final int code, final String message, final Exception e)
  {
    this(new BillingResult(code, message), e);
  }

  private ServiceException(final BillingResult error)
  {
    this(error, null);
  }

  private ServiceException(final BillingResult error, final Exception e)
  {
    super(error.message, e);
    this.error = error;
  }

  public BillingResult getError()
  {
    return error;
  }
}
