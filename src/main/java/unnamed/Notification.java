/*
 * Carries one observer event: a numeric status code, or a text payload under code 3.
 */
package unnamed;

public final class Notification
{
  public int code = 0;
  public Object payload = null;

  public Notification()
  {
    code = 0;
    payload = null;
  }

  public Notification(int code)
  {
    this.code = code;
    payload = null;
  }

  public Notification(Object payload)
  {
    code = 3;
    this.payload = payload;
  }
}
