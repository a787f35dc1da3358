package product;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.type.StandardBasicTypes;

public class MySqlServerDialect2  extends SQLServerDialect {
	
	public MySqlServerDialect2() {
        registerHibernateType( Types.NCHAR, StandardBasicTypes.CHARACTER.getName() );
        registerHibernateType( Types.NCHAR, 1L, StandardBasicTypes.CHARACTER.getName());
        registerHibernateType( Types.NCHAR, 255L, StandardBasicTypes.STRING.getName());
        
        registerHibernateType( Types.NVARCHAR, StandardBasicTypes.STRING.getName() );
        registerHibernateType( Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName() );
        registerHibernateType( Types.NCLOB, StandardBasicTypes.CLOB.getName() );
	}
	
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
		if (index >= 0 && !querySelect.endsWith(")") && offset != 0) {
			// 排序字段部分
			String orderby = querySelect.substring(index);
			// 查询字段部分
			int fromindex = querySelect.toLowerCase().indexOf("from");
			String selectFld = querySelect.substring(0, fromindex);
			// 请求语句相关from之后部分到order by
			String selectFromTableAndWhere = querySelect.substring(fromindex, index);

			StringBuffer pagingSelect = new StringBuffer();
			pagingSelect.append("SELECT * FROM (").append(selectFld).append(",ROW_NUMBER() OVER(").append(orderby)
					.append(") AS _page_row_num_hb ").append(selectFromTableAndWhere)
					.append(" ) temp  WHERE _page_row_num_hb BETWEEN ").append(offset + 1).append(" AND ")
					.append(limit);
			return pagingSelect.toString();
		} else {
			return super.getLimitString(querySelect, 0, limit);
		}
	}

	public boolean supportsLimitOffset() {
		return true;
	}
}
