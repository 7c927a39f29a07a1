package oracle.rsi.internal;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.OracleType;

/**
 * Metadata of the table that the supplied items are loaded into. The caller
 * builds it from values.
 */
public class Metadata
{
    private final Table table;
    private final NLSContext nlsContext;

    public Metadata(Table table, NLSContext nlsContext)
    {
        this.table = table;
        this.nlsContext = nlsContext;
    }

    public Table getTable()
    {
        return this.table;
    }

    public NLSContext getNLSContext()
    {
        return this.nlsContext;
    }

    public enum PartitionType
    {
        RANGE, HASH, LIST
    }

    /**
     * A column: its name, SQL type and charset form (2 for national
     * character columns, 1 otherwise).
     */
    public static class ColumnMetadata
    {
        private final String name;
        private final OracleType sqlType;
        private final int charsetForm;

        public ColumnMetadata(String name, OracleType sqlType, int charsetForm)
        {
            this.name = name;
            this.sqlType = sqlType;
            this.charsetForm = charsetForm;
        }

        public String getName()
        {
            return this.name;
        }

        public OracleType getSQLType()
        {
            return this.sqlType;
        }

        public int getCharsetForm()
        {
            return this.charsetForm;
        }
    }

    /**
     * National language settings of the session.
     */
    public static class NLSContext
    {
        /**
         * Returns the number of trailing blank padding bytes of the data, for
         * characters of one byte (0x20) or two bytes (0x00 0x20).
         */
        public int getNumBytesOfPadding(byte[] data, int charWidth)
        {
            int end = data.length;
            while (end >= charWidth && data[end - 1] == ' ' && (charWidth == 1 || data[end - 2] == 0))
                end -= charWidth;

            return data.length - end;
        }
    }

    /**
     * A partition or sub-partition. Its high bound holds each key value in
     * Oracle's internal form behind a length prefix; an empty value is MAXVALUE.
     */
    public static class TablePartitionInfo
    {
        private final String partitionName;
        private final int partitionNum;
        private final byte[] bHiboundVal;
        private final boolean isDefault;
        private final boolean staticallyDefined;

        public TablePartitionInfo(String partitionName, int partitionNum, byte[] bHiboundVal,
                                  boolean isDefault, boolean staticallyDefined)
        {
            this.partitionName = partitionName;
            this.partitionNum = partitionNum;
            this.bHiboundVal = bHiboundVal;
            this.isDefault = isDefault;
            this.staticallyDefined = staticallyDefined;
        }

        public String getPartitionName()
        {
            return this.partitionName;
        }

        public int getPartitionNum()
        {
            return this.partitionNum;
        }

        public byte[] getbHiboundVal()
        {
            return this.bHiboundVal;
        }

        public boolean isDEFAULT()
        {
            return this.isDefault;
        }

        /**
         * False for a partition derived from the interval.
         */
        public boolean isPartitionStaticallyDefined()
        {
            return this.staticallyDefined;
        }
    }

    /**
     * A partition of a composite partitioned table, with its sub-partitions.
     */
    public static class TableCompositePartition extends TablePartitionInfo
    {
        private final List<TablePartitionInfo> subpartitions;

        public TableCompositePartition(String partitionName, int partitionNum, byte[] bHiboundVal, boolean isDefault,
                                       boolean staticallyDefined, List<TablePartitionInfo> subpartitions)
        {
            super(partitionName, partitionNum, bHiboundVal, isDefault, staticallyDefined);
            this.subpartitions = subpartitions;
        }

        public Collection<TablePartitionInfo> getSubpartitions()
        {
            return this.subpartitions;
        }
    }

    /**
     * The partitioning of a table. The partitions are in the order of their
     * bounds, the statically defined ones first.
     */
    public static class Table
    {
        private final PartitionType partitionType;
        private final List<ColumnMetadata> partitionKeyColumns;
        private final List<TablePartitionInfo> partitions;
        private int intervalDataType = 0;
        private byte[] intervalBinaryValue = null;
        private PartitionType subpartitionType = null;
        private List<ColumnMetadata> subpartitionColumns = Collections.emptyList();
        private List<TablePartitionInfo> templateSubPartitions = Collections.emptyList();
        private int defSubpartitionCount = 0;

        /**
         * A table that is not partitioned.
         */
        public Table()
        {
            this(null, Collections.<ColumnMetadata>emptyList(), Collections.<TablePartitionInfo>emptyList());
        }

        public Table(PartitionType partitionType, List<ColumnMetadata> partitionKeyColumns,
                     List<? extends TablePartitionInfo> partitions)
        {
            this.partitionType = partitionType;
            this.partitionKeyColumns = partitionKeyColumns;
            this.partitions = Collections.unmodifiableList(partitions);
        }

        /**
         * Makes the range partitioned table an interval table.
         *
         * @param intervalDataType 2 for NUMBER, 183 for INTERVAL DAY TO SECOND,
         *        182 for INTERVAL YEAR TO MONTH
         * @param intervalBinaryValue the interval as NUMBER bytes: the number,
         *        the seconds or the months
         */
        public void setInterval(int intervalDataType, byte[] intervalBinaryValue)
        {
            this.intervalDataType = intervalDataType;
            this.intervalBinaryValue = intervalBinaryValue;
        }

        /**
         * Makes the table composite partitioned; the partitions are then
         * TableCompositePartitions.
         */
        public void setSubpartitioning(PartitionType subpartitionType, List<ColumnMetadata> subpartitionColumns,
                                       List<TablePartitionInfo> templateSubPartitions, int defSubpartitionCount)
        {
            this.subpartitionType = subpartitionType;
            this.subpartitionColumns = subpartitionColumns;
            this.templateSubPartitions = templateSubPartitions;
            this.defSubpartitionCount = defSubpartitionCount;
        }

        public boolean isPartitioned()
        {
            return this.partitionType != null;
        }

        public boolean isCompositePartition()
        {
            return this.subpartitionType != null;
        }

        public boolean isIntervalPartition()
        {
            return this.intervalDataType != 0;
        }

        public PartitionType getPartitionType()
        {
            return this.partitionType;
        }

        public List<ColumnMetadata> getPartitionKeyColumnsMetadata()
        {
            return this.partitionKeyColumns;
        }

        public Collection<TablePartitionInfo> getPartitions()
        {
            return this.partitions;
        }

        public Collection<TablePartitionInfo> getCompositePartitions()
        {
            return this.partitions;
        }

        public int getIntervalDataType()
        {
            return this.intervalDataType;
        }

        public byte[] getIntervalBinaryValue()
        {
            return this.intervalBinaryValue;
        }

        public PartitionType getSubpartitionType()
        {
            return this.subpartitionType;
        }

        public List<ColumnMetadata> getSubpartitionColumns()
        {
            return this.subpartitionColumns;
        }

        public Collection<TablePartitionInfo> getTemplateSubPartitions()
        {
            return this.templateSubPartitions;
        }

        public int getDefSubpartitionCount()
        {
            return this.defSubpartitionCount;
        }

        /**
         * Returns the name of the partition with this number, or null if it
         * does not exist yet.
         */
        public String getPartitionName(int partitionNum)
        {
            TablePartitionInfo partition = find(this.partitions, partitionNum);
            return partition != null ? partition.getPartitionName() : null;
        }

        /**
         * Returns the name of the sub-partition of this partition, or null if
         * it does not exist yet.
         */
        public String getSubPartitionName(int partitionNum, int subpartitionNum)
        {
            TableCompositePartition partition = (TableCompositePartition) find(this.partitions, partitionNum);
            TablePartitionInfo subpartition = partition != null ? find(partition.getSubpartitions(), subpartitionNum) : null;
            return subpartition != null ? subpartition.getPartitionName() : null;
        }

        private static TablePartitionInfo find(Collection<TablePartitionInfo> partitions, int partitionNum)
        {
            for (TablePartitionInfo partition : partitions)
            {
                if (partition.getPartitionNum() == partitionNum)
                    return partition;
            }
            return null;
        }
    }
}
