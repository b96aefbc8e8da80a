/*
 * Replaces the boolean hidden flag on transitions with a JSON configuration value, both in the
 * process XML of tb_fluxo and in the JBPM_TRANSITION table. execute stores the connection in a
 * field that migrateFluxos and migrateJbpm then use. It runs the XML pass first, then the table
 * pass, and commits once after both. buildJsonConfiguration builds the same JSON shape for both
 * passes, so the XML attribute and the CONFIGURATION_ column end up with the same text for the
 * same hidden value.
 */
package br.com.mivovia.liquibase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.util.IteratorIterable;

public class JbpmTransitionHiddenMigrator implements CustomTaskChange {

	/**
	 * Set only by execute; migrateFluxos and migrateJbpm read it, so they must run after that
	 * assignment.
	 */
	private JdbcConnection connection;

	@Override
	public String getConfirmationMessage() {
		return "";
	}

	@Override
	public void setFileOpener(ResourceAccessor resourceAccessor) {
		
	}

	@Override
	public void setUp() throws SetupException {
		
	}

	@Override
	public ValidationErrors validate(Database database) {
		return new ValidationErrors();
	}

	@Override
	public void execute(Database database) throws CustomChangeException {
		connection = (JdbcConnection) database.getConnection();
		try {
			migrateFluxos();
			migrateJbpm();
			connection.commit();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CustomChangeException(e);
		}
	}

	/**
	 * Both columns of every row are written back, including nulls, because migrateXml returns null
	 * for null input.
	 */
	private void migrateFluxos() throws DatabaseException, SQLException, JDOMException, IOException {
		PreparedStatement ps = connection.prepareStatement("UPDATE tb_fluxo SET ds_xml = ?, ds_xml_exec = ? WHERE id_fluxo = ?");
		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery("SELECT id_fluxo, ds_xml, ds_xml_exec FROM tb_fluxo");
		while (rs.next()) {
			String newXml = migrateXml(rs.getString("ds_xml"));
			String newXmlExec = migrateXml(rs.getString("ds_xml_exec"));
			
			ps.setString(1, newXml);
			ps.setString(2, newXmlExec);
			ps.setInt(3, rs.getInt("id_fluxo"));
			ps.executeUpdate();
		}
		rs.close();
		st.close();
		ps.close();
	}
	
	private String migrateXml(String xml) throws JDOMException, IOException {
		if (xml == null) {
			return null;
		}
		
		SAXBuilder builder = new SAXBuilder();
		// Não resolve entidades externas
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build(new StringReader(xml));
	
		Element processDefinition = doc.getRootElement();
		IteratorIterable<Element> transitions = processDefinition.getDescendants(new ElementFilter("transition", processDefinition.getNamespace()));
		for (Element transition : transitions) {
			String hidden = transition.getAttributeValue("hidden");
			// Boolean.valueOf is true only for "true" in any letter case; any other text, such as
			// "1", gives false, and so does a missing attribute.
			String configuration = buildJsonConfiguration(hidden != null ? Boolean.valueOf(hidden) : false); 
			transition.setAttribute("configuration", configuration);
			// Once hidden is removed, the configuration attribute is the only place the flag
			// remains in the XML.
			transition.removeAttribute("hidden");
		}
		
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		StringWriter writer = new StringWriter();
		out.output(doc, writer);
		return writer.toString();
	}
	
	/**
	 * For true this yields
	 * {"type":"org.jbpm.configuration.TransitionConfiguration","value":{"hidden":true,"validateForm":true}}.
	 * validateForm is always true, and the keys keep their insertion order.
	 */
	private String buildJsonConfiguration(boolean hidden) {
		JsonObject object = new JsonObject();
		object.add("hidden", new JsonPrimitive(hidden));
		object.add("validateForm", new JsonPrimitive(true));
		JsonObject configuration = new JsonObject();
		configuration.add("type", new JsonPrimitive("org.jbpm.configuration.TransitionConfiguration"));
		configuration.add("value", object);
		return new Gson().toJson(configuration);		
	}
	
	private void migrateJbpm() throws SQLException, DatabaseException {
		PreparedStatement ps = connection.prepareStatement("UPDATE JBPM_TRANSITION SET CONFIGURATION_ = ? WHERE ID_ = ?");
		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery("SELECT ID_, HIDDEN_ FROM JBPM_TRANSITION");
		while (rs.next()) {
			// JDBC getBoolean returns false for an SQL NULL, so those transitions are stored as
			// not hidden.
			boolean hidden = rs.getBoolean("HIDDEN_");
			String configuration = buildJsonConfiguration(hidden); 
			
			ps.setString(1, configuration);
			ps.setLong(2, rs.getLong("ID_"));
			ps.executeUpdate();
		}
		rs.close();
		st.close();
		ps.close();
	} 
}
