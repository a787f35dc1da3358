/*
 * Adapts the SQL Server Hibernate dialect to map national character column types onto Hibernate's
 * string-based types and to rewrite paged queries. When a query asks for a non-zero offset, it is
 * wrapped in an outer query that numbers rows with ROW_NUMBER and filters them with BETWEEN. When
 * the offset is zero, the parent dialect's limit handling is used.
 */
package product;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.type.StandardBasicTypes;

public class MySqlServerDialect2  extends SQLServerDialect {
	
	public MySqlServerDialect2() {
        // For NCHAR, Hibernate picks the entry with the smallest registered length at or above the
        // column length: NCHAR(1) maps to character, NCHAR(2..255) maps to string, and longer
        // columns fall back to the default character entry.
        registerHibernateType( Types.NCHAR, StandardBasicTypes.CHARACTER.getName() );
        registerHibernateType( Types.NCHAR, 1L, StandardBasicTypes.CHARACTER.getName());
        registerHibernateType( Types.NCHAR, 255L, StandardBasicTypes.STRING.getName());
        
        registerHibernateType( Types.NVARCHAR, StandardBasicTypes.STRING.getName() );
        registerHibernateType( Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName() );
        registerHibernateType( Types.NCLOB, StandardBasicTypes.CLOB.getName() );
	}
	
	/**
	 * Keeps the start of the last case-insensitive "order by" match, which must be followed by
	 * whitespace, or -1 when there is none; for "select a from t order by x" it returns 16.
	 */
	static int getLastIndexOfOrderBy(String sql) {
		Pattern pattern = Pattern.compile("order\\s+by\\s+", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(sql);

		int lastIndex = -1;
		while (matcher.find()) {
			lastIndex = matcher.start();
		}
		return lastIndex;
	}

	@Override
	public String getLimitString(String querySelect, int offset, int limit) {
		int index = getLastIndexOfOrderBy(querySelect);
		// Splitting on the last ORDER BY only works when that clause is the outer query's own, so
		// queries ending in a parenthesis take the next branch.
		if (index >= 0 && !querySelect.endsWith(")") && offset != 0) {
			// 排序字段部分
			String orderby = querySelect.substring(index);
			// 查询字段部分
			Matcher from = Pattern.compile("\\bfrom\\b", Pattern.CASE_INSENSITIVE).matcher(querySelect);
			// Only the first "from" is used, so the select list is everything before it and the
			// ORDER BY clause becomes the ROW_NUMBER window.
			int fromindex = from.find() ? from.start() : -1;
			String selectFld = querySelect.substring(0, fromindex);
			// 请求语句相关from之后部分到order by
			String selectFromTableAndWhere = querySelect.substring(fromindex, index);

			// Row numbers run from offset+1 to limit inclusive: offset 20, limit 30 gives BETWEEN
			// 21 AND 30.
			StringBuffer pagingSelect = new StringBuffer();
			pagingSelect.append("SELECT * FROM (").append(selectFld).append(",ROW_NUMBER() OVER(").append(orderby)
					.append(") AS _page_row_num_hb ").append(selectFromTableAndWhere)
					.append(" ) temp  WHERE _page_row_num_hb BETWEEN ").append(offset + 1).append(" AND ")
					.append(limit);
			return pagingSelect.toString();
		} else if (offset != 0) {
			// 无排序或以括号结尾: 先取前limit条, 再按行号取本页
			return "SELECT * FROM (SELECT _page_inner.*, ROW_NUMBER() OVER(ORDER BY CURRENT_TIMESTAMP) AS _page_row_num_hb FROM ("
					+ super.getLimitString(querySelect, 0, limit) + ") _page_inner ) temp  WHERE _page_row_num_hb BETWEEN "
					+ (offset + 1) + " AND " + limit;
		} else {
			// A zero offset needs no row numbering.
			return super.getLimitString(querySelect, 0, limit);
		}
	}

	/**
	 * Returning true makes Hibernate pass the offset to getLimitString.
	 */
	public boolean supportsLimitOffset() {
		return true;
	}
}
