package unnamed;

/**
 * Abstract base class for an input source; {@code name} is shared by all instances.
 */
public abstract class InputSource
{
  protected static String name = null;

  public abstract boolean isReady();

  public abstract boolean acceptChar(char c);

  public abstract void resetInput();

  public abstract String readInput();
}
