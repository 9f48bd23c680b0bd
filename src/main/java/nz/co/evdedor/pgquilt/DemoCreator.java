/*
 * Builds a demo tree of table disk usage from the bundled sample.csv asset instead of a live
 * database. getRoot reads the file line by line through LineParser and groups tables under one
 * node per schema. Each table gets up to three leaves (rows, toast, indexes), weighted by size and
 * tagged with one of three fixed categories. A single schema becomes the root itself; otherwise
 * all schemas hang under a 'Database Tables' node.
 */
package nz.co.evdedor.pgquilt;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import nz.co.evdedor.treemap.Node;
import nz.co.evdedor.treemap.NodeCategory;

public class DemoCreator {
	
	public static Node getRoot(Context context) throws FileNotFoundException, IOException {
		InputStream in = context.getResources().getAssets().open("sample.csv");
		
		Node root = new Node("Database Tables","Database Tables",new String[]{"Disk Space"},new String[]{"Type"});
		Map<String,Node> schemas = new HashMap<String,Node>();
		NodeCategory row = new NodeCategory("rows",          0xFF0097C8);
		NodeCategory index = new NodeCategory("indexes",     0xFFFFFF00);
		NodeCategory toast = new NodeCategory("toast",       0xFFFF0000);
		Node schema,table,node;
		BufferedReader br=new BufferedReader(new InputStreamReader(in));
		LineParser rs;
		String cSchemaName,cTableName;
		double rowSize,indexSize,toastSize;

		try {
			for(String line=br.readLine();line!=null;line=br.readLine()){
				rs = new LineParser(line);
				rowSize = rs.getDouble(30);
				toastSize = rs.getDouble(32);
				indexSize = rs.getDouble(34);
				// Lines whose three sizes sum to zero are skipped, so a schema node is only
				// created once some table in it has space.
				if((rowSize + toastSize + indexSize)>0) {
					cSchemaName = rs.getString(1);
					schema=schemas.get(cSchemaName);
					if(schema==null){
						schema=new Node(cSchemaName,cSchemaName);
						schemas.put(cSchemaName, schema);
					}
					
					cTableName=rs.getString(2);
					table=new Node(cSchemaName+"."+cTableName,cTableName);
					// Only non-zero parts get a leaf; the column after each size (31, 33, 35)
					// gives its display text.
					if(rowSize>0){
						node = new Node(cSchemaName+"."+cTableName+" rows",cTableName,new double[]{rowSize},new String[]{rs.getString(31)},new NodeCategory[]{row});
						table.add(node);
					}
					if(toastSize>0){
						node = new Node(cSchemaName+"."+cTableName+" toast",cTableName,new double[]{toastSize},new String[]{rs.getString(33)},new NodeCategory[]{toast});
						table.add(node);
					}
					if(indexSize>0){
						node = new Node(cSchemaName+"."+cTableName+" indexes",cTableName,new double[]{indexSize},new String[]{rs.getString(35)},new NodeCategory[]{index});
						table.add(node);
					}
					schema.add(table);
				}
			}
		} finally {
			// Closing the reader also closes the asset stream.
			br.close();
		}

		// With no usable lines the map stays empty and the 'Database Tables' node is returned with
		// no children.
		if(schemas.size()==1)
			root=schemas.values().iterator().next();
		else
			for(Node schema1:schemas.values())
				root.add(schema1);

		return root;
	}
	
	/**
	 * Fields are 1-based: getString(1) reads fields[0]. split(",") ignores quoting, so a comma
	 * inside a quoted value shifts later columns; getString only strips one surrounding pair of
	 * quotes, e.g. "public" in quotes becomes public.
	 */
	private static class LineParser{
		private final String[] fields;
		public LineParser(String line){
			fields=line.split(",");
		}
		public String getString(int i){
			String result=fields[i-1];
			if(result.startsWith("\"") && result.endsWith("\""))
				return result.substring(1, result.length()-1);
			return result;			
		}
		public double getDouble(int i){
			return Double.valueOf(fields[i-1]);
		}
	}

}
