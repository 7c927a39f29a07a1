/*
 * Routes each supplied row, an Object[] laid out like the predeclared columns or a Map keyed by
 * column name, to the name of its target partition or subpartition. The constructor reads the
 * table metadata once and builds a top-level PartitionStrategy (hash, list, static range or
 * interval range) and, for composite tables, per-partition subpartition strategies plus a default
 * for interval-derived partitions. computePartition runs the top strategy, picks the subpartition
 * strategy, checks the fragment limit and asks the table for the name. Strategies convert key
 * values to Datum, write them back into the row, and hash or compare the raw bytes.
 */
package oracle.rsi.internal;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import oracle.jdbc.OracleTypes;
import oracle.rsi.RSIException;
import oracle.rsi.internal.Metadata.ColumnMetadata;
import oracle.rsi.internal.Metadata.NLSContext;
import oracle.rsi.internal.Metadata.PartitionType;
import oracle.rsi.internal.Metadata.Table;
import oracle.rsi.internal.Metadata.TableCompositePartition;
import oracle.rsi.internal.Metadata.TablePartitionInfo;
import oracle.sql.Datum;
import oracle.sql.NUMBER;

/**
 * Computes the target partition or sub-partition of a supplied item.
 *
 */
public class PartitionManager
{
    /**
     * NLS settings passed to TypeConverter whenever a key value becomes a Datum, and used by
     * HashPartition to measure the trailing padding of CHAR keys.
     */
    private final NLSContext nlsContext;
    /**
     * Character set id handed to every TypeConverter.toDatum call made by the strategies.
     */
    private final int jdbcCharsetId;

    private Table table;

    /**
     * List of metadata of top partition key columns 
     */
    final List<ColumnMetadata> topPartitionKeyColumnsMetadataList;

    /**
     * List of metadata of the predeclared columns of the supplied items
     */
    final List<ColumnMetadata> predeclaredColumnsMetadataList;

    /**
     * {@link PartitionStrategy} for top partition type
     */
    private final PartitionStrategy topPartitionStrategy;
    
    /**
     * Sub-partition strategy of each top partition, keyed by partition number.
     * It is null if the table is not composite partitioned.
     */
    private final Map<Integer, PartitionStrategy> subPartitionStrategyMap;
    
    /**
     * Subpartition strategy used for the derived partitions.
     */
    private final PartitionStrategy defaultSubPartitionStrategy;
    
    /**
     * The maximum number of partitions or sub-partitions
     */
    private static final int MAX_PARTITION_CNT = 1048575;

    /**
     * PartitionFragmentMap[Part] --> FragOffset[Part].
     */
    private final PartitionFragOffsetRecord[] staticPartitionRecords;
    /**
     * Same records as staticPartitionRecords, keyed by partition number so
     * computeAbsoluteFragmentNum can look up the first fragment offset of a static partition; null
     * unless the table is composite partitioned.
     */
    private final Map<Integer, PartitionFragOffsetRecord> staticPartitionFragOffsetMap;
    
    /**
     * The number of subpartitions in a derived partition
     */
    private final int subpartCountInDynamicPart;
    
    /**
     * The id of the last partition which is declared statically;
     */
    private final int lastStaticallyDefinedPartNum;
    
    /**
     * The total number of fragments (subpartitions) in the statically
     * declared partitions
     */
    private final int fragmentsInStaticPartitions;

    
    /**
     * Builds every strategy once, for three table shapes: unpartitioned (constant 0 everywhere),
     * single-level partitioned (one top strategy, subpartition id 0, fragments equal partitions)
     * and composite (top strategy, per-partition subpartition strategies and a default for derived
     * partitions). The partition collections are expected to list the statically defined
     * partitions first; every helper that counts them stops at the first entry that is not
     * statically defined.
     */
    PartitionManager(Metadata meta, 
                     List<ColumnMetadata> predeclaredColumnsMetadataList, int jdbcCharsetId)
    {
        this.nlsContext = meta.getNLSContext();
        this.jdbcCharsetId = jdbcCharsetId;
        this.table = meta.getTable();
        this.predeclaredColumnsMetadataList = predeclaredColumnsMetadataList;

        // Key columns of the top level; for interval tables only the first of them feeds the
        // dynamic offset calculation.
        this.topPartitionKeyColumnsMetadataList = this.table.getPartitionKeyColumnsMetadata();

        if(this.table.isPartitioned())
        {
            if( this.table.isCompositePartition() )
            {
                // Each element is later cast to TableCompositePartition, so every composite
                // partition must be of that type.
                Collection<TablePartitionInfo> compositePartitions = this.table.getCompositePartitions();

                //Get partition strategy for top partition
                this.topPartitionStrategy = 
                    getPartitionStrategy(this.table.getPartitionType(), 
                                         this.table.isIntervalPartition(),
                                         this.topPartitionKeyColumnsMetadataList,
                                         compositePartitions);
                
                //Populate sub partition strategy for top partitions
                this.subPartitionStrategyMap = new HashMap<>();
                // One entry per listed partition; partitions absent from this map fall back to
                // defaultSubPartitionStrategy in computePartition.
                for(TablePartitionInfo tableCompPartitionInfo : compositePartitions)
                {
                    Collection<TablePartitionInfo> subPartitions = ((TableCompositePartition)tableCompPartitionInfo).getSubpartitions();

                    // The interval flag is always false here, so range subpartitions use the
                    // static range strategy.
                    PartitionStrategy subPartitionStrategy = 
                        getPartitionStrategy(this.table.getSubpartitionType(), 
                                             false, 
                                             this.table.getSubpartitionColumns(), 
                                             subPartitions);

                    this.subPartitionStrategyMap.put(tableCompPartitionInfo.getPartitionNum(), subPartitionStrategy);
                }

                //Determine the number of sub-partitions for the derived partitions.
                //This is required to verify whether the partition key exceeds the maximum
                //number of (sub)partitions.
                //Also, determine the default sub-partition strategy. This is used to
                //compute the offset within the subpartition for the derived partitions.
                PartitionStrategy defSubPartStrategy = null;
                int subpartCountInDynamicPart = 0;
                if(this.table.isIntervalPartition())
                {
                    Collection<TablePartitionInfo> tpis = this.table.getTemplateSubPartitions();
                    // A subpartition template fixes how many subpartitions each derived partition
                    // has, and its entries drive the strategy used inside those partitions.
                    subpartCountInDynamicPart = tpis.size();

                    if(subpartCountInDynamicPart > 0)
                    {
                        defSubPartStrategy = getPartitionStrategy(this.table.getSubpartitionType(), 
                                                              false, 
                                                              this.table.getSubpartitionColumns(), 
                                                              tpis);
                    }
                    else if( this.table.getSubpartitionType() == PartitionType.HASH )
                    {
                        // Without a template, hash subpartitioning uses the table's default
                        // subpartition count; ids are then numbered 1..n, and a count of 1 skips
                        // hashing entirely.
                        subpartCountInDynamicPart = this.table.getDefSubpartitionCount();

                        if( subpartCountInDynamicPart == 1 )
                            defSubPartStrategy = new ConstantPartitionStrategy(1);
                        else
                            defSubPartStrategy = new HashPartition(this.table.getSubpartitionColumns(), subpartCountInDynamicPart);
                    }
                }

                // Reached for non-interval tables and for interval tables without a template whose
                // subpartition type is not hash; each derived partition then counts as one
                // fragment with subpartition id 1.
                if(defSubPartStrategy == null)
                {
                    subpartCountInDynamicPart = 1;
                    defSubPartStrategy = new ConstantPartitionStrategy(1);
                }

                this.defaultSubPartitionStrategy = defSubPartStrategy;
                this.subpartCountInDynamicPart = subpartCountInDynamicPart;
                
                //Get the partition number and subpartition offset of the static partitions
                this.staticPartitionRecords = getPartitionFragOffsetRecords(compositePartitions);
                //Get the PartitionFragOffsetMap[Part]-->FragmentOffset
                this.staticPartitionFragOffsetMap = getSubPartitionFragOffsetMap(this.staticPartitionRecords);
                //Get the last statically declared partition number
                this.lastStaticallyDefinedPartNum = getLastStaticallyDefinedPartitionNum(compositePartitions);
                //Get the total fragments in the statically declared partition
                this.fragmentsInStaticPartitions = getFragmentsInStaticPartitions(compositePartitions);
            }
            else
            {
                // Single-level tables: fragments and partitions coincide, so the static fragment
                // count is the number of leading static partitions and there are no per-partition
                // records.
                Collection<TablePartitionInfo> partitions = this.table.getPartitions();
                this.topPartitionStrategy = 
                    getPartitionStrategy(this.table.getPartitionType(), 
                                         this.table.isIntervalPartition(), 
                                         this.topPartitionKeyColumnsMetadataList,
                                         partitions);
                
                this.subPartitionStrategyMap = null;
                // Subpartition id 0 makes checkORA14299 skip its test and lets
                // computeAbsoluteFragmentNum use the partition number directly as the fragment
                // position.
                this.defaultSubPartitionStrategy = new ConstantPartitionStrategy(0);
                this.subpartCountInDynamicPart = 1;
                this.staticPartitionRecords = null;
                this.staticPartitionFragOffsetMap = null;
                this.lastStaticallyDefinedPartNum = getLastStaticallyDefinedPartitionNum(partitions);
                this.fragmentsInStaticPartitions = getStaticallyDefinedPartitionCount(partitions);
            }
        }
        else
        {
            // Unpartitioned tables: every row gets partition 0 and subpartition 0, and
            // computePartition returns null because the table is neither composite nor
            // partitioned.
            this.topPartitionStrategy = new ConstantPartitionStrategy(0);
            this.subPartitionStrategyMap = null;
            this.defaultSubPartitionStrategy = this.topPartitionStrategy;
            this.subpartCountInDynamicPart = 0;
            this.staticPartitionRecords = null;
            this.staticPartitionFragOffsetMap = null;
            this.lastStaticallyDefinedPartNum = 0;
            this.fragmentsInStaticPartitions = 0;
        }
    }
    
    /**
     * Looks up the column through List.indexOf, which relies on ColumnMetadata.equals. Callers
     * index the supplied Object[] with the result directly, so every key column must be among the
     * predeclared columns; indexOf returns -1 otherwise.
     */
    private int getIndexOfKeyColumnInSuppliedItem(ColumnMetadata cm)
    {
        return this.predeclaredColumnsMetadataList.indexOf(cm);
    }
    
    /**
     * Create a partition strategy. (Hash, List and Range supported).
     */
    private PartitionStrategy getPartitionStrategy(PartitionType partitionTypeEnum, 
                                                   boolean isIntervalPartitioned,
                                                   List<ColumnMetadata> keyCols, 
                                                   Collection<TablePartitionInfo> tablePartitionInfoCollection)
    {
        // The interval flag matters only for RANGE; HASH and LIST ignore it, and any other
        // partition type reaches the exception below.
        switch(partitionTypeEnum)
        {
            case HASH:
                return new HashPartition(keyCols, tablePartitionInfoCollection);

            case RANGE:
                if( isIntervalPartitioned )
                    return new IntervalRangePartition(this.table, keyCols, tablePartitionInfoCollection);
                else
                    return new StaticRangePartition(keyCols, tablePartitionInfoCollection);

            case LIST:
                return new ListPartition(keyCols, tablePartitionInfoCollection);
        }

        throw new RSIException("Unsupported partition type.");
    }

    /**
     * Records, for each leading static composite partition, how many fragments precede it.
     * Example: static partition 1 with 4 subpartitions and static partition 2 with 3 give records
     * (1, 0) and (2, 4); the loop stops at the first derived partition, so no partition after it
     * is recorded.
     */
    private static PartitionFragOffsetRecord[] getPartitionFragOffsetRecords(Collection<TablePartitionInfo> tpis)
    {
        ArrayList<PartitionFragOffsetRecord> records = new ArrayList<>();
        int fragmentOffset = 0;
        
        //Create the mapping [Partition]-->[Partition and fragment offset]
        for(TablePartitionInfo pi : tpis)
        {
            TableCompositePartition tcp = (TableCompositePartition) pi;
            if( tcp.isPartitionStaticallyDefined() )
            {
                records.add(new PartitionFragOffsetRecord(tcp.getPartitionNum(), fragmentOffset));
                fragmentOffset += tcp.getSubpartitions().size();
            }
            else
            {
                break;
            }
        }
        
        PartitionFragOffsetRecord[] result = new PartitionFragOffsetRecord[records.size()];
        result = records.toArray(result);
        
        return result;
    }
    
    /**
     * Indexes the records by partition number; a duplicate number would keep only the record put
     * last.
     */
    private static Map<Integer, PartitionFragOffsetRecord> getSubPartitionFragOffsetMap(PartitionFragOffsetRecord[] records)
    {
        Map<Integer, PartitionFragOffsetRecord> result = new HashMap<>();
        
        for(PartitionFragOffsetRecord record : records)
        {
            result.put(record.partNum, record);
        }
        
        return result;
    }
    
    /**
     * Returns the last statically declared partition, or null if there is none.
     */
    private static TablePartitionInfo getLastStaticallyDefinedPartitionInfo(Collection<TablePartitionInfo> tpis)
    {
        // The last static partition before the first derived one is the result; static partitions
        // listed after a derived one are never reached.
        TablePartitionInfo result = null;
        
        for(Iterator<TablePartitionInfo> iter = tpis.iterator(); iter.hasNext(); )
        {
            TablePartitionInfo pi = iter.next(); 
            if( !pi.isPartitionStaticallyDefined())
                break;
            else
                result = pi;
        }
        
        return result;
    }
    
    /**
     * Returns the partition number of the last statically declared partition,
     * or 0 if there is none.
     */
    private static int getLastStaticallyDefinedPartitionNum(Collection<TablePartitionInfo> tpis)
    {
        TablePartitionInfo pi = getLastStaticallyDefinedPartitionInfo(tpis);
        return pi != null ? pi.getPartitionNum() : 0;
    }

    /**
     * Returns the total number of fragments in the static partitions in the 
     * table being imported. 
     */
    private static int getFragmentsInStaticPartitions(Collection<TablePartitionInfo> tpis)
    {
        // Sums the subpartition counts of the leading static partitions; with the example above (4
        // and 3) this gives 7, which is also the fragment offset of the first derived partition.
        int result = 0;
        for(Iterator<TablePartitionInfo> iter = tpis.iterator(); iter.hasNext(); )
        {
            TableCompositePartition pi = (TableCompositePartition) iter.next();
            if( !pi.isPartitionStaticallyDefined())
                break;
            else
                result += pi.getSubpartitions().size();
        }

        return result;
    }

    
    private static <TPI extends TablePartitionInfo> 
            int getStaticallyDefinedPartitionCount(Collection<TPI> tpis)
    {
        // Counts leading static partitions only; this count becomes fragmentsInStaticPartitions
        // for single-level tables.
        int result = 0;
        for(Iterator<TPI> iter = tpis.iterator(); iter.hasNext(); )
        {
            TPI pi = iter.next();
            if( pi.isPartitionStaticallyDefined())
                result++;
            else
                break;
        }
        
        return result;
    }
    
    /**
     * Returns the partition or subpartition name for one supplied row, or null for an
     * unpartitioned table. Strategies convert key values in place, so the row passed in is
     * modified by this call. Key-not-found and size-limit errors surface as RSIException.
     */
    String computePartition( Object suppliedItem )
    {
        // For unpartitioned tables this is always 0 through ConstantPartitionStrategy.
        int partId = this.topPartitionStrategy.getPartitionId(suppliedItem);
        PartitionStrategy subpartStrategy = null;

        //For composite partition, use the sub-partition strategy for this top partition to
        //get the sub-partition ID; Otherwise use the default sub-partition strategy (the
        //strategy used to compute the sub partition id of the derived partitions)
        if( this.subPartitionStrategyMap != null )
            subpartStrategy = this.subPartitionStrategyMap.get(partId);

        // Concretely, single-level tables end up with subpartition id 0 here, and derived
        // partitions of a composite table get the template, hash or constant id produced by the
        // default strategy.
        if( subpartStrategy == null )
            subpartStrategy = this.defaultSubPartitionStrategy;

        int subPartId = subpartStrategy.getPartitionId(suppliedItem);

        //Check if the computed values exceeds Oracle limits
        checkORA14299(partId, subPartId);
        
        //Set to sub-partition or partition name based on the table type 
        String result = null;
        // Composite tables are named by partition and subpartition id; single-level tables first
        // turn the ids into an absolute fragment position.
        if(this.table.isCompositePartition())
        {
            result = this.table.getSubPartitionName(partId, subPartId);
        }
        else if(this.table.isPartitioned())
        {
            int fragmentID = computeAbsoluteFragmentNum(partId, subPartId);
            result = this.table.getPartitionName(fragmentID);
        }
        
        return result;
    }
    
    /**
     * Basic validation of the partition ID returned by the various partition 
     * strategy implementation
     */
    private void validate(int id, String name)
    {
        // Accepts ids from 0 to MAX_PARTITION_CNT (1048575) inclusive; name only labels the
        // message.
        if( id < 0 )
            throw new RSIException("Invalid DB " + name +" ID " + id + ".");

        if( id > MAX_PARTITION_CNT )
            throw new RSIException(name + " exceeds maximum number of partitions.");
    }

    /**
     * Throws if the derived partition would exceed the maximum number of
     * fragments (ORA-14299).
     */
    private void checkORA14299(int partID, int subPartID)
    {
        // Only rows landing beyond the last static partition with a nonzero subpartition id are
        // checked, which leaves out single-level and unpartitioned tables. The fragment count is
        // static fragments plus (partID - lastStatic) whole derived partitions, computed in long
        // so the product cannot wrap. Example: 10 static fragments, last static partition 4, 8
        // subpartitions each: partID 131000 gives 1047978 and passes, partID 131100 gives 1048778
        // and throws.
        if( partID > this.lastStaticallyDefinedPartNum 
                && subPartID != 0 
                && (this.fragmentsInStaticPartitions + ((long) (partID - this.lastStaticallyDefinedPartNum)) * this.subpartCountInDynamicPart) > MAX_PARTITION_CNT )
        {
            throw new RSIException("Exceeded the maximum sub-partition size.");
        }
    }

    /**
     * Compute the absolute fragment ID of the target partition and sub partition.
     */
    private int computeAbsoluteFragmentNum(int partID, int subPartID)
    {
        // Turns a partition and subpartition id into an absolute fragment position. Example for a
        // single-level table whose partitions 1 to 3 are static: partID 2 gives 2 + 0 = 2; derived
        // partID 5 gives 3 + (5 - 3 - 1) * 1 = 4, and subpartition id 0 becomes 1, so the result
        // is 5.
        long fragOffset = 0;

        if( partID > this.lastStaticallyDefinedPartNum )
        {
            //The entry is for the partition which is dynamically derived from the interval
            fragOffset = this.fragmentsInStaticPartitions + ((long) (partID - this.lastStaticallyDefinedPartNum - 1)) * this.subpartCountInDynamicPart;
           
            //The table is not sub-partitioned; offset of the first subpartition
            if( subPartID == 0)
                subPartID = 1; 
        }
        else
        {
            if(this.staticPartitionFragOffsetMap == null )
            {
                //this is not a sub-partitioned table. The subpartition id has to be 0
                fragOffset = partID;
                if( subPartID != 0 )
                    throw new IllegalStateException("SubpartId should be 0 when table is not composite-partitioned");
            }
            else
            {
                // partID must be one of the recorded static partitions; otherwise get returns null
                // and the dereference throws.
                fragOffset = this.staticPartitionFragOffsetMap.get(partID).fragNumOffset;
            }
        }

        // validate rejects a result below 0 or above MAX_PARTITION_CNT before it is used to look
        // up a partition name.
        int result = (int) (fragOffset + subPartID);
        validate(result, "Fragment");

        return result;
    }
    
    /**
     * If the key column is variable length column, hiboundval of
     * a partition is encoded in below format.
     * 
     *  if L < 0x80: Length in one byte.
     *  if 0x80 <= L < 0xfb (4096 is max length of hiboundval supported):
     *      first byte = 2-byte length encoding: first byte - 0x80
     *      second byte = second byte of actual length
     *  reserved: L = 0xfb - 0xff.
     * 
     *  This method decodes the above encoding
     */
    private static Iterator<byte[]> decodeVariableLengthEncodedList(byte[] ba)
    {
        // Decoding is lazy: the returned iterator reads the array only as next() is called.
        return new VarLenDecoderIterator(ba);
    }

    /**
     * Splits a byte array into consecutive length-prefixed elements. Each next() reads one length
     * prefix and then that many bytes, so the array must end exactly after its last element;
     * hasNext only checks for remaining bytes, and a prefix promising more bytes than remain makes
     * ByteBuffer.get throw BufferUnderflowException.
     */
    private static class VarLenDecoderIterator implements Iterator<byte[]>
    {
        /*
         *  Constants of the hiboundval length encoding
         */
        final private static int KKPAMKEYLMAX = 4096;
        /**
         * KDKLBLEN (128) and KDKLRSRV (251) split the lead-byte range: below 128 the byte is the
         * length, 251 and above is reserved, and values in between start a two-byte length.
         */
        final private static int KDKLBLEN = 128;
        final private static int KDKLRSRV = 251;
        final private static int ONE_BYTE_MASK = 0xFF;
        
        final private ByteBuffer buffer;
        
        VarLenDecoderIterator(byte[] ba)
        {
            this(ByteBuffer.wrap(ba));
        }
        
        VarLenDecoderIterator(ByteBuffer bbuff)
        {
            this.buffer = bbuff;
        }
        
        private int getNextUnignedByte()
        {
            // Operator precedence makes this (b + 256) & 0xFF, turning a signed byte into 0..255;
            // for example -1 becomes 255 and 0x7F stays 127.
            return this.buffer.get() + (ONE_BYTE_MASK+1) & ONE_BYTE_MASK;
        }
        
        private int parseNextLength()
        {
            // Examples: lead byte 0x05 gives length 5; bytes 0x81 0x2C give ((129 - 128) << 8) +
            // 44 = 300; a lead byte of 0xFB or above gives 0 and consumes only that byte. A lead
            // byte of 0 also yields length 0, indistinguishable from the reserved case to callers.
            int result = getNextUnignedByte();
            
            if( result < KDKLBLEN )
            {
                //Actual length of the hibound element is one byte
            }
            else if( result >= KDKLRSRV )
            {
                //Reserved lead byte; return zero as the length of the
                //partition key. This corresponds to maxvalue.
                result = 0;
            }
            else
            {
                //first byte is KDKLBLEN + (actual length / 256)
                result = (result - KDKLBLEN) << Byte.SIZE;

                //second byte is (actual length % 256)
                result += getNextUnignedByte();

                // Reject lengths beyond the maximum key length
                if( result > KKPAMKEYLMAX )
                    throw new IllegalStateException("Token length exceeds " + KKPAMKEYLMAX);
            }

            return result;
        }
                
        @Override
        public boolean hasNext()
        {
            return this.buffer.hasRemaining();
        }

        @Override
        public byte[] next()
        {
            byte[] result;
            
            if( !hasNext() )
                throw new IllegalStateException("Call to next() after !hasNext()");

            // Zero-length elements come back as fresh empty arrays without reading further;
            // StaticRangePartition treats an empty first element as MAXVALUE.
            int len = parseNextLength();

            if( len != 0 )
            {
                result = new byte[len];
                this.buffer.get(result);
            }
            else
            {
                result = new byte[0];
            }
            
            return result;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Pairs a static composite partition number with fragNumOffset, the number of fragments in the
     * static partitions listed before it.
     */
    private static class PartitionFragOffsetRecord
    {
        final int partNum;
        final int fragNumOffset;
        
        public PartitionFragOffsetRecord(int partNum, int fragNumOffset)
        {
            this.partNum = partNum;
            this.fragNumOffset = fragNumOffset;
        }
    }
    
    /**
     * Partition strategy interface.
     * 
     */
    private interface PartitionStrategy
    {
        /**
         * Returns the partition number (top level) or subpartition id for one row; every
         * implementation except ConstantPartitionStrategy converts key values to Datum and stores
         * them back into the row, so the call changes the row.
         */
        int getPartitionId(Object suppliedItem);
    }

    /**
     * Ignores the row entirely; 0 is used where a level does not exist and 1 for the single
     * subpartition of a derived partition.
     */
    private final class ConstantPartitionStrategy implements PartitionStrategy
    {
        final int partId;
    
        public ConstantPartitionStrategy(int partId)
        {
            this.partId = partId;
        }
    
        @Override
        public int getPartitionId(Object suppliedItem)
        {
            return this.partId;
        }
    
    }

    /**
     * Hashes the raw key column bytes with kgghash and folds the 32-bit hash into an index of
     * partitionNumbers using an all-ones mask, so buckets follow the order the partitions were
     * listed in. Because the raw Datum bytes are hashed, the same logical value must convert to
     * the same bytes for rows to agree.
     */
    private final class HashPartition implements PartitionStrategy
    {
        /**
         * Index i holds the partition number for bucket i; filled with 1..n, then overwritten with
         * the listed partition numbers by the collection constructor.
         */
        private final int[] partitionNumbers;
        private final long hashMask;
        
        private final static int GOLDEN_RATIO = 0x9E3779B9;
        private final static int ONE_BYTE_MASK = 0x000000FF;

        private final List<ColumnMetadata> keyColumnsMetadataList;
        
        /**
         * 2 * Integer.MAX_VALUE + 2 = 4294967296, computed in long so it does not overflow int.
         */
        private final static long TWO_TO_32 = ((long) Integer.MAX_VALUE + (long) Integer.MAX_VALUE + 2L);
        
        //--------------------------------------------------------------------//
        // HRGET variables
        //--------------------------------------------------------------------//
        // Long versions so signed overflow never occurs
        private long FOUR_BYTE_MASK = 0x00000000ffffffffL;
        private long KPNMAXVAL = 0x0000000000100000L; // 2^20 = 1M
        private long KPNINV = KPNMAXVAL;
        /**
         * Hash of an empty key, used for null and zero-length values. It is computed during
         * instance initialisation, so FOUR_BYTE_MASK, which kgghash reads, must stay declared
         * above this field; declared below, it would still be 0 here and this hash would come out
         * as 0.
         */
        private long KGG_HASS_NULL00 = kgghash(null, 0, 0);
        //--------------------------------------------------------------------//
            
        
        HashPartition(List<ColumnMetadata> keyColumnsMetadataList, Collection<? extends TablePartitionInfo> partitions)
        {
            // Sizes the buckets to partitions.size(), then replaces the default numbers 1..n with
            // the listed partition numbers in iteration order.
            this(keyColumnsMetadataList, partitions.size());
            int ii=0;
            for(TablePartitionInfo pInfo : partitions)
            {
                partitionNumbers[ii++] = pInfo.getPartitionNum();
            }
        }
        
        /**
         * Also used directly for hash subpartitions of derived partitions, where the ids are
         * simply 1..partitionCount.
         */
        HashPartition(List<ColumnMetadata> keyColumnsMetadataList, int partitionCount)
        {
            this.keyColumnsMetadataList = keyColumnsMetadataList;
            this.partitionNumbers = new int[partitionCount];
            
            for(int ii=0; ii<partitionCount; ii++)
            {
                this.partitionNumbers[ii] = ii+1;
            }
            
            this.hashMask = getHashValMask(partitionCount);
        }

        //--------------------------------------------------------------------//
        // HRGET API
        //--------------------------------------------------------------------//

        public int getPartitionId(Object suppliedItem)
        {
            // Collects one byte array per key column in key-column order, converting each value
            // with TypeConverter and writing the Datum back into the row. A row that is neither
            // Object[] nor Map leaves the bytes null, which hashing treats like a null key.
            int keyColumnCount = this.keyColumnsMetadataList.size();
            byte[][] keyColumnsValues = new byte[keyColumnCount][];
            for(int ii=0; ii<keyColumnCount; ii++)
            {
                byte[] bytes = null;
                
                if( suppliedItem instanceof Object[] )
                {
                    Object[] os = (Object[]) suppliedItem;
                    int pos = getIndexOfKeyColumnInSuppliedItem(this.keyColumnsMetadataList.get(ii));
                    Datum nonNullDatum =
                            TypeConverter.toDatum(this.keyColumnsMetadataList.get(ii),
                                                  os[pos],
                                                  PartitionManager.this.nlsContext,
                                                  jdbcCharsetId);

                    bytes = nonNullDatum.shareBytes();
                    os[pos] = nonNullDatum;
                }
                else if (suppliedItem instanceof Map)
                {
                    Map m = (Map)suppliedItem;
                    Datum nonNullDatum =
                        TypeConverter.toDatum(this.keyColumnsMetadataList.get(ii),
                                              m.get(this.keyColumnsMetadataList.get(ii).getName()),
                                              PartitionManager.this.nlsContext,
                                              jdbcCharsetId);
                    
                    m.put(this.keyColumnsMetadataList.get(ii).getName(), nonNullDatum);
                    bytes = nonNullDatum.shareBytes();
                    
                }
                keyColumnsValues[ii] = bytes;
            }
            
            // The result is a bucket index, not a partition number; validate checks it before it
            // indexes partitionNumbers.
            int partID = (int) kkpamHRGet(this.hashMask, this.partitionNumbers.length,
                    keyColumnsValues, this.keyColumnsMetadataList,
                    PartitionManager.this.nlsContext);
            
            //Basic validation
            PartitionManager.this.validate(partID, "Partition");
            
            //partID is the offset to the partitionNumbers. Returns actual
            //partition number.
            return this.partitionNumbers[partID];
        }
            

        /**
         * Smallest all-ones mask covering indexes 0..lpnval-1. Example with 5 partitions: the mask
         * grows 0, 1, 3, 7 and stops because 7 is not below 4. With 1 partition the mask stays 0
         * and every row goes to bucket 0. From KPNINV (2^20) partitions on, the loop starts at
         * 2^21 - 1.
         */
        private long getHashValMask(long lpnval)
        {
            long ximask = 0;

            if (lpnval < KPNINV)
                ximask = 0;
            else
                ximask = (((KPNINV - 1) << 1) + 1);

            for (/* */; ximask < lpnval - 1; ximask = (ximask << 1) + 1);
                
            return ximask;
        }


        /**
         * Adds one column's hash to the running total ix. Null or empty values add
         * KGG_HASS_NULL00; CHAR columns are hashed without the trailing padding bytes counted by
         * getNumBytesOfPadding, which receives 2 for national-charset columns and 1 otherwise.
         */
        private long kkpamHVal(long ix, byte[] data, boolean npNull,
                               boolean isChar, boolean isNationalCharset, NLSContext nls)
        {
            int ixlen = (null == data) ? 0 : data.length;

            long ihash = 0;
            long dylen = 0L;

            if (npNull)
            {
                ihash = ix + KGG_HASS_NULL00;
            }
            else if (isChar == false)
            {
                ihash = ix + kgghash(data, ixlen, 0);
            }
            else
            {
                dylen = nls.getNumBytesOfPadding(data,
                            (isNationalCharset) ? 2 : 1) ;

                ihash = ix + kgghash(data, data.length - (int) dylen, 0);
            }

            return ihash;
        }

        /**
         * Folds the hash into a bucket below pivleng. Example with mask 7 and 5 partitions: hash
         * bits 3 give bucket 3; hash bits 6 are too large, so the hash is masked again with 7 >> 1
         * = 3, giving bucket 2.
         */
        private long kkpamHv2f(long piinput, int pivleng, long iuhash)
        {

            long ixhval = iuhash & piinput;

            if (ixhval < pivleng)
                return ixhval;

            return ixhval & (piinput >> 1);
        }

        /**
         * Chains the columns: each column's hash is added to the total of the columns before it,
         * so column order matters and the sum can exceed 32 bits before kkpamHv2f masks it.
         * Zero-length values are passed on as null.
         */
        private long kkpamHRGet(long hmask, int lpnval, byte[][] lkvXptr,
                                List<ColumnMetadata> metaList, NLSContext nls)
        {
            int keyMaxIdx = lkvXptr.length;
            long ihash = 0L;

            for (int aIdx = 0; aIdx < keyMaxIdx; aIdx++)
            {
                byte[] act_keyval = lkvXptr[aIdx];
                int act_len = (null == act_keyval) ? 0 : act_keyval.length;
                boolean npNullV = (0 == act_len);
                if (0 == act_len)
                    act_keyval = null;

                ColumnMetadata cm = metaList.get(aIdx);
                boolean isNationalCharset = (2 == cm.getCharsetForm());
                boolean isChar = (OracleTypes.CHAR == cm.getSQLType().getVendorTypeNumber().intValue());
                ihash = kkpamHVal(ihash, act_keyval, npNullV, isChar, isNationalCharset, nls);
            }

            return kkpamHv2f(hmask, lpnval, ihash);
        }

        /*
         * Returns the 8-bit wide unsigned value (as a positive int) of the
         * byte at the given offset.
         */

        private int getMaskedByte(byte[] keyval, int offset)
        {
            return (keyval[offset] & ONE_BYTE_MASK);
        }


        /**
         * Little-endian: bytes 0x01 0x02 0x03 0x04 become 0x04030201. Reads offset through offset
         * + 3, so four bytes must be available there.
         */
        private int pack4ConsecutiveBytes(byte[] keyval, int offset)
        {
            int a0 = getMaskedByte(keyval, offset);
            int a1 = getMaskedByte(keyval, offset + 1) << Byte.SIZE;
            int a2 = getMaskedByte(keyval, offset + 2) << (Byte.SIZE * 2);
            int a3 = getMaskedByte(keyval, offset + 3) << (Byte.SIZE * 3);

            return a0 + a1 + a2 + a3;
        }


        /*
         * getUnsignedIntAsLong and getUnsignedIntAsInt are used to
         * mathematically force the argument to an unsigned 32-bit value and
         * return it as a long.
         * 
         * The long return value guarantees that the 32 bits are treated as
         * unsigned and not augmented with a set sign bit.
         * 
         * getUnsignedAsInt returns only the bottom 32 bits. this is sometimes,
         * but not always useful.
         */

        private long getUnsignedIntAsLong(int f)
        {
            // Adding 2^32 and masking keeps the low 32 bits as a non-negative long: f = -1 gives
            // 4294967295, f = 5 gives 5.
            return (TWO_TO_32 + f) & FOUR_BYTE_MASK;
        }


        private int getUnsignedIntAsInt(long f)
        {
            return (int) (f & FOUR_BYTE_MASK);
        }

        /*
         * Hash function used to distribute HASH partitioned items among the
         * partitions. The input is consumed in 16-byte blocks, each mixed into
         * four 32-bit words; the remaining bytes are folded in before a final
         * mix. The result is returned as an unsigned 32-bit value.
         */

        private long kgghash(byte[] inputXary, int xlength, long iseed)
        {
            int sa;
            int sb;
            int sc, sh;

            // Three words start from GOLDEN_RATIO and ir3 takes the low 32 bits of the seed; every
            // call in this class passes seed 0.
            int ir0 = GOLDEN_RATIO;
            int ir1 = ir0;
            int ir2 = ir0;
            int ir3 = getUnsignedIntAsInt(iseed);

            int totalLength = xlength;
            int kghu0_len = 0; // bytes read so far

            int a3;

            // Each full 16-byte block is added into the four words, four bytes each, and then
            // mixed; int additions wrap modulo 2^32 as any Java int does.
            while (xlength >= 16) // bytes available for reading
            {
                ir0 = ir0 + pack4ConsecutiveBytes(inputXary, kghu0_len);
                kghu0_len += 4;

                ir1 = ir1 + pack4ConsecutiveBytes(inputXary, kghu0_len);
                kghu0_len += 4;

                ir2 = ir2 + pack4ConsecutiveBytes(inputXary, kghu0_len);
                kghu0_len += 4;

                ir3 = ir3 + pack4ConsecutiveBytes(inputXary, kghu0_len);
                kghu0_len += 4;

                // mix up the 4 result words
                sa = ir0;
                sb = ir1;
                sc = ir2;
                sh = ir3;

                sa += sh;
                sh += sa;
                sa ^= (sa >>> 7);
                sb += sa;
                sa += sb;
                sb ^= (sb << 13);
                sc += sb;
                sb += sc;
                sc ^= (sc >>> 17);
                sh += sc;
                sc += sh;
                sh ^= (sh << 9);
                sa += sh;
                sh += sa;
                sa ^= (sa >>> 3);
                sb += sa;
                sa += sb;
                sb ^= (sb << 7);
                sc += sb;
                sb += sc;
                sc ^= (sc >>> 15);
                sh += sc;
                sc += sh;
                sh ^= (sh << 11);

                // write them back
                ir0 = sa;
                ir1 = sb;
                ir2 = sc;
                ir3 = sh;

                xlength -= 16;
            }

            // the total length is added to ir3, xlength has the remainder
            a3 = ir3 + totalLength;

            // fold in the remaining bytes
            switch (xlength)
            {
            // Cases fall through: the case for n remaining bytes adds byte n-1 and then every
            // lower one. Bytes 12 to 14 enter a3 at shifts 8, 16 and 24, leaving its low byte to
            // the length added above. Example with three bytes b0 b1 b2: ir0 gains b0 + (b1 << 8)
            // + (b2 << 16).
            case 15:
                a3 += (getMaskedByte(inputXary, kghu0_len + 14) << 24);
            case 14:
                a3 += (getMaskedByte(inputXary, kghu0_len + 13) << 16);
            case 13:
                a3 += (getMaskedByte(inputXary, kghu0_len + 12) << 8);
            case 12:
                ir2 += (getMaskedByte(inputXary, kghu0_len + 11) << 24);
            case 11:
                ir2 += (getMaskedByte(inputXary, kghu0_len + 10) << 16);
            case 10:
                ir2 += (getMaskedByte(inputXary, kghu0_len + 9) << 8);
            case 9:
                ir2 += getMaskedByte(inputXary, kghu0_len + 8);
            case 8:
                ir1 += (getMaskedByte(inputXary, kghu0_len + 7) << 24);
            case 7:
                ir1 += (getMaskedByte(inputXary, kghu0_len + 6) << 16);
            case 6:
                ir1 += (getMaskedByte(inputXary, kghu0_len + 5) << 8);
            case 5:
                ir1 += getMaskedByte(inputXary, kghu0_len + 4);
            case 4:
                ir0 += (getMaskedByte(inputXary, kghu0_len + 3) << 24);
            case 3:
                ir0 += (getMaskedByte(inputXary, kghu0_len + 2) << 16);
            case 2:
                ir0 += (getMaskedByte(inputXary, kghu0_len + 1) << 8);
            case 1:
                ir0 += getMaskedByte(inputXary, kghu0_len + 0);
            case 0:
                break;
            }

            // One final round of the same mix over ir0, ir1, ir2 and a3; only the resulting fourth
            // word is returned.
            sa = ir0;
            sb = ir1;
            sc = ir2;
            sh = a3;

            sa += sh;
            sh += sa;
            sa ^= (sa >>> 7);
            sb += sa;
            sa += sb;
            sb ^= (sb << 13);
            sc += sb;
            sb += sc;
            sc ^= (sc >>> 17);
            sh += sc;
            sc += sh;
            sh ^= (sh << 9);
            sa += sh;
            sh += sa;
            sa ^= (sa >>> 3);
            sb += sa;
            sa += sb;
            sb ^= (sb << 7);
            sc += sb;
            sb += sc;
            sc ^= (sc >>> 15);
            sh += sc;
            sc += sh;
            sh ^= (sh << 11);

            ir0 = sa;
            ir1 = sb;
            ir2 = sc;
            ir3 = sh;

            // Returned as unsigned so the per-column sums in kkpamHVal stay non-negative.
            return getUnsignedIntAsLong(ir3);
        }
    }

    /**
     * Matches the first key column's bytes exactly against each partition's list of values, trying
     * partitions in listed order, and falls back to a trailing DEFAULT partition when one exists.
     * Only the first key column is read, however many are defined.
     */
    final class ListPartition implements PartitionStrategy
    {
        private final ListPartitionValuesSet[] listPartitionRecords;
        private final int defaultPartitionNum;
       
        private final List<ColumnMetadata> keyColumnsMetadataList;


        ListPartition(List<ColumnMetadata> keyColumnsMetadataList,
                      Collection<? extends TablePartitionInfo> partitions)
        {
            this.keyColumnsMetadataList = keyColumnsMetadataList;
            TablePartitionInfo[] partitionArray = partitions.toArray(new TablePartitionInfo[0]);

            //check if default partition has been defined.
            int partitionCount = partitionArray.length;
            // Reads the last element unconditionally, so the collection must hold at least one
            // partition; a DEFAULT partition there is left out of the value sets and its number
            // becomes the fallback.
            TablePartitionInfo defaultPartitionInfo = partitionArray[partitionCount - 1];
            if(defaultPartitionInfo.isDEFAULT())
            {
                partitionCount = partitionCount - 1;
                this.defaultPartitionNum = partitionArray[partitionCount].getPartitionNum();
            }
            else
            {
                // -1 marks the absence of a DEFAULT partition; getPartitionId then throws for
                // unmatched keys.
                this.defaultPartitionNum = -1;
            }

            this.listPartitionRecords = new ListPartitionValuesSet[partitionCount];
            for(int ii=0; ii<partitionCount; ii++)
            {
                TablePartitionInfo pInfo = partitionArray[ii];

                // Each list partition's bound bytes hold all values of its list, decoded one
                // element at a time.
                Iterator<byte[]> alternateKeyValueIterator = PartitionManager.decodeVariableLengthEncodedList(pInfo.getbHiboundVal());
                ListPartitionValuesSet listPartitionVS = new ListPartitionValuesSet(pInfo.getPartitionNum());
                while(alternateKeyValueIterator.hasNext())
                {
                    listPartitionVS.add(alternateKeyValueIterator.next());
                }

                this.listPartitionRecords[ii] = listPartitionVS;
            }
        }
        
        @Override
        public int getPartitionId(Object suppliedItem)
        {
            int partitionId;
            byte[] keyColumnValue = null;
            
            // Converts and stores back only the first key column, in the same way the hash and
            // range strategies do for each of their columns.
            if( suppliedItem instanceof Object[] )
            {
                Object[] os = (Object[]) suppliedItem;
                int pos = getIndexOfKeyColumnInSuppliedItem(this.keyColumnsMetadataList.get(0));
                Datum nonNullDatum =
                        TypeConverter.toDatum(this.keyColumnsMetadataList.get(0),
                                              os[pos],
                                              PartitionManager.this.nlsContext,
                                              jdbcCharsetId);

                keyColumnValue = nonNullDatum.shareBytes();
                os[pos] = nonNullDatum;
            }
            else if (suppliedItem instanceof Map)
            {
                Map m = (Map)suppliedItem;
                Datum nonNullDatum =
                    TypeConverter.toDatum(this.keyColumnsMetadataList.get(0),
                                          m.get(this.keyColumnsMetadataList.get(0).getName()),
                                          PartitionManager.this.nlsContext,
                                          jdbcCharsetId);

                keyColumnValue = nonNullDatum.shareBytes();
                m.put(this.keyColumnsMetadataList.get(0).getName(), nonNullDatum);
            }
            
            // The first partition whose set contains the value wins; cost grows with the number of
            // partitions, while each set lookup is a hash lookup.
            for( ListPartitionValuesSet listPartitionValueSet : this.listPartitionRecords )
            {
                if(listPartitionValueSet.contains(keyColumnValue))
                {
                    partitionId = listPartitionValueSet.partitionNumber;
                    
                    return partitionId;
                }
            }
            
            if( defaultPartitionNum < 0 )
                throw new RSIException("Partition key not found.");
            else
                partitionId = defaultPartitionNum;
            
            return partitionId;
        }
        
        /**
         * Byte-array set keyed by Arrays.hashCode, since byte[] uses identity equality and cannot
         * serve as a HashSet element directly; arrays sharing a hash share a list and are compared
         * element by element. Duplicates are stored again rather than rejected.
         */
        private class ListPartitionValuesSet
        {
            private final int partitionNumber;
            private final Map<Integer, List<byte[]>> valuesMap = new HashMap<>();
            
            ListPartitionValuesSet(int partNum)
            {
                this.partitionNumber = partNum;
            }
            
            void add(byte[] bytes) 
            {
                int hash = getHashCode(bytes);
                
                List<byte[]> valuesList = this.valuesMap.computeIfAbsent(hash, hc -> new LinkedList<>());

                valuesList.add(bytes);
            }

            /**
             * Equal arrays hash equally, so only the bucket for this hash is searched; a match
             * needs the same length and identical bytes, so {1, 2} never matches {1, 2, 3}.
             */
            boolean contains(byte[] bytes)
            {
                int hash = getHashCode(bytes);
                List<byte[]> valuesList = null;
                
                if( ( valuesList = this.valuesMap.get(hash) ) != null )
                {
                    for( byte[] bb : valuesList )
                    {
                        if( bb.length == bytes.length )
                        {
                            int ii = 0;
                            for(; ii < bb.length && bb[ii] == bytes[ii]; ii++) ;
                            
                            if( ii == bb.length )
                                return true;
                        }
                    }
                }
                
                return false;
            }

            private int getHashCode(byte[] bytes)
            {
                return Arrays.hashCode(bytes);
            }
        }
    }

    /**
     * Finds a row's partition by binary search over each partition's high bound, compared column
     * by column as unsigned bytes with an empty value meaning MAXVALUE. The partitions must be
     * listed with ascending bounds, and the position found is mapped back to its partition number
     * at the end.
     */
    private class StaticRangePartition implements PartitionStrategy
    {
        private final RangePartitionValueSet[] rangePartitionValueSet;
        /**
         * Same bounds as rangePartitionValueSet, kept as a bare array so Arrays.binarySearch can
         * search it with the comparator.
         */
        private final byte[][][] collectionOfKeyColumnValuesOfAllPartitionsInOrder;
        /**
         * Shared with IntervalRangePartition, which compares keys against its transition point
         * with it.
         */
        protected final RangePartitionValueSetComparator comparator;

        private final List<ColumnMetadata> keyColumnsMetadataList;

        public StaticRangePartition(List<ColumnMetadata> keyColumnsMetadataList, 
                              Collection<TablePartitionInfo> partitions)
        {
            this.comparator = new RangePartitionValueSetComparator();
            this.keyColumnsMetadataList = keyColumnsMetadataList;

            TablePartitionInfo[] partitionArray = partitions.toArray(new TablePartitionInfo[0]);
            int partitionCount = partitions.size();
            this.rangePartitionValueSet = new RangePartitionValueSet[partitionCount];
            this.collectionOfKeyColumnValuesOfAllPartitionsInOrder = new byte[partitionCount][][];

            for(int ii=0; ii<partitionCount; ii++)
            {
                TablePartitionInfo pInfo = partitionArray[ii];

                this.rangePartitionValueSet[ii] =
                        new RangePartitionValueSet(pInfo.getPartitionNum(), pInfo.getbHiboundVal());
                // Bounds are stored in listed order, which the binary search requires to be
                // ascending.
                this.collectionOfKeyColumnValuesOfAllPartitionsInOrder[ii] = 
                this.rangePartitionValueSet[ii].getKeyColumnValues();
            }
        }
        
        @Override
        public int getPartitionId(Object suppliedItem)
        {
            int partitionId;
            // Gathers all key columns in key order, converting each value and writing the Datum
            // back into the row; a row of any other type leaves every entry null.
            int keyColumnCount = keyColumnsMetadataList.size();
            byte[][] keyColumnsValues = new byte[keyColumnCount][];

            if( suppliedItem instanceof Object[] )
            {
                Object[] os = (Object[]) suppliedItem;
                for(int ii=0; ii<keyColumnCount; ii++)
                {
                    int pos = getIndexOfKeyColumnInSuppliedItem(this.keyColumnsMetadataList.get(ii));
                    Datum nonNullDatum =
                            TypeConverter.toDatum(this.keyColumnsMetadataList.get(ii),
                                                  os[pos],
                                                  PartitionManager.this.nlsContext,
                                                  jdbcCharsetId);

                    keyColumnsValues[ii] = nonNullDatum.shareBytes();
                    os[pos] = nonNullDatum;
                }
            }
            else if (suppliedItem instanceof Map)
            {
                Map m = (Map)suppliedItem;
                for(int ii=0; ii<keyColumnCount; ii++)
                {
                    Datum nonNullDatum =
                        TypeConverter.toDatum(this.keyColumnsMetadataList.get(ii),
                                              m.get(this.keyColumnsMetadataList.get(ii).getName()),
                                              PartitionManager.this.nlsContext,
                                              jdbcCharsetId);

                    keyColumnsValues[ii] = nonNullDatum.shareBytes();
                    m.put(this.keyColumnsMetadataList.get(ii).getName(), nonNullDatum);
                }
            }

            partitionId = getPartitionId(keyColumnsValues);

            return partitionId;
        }

        protected int getPartitionId(byte[][] keyColumnsValues)
        {
            int result;
            // Example with bounds 10, 20, 30 for partitions 1, 2, 3: key 15 is not found,
            // insertion point 1, partition 2; key 20 equals bound 1 and moves to index 2,
            // partition 3; key 30 or above runs past the last index and throws.
            int searchIndex =
                Arrays.binarySearch(this.collectionOfKeyColumnValuesOfAllPartitionsInOrder,
                                    keyColumnsValues,
                                    this.comparator);
            
            if(searchIndex >= 0)
            {
                // An exact match belongs to the next partition, since a bound is the first value
                // outside its partition; the last partition keeps the match only when its bound is
                // MAXVALUE.
                if( searchIndex != this.rangePartitionValueSet.length - 1 || 
                        ! this.rangePartitionValueSet[searchIndex].isMaxValue )
                    searchIndex++;

                if( searchIndex < this.rangePartitionValueSet.length )
                    result = searchIndex;
                else
                    throw new RSIException("Partition key not found.");
            }
            else if( ( searchIndex=(-searchIndex-1) ) < this.rangePartitionValueSet.length)
            {
                result = searchIndex;
            }
            else
            {
                throw new RSIException("Partition key not found.");
            }

            return this.rangePartitionValueSet[result].partitionNumber;
        }
        
        /**
         * Holds a partition number and its high bound split into one byte array per key column.
         */
        protected class RangePartitionValueSet
        {
            private final int partitionNumber;
            private byte[][] keyColumnValues;

            private boolean isMaxValue;
            
            RangePartitionValueSet(int partNum, byte[] hiboundval)
            {
                this.isMaxValue = false;
                this.partitionNumber = partNum;
                parseHiboundVal(hiboundval);
            }
            
            /**
             * Requires exactly one encoded element per key column and throws on too few or too
             * many. isMaxValue is set when the first column's bound is empty, the form a reserved
             * or zero length prefix decodes to.
             */
            private void parseHiboundVal(byte[] hiboundval)
            {
                int keyColumnCount = StaticRangePartition.this.keyColumnsMetadataList.size();
                this.keyColumnValues = new byte[keyColumnCount][];

                Iterator<byte[]> alternateKeyValueIterator = PartitionManager.decodeVariableLengthEncodedList(hiboundval);
                
                for(int ii=0; ii<keyColumnCount; ii++)
                {
                    byte[] key_val = null;
                    
                    if(alternateKeyValueIterator.hasNext())
                    {
                        key_val = alternateKeyValueIterator.next();
                    }
                    else
                    {
                        throw new RSIException("Hiboundval list length and number of key columns does not match. ");
                    }

                    this.keyColumnValues[ii] = key_val;
                }

                if(alternateKeyValueIterator.hasNext())
                    throw new RSIException("Hiboundval list length and number of key columns does not match. ");

                if( this.keyColumnValues != null &&
                        this.keyColumnValues.length > 0 &&
                        this.keyColumnValues[0].length == 0 )
                    this.isMaxValue = true;
            }            
            
            public byte[][] getKeyColumnValues()
            {
                return this.keyColumnValues;
            }
        }

        /**
         * Orders key tuples column by column, the first unequal column deciding. An empty array
         * (MAXVALUE) is greater than any non-empty value and equal to another empty one; non-empty
         * values go through compareBytes. Both tuples must have the same column count.
         */
        private class RangePartitionValueSetComparator implements Comparator<byte[][]>
        {
            @Override
            public int compare(byte[][] o1, byte[][] o2)
            {
                int result = 0;

                if( o1.length != o2.length )
                    throw new RSIException("Length of key columns does not match.");

                int len = o1.length;
                for(int ii=0; result == 0 && ii < len; ii++)
                {
                    byte[] bo1 = o1[ii];
                    byte[] bo2 = o2[ii];
                    
                    //Empty byte array for MAXVALUE
                    result = bo1.length == 0 ?  bo2.length == 0 ? 0 : 1 : //Compare o1[ii] with o2[ii]
                             bo2.length == 0 ? -1 : //o1[ii] < o2[ii]
                                               compareBytes(bo1, bo2);
                }

                return result;
            }

            /**
             * Compares two byte array using an unsigned byte-by-byte comparison
             * 
             * @param bytes1
             * @param bytes2
             */
            private int compareBytes(byte[] bytes1, byte[] bytes2)
            {
                // Bytes compare unsigned: {0x01, 0xFF} is greater than {0x01, 0x02}, although
                // signed 0xFF is -1. When one array is a prefix of the other, the shorter sorts
                // first, so {1, 2} is less than {1, 2, 0}.
                int lenBytes1 = bytes1.length;
                int lenBytes2 = bytes2.length;
                int lengthToCheck = Math.min(lenBytes1, lenBytes2);
                
                int comparisonResult = 0;
                for(int ii=0; ii<lengthToCheck; ii++)
                {
                    int aByte1 = bytes1[ii] & 0xFF;
                    int aByte2 = bytes2[ii] & 0xFF;
                    if( aByte1 != aByte2 )
                    {
                        comparisonResult = aByte1 < aByte2 ? -1 : 1;
                        break;
                    }
                }

                if(comparisonResult == 0)
                {
                    if(lenBytes1 == lenBytes2)
                    {
                        //All bytes are identical
                    }
                    else if(lenBytes1 > lenBytes2)
                    {
                        //All the lengthToCheck bytes of bytes1 and bytes2 are the same but length of
                        //bytes1 is greater than bytes2
                        comparisonResult = 1;
                    }
                    else
                    {
                        comparisonResult = -1;
                    }
                }
                
                return comparisonResult;
            }
        }
    }
    /**
     * Range strategy for interval tables. Keys below the last static high bound (the transition
     * point) use the inherited static search; the transition point itself and anything above go to
     * derived partitions numbered from basePartitionNumber, offset by how many intervals the first
     * key column lies past the transition point. The offset calculator is chosen from the table's
     * interval data type.
     */
    private final class IntervalRangePartition extends StaticRangePartition
    {
        /**
         * Dates are decoded in GMT so millisecond values do not depend on the default time zone;
         * each decode works on a clone of this calendar.
         */
        private final Calendar GMT_CAL = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
                                                                       Locale.US);
        private final int SIZE_DATE = 7;
        /**
         * Key bytes at least this long carry four nanosecond bytes after the seven date bytes.
         */
        private final int SIZE_TIMESTAMP = 11;
        /**
         * One million, dividing nanoseconds into milliseconds.
         */
        private final NUMBER E6 = new NUMBER(1000000);

        final DynamicPartitionOffsetCalculator dynamicPartOffsetCalculator;
        final RangePartitionValueSet transitionPointRangePartitionValueSet;
        final int basePartitionNumber;

        
        public IntervalRangePartition(  Table table, List<ColumnMetadata> keyColumnsMetadataList,
                                        Collection<TablePartitionInfo> partitions)
        {
            super(keyColumnsMetadataList, partitions);

            //Interval partition uses range partition logic for static partitions.
            byte[] immediateHiboundVal = getLastStaticallyDefinedPartitionInfo(partitions).getbHiboundVal();
            //The outer lastStaticallyDefinedPartNum is not yet assigned while this strategy is built
            int lastStaticPartNum = getLastStaticallyDefinedPartitionNum(partitions);
            // getLastStaticallyDefinedPartitionInfo is dereferenced on the line above, so at least
            // one static partition must lead the list.
            this.transitionPointRangePartitionValueSet = 
            new RangePartitionValueSet(lastStaticPartNum, immediateHiboundVal);

            //Compute the base partition number for the derived part, _P1.If the partition is NULL partitioned, then the
            //base partition number is 0; Otherwise it's lastStaticPartitionNum+1
            this.basePartitionNumber = lastStaticPartNum != 0 ? 
                    lastStaticPartNum + 1 : 0 ;

            // Only the first key column of the transition point feeds the offset calculators.
            byte[] transition_point_bytes = this.transitionPointRangePartitionValueSet.getKeyColumnValues()[0];

            //Create the appropriate offset calculator
            int intervalDataTypeNum = table.getIntervalDataType();
            
            try
            {
                // Interval type 2 selects the NUMBER calculator, 183 the DATETIME_DS one and 182
                // the DATETIME_YM one; any other value throws, and an SQLException from building a
                // calculator is rethrown as RSIException.
                switch( intervalDataTypeNum )
                {
                    case 2:
                        this.dynamicPartOffsetCalculator = 
                                new DynamicPartitionOffsetCalculator_NUMBER(table.getIntervalBinaryValue(),
                                                                            transition_point_bytes);
                                break;

                    case 183:
                        this.dynamicPartOffsetCalculator = 
                                new DynamicPartitionOffsetCalculator_DATETIME_DS(table.getIntervalBinaryValue(), transition_point_bytes);
                                break;

                    case 182:
                        this.dynamicPartOffsetCalculator = 
                                new DynamicPartitionOffsetCalculator_DATETIME_YM(table.getIntervalBinaryValue(), transition_point_bytes);
                                break;

                    default:
                        throw new RSIException("Invalid Interval Type : " + intervalDataTypeNum);
                }
            }
            catch(SQLException sqle)
            {
                throw new RSIException(sqle.getMessage());
            }
        }

        @Override
        protected int getPartitionId(byte[][] keyColumnsValues)
        {
            // Example with a NUMBER interval of 10, transition point 100 and last static partition
            // 4 (base 5): key 95 uses the static search, key 100 goes to partition 5, and key 130
            // gives offset 3 and partition 8.
            int compare = this.comparator.compare(keyColumnsValues, 
                                                  this.transitionPointRangePartitionValueSet.getKeyColumnValues());
            if(compare < 0)
            {
                // The transition point is the last static bound, so keys below it fall within the
                // static partitions.
                return super.getPartitionId(keyColumnsValues);
            }
            else if(compare == 0)
            {
                return this.basePartitionNumber;
            }
            else
            {
                byte[] base_partition_key_column_bytes = keyColumnsValues[0];

                if(base_partition_key_column_bytes == null )
                    throw new RSIException("Interval partitioning does not allow null value for key column.");

                try
                {
                    return this.dynamicPartOffsetCalculator.getPartitionOffset(base_partition_key_column_bytes)
                                + this.basePartitionNumber;
                }
                catch(SQLException sqle)
                {
                    throw new RSIException(sqle.getMessage());
                }
            }
        }
        
        /**
         * Computes how many whole intervals a key lies past the transition point; getPartitionId
         * adds basePartitionNumber to the result.
         */
        private abstract class DynamicPartitionOffsetCalculator
        {
            /**
             * Returns the offset of the dynamic partition derived from
             * the input key column value.
             * 
             * @param keyColumnValue the input key column value
             */
            abstract int getPartitionOffset(byte[] keyColumnValue) throws SQLException;

        }

        /**
         * Offset is (key - transitionPoint) / interval in NUMBER arithmetic, rejected above
         * MAX_PARTITION_CNT before narrowing to int. Subclasses change only how the interval, the
         * key and the transition point become NUMBERs.
         */
        private class DynamicPartitionOffsetCalculator_NUMBER extends DynamicPartitionOffsetCalculator
        {
            private final NUMBER MAX_OFFSET = new NUMBER(MAX_PARTITION_CNT);
            private final NUMBER interval;
            private final NUMBER transitionPoint;
            
            public DynamicPartitionOffsetCalculator_NUMBER(byte[] interval, byte[] transition_point_bytes)
            {
                super();
                this.interval = new NUMBER(interval);
                this.transitionPoint = new NUMBER(transition_point_bytes);
            }

            /**
             * Takes values that are already scaled, as
             * DynamicPartitionOffsetCalculator_DATETIME_DS supplies them.
             */
            public DynamicPartitionOffsetCalculator_NUMBER(NUMBER interval,
                                                           NUMBER transitionPoint)
            {
                super();
                this.interval = interval;
                this.transitionPoint = transitionPoint;
            }

            @Override
            int getPartitionOffset(byte[] basePartitionKeyValAsBytes)
                    throws SQLException
            {
                int offset;

                NUMBER interval_count =
                    toNUMBER(basePartitionKeyValAsBytes)
                    .sub(this.transitionPoint)
                    .div(this.interval);

                // Compared while still a NUMBER, so an oversized count is rejected before intValue
                // narrows it.
                if(interval_count.compareTo(this.MAX_OFFSET) > 0)
                    throw new RSIException("Exceeded the maximum allowed partition size");

                offset = interval_count.intValue();
                
                return offset;
            }

            /**
             * Returns the key column value as the NUMBER that the interval counts.
             */
            NUMBER toNUMBER(byte[] keyColumnValue) throws SQLException
            {
                // Converts through the first top-level key column's metadata and casts the Datum,
                // so that column must convert to NUMBER.
                return (NUMBER) TypeConverter.toDatum(PartitionManager.this.topPartitionKeyColumnsMetadataList.get(0),
                                                    keyColumnValue,
                                                    PartitionManager.this.nlsContext,
                                                    jdbcCharsetId);
            }
        }

        /**
         * Measures key and transition point as milliseconds since the epoch and divides their
         * difference by the interval scaled to milliseconds, reusing the NUMBER arithmetic and
         * limit check. Example: interval 60 becomes 60000, so a key 180000 ms after the transition
         * point gives offset 3.
         */
        private class DynamicPartitionOffsetCalculator_DATETIME_DS extends DynamicPartitionOffsetCalculator_NUMBER
        {
            public DynamicPartitionOffsetCalculator_DATETIME_DS(byte[] interval_in,
                                                                byte[] transition_point_bytes) throws SQLException
            {
                // The interval is scaled by 1000 to match the transition point in milliseconds
                super(
                        new NUMBER(interval_in).mul(new NUMBER(1000L)), 
                        IntervalRangePartition.this.milliesToNUMBER(transition_point_bytes) );
            }

            @Override
            NUMBER toNUMBER(byte[] keyColumnValue) throws SQLException
            {
                // The DATE key is counted in milliseconds, as the transition point is
                return IntervalRangePartition.this.milliesToNUMBER(keyColumnValue);
            }
        }
    
        /**
         * Convert from a DATE or TIMESTAMP to milliseconds since the epoch
         * as a NUMBER
         */
        private NUMBER milliesToNUMBER(byte[] dateBytes) throws SQLException
        {
            int[] nanos = new int[1];
            // nanos is a one-element out parameter filled by toCalendar.
            GregorianCalendar cal = getCalendar(dateBytes, nanos);

            if(cal.get(Calendar.ERA) == GregorianCalendar.BC)
            {
                cal.add(Calendar.YEAR, -1);
            }

            return getNUMBER(cal, nanos[0]);
        }

        private NUMBER getNUMBER(GregorianCalendar cal, int nanos) throws SQLException
        {
            NUMBER ret = new NUMBER(cal.getTimeInMillis());

            // Nanoseconds become a fractional millisecond: 500000 nanos add 0.5 to the calendar
            // millis.
            if(nanos != 0)
                ret = ret.add(new NUMBER(nanos).div(E6));

            return ret;
        }

        private GregorianCalendar getCalendar(byte[] bytes, int[] nanos)
                throws SQLException
        {
            return toCalendar(bytes, null, nanos);
        }


        /**
         * Reads two excess-100 bytes as 100 * (c - 100) + (y - 100), a negative value meaning BC,
         * then month minus one for Calendar's 0-based months, day, and hour, minute and second
         * each stored one higher than their value. cal.clear() zeroes fields not set here, such as
         * milliseconds.
         */
        private GregorianCalendar toCalendar(byte[] bytes,
                                             GregorianCalendar pcal, int[] nanos)
        {
            GregorianCalendar cal = pcal;
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int minute = 0;
            int second = 0;

            // getCalendar always passes null, so each call decodes into a fresh GMT clone and
            // GMT_CAL itself is never changed.
            if(cal == null)
                cal = (GregorianCalendar)GMT_CAL.clone();

            cal.clear();

            int i = 0;

            year = 100 * ((0xff & bytes[i++]) - 100) + ((0xff & bytes[i++]) - 100);

            if(year < 0)
            {
                cal.set(Calendar.ERA, GregorianCalendar.BC);
                year = -year;
            }
            else
            {
                cal.set(Calendar.ERA, GregorianCalendar.AD);
            }

            month = bytes[i++] - 1;
            day = bytes[i++];
            hour = bytes[i++] - 1;
            minute = bytes[i++] - 1;
            second = bytes[i++] - 1;

            // Nanoseconds are read only from keys of at least SIZE_TIMESTAMP bytes, starting right
            // after the seven date bytes; shorter keys report 0.
            if(nanos != null && nanos.length > 0)
                nanos[0] = (bytes.length >= SIZE_TIMESTAMP) ? getNanos(bytes, i) : 0;

            cal.set(year, month, day, hour, minute, second);

            return cal;
        }
        
        /**
         * Big-endian: bytes 0x00 0x07 0xA1 0x20 give 500000.
         */
        private final int getNanos(byte[] ab, int i)
        {
            return (ab[i] & 0xff) << 24 |
                   (ab[i + 1] & 0xff) << 16 |
                   (ab[i + 2] & 0xff) << 8 |
                   (ab[i + 3] & 0xff) & 0xff;
        }

        /**
         * The derived classes calculate the partition offset for the keyColumnValue. 
         */

        private class DynamicPartitionOffsetCalculator_DATETIME_YM extends DynamicPartitionOffsetCalculator
        {
            /* 
             * The year, month and day values for the transitional point.
             * The year value is negative for BC and positive for AD.
             */
            private final GregorianCalendar  transitionPointCal;
            private final int  transitionPointYear;
            private final int  transitionPointMonth;
            private final int  transitionPointDay;

            /**
             * Interval length in months, read as an integer from the interval bytes and added to
             * the MONTH field when boundaries are built.
             */
            int interval;

            public DynamicPartitionOffsetCalculator_DATETIME_YM(byte[] interval_bytes,
                                                                byte[] transition_point_bytes) throws SQLException
            {
                super();
                this.interval = NUMBER.toInt(interval_bytes);
                // Decoded once; getPartitionOffset clones it for every key, so this calendar is
                // never modified.
                this.transitionPointCal = IntervalRangePartition.this.getCalendar(transition_point_bytes, null);

                if(this.transitionPointCal.get(Calendar.ERA) == GregorianCalendar.AD)
                    this.transitionPointYear = this.transitionPointCal.get(Calendar.YEAR);
                else
                    this.transitionPointYear = -this.transitionPointCal.get(Calendar.YEAR);
                this.transitionPointMonth = this.transitionPointCal.get(Calendar.MONTH);
                this.transitionPointDay = this.transitionPointCal.get(Calendar.DAY_OF_MONTH);
            }

            /**
             * Counts whole months from the transition point, nudged by the day difference, divides
             * by the interval, then builds the estimated boundary date and steps back one interval
             * if the key falls before it. Example with the transition point on day 1 of month
             * index 0 and interval 3: day 20 of month 7 gives 8 months, 2 intervals, boundary
             * month 6, result 2; day 20 of month 5 gives 6 months, 2 intervals, boundary month 6,
             * key before it, result 1.
             */
            int getPartitionOffset(byte[] keyColumnValue) throws SQLException
            {
                GregorianCalendar cal = IntervalRangePartition.this.getCalendar(keyColumnValue, null);
                int year = cal.get(Calendar.YEAR);
                
                if(cal.get(Calendar.ERA) == GregorianCalendar.BC)
                    year = -year;
                
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                int numIntervalsInYears =  (year - this.transitionPointYear)*12;
                int numIntervalsInMonths =  (month - this.transitionPointMonth);
                int numIntervalMonths =  numIntervalsInYears + numIntervalsInMonths;
                int monthsSign = numIntervalMonths >= 0 ? 1 : -1;
                int daysDiff =  (day - this.transitionPointDay);
                int daysSign = daysDiff >= 0 ? 1 : -1;

                /*
                 * Adjust the month difference by the day difference, using
                 * a threshold of 15 days.
                 */
                if(monthsSign * daysSign < 0)
                {
                    int nearness = daysSign*daysDiff;
                    if(nearness > 15) 
                        numIntervalMonths = numIntervalMonths - monthsSign;
                }
                else
                {
                    int nearness = daysSign*daysDiff;
                    if(nearness >= 15) 
                        numIntervalMonths = numIntervalMonths + monthsSign;
                }

                // Translate to interval
                int interval_count = numIntervalMonths/this.interval;
                // Integer division truncates, so calc_cal is the start of the estimated interval;
                // the before() test below lowers the count when the key precedes that start.
                GregorianCalendar calc_cal = (GregorianCalendar)this.transitionPointCal.clone();
                calc_cal.add(Calendar.MONTH, this.interval * interval_count);

                // Adjust when crossing from BC to AD
                if((this.transitionPointCal.get(Calendar.ERA) == GregorianCalendar.BC) &&
                            (calc_cal.get(Calendar.ERA) == GregorianCalendar.AD))
                {
                    if(cal.get(Calendar.ERA) == GregorianCalendar.AD)
                        calc_cal.add(Calendar.YEAR, -1);
                }

                if(cal.before(calc_cal))
                    interval_count = interval_count - 1;

                return interval_count;
            }

        }
    }
}
