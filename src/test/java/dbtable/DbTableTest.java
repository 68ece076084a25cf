/*
 * Tests a reflection-based table mapper against a live database, reached through the DBTABLE_URL
 * environment variable or a local PostgreSQL default. Before each test the Pet table is dropped,
 * recreated and seeded with rows 1 Rex and 2 Tom through insert, so every test starts from the
 * same two rows. Each mapper call gets its own connection from connect. Results are read back over
 * a separate plain JDBC connection in rows, so a change shows up there only once it has been
 * committed.
 */
package dbtable;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DbTableTest {

	static final String URL = System.getenv().getOrDefault("DBTABLE_URL", "jdbc:postgresql://localhost:5432/test?user=postgres");

	public static class Pet extends DbTable {
		private Integer id;
		private String name;
		private String kind;
		private Double weight;
		private String scratch;	// no accessors, so not a column

		/**
		 * Leaves every field null; the tests use such an instance both as the receiver of find and
		 * as a filter that matches every row.
		 */
		public Pet() {}

		public Pet(Integer id, String name, String kind, Double weight)
		{
			this.id = id;
			this.name = name;
			this.kind = kind;
			this.weight = weight;
		}

		public Integer getId() { return id; }
		public void setId(Integer id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getKind() { return kind; }
		public void setKind(String kind) { this.kind = kind; }
		public Double getWeight() { return weight; }
		public void setWeight(Double weight) { this.weight = weight; }
	}

	static Connection connect() throws SQLException
	{
		Connection con = DriverManager.getConnection(URL);
		// Auto-commit is off so that the mapper's own commit or rollback decides what persists.
		con.setAutoCommit(false);
		return con;
	}

	/** The table's rows in id order, read with plain JDBC, as "id name kind weight" joined by "|". */
	static String rows() throws SQLException
	{
		// Starts empty, so an empty table yields "" and "|" is added only between rows.
		String text = "";
		try(Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement();
				ResultSet res = st.executeQuery("SELECT * FROM Pet ORDER BY id")){
			// getDouble gives 4.0 for a stored 4, which is why the expected strings read "4.0".
			while(res.next())
				text += (text.isEmpty() ? "" : "|") + res.getInt(1) + " " + res.getString(2) + " " + res.getString(3) + " " + res.getDouble(4);
		}
		return text;
	}

	@BeforeEach
	void createTable() throws Exception
	{
		try(Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()){
			st.execute("DROP TABLE IF EXISTS Pet");
			st.execute("CREATE TABLE Pet (id int PRIMARY KEY, name varchar(50), kind varchar(50), weight double precision)");
		}
		// Each insert needs a fresh connection because insert closes the one it receives, as the
		// first test asserts.
		new Pet(1, "Rex", "dog", 12.5).insert(connect());
		new Pet(2, "Tom", "cat", 4.0).insert(connect());
	}

	@Test
	void insertAddsRowAndClosesConnection() throws Exception
	{
		Connection con = connect();
		new Pet(3, "Nemo", "fish", 0.1).insert(con);
		assertTrue(con.isClosed());
		assertEquals("1 Rex dog 12.5|2 Tom cat 4.0|3 Nemo fish 0.1", rows());
	}

	@Test
	void insertFailureRollsBackClosesAndRethrows() throws Exception
	{
		Connection con = connect();
		// Id 1 already exists, so the primary key rejects the row; the test expects insert to
		// rethrow, close the connection and leave both seeded rows untouched.
		assertThrows(SQLException.class, () -> new Pet(1, "Rex", "dog", 12.5).insert(con));
		assertTrue(con.isClosed());
		assertEquals("1 Rex dog 12.5|2 Tom cat 4.0", rows());
	}

	@Test
	void findMatchesNonNullGettersAndFillsSetters() throws Exception
	{
		Pet filtre = new Pet();
		// An all-null filter puts no condition on any column, so both seeded rows come back.
		assertEquals(2, new Pet().find(filtre, connect()).size());

		// Now only getKind is non-null, so only the cat row matches, and its columns are copied
		// into a new Pet through the setters.
		filtre.setKind("cat");
		ArrayList<DbTable> found = new Pet().find(filtre, connect());
		assertEquals(1, found.size());
		Pet tom = (Pet) found.get(0);
		assertEquals(List.of(2, "Tom", "cat", 4.0), List.of(tom.getId(), tom.getName(), tom.getKind(), tom.getWeight()));
	}

	@Test
	void updateChangesOnlyTheRowWithItsId() throws Exception
	{
		// The row is located by id 2 and its other columns are rewritten; row 1 stays as seeded.
		new Pet(2, "Tommy", "cat", 4.4).update(connect());
		assertEquals("1 Rex dog 12.5|2 Tommy cat 4.4", rows());
	}

	@Test
	void deleteRemovesOnlyMatchingRows() throws Exception
	{
		Pet filtre = new Pet();
		filtre.setKind("dog");
		// The receiver's non-null getters form the condition, here kind = dog, so only Rex is
		// removed.
		filtre.delete(connect());
		assertEquals("2 Tom cat 4.0", rows());
	}

	@Test
	void accessorsFollowFieldOrderAndSkipFieldsWithout() throws Exception
	{
		List<String> getters = new ArrayList<>();
		for(Method method : new Pet().getGettersMethod())
			getters.add(method.getName());
		List<String> setters = new ArrayList<>();
		for(Method method : new Pet().getSettersMethod())
			setters.add(method.getName());
		// Accessors come back in field declaration order, and scratch is absent because it has
		// neither getter nor setter.
		assertEquals(List.of("getId", "getName", "getKind", "getWeight"), getters);
		assertEquals(List.of("setId", "setName", "setKind", "setWeight"), setters);
	}
}
