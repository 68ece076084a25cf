/*
 * Maps subclasses to database tables by reflection: the table name is the runtime class's simple
 * name, and each declared field that has a declared method named "get" or "set" plus the field
 * name (compared ignoring case) acts as a column. insert, find, update and delete each build SQL
 * from those fields, bind values on a PreparedStatement in the same field order, print it, execute
 * it, then commit or roll back and rethrow. Each of the four closes the Connection it is given in
 * its finally block, so a caller must hand each call its own connection.
 */
package dbtable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class DbTable {

	/**
	 * VALUES has no column list, so the getter order from getGettersMethod must match the table's
	 * column order.
	 */
	public void insert(Connection dbConnex) throws Exception
	{
		PreparedStatement stmt = null;
		
		try{
			String className = this.getClass().getSimpleName() ; // recuperation du nom de la classe 		
			ArrayList<Method> listGetters = getGettersMethod();
			String req = "INSERT INTO "+ className + " VALUES (";
			Method method = null;						
			int count = listGetters.size();

			// Adds one placeholder per getter, closing with ")"; with three getters the text ends
			// "VALUES (?,?,?)".
			for(int i=1;i<=count;i++){
				req += "?";
				if(i < count)
					req += ",";
				else
					req += ")";
			}

			stmt = dbConnex.prepareStatement(req);
					
			for(int i=0;i<listGetters.size();i++){
				method = listGetters.get(i);
				// JDBC parameters are 1-based, hence i+1 for the getter at list index i.
				stmt.setObject(i+1, method.invoke(this));
			}

			System.out.println(stmt);
			stmt.executeUpdate();
			dbConnex.commit();

		}catch(Exception e){
			dbConnex.rollback();
			throw e;
		}
		finally{
			if(stmt != null)
				stmt.close();
			if(dbConnex != null)
				dbConnex.close();
		}
	}

	/**
	 * filtre gives both the table and the criteria: each field whose getter returns non-null adds
	 * "AND field = ?" to the always-true "WHERE 1<2", so a filter with every getter null selects
	 * all rows.
	 */
	public ArrayList<DbTable> find(DbTable filtre,Connection dbConnex) throws Exception
	{
		PreparedStatement stmt = null;
		ResultSet res = null;
		ArrayList<DbTable> resultList = new ArrayList<>();

		try{
			String className = filtre.getClass().getSimpleName() ;
			String req = "SELECT * FROM "+ className + " WHERE 1<2";

			if(filtre != null){

				Field[] fields = filtre.getClass().getDeclaredFields();
				Method[] methods = filtre.getClass().getDeclaredMethods();

				for(Field field : fields){
					for(Method method : methods){
						if(method.getName().compareToIgnoreCase("get"+field.getName()) == 0){
							if(method.invoke(filtre) != null){								
								req += " AND "+ field.getName() + " = ?";
							}
							break;
						}
					}
				}
			}

			Field[] fields = filtre.getClass().getDeclaredFields();
			Method[] methods = filtre.getClass().getDeclaredMethods();

			stmt = dbConnex.prepareStatement(req);
			int count = 0;

			// This pass must visit fields in the same order and test the same non-null condition
			// as the first, or placeholders and bound values fall out of step.
			for(Field field : fields){
				for(Method method : methods){
					if(method.getName().compareToIgnoreCase("get"+field.getName()) == 0){
						if(method.invoke(filtre) != null){
							count++;
							stmt.setObject(count, method.invoke(filtre));
						}
						break;
					}
				}
			}

			System.out.println(stmt);
			res = stmt.executeQuery();

			DbTable temp = null;

			while(res.next()){
				// Each row becomes a new instance of filtre's class, which therefore needs an
				// accessible no-argument constructor.
				temp = filtre.getClass().newInstance(); 

				for(Field field : fields){
					for(Method method : methods){
						if(method.getName().compareToIgnoreCase("set"+field.getName()) == 0){							
							// Every column is read by the field's name, so the result set must
							// contain a column for each field that has a setter.
							method.invoke(temp,res.getObject(field.getName()));
							break;
						}
					}
				}
				resultList.add(temp);
			}

		}catch(Exception e){
			dbConnex.rollback();
			throw e;
		}
		finally{
			if(res != null)
				res.close();
			if(stmt != null)
				stmt.close();
			if(dbConnex != null)
				dbConnex.close();
		}
		return resultList;
	}

	/**
	 * Every column except id goes into SET. id is bound last, for the WHERE clause.
	 */
	public void update(Connection dbConnex) throws Exception
	{
		PreparedStatement stmt = null;
		
		try{
			String req = "UPDATE " + this.getClass().getSimpleName() + " SET ";
			
			Field[] fields = this.getClass().getDeclaredFields();
			Method[] methods = this.getClass().getDeclaredMethods();
			int countLength = 0;

			// With fields id, name, age this builds "UPDATE T SET name = ? ,age = ?  WHERE id =
			// ?", binding name as 1, age as 2 and id as 3.
			for(Field field : fields){
				for(Method method : methods){
					if(method.getName().compareToIgnoreCase("get"+field.getName()) == 0){
						// This break leaves only the inner loop, so id is skipped and the next
						// field is checked.
						if(field.getName().compareToIgnoreCase("id") == 0)
							break;
						
						countLength++;
						if(countLength > 1)
							req += ",";
						req += field.getName() + " = ? ";
						break;
					}
				}
			}
			
			req += " WHERE id = ?";
			stmt = dbConnex.prepareStatement(req);
			
			int count = 0;
			for(Field field : fields){
				for(Method method : methods){
					if(method.getName().compareToIgnoreCase("get"+field.getName()) == 0){
						if(field.getName().compareToIgnoreCase("id") == 0)
							break;
						
						count++;
						stmt.setObject(count, method.invoke(this));
						break;
					}
				}
			}
			
			// Binds the id getter's value after all SET values, matching the final placeholder.
			for(Field field : fields){
				for(Method method : methods){
					if(method.getName().compareToIgnoreCase("get"+field.getName()) == 0){
						if(field.getName().compareToIgnoreCase("id") != 0)
							break;
						
						count++;
						stmt.setObject(count, method.invoke(this));
						break;
					}
				}
			}
			
			System.out.println(stmt);
			stmt.executeUpdate();
			dbConnex.commit();
			
		}catch(Exception e){
			dbConnex.rollback();
			throw e;
		}finally{
			if(stmt != null)
				stmt.close();
			if(dbConnex != null)
				dbConnex.close();
		}
	}

	/**
	 * Each field with a non-null getter adds "field= ? AND ", and the trailing "1<2" closes the
	 * chain; when every getter returns null the statement is "DELETE FROM T WHERE 1<2" and removes
	 * every row.
	 */
	public void delete(Connection dbConnex) throws Exception
	{
		PreparedStatement stmt = null;
		try{
			String className = this.getClass().getSimpleName() ; // recuperation du nom de la classe 
			ArrayList<Method> listGetters = getGettersMethod();
			String req = "DELETE FROM "+ className + " WHERE ";
			Method method = null;						
			int count = 0;
			
			Field[] fields = this.getClass().getDeclaredFields();
			Method[] methods = this.getClass().getDeclaredMethods();

			String fieldName = null;
			String methodName = null;

			for(Field field : fields){
				fieldName = field.getName();
				for(Method meth : methods){
					methodName = meth.getName();
					if(methodName.compareToIgnoreCase("get"+fieldName) == 0){
						if(meth.invoke(this) != null)
							req += fieldName + "= ? AND ";
						break;
					}
				}
			}

			req += "1<2";

			stmt = dbConnex.prepareStatement(req);
			
			// getGettersMethod walks fields in the same order with the same name test as the loop
			// above, so skipping nulls here keeps each value on its placeholder.
			for(int i=0;i<listGetters.size();i++){
				method = listGetters.get(i);
				if(method.invoke(this) != null){
					count++;
					stmt.setObject(count,method.invoke(this));
				}
			}

			System.out.println(stmt);
			stmt.executeUpdate();
			dbConnex.commit();

		}catch(Exception e){
			dbConnex.rollback();
			throw e;
		}
		finally{
			if(stmt != null)
				stmt.close();
			if(dbConnex != null)
				dbConnex.close();
		}
	}

	/**
	 * For each declared field, takes the first declared method named "set" plus the field name,
	 * ignoring case; fields without one are skipped, so the list can be shorter than the field
	 * count.
	 */
	public ArrayList<Method> getSettersMethod() throws Exception
	{
		ArrayList<Method> listeMethod = new ArrayList<>();
		
		try{
			Field[] fields = this.getClass().getDeclaredFields();
			Method[] methods = this.getClass().getDeclaredMethods();

			String fieldName = null;
			String methodName = null;

			for(Field field : fields){
				fieldName = field.getName();
				for(Method method : methods){
					methodName = method.getName();
					if(methodName.compareToIgnoreCase("set"+fieldName) == 0){
						listeMethod.add(method);
						break;
					}
				}
			}
		}catch(Exception e){
			throw e;
		}
		return listeMethod;
	}

	/**
	 * Same matching as getSettersMethod with "get"; insert and delete rely on this field order for
	 * their parameter indices.
	 */
	public ArrayList<Method> getGettersMethod() throws Exception
	{
		ArrayList<Method> listeMethod = new ArrayList<>();

		try{
			Field[] fields = this.getClass().getDeclaredFields();
			Method[] methods = this.getClass().getDeclaredMethods();

			String fieldName = null;
			String methodName = null;

			for(Field field : fields){
				fieldName = field.getName();
				for(Method method : methods){
					methodName = method.getName();
					if(methodName.compareToIgnoreCase("get"+fieldName) == 0){
						listeMethod.add(method);
						break;
					}
				}
			}

		}catch(Exception e){
			throw e;
		}

		return listeMethod;
	}
}
