/*
 * Groups java.sql.Types codes into integer, floating, text, date-time and binary families, so
 * callers can pick a field kind from a JDBC column type. isNumber joins the integer and floating
 * groups. isAllowedType accepts numbers, text and date-time. The binary types tested by isBlob are
 * not accepted by isAllowedType.
 */
package org.tellanor.data;

public class SQLConst {

	public static boolean isInt(int _sqlType) {
		// BIT is counted as an integer type here.
		return (_sqlType == java.sql.Types.BIT ||
				_sqlType == java.sql.Types.BIGINT ||
				_sqlType == java.sql.Types.INTEGER ||
				_sqlType == java.sql.Types.SMALLINT ||
				_sqlType == java.sql.Types.TINYINT );
	}

	public static boolean isFloat(int _sqlType) {
		// DECIMAL and NUMERIC are treated as floating point, whatever their scale.
		return (_sqlType == java.sql.Types.DOUBLE ||
				_sqlType == java.sql.Types.FLOAT ||
				_sqlType == java.sql.Types.REAL || 
				_sqlType == java.sql.Types.DECIMAL ||
				_sqlType == java.sql.Types.NUMERIC );
	}
	public static boolean isNumber(int _sqlType) {
		return isInt(_sqlType) || isFloat(_sqlType);
	}

	public static boolean isText(int _sqlType) {
		return (_sqlType == java.sql.Types.CHAR ||
				_sqlType == java.sql.Types.VARCHAR ||				
				_sqlType == java.sql.Types.LONGVARCHAR );
	}
	
	public static boolean isDateTime(int _sqlType) {
		return ((_sqlType == java.sql.Types.DATE) ||
				(_sqlType == java.sql.Types.TIME) ||
				(_sqlType == java.sql.Types.TIMESTAMP) );
	}
	
	
	public static boolean isAllowedType(int _sqlType) {
		return isNumber(_sqlType) || isText(_sqlType) || isDateTime(_sqlType);
	}
	
	public static boolean isBlob(int _sqlType) {
		return (_sqlType == java.sql.Types.BLOB ||
				_sqlType == java.sql.Types.LONGVARBINARY ||
				_sqlType == java.sql.Types.VARBINARY ||
				_sqlType == java.sql.Types.BINARY);
	}

}
