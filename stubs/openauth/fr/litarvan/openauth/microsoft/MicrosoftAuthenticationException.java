/*
 * Stand-in for OpenAuth's exception (the library is served by no registry here; see README): a
 * checked exception that carries the IOException of a failed request as its cause, unchanged.
 */
package fr.litarvan.openauth.microsoft;

public class MicrosoftAuthenticationException extends Exception {
  private static final long serialVersionUID = 1L;

  public MicrosoftAuthenticationException(Throwable cause) {
    super(cause);
  }
}
