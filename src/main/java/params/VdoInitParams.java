package params;

/**
 * What a load asks for: the source and how it plays.
 */
public class VdoInitParams {
}
