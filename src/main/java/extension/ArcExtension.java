package extension;

/**
 * Extension of an embedding app; the configuration in force hands none.
 */
public interface ArcExtension
{
}
