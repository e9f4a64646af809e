package unnamed;

/**
 * Type of the extra argument of constructors that reach a private one; callers pass null.
 */
public interface AccessTag
{
}
