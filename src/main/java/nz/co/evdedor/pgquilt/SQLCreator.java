/*
 * Loads the live table-size tree from a PostgreSQL server over JDBC. getURL assembles the
 * connection URL from the default shared preferences; getRoot runs QUERY, turns each result row
 * into a Node keyed by its oid string, and afterwards links every node to its parent through
 * parent_oid. QUERY returns a flat parent/child list: one root row, schemas, tables, and under
 * each table a rows leaf plus optional index and toast groups. Category values are shared per
 * column as NodeCategory objects coloured from the category_colour array.
 */
package nz.co.evdedor.pgquilt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import nz.co.evdedor.treemap.Node;
import nz.co.evdedor.treemap.NodeCategory;
import nz.co.evdedor.treemap.TreeMapException;

public class SQLCreator {
	
	/**
	 * Columns are read by position in getRoot: 1 parent_oid, 2 oid, 3 short label, 4 full label,
	 * 5-8 the four category values, 9-12 two weights with their descriptions. The first select is
	 * the root row; its oid is null and its category and weight columns carry the axis names
	 * rather than values. Synthetic oids such as '<table oid>_rows', '_indexes' and '_toast' give
	 * group nodes keys that child rows use as parent_oid; indexes of toast tables are left out of
	 * the index group and appear under the toast group instead.
	 */
	public static final String QUERY =
	"select null::text as parent_oid,null::text as oid,'Database Tables'::text as short_label,'Database Tables'::text as full_label,'Table'::text as category_1,'Type'::text as category_2,'Tablespace'::text as category_3,'Owner'::text as category_4,null::bigint as weight_1,'Disk Space'::text as weight_desc_1,null::bigint as weight_2,'Tuples'::text as weight_desc_2 union all "+
	"select null,oid::text,nspname,nspname,null,null,null,null,null,null,null,null from pg_namespace union all "+
	"select relnamespace::text,cl.oid::text,relname,nspname||'.'||relname,relname,null,null,rolname,null,null,null,null from pg_class cl inner join pg_namespace n on n.oid=relnamespace inner join pg_roles r on r.oid=cl.relowner where relkind='r' union all "+
	"select cl.oid::text,cl.oid::text||'_rows',relname,nspname||'.'||relname||' rows',null,'rows',coalesce(spcname,'pg_default'),null,pg_relation_size(cl.oid),pg_size_pretty(pg_relation_size(cl.oid)),reltuples::bigint,reltuples::bigint::text from pg_class cl inner join pg_namespace n on n.oid=relnamespace left join pg_tablespace t on t.oid=cl.reltablespace where relkind='r' union all "+
	"select cl.oid::text,cl.oid::text||'_indexes',relname||' indexes',nspname||'.'||relname||' indexes',null,'index',null,null,null,null,null,null from pg_class cl inner join pg_namespace n on n.oid=relnamespace where relkind='r' and cl.oid in (select indrelid from pg_index) union all "+
	"select indrelid||'_indexes',indexrelid::text,relname,nspname||'.'||relname,null,null,coalesce(spcname,'pg_default'),null,pg_relation_size(indexrelid),pg_size_pretty(pg_relation_size(indexrelid)),null,null from pg_class cl inner join pg_namespace n on n.oid=relnamespace inner join pg_index on indexrelid=cl.oid left join pg_tablespace t on t.oid=cl.reltablespace where relkind='i' and indrelid not in (select reltoastrelid from pg_class)"+
	"union all select cl.oid::text,cl.oid::text||'_toast',relname,nspname||'.'||relname||' toast',null,'toast',null,null,null,null,null,null from pg_class cl inner join pg_namespace n on n.oid=relnamespace where relkind='r' and reltoastrelid<>0 union all "+
	"select cl.oid::text||'_toast',cl.oid::text||' toast data',relname,nspname||'.'||relname||' toast data',null,null,coalesce(spcname,'pg_default'),null,pg_relation_size(reltoastrelid),pg_size_pretty(pg_relation_size(reltoastrelid)),null,null from pg_class cl inner join pg_namespace n on n.oid=relnamespace left join pg_tablespace t on t.oid=cl.reltablespace where relkind='r' and reltoastrelid<>0 union all "+
	"select cl.oid::text||'_toast',cl.oid::text||' toast index',cl.relname,nspname||'.'||cl.relname||' toast index',null,null,coalesce(spcname,'pg_default'),null,pg_relation_size(indexrelid),pg_size_pretty(pg_relation_size(indexrelid)),null,null from pg_class cl inner join pg_index on indrelid=reltoastrelid inner join pg_class cli on cli.oid=indexrelid inner join pg_namespace n on n.oid=cli.relnamespace left join pg_tablespace t on t.oid=cli.reltablespace where cl.relkind='r' and cl.reltoastrelid<>0 ";

	/**
	 * Throws if the driver class is missing or the connection or query fails; getURL throws
	 * TreeMapException when host or database is unset.
	 */
	public static Node getRoot(Context context) throws ClassNotFoundException, SQLException {
		Node root=null, node;
		Map<String,Node> nodes=new HashMap<String,Node>();
		Resources res=context.getResources();
		String parent_oid,oid,shortName,fullName,categoryValue1,categoryValue2,categoryValue3,categoryValue4,
			weight1Desc,weight2Desc;
		double weight1,weight2;

		NodeCategory category1;
		// One map per category column, so the same text in two columns yields separate
		// NodeCategory objects with independent colour numbering.
		Map<String,NodeCategory> categories1=new HashMap<String,NodeCategory>();
		NodeCategory category2;
		Map<String,NodeCategory> categories2=new HashMap<String,NodeCategory>();
		NodeCategory category3;
		Map<String,NodeCategory> categories3=new HashMap<String,NodeCategory>();
		NodeCategory category4;
		Map<String,NodeCategory> categories4=new HashMap<String,NodeCategory>();
		TypedArray colors=res.obtainTypedArray(R.array.category_colour);

        Class.forName("org.postgresql.Driver");
        String url = getURL(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // setLoginTimeout takes seconds; the preference is read as a string, so a non-numeric
        // value makes Integer.valueOf throw NumberFormatException.
        DriverManager.setLoginTimeout(Integer.valueOf(prefs.getString("connection_timeout", "5")));
        Connection conn = DriverManager.getConnection(url);
        try {
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery(QUERY);
            while (rs.next()) {
        		parent_oid=rs.getString(1);
        		oid=rs.getString(2);
        		shortName=rs.getString(3);
        		fullName=rs.getString(4);
        		categoryValue1=rs.getString(5);
        		categoryValue2=rs.getString(6);
        		categoryValue3=rs.getString(7);
        		categoryValue4=rs.getString(8);
        		// getDouble returns 0 for SQL NULL, so schema, table and group rows get zero
        		// weights.
        		weight1=rs.getDouble(9);
        		weight1Desc=rs.getString(10);
        		weight2=rs.getDouble(11);
        		weight2Desc=rs.getString(12);
        		// Only the constant first select of QUERY yields a null oid, so this branch builds
        		// the root once.
        		if(oid==null||oid.length()==0)//Root node
        			root=new Node(fullName,shortName,new String[]{weight1Desc,weight2Desc},new String[]{categoryValue1,categoryValue2,categoryValue3,categoryValue4});
        		else{
    	    		category1=null;
    	    		if(categoryValue1!=null){
    	    			category1=categories1.get(categoryValue1);
    	    			if(category1==null){
    	    				// The colour index is the number of values already seen in this
    	    				// column, wrapped by the array length: with 4 colours the 5th distinct
    	    				// value gets index 4%4=0. The second getColor argument is used when
    	    				// the entry is not a colour.
    	    				category1=new NodeCategory(categoryValue1,colors.getColor(categories1.size()%colors.length(),0xFF0097C8));
    	        			categories1.put(categoryValue1, category1);
    	    			}
    	    		}
    	    		category2=null;
    	    		if(categoryValue2!=null){
    	    			category2=categories2.get(categoryValue2);
    	    			if(category2==null){
    	    				category2=new NodeCategory(categoryValue2,colors.getColor(categories2.size()%colors.length(),0xFF0097C8));
    	        			categories2.put(categoryValue2, category2);
    	    			}
    	    		}
    	    		category3=null;
    	    		if(categoryValue3!=null){
    	    			category3=categories3.get(categoryValue3);
    	    			if(category3==null){
    	    				category3=new NodeCategory(categoryValue3,colors.getColor(categories3.size()%colors.length(),0xFF0097C8));
    	        			categories3.put(categoryValue3, category3);
    	    			}
    	    		}
    	    		category4=null;
    	    		if(categoryValue4!=null){
    	    			category4=categories4.get(categoryValue4);
    	    			if(category4==null){
    	    				category4=new NodeCategory(categoryValue4,colors.getColor(categories4.size()%colors.length(),0xFF0097C8));
    	        			categories4.put(categoryValue4, category4);
    	    			}
    	    		}
        			node=new Node(parent_oid,oid,fullName,shortName,new double[]{weight1,weight2},
        					new String[]{weight1Desc,weight2Desc},new NodeCategory[]{category1,category2,category3,category4});
        			// Keyed by oid so the linking pass below can look up each node's parent.
        			nodes.put(oid,node);
        		}
            }
            rs.close();
            st.close();
        } finally {
            // Closing the connection also releases its statement and result set after a failure.
            conn.close();
            // recycle hands the TypedArray back to the framework, so no getColor call may follow
            // it.
            colors.recycle();
        }
        // Linking waits until every row is read because UNION ALL does not guarantee a parent row
        // comes before its children. Schema rows have a null parent_oid, which finds nothing and
        // attaches them to root, as does any node whose parent is absent from the map. HashMap
        // iteration order decides the order in which siblings are added.
        for(Node n:nodes.values()){
        	Node parent=nodes.get(n.parent_oid);
    		if(parent!=null)
    			parent.add(n);
    		else
    			root.add(n);
        }
		return root;
	}
	
	private static String getURL(Context context) {
		Resources resources=context.getResources();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String host=prefs.getString("host", "");
		// A missing host or database stops here with a localized message, before any connection
		// attempt.
		if(host==null||host.length()==0)
			throw new TreeMapException(resources.getString(R.string.ermsg_no_host));
		String database=prefs.getString("db", "");
		if(database==null||database.length()==0)
			throw new TreeMapException(resources.getString(R.string.ermsg_no_database));
		StringBuilder urlSB=new StringBuilder();
		urlSB.append("jdbc:postgresql://");
		urlSB.append(host);
		urlSB.append("/");
		urlSB.append(database);
		boolean firstAppend=true;
		firstAppend=appendOption("user", prefs.getString("user", ""), urlSB, firstAppend);
		firstAppend=appendOption("password", prefs.getString("password", ""), urlSB, firstAppend);
		// A null name makes appendOption copy the stored text as-is, so it can hold several
		// key=value pairs joined by &.
		firstAppend=appendOption(null, prefs.getString("other_connection_options", ""), urlSB, firstAppend);
		return urlSB.toString();
	}

	/**
	 * Writes ?name=value for the first non-empty option and &name=value afterwards, skipping null
	 * or empty values entirely. Callers must pass the returned flag into the next call, or a
	 * second '?' would be written.
	 */
	private static boolean appendOption(String optionName, String optionValue,
			StringBuilder urlSB, boolean firstAppend) {
		if(optionValue!=null && optionValue.length()>0){
			if(firstAppend){
				firstAppend=false;
				urlSB.append("?");
			}
			else
				urlSB.append("&");
			if(optionName!=null&&optionName.length()>0)
				urlSB.append(optionName).append("=");
			urlSB.append(optionValue);
		}
		return firstAppend;
	}

}
