/*
 * Turns one item value into the oracle.sql Datum its column's SQL type needs. A Datum passes
 * through and null becomes an empty RAW; otherwise the column type picks NUMBER, CHAR, DATE or
 * TIMESTAMP, wrapping a byte[] as already-encoded bytes and converting other objects first,
 * date-like ones through toTimestamp. Driver and parse failures become RSIException naming the
 * column.
 */
package oracle.rsi.internal;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import oracle.rsi.RSIException;
import oracle.rsi.internal.Metadata.ColumnMetadata;
import oracle.rsi.internal.Metadata.NLSContext;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;

/**
 * Converts the values of supplied items to the driver's Datum of their
 * column's type.
 */
final class TypeConverter
{
    private TypeConverter()
    {
    }

    /**
     * Returns the value as a Datum of the column's type: a Datum as it is, a
     * null value as a Datum with no bytes.
     *
     * @param jdbcCharsetId the Oracle character set id of character values
     *        (873 is AL32UTF8); national character values are AL16UTF16
     */
    static Datum toDatum(ColumnMetadata column, Object value, NLSContext nlsContext, int jdbcCharsetId)
    {
        if (value instanceof Datum)
            return (Datum) value;

        if (value == null)
            return new RAW(new byte[0]);

        // A byte[] goes to the byte-array constructor of the chosen Datum, so it must already be
        // in that type's internal form.
        boolean isBytes = value instanceof byte[];
        try
        {
            switch (column.getSQLType())
            {
                case NUMBER:
                case FLOAT:
                    if (isBytes)
                        return new NUMBER((byte[]) value);
                    // A String is parsed as BigDecimal, so "12.50" keeps scale 2 and "abc" throws
                    // NumberFormatException, which the handler below catches.
                    return new NUMBER(value instanceof String ? new BigDecimal((String) value) : value);

                case VARCHAR2:
                case CHAR:
                case NVARCHAR:
                case NCHAR:
                    // Charset form 2 selects AL16UTF16 and any other form uses jdbcCharsetId;
                    // non-byte values go through toString(), so an Integer 7 is stored as the text
                    // "7".
                    CharacterSet charset = CharacterSet.make(column.getCharsetForm() == 2 ? CharacterSet.AL16UTF16_CHARSET
                                                                                          : jdbcCharsetId);
                    return isBytes ? new CHAR((byte[]) value, charset) : new CHAR(value.toString(), charset);

                case DATE:
                    return isBytes ? new DATE((byte[]) value) : new DATE(toTimestamp(value));

                case TIMESTAMP:
                    return isBytes ? new TIMESTAMP((byte[]) value) : new TIMESTAMP(toTimestamp(value));

                default:
                    throw new RSIException("Unsupported column type " + column.getSQLType() + " of " + column.getName());
            }
        }
        catch (SQLException | NumberFormatException e)
        {
            throw new RSIException("Cannot convert the value of " + column.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Timestamp is tested before java.util.Date because it extends it; LocalDate becomes midnight
     * of that day, and both local types are read in the JVM's default zone by Timestamp.valueOf.
     */
    private static Timestamp toTimestamp(Object value)
    {
        if (value instanceof Timestamp)
            return (Timestamp) value;
        if (value instanceof java.util.Date)
            return new Timestamp(((java.util.Date) value).getTime());
        if (value instanceof LocalDateTime)
            return Timestamp.valueOf((LocalDateTime) value);
        if (value instanceof LocalDate)
            return Timestamp.valueOf(((LocalDate) value).atStartOfDay());

        // This RSIException, like the one for unsupported types, is not caught by toDatum's
        // handler, which takes only SQLException and NumberFormatException.
        throw new RSIException("Cannot convert a " + value.getClass().getName() + " to a date");
    }
}
