package oracle.rsi;

/**
 * Unchecked exception thrown by the ingestion library.
 */
public class RSIException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public RSIException(String message)
    {
        super(message);
    }
}
