/*
 * Holds fixed SQL query strings and column metadata constants for the local database tables. Each
 * query returns maximum ids: the first gives two rows (course, then type-1 lesson), the second
 * gives lesson maxima, and the third gives type-1 chat rows. ColumnInfo links a database column
 * name to an attribute name and a value-type code. The three ColumnInfo arrays reuse three shared
 * instances.
 */
package com.Jalvilio.bean;

/**
 * 本地数据库升级所用到各种参数常量定义
 */
public final class Upgrade {
    /**
     * UNION ALL keeps both rows even when they are equal, so row order tells the two maxima apart.
     * The where clause filters only the lesson select, not course.
     */
    public static final String UPGRADE_STATEMENT = "SELECT MAX(_id) FROM course "
            + " UNION ALL SELECT MAX( _id ) FROM lesson "
            + " where lesson.type=1";
    
    /**
     * Returns one row with two values, the largest _id and the largest sort_order, taken
     * independently over all lesson rows.
     */
    public static final String CLASS_LIST_URL = "SELECT MAX(_id),MAX(sort_order) FROM lesson ";
    
    public static final String CHAT_MY_MAX_ID = "SELECT MAX(_id) FROM chat where type=1";


    /**
     * Each value here serves as both the column name and the attribute name in the ColumnInfo
     * instances below.
     */
    public static interface Nodes {
        /**
         * The nodes
         */
    	String LESSON_NODE  = "lesson";
    	
    	String ATTRIB_URL = "url";
    	
    	String COURSE_NODE  = "course";
    	
    	String BULLETIN_NODE  = "bulletin";
    	
    	String ATTRIB_ID = "_id";
    	
    	String ATTRIB_COURSE_ID = "course_id";
    	
    	String ATTRIB_TITLE = "title";
    	
    	String ATTRIB_DATE = "date";
    	
    	String ATTRIB_SORT_ORDER = "sort_order";
    	
    	String ATTRIB_TYPE = "type";
    	
    	String ATTRIB_NAME = "name";
    	
    }

    private static final ColumnInfo COLUMN_INFO_ID =
            new ColumnInfo(Nodes.ATTRIB_ID, Nodes.ATTRIB_ID, ColumnInfo.VALUE_TYPE_INTEGER);
    
    private static final ColumnInfo COLUMN_INFO_NAME =
            new ColumnInfo(Nodes.ATTRIB_NAME, Nodes.ATTRIB_NAME, ColumnInfo.VALUE_TYPE_STRING);

    private static final ColumnInfo COLUMN_INFO_SORT =
            new ColumnInfo(Nodes.ATTRIB_SORT_ORDER, Nodes.ATTRIB_SORT_ORDER, ColumnInfo.VALUE_TYPE_INTEGER);

    /**
     * The columns information of basic attributes.
     */
    public static final ColumnInfo[] BASE_COLUMNS_INFO = new ColumnInfo[] {
        COLUMN_INFO_ID,
        COLUMN_INFO_NAME,
        COLUMN_INFO_SORT,
    };
    
    /**
     * Holds only the id entry, the same instance that BASE_COLUMNS_INFO starts with.
     */
    public static final ColumnInfo[] JOIN_COLUMNS_INFO = new ColumnInfo[] {
        COLUMN_INFO_ID
    };
    
    /**
     * Has the same three entries in the same order as BASE_COLUMNS_INFO.
     */
    public static final ColumnInfo[] COURSE_COLUMNS_INFO = new ColumnInfo[] {
        COLUMN_INFO_ID,
        COLUMN_INFO_NAME,
        COLUMN_INFO_SORT,
    };

    /**
     * Declaration constructor, never used.
     */
    private Upgrade() {}

    /**
     * Column name and value type info.
     */
    public static final class ColumnInfo {
        
        /**
         * Codes stored in valueType; the constants above pass one of these two.
         */
        public static final int VALUE_TYPE_STRING = 0;
        public static final int VALUE_TYPE_INTEGER = 1;
        
        public final String columnName;
        
        public final String attribName;
        
        public final int valueType;
        
        public ColumnInfo(String columnName, String attribName, int valueType) {
            this.valueType = valueType;
            this.columnName = columnName;
            this.attribName = attribName;
        }
        
    }

}
