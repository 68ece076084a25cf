/*
 * Runs the mapper through a full cycle on a Person table and prints the table after each step. It
 * creates the table if it is absent, clears it, inserts two people, finds by city, updates one by
 * id and deletes one by id.
 */
package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;

import dbtable.DbTable;

/**
 * Maps Person to the table person. Each DbTable call gets a fresh connection with auto-commit off,
 * since the call commits and closes it.
 */
public class Example {

	static final String URL = System.getenv().getOrDefault("DBTABLE_URL", "jdbc:postgresql://localhost:5432/test?user=postgres");

	public static class Person extends DbTable {
		private Integer id;
		private String name;
		private String city;

		public Person() {}

		public Person(Integer id, String name, String city)
		{
			this.id = id;
			this.name = name;
			this.city = city;
		}

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }

		public String toString() { return id + " " + name + " " + city; }
	}

	static Connection connect() throws Exception
	{
		Connection con = DriverManager.getConnection(URL);
		con.setAutoCommit(false);
		return con;
	}

	static void print(String step, ArrayList<DbTable> rows)
	{
		// Rows are sorted by id so the output does not depend on the order find returns them in;
		// the cast assumes every row is a Person.
		rows.sort(Comparator.comparing(row -> ((Person) row).getId()));
		System.out.println("-- " + step + ": " + rows);
	}

	public static void main(String[] args) throws Exception
	{
		try(Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()){
			st.execute("CREATE TABLE IF NOT EXISTS Person (id int PRIMARY KEY, name varchar(50), city varchar(50))");
		}
		// An all-null Person sets no condition, so every row goes, which lets the inserts of ids 1
		// and 2 succeed when the program is rerun.
		new Person().delete(connect());
		print("cleared", new Person().find(new Person(), connect()));

		new Person(1, "Ada", "London").insert(connect());
		new Person(2, "Alan", "Manchester").insert(connect());
		print("inserted", new Person().find(new Person(), connect()));

		// Only city is set, so only Ada matches.
		print("found in London", new Person().find(new Person(null, null, "London"), connect()));

		new Person(2, "Alan", "Cambridge").update(connect());
		print("updated 2", new Person().find(new Person(), connect()));

		// Only id is set, so only row 1 is deleted, leaving "2 Alan Cambridge".
		new Person(1, null, null).delete(connect());
		print("deleted 1", new Person().find(new Person(), connect()));
	}
}
