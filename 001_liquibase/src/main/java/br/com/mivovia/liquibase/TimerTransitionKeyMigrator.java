/*
 * Replaces the transition name in each timer's transition attribute with that transition's key, in
 * the process XML of tb_fluxo. execute reads each row and passes both XML columns to migrateFluxo.
 * migrateFluxo converts each non-blank one with convertTimerTransitionNameToKey and writes it back
 * through updateFluxo only when the result differs from the stored text. Conversion parses with
 * the JDK DOM parser and looks up the named transition among the timer parent's children with
 * XPath. It then serializes through a default Transformer in convertNewXml.
 */
package br.com.mivovia.liquibase;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TimerTransitionKeyMigrator implements CustomTaskChange {

	@Override
	public String getConfirmationMessage() {
		return "";
	}

	@Override
	public void setUp() throws SetupException {
	}

	@Override
	public void setFileOpener(ResourceAccessor resourceAccessor) {
	}

	@Override
	public ValidationErrors validate(Database database) {
		return new ValidationErrors();
	}

	@Override
	public void execute(Database database) throws CustomChangeException {
		JdbcConnection connection = (JdbcConnection) database.getConnection();
		try {
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("SELECT id_fluxo, ds_xml, ds_xml_exec FROM tb_fluxo");
			PreparedStatement updateXmlPs = connection.prepareStatement("UPDATE tb_fluxo SET ds_xml = ? WHERE id_fluxo = ?");
			// Separate statements let each column be updated on its own, so an unchanged column is
			// never rewritten.
			PreparedStatement updateXmlExecPs = connection.prepareStatement("UPDATE tb_fluxo SET ds_xml_exec = ? WHERE id_fluxo = ?");
			while (rs.next()) {
				migrateFluxo(rs.getInt("id_fluxo"), rs.getString("ds_xml"), rs.getString("ds_xml_exec"), updateXmlPs, updateXmlExecPs);
			}
			rs.close();
			updateXmlPs.close();
			updateXmlExecPs.close();
			st.close();
			// The commit runs only after all rows; any failure is rethrown as
			// CustomChangeException without committing.
			connection.commit();
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}

	/**
	 * A null or blank column is skipped and left as stored.
	 */
	private void migrateFluxo(Integer idFluxo, String xml, String xmlExec, PreparedStatement updateXmlPs, PreparedStatement updateXmlExecPs) throws Exception {
		if (xml != null && !xml.trim().isEmpty()) {
			String newXml = convertTimerTransitionNameToKey(xml);
			// Serializing an unchanged document can still produce text that differs from the
			// stored string, in which case the column is rewritten anyway.
			if (!xml.equals(newXml)) {
				updateFluxo(idFluxo, newXml, updateXmlPs);
			}
		}
		if (xmlExec != null && !xmlExec.trim().isEmpty()) {
			String newXmlExec = convertTimerTransitionNameToKey(xmlExec);
			if (!xmlExec.equals(newXmlExec)) {
				updateFluxo(idFluxo, newXmlExec, updateXmlExecPs);
			}
		}
	}

	/**
	 * Binds the XML as parameter 1 and the id as parameter 2, matching both UPDATE statements.
	 */
	private void updateFluxo(Integer idFluxo, String xml, PreparedStatement ps) throws SQLException {
		ps.setString(1, xml);
		ps.setInt(2, idFluxo);
		ps.executeUpdate();
	}

	private String convertTimerTransitionNameToKey(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Não resolve entidades externas
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc = builder.parse(new InputSource(new StringReader(xml)));

		XPath xPath = XPathFactory.newInstance().newXPath();
		XPathExpression timersExpression = xPath.compile("//timer");

		NodeList nodeList = (NodeList) timersExpression.evaluate(doc, XPathConstants.NODESET);
		for (int index = 0; index < nodeList.getLength(); index++) {
			Node timer = nodeList.item(index);

			Node parent = timer.getParentNode();
			// For example, a timer with transition="Aprovar" whose parent has a transition with
			// name="Aprovar" and key="k1" ends up with transition="k1".
			Node transitionAttr = timer.getAttributes().getNamedItem("transition");

			if (transitionAttr != null) {
				final String transitionName = transitionAttr.getTextContent();

				// O nome da transição é passado como variável para não ser interpretado como XPath
				xPath.setXPathVariableResolver(new XPathVariableResolver() {
					@Override
					public Object resolveVariable(QName variableName) {
						return transitionName;
					}
				});
				XPathExpression transitionExpression = xPath.compile("transition[@name=$transitionName]");
				// The path is relative to the parent, so only sibling transitions are searched;
				// NODE returns the first match in document order.
				Node transition = (Node) transitionExpression.evaluate(parent, XPathConstants.NODE);
				if (transition != null) {
					String transitionKey = transition.getAttributes().getNamedItem("key").getTextContent();
					transitionAttr.setTextContent(transitionKey);
				} else {
					// When no sibling transition has that name, the attribute is removed instead
					// of being left pointing at a name.
					timer.getAttributes().removeNamedItem("transition");
				}
			}
		}

		return convertNewXml(doc);
	}

	/**
	 * Uses a default Transformer with no output properties set, so no indentation is requested.
	 */
	private String convertNewXml(Document doc) throws TransformerException {
		StringWriter stringWriter = new StringWriter();
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(stringWriter);
		transformer.transform(source, result);
		return stringWriter.toString();
	}
}
