// Stand-in for the Dravedor ERP platform: turns the HQL its DAOHelper takes into SQL for MariaDB.
package dravedor.erp.gotmodel.table;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravedor.erp.framework.exception.ERPException;

/**
 * The HQL shapes of the platform's callers: {@code [select <list>] from E1 a1[, E2 a2 ...] [where ...]}.
 * Entity names are table names and properties are columns, so the text after {@code select} and
 * {@code from} is kept as written (literals and concatenated values included); only a query without
 * a select list gets one: the columns of its entities ({@code from E a where ...} becomes
 * {@code select a.* from E a where ...}). Values stay JDBC parameters.
 */
final class HqlQuery {
	private static final Pattern SHAPE = Pattern.compile(
			"(?is)^\\s*(?:select\\s+(.*?)\\s+)?(from\\s+(.*?)(?:\\s+(?:where|order\\s+by|group\\s+by)\\s.*)?)$");

	/** the entities after from, in order, with the alias each is referred to by */
	final List<TableInfo> entities = new ArrayList<>();
	final List<String> aliases = new ArrayList<>();
	/** the select list as written, or null when the query has none ("select *" counts as none) */
	final String selectList;
	private final String fromOn;

	private HqlQuery(String selectList, String fromOn) {
		this.selectList = selectList;
		this.fromOn = fromOn;
	}

	static HqlQuery parse(String hql) {
		Matcher matcher = SHAPE.matcher(hql);
		if (!matcher.matches()) {
			throw new ERPException("不支持的查询语句：" + hql);
		}
		String select = matcher.group(1);
		HqlQuery query = new HqlQuery(select == null || select.trim().equals("*") ? null : select.trim(), matcher.group(2));
		for (String entity : matcher.group(3).split(",")) {
			String[] words = entity.trim().split("\\s+");
			query.entities.add(TableInfo.ofName(words[0]));
			String alias = words.length > 2 && words[1].equalsIgnoreCase("as") ? words[2] : words.length > 1 ? words[1] : words[0];
			query.aliases.add(alias);
		}
		return query;
	}

	/** SQL giving the columns of the first entity (the records of a record query) */
	String recordSql() {
		return "select " + aliases.get(0) + ".* " + fromOn;
	}

	/** SQL giving the select list, else the columns of every entity one after the other */
	String rowSql() {
		if (selectList != null) {
			return "select " + selectList + " " + fromOn;
		}
		StringBuilder sql = new StringBuilder("select ");
		for (int i = 0; i < aliases.size(); i++) {
			sql.append(i == 0 ? "" : ", ").append(aliases.get(i)).append(".*");
		}
		return sql.append(' ').append(fromOn).toString();
	}
}
