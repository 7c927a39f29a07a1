/*
 * Describes partitioned tables by hand as Metadata.Table objects, each with a partition kind, key
 * columns and partitions whose bounds or value lists are encoded bytes, and some with an interval
 * or sub-partitioning added. It then asks PartitionManager which partition a row falls in. Every
 * lookup goes through compute(), which builds a fresh Metadata, NLSContext and manager over the
 * fixed COLUMNS list, so row values follow the order ID, NAME, DAY, CITY. The tests expect null
 * for a table with no partitioning and for rows of interval partitions not yet created, and an
 * RSIException for rows no partition can hold.
 */
package oracle.rsi.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import oracle.jdbc.OracleType;
import oracle.rsi.RSIException;
import oracle.rsi.internal.Metadata.ColumnMetadata;
import oracle.rsi.internal.Metadata.NLSContext;
import oracle.rsi.internal.Metadata.PartitionType;
import oracle.rsi.internal.Metadata.Table;
import oracle.rsi.internal.Metadata.TableCompositePartition;
import oracle.rsi.internal.Metadata.TablePartitionInfo;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.NUMBER;

/**
 * Builds table metadata as a caller would and computes the partitions of rows.
 */
public class PartitionManagerTest
{
    private static final int AL32UTF8 = 873;
    private static final ColumnMetadata ID = new ColumnMetadata("ID", OracleType.NUMBER, 1);
    private static final ColumnMetadata NAME = new ColumnMetadata("NAME", OracleType.VARCHAR2, 1);
    private static final ColumnMetadata DAY = new ColumnMetadata("DAY", OracleType.DATE, 1);
    /** An NCHAR column as Oracle's dictionary describes it: CHAR of the national character set */
    private static final ColumnMetadata CITY = new ColumnMetadata("CITY", OracleType.CHAR, 2);
    /**
     * The order of this list fixes each value's place in a row array as ID, NAME, DAY, CITY, so
     * CITY values go fourth in the calls to compute.
     */
    private static final List<ColumnMetadata> COLUMNS = Arrays.asList(ID, NAME, DAY, CITY);

    private static Datum chars(String s) throws Exception
    {
        return new CHAR(s, CharacterSet.make(AL32UTF8));
    }

    private static Datum nchars(String s) throws Exception
    {
        // Bounds on CITY are built in AL16UTF16, so the list tests show that a plain String key is
        // matched against bytes of that character set.
        return new CHAR(s, CharacterSet.make(CharacterSet.AL16UTF16_CHARSET));
    }

    private static Datum date(String s)
    {
        // Timestamp.valueOf needs a time part, so each date is midnight of that day.
        return new DATE(Timestamp.valueOf(s + " 00:00:00"));
    }

    /** A high bound or value list as Oracle stores it; null is MAXVALUE */
    private static byte[] bound(Datum... values)
    {
        // Each value is written as one length byte followed by its bytes, and a null is the single
        // byte 0xFF, standing for MAXVALUE; bound(new NUMBER(20), null) thus gives the NUMBER's
        // length, its bytes, then 0xFF.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Datum value : values)
        {
            if (value == null)
            {
                out.write(0xFF);
            }
            else
            {
                out.write(value.shareBytes().length);
                out.writeBytes(value.shareBytes());
            }
        }
        return out.toByteArray();
    }

    private static TablePartitionInfo partition(String name, int num, byte[] bound)
    {
        return new TablePartitionInfo(name, num, bound, false, true);
    }

    /**
     * Differs from partition only in passing false as the last flag; the tests give it to the SYS_
     * partitions lying above the declared ones in interval tables.
     */
    private static TablePartitionInfo derived(String name, int num, byte[] bound)
    {
        return new TablePartitionInfo(name, num, bound, false, false);
    }

    private static String compute(Table table, Object... row)
    {
        // A new manager per call means no state carries from one lookup to the next, so the
        // repeated-lookup checks compare independent computations.
        return new PartitionManager(new Metadata(table, new NLSContext()), COLUMNS, AL32UTF8).computePartition(row);
    }

    private static Object[] row(Object id, Object name, Object day)
    {
        return new Object[] {id, name, day};
    }

    @Test
    public void notPartitionedTableHasNoPartition()
    {
        // A Table with no partitioning yields null for any row.
        assertNull(compute(new Table(), 1, "A", null));
    }

    @Test
    public void rangeOnTwoKeysWithMaxValue() throws Exception
    {
        Table table = new Table(PartitionType.RANGE, Arrays.asList(ID, NAME), Arrays.asList(
                partition("P1", 1, bound(new NUMBER(10), chars("M"))),
                partition("P2", 2, bound(new NUMBER(20), null)),
                partition("P3", 3, bound(null, null))));

        // Keys compare column by column, ID first: (5, Z) goes to P1 because 5 < 10 whatever the
        // NAME, and (10, A) does too because ID ties and A < M; (10, M) equals P1's bound, which
        // is exclusive.
        assertEquals("P1", compute(table, 5, "Z", null));
        assertEquals("P1", compute(table, 10, "A", null));
        assertEquals("P2", compute(table, 10, "M", null), "a key equal to a bound goes to the next partition");
        // (20, A) ties on ID with P2's bound and A is below MAXVALUE, so it lands in P2; 25 passes
        // both numeric bounds and lands in P3, whose bound is all MAXVALUE.
        assertEquals("P2", compute(table, 20, "A", null));
        assertEquals("P3", compute(table, 25, "A", null));

        // computePartition also takes a map from column name to value; only the key columns are
        // given here, and 15 falls below P2's bound of 20.
        Map<String, Object> item = new HashMap<>();
        item.put("ID", 15);
        item.put("NAME", "A");
        assertEquals("P2", new PartitionManager(new Metadata(table, new NLSContext()), COLUMNS, AL32UTF8).computePartition(item));

        Table bounded = new Table(PartitionType.RANGE, Arrays.asList(ID), Arrays.asList(partition("P1", 1, bound(new NUMBER(10)))));
        // With no MAXVALUE partition, an ID of 10 is not below the only bound, so no partition
        // holds it.
        assertThrows(RSIException.class, () -> compute(bounded, 10, null, null));
    }

    @Test
    public void listWithAndWithoutDefault() throws Exception
    {
        // Mutable so that a DEFAULT partition can be appended for the second table.
        List<TablePartitionInfo> partitions = new ArrayList<>(Arrays.asList(
                partition("P_EAST", 1, bound(chars("NY"), chars("BOS"))),
                partition("P_WEST", 2, bound(chars("SF")))));
        Table withoutDefault = new Table(PartitionType.LIST, Arrays.asList(NAME), partitions);
        assertEquals("P_EAST", compute(withoutDefault, 1, "BOS", null));
        assertEquals("P_WEST", compute(withoutDefault, 1, "SF", null));
        assertThrows(RSIException.class, () -> compute(withoutDefault, 1, "LA", null));

        // True as the fourth argument with an empty value list makes P_OTHER catch values that no
        // list names, while NY still finds its own list.
        partitions.add(new TablePartitionInfo("P_OTHER", 3, new byte[0], true, true));
        Table withDefault = new Table(PartitionType.LIST, Arrays.asList(NAME), partitions);
        assertEquals("P_OTHER", compute(withDefault, 1, "LA", null));
        assertEquals("P_EAST", compute(withDefault, 1, "NY", null));
    }

    @Test
    public void hashSpreadsKeysAndKeepsEachKeyInOnePartition()
    {
        Table table = new Table(PartitionType.HASH, Arrays.asList(ID), Arrays.asList(
                partition("H1", 1, null), partition("H2", 2, null), partition("H3", 3, null), partition("H4", 4, null)));
        Set<String> used = new HashSet<>();
        // Each of 40 IDs is looked up twice and must land in the same partition both times; across
        // them at least three of the four partitions must be used, and no name outside them.
        for (int id = 0; id < 40; id++)
        {
            String first = compute(table, id, null, null);
            assertEquals(first, compute(table, id, null, null));
            used.add(first);
        }
        assertTrue(used.size() > 2, "40 keys over 4 partitions used " + used);
        assertTrue(Arrays.asList("H1", "H2", "H3", "H4").containsAll(used));

        Table national = new Table(PartitionType.HASH, Arrays.asList(CITY), Arrays.asList(
                partition("H1", 1, null), partition("H2", 2, null), partition("H3", 3, null), partition("H4", 4, null)));
        for (int i = 0; i < 8; i++)
        {
            // The same CITY value with or without trailing blanks must hash to one partition; ID 1
            // is the row's first value and CITY its fourth.
            assertEquals(compute(national, 1, null, null, "K" + i), compute(national, 1, null, null, "K" + i + "   "),
                    "blank padding of a national character key");
        }
    }

    @Test
    public void intervalOnNumber()
    {
        Table table = new Table(PartitionType.RANGE, Arrays.asList(ID), Arrays.asList(
                partition("P1", 1, bound(new NUMBER(100))),
                derived("SYS_P2", 2, bound(new NUMBER(200))),
                derived("SYS_P4", 4, bound(new NUMBER(400)))));
        // An interval of 100 above P1's bound of 100: partition number n covers 100 + (n - 2) *
        // 100 up to 100 + (n - 1) * 100, so 100 and 199 fall in number 2, 350 in number 4, and 250
        // in number 3, which is not in the list.
        table.setInterval(2, new NUMBER(100).shareBytes());

        assertEquals("P1", compute(table, 50, null, null));
        assertEquals("SYS_P2", compute(table, 100, null, null));
        assertEquals("SYS_P2", compute(table, 199, null, null));
        assertEquals("SYS_P4", compute(table, 350, null, null));
        assertNull(compute(table, 250, null, null), "the partition of 200 to 300 does not exist yet");
        // 100 + 100 * 1048576 would need partition number 1048578, beyond what the manager
        // accepts, so it throws rather than returning null.
        assertThrows(RSIException.class, () -> compute(table, 100L + 100L * 1048576L, null, null));
    }

    @Test
    public void intervalOnDateByDayToSecond()
    {
        Table table = new Table(PartitionType.RANGE, Arrays.asList(DAY), Arrays.asList(
                partition("P_2023", 1, bound(date("2024-01-01"))),
                derived("SYS_P4", 4, bound(date("2024-01-04")))));
        // P_2023 ends at 2024-01-01 and SYS_P4, number 4, ends at 2024-01-04, so each interval
        // partition spans one day: noon on 2024-01-03 is in number 4, noon on 2024-01-02 is in the
        // missing number 3, and the last second of 2023 is in P_2023.
        table.setInterval(183, new NUMBER(86400).shareBytes());

        assertEquals("P_2023", compute(table, 1, null, Timestamp.valueOf("2023-12-31 23:59:59")));
        assertEquals("SYS_P4", compute(table, 1, null, Timestamp.valueOf("2024-01-03 12:00:00")));
        assertNull(compute(table, 1, null, Timestamp.valueOf("2024-01-02 12:00:00")));
    }

    @Test
    public void intervalOnDateByYearToMonth()
    {
        Table table = new Table(PartitionType.RANGE, Arrays.asList(DAY), Arrays.asList(
                partition("P_2023", 1, bound(date("2024-01-01"))),
                derived("SYS_P2", 2, bound(date("2024-02-01"))),
                derived("SYS_P4", 4, bound(date("2024-04-01")))));
        // Here the bounds step by a month from 2024-01-01, so 2024-01-20 is in number 2, ending
        // 2024-02-01, and 2024-03-10 is in number 4, ending 2024-04-01; a LocalDate is accepted as
        // well as a Timestamp.
        table.setInterval(182, new NUMBER(1).shareBytes());

        assertEquals("SYS_P2", compute(table, 1, null, java.time.LocalDate.of(2024, 1, 20)));
        assertEquals("SYS_P4", compute(table, 1, null, java.time.LocalDate.of(2024, 3, 10)));
    }

    @Test
    public void compositeRangeHash() throws Exception
    {
        List<TablePartitionInfo> p1 = Arrays.asList(partition("P1_S1", 1, null), partition("P1_S2", 2, null),
                partition("P1_S3", 3, null), partition("P1_S4", 4, null));
        List<TablePartitionInfo> p2 = Arrays.asList(partition("P2_S1", 1, null), partition("P2_S2", 2, null));
        // The cast makes bound() receive one null element, a single MAXVALUE, rather than a null
        // array, which its loop could not iterate.
        Table table = new Table(PartitionType.RANGE, Arrays.asList(ID), Arrays.asList(
                new TableCompositePartition("P1", 1, bound(new NUMBER(100)), false, true, p1),
                new TableCompositePartition("P2", 2, bound((Datum) null), false, true, p2)));
        // Rows are sub-partitioned by a hash of NAME over each partition's own list, four in P1
        // and two in P2.
        table.setSubpartitioning(PartitionType.HASH, Arrays.asList(NAME), new ArrayList<>(), 0);

        Set<String> used = new HashSet<>();
        // IDs 50 and 99 both fall in P1, so equal answers for each NAME show that only NAME picks
        // the sub-partition; 150 lands among P2's.
        for (int i = 0; i < 20; i++)
        {
            String p1Name = compute(table, 50, "N" + i, null);
            assertTrue(p1Name.startsWith("P1_S"), p1Name);
            assertEquals(p1Name, compute(table, 99, "N" + i, null));
            used.add(p1Name);
            assertTrue(compute(table, 150, "N" + i, null).startsWith("P2_S"));
        }
        assertTrue(used.size() > 1);

        Table listHash = new Table(PartitionType.LIST, Arrays.asList(CITY), Arrays.asList(
                new TableCompositePartition("P_EAST", 1, bound(nchars("NY"), nchars("BOS")), false, true,
                        Arrays.asList(partition("P_EAST_S1", 1, null), partition("P_EAST_S2", 2, null))),
                new TableCompositePartition("P_WEST", 2, bound(nchars("SF"), nchars("LA")), false, true,
                        Arrays.asList(partition("P_WEST_S1", 1, null), partition("P_WEST_S2", 2, null))),
                new TableCompositePartition("P_OTHER", 3, new byte[0], true, true,
                        Arrays.asList(partition("P_OTHER_S1", 1, null), partition("P_OTHER_S2", 2, null)))));
        // CITY picks the list partition and a hash of ID picks the sub-partition; the CHI row
        // falls to the DEFAULT partition's sub-partitions.
        listHash.setSubpartitioning(PartitionType.HASH, Arrays.asList(ID), new ArrayList<>(), 0);
        assertTrue(compute(listHash, 1, null, null, "NY").startsWith("P_EAST_S"), "an AL16UTF16 bound matches its key");
        assertTrue(compute(listHash, 1, null, null, "LA").startsWith("P_WEST_S"));
        assertTrue(compute(listHash, 1, null, null, "CHI").startsWith("P_OTHER_S"), "the DEFAULT partition");
    }

    @Test
    public void intervalWithSubpartitionTemplate() throws Exception
    {
        List<TablePartitionInfo> template = Arrays.asList(partition("A", 1, bound(chars("A"))), partition("B", 2, bound(chars("B"))));
        Table table = new Table(PartitionType.RANGE, Arrays.asList(ID), Arrays.asList(
                new TableCompositePartition("P1", 1, bound(new NUMBER(100)), false, true,
                        Arrays.asList(partition("P1_A", 1, bound(chars("A"))), partition("P1_B", 2, bound(chars("B"))))),
                new TableCompositePartition("SYS_P3", 3, bound(new NUMBER(300)), false, false,
                        Arrays.asList(partition("SYS_SUBP1", 1, bound(chars("A"))), partition("SYS_SUBP2", 2, bound(chars("B")))))));
        table.setInterval(2, new NUMBER(100).shareBytes());
        table.setSubpartitioning(PartitionType.LIST, Arrays.asList(NAME), template, 0);

        // With an interval of 100 above P1's bound, SYS_P3 covers 200 to 300, and the LIST
        // sub-partitions on NAME are matched by value within it: 250 with B gives SYS_SUBP2, and
        // 299 with A gives SYS_SUBP1.
        assertEquals("P1_B", compute(table, 10, "B", null));
        assertEquals("SYS_SUBP2", compute(table, 250, "B", null));
        assertEquals("SYS_SUBP1", compute(table, 299, "A", null));
        // 350 belongs to partition number 4, which does not exist; A appears in the template, so
        // null is returned, while C matches no template value and throws.
        assertNull(compute(table, 350, "A", null), "the template sub-partition of a partition that does not exist yet");
        assertThrows(RSIException.class, () -> compute(table, 350, "C", null));
    }
}
