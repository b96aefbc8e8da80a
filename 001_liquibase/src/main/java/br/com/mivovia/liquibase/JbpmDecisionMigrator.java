/*
 * Rewrites the process XML stored in each tb_fluxo row in two passes. The first pass turns a
 * decision node's single expression attribute into condition attributes on its transitions. The
 * second gives every transition an explicit hidden flag. execute sends each row's ds_xml through
 * migrateDecisions and then migrateHiddenTransitions; each of these parses the text with JDOM,
 * edits the tree, pretty-prints it and hands the string on. doMigrate splits one decision's
 * expression and calls resolveConditionTransition and resolveDefaultTransition, which throw
 * DecisionTransitionException when a named transition is absent; migrateDecisions catches that and
 * keeps the whole expression on the first transition.
 */
package br.com.mivovia.liquibase;

import java.io.IOException;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Has no fields, so each execute starts from scratch and carries nothing over between calls.
 */
public class JbpmDecisionMigrator implements CustomTaskChange {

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
		// An empty ValidationErrors reports no problem for any database.
		return new ValidationErrors();
	}

	@Override
	public void execute(Database database) throws CustomChangeException {
		// The cast requires a JDBC-backed Liquibase connection.
		JdbcConnection connection = (JdbcConnection) database.getConnection();
		try {
			Statement st = connection.createStatement();
			ResultSet rs = st.executeQuery("SELECT id_fluxo, ds_xml FROM tb_fluxo");
			PreparedStatement ps = connection.prepareStatement("UPDATE tb_fluxo SET ds_xml = ? WHERE id_fluxo = ?");
			while (rs.next()) {
				// Order matters here: the hidden-flag pass re-parses the text that the decision
				// pass has already rewritten.
				String xml = migrateHiddenTransitions(migrateDecisions(rs.getString("ds_xml")));
				ps.setString(1, xml);
				ps.setInt(2, rs.getInt("id_fluxo"));
				ps.executeUpdate();
			}

			rs.close();
			ps.close();
			st.close();

			// The commit runs only after every row has been rewritten; an exception from any row
			// skips it and is rethrown as CustomChangeException.
			connection.commit();
		} catch (Exception e) {
			e.printStackTrace();
			throw new CustomChangeException(e);
		}
	}

	private String migrateDecisions(String xmlDefinition) throws DatabaseException, SQLException, CustomChangeException {
		SAXBuilder saxBuilder = new SAXBuilder();
		// Não resolve entidades externas
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document;
		try {
			document = saxBuilder.build(new StringReader(xmlDefinition));
		} catch (JDOMException | IOException e) {
			throw new RuntimeException(e);
		}

		Element processDefinition = document.getRootElement();
		// Finds decision elements at any depth, but only in the root element's namespace.
		IteratorIterable<Element> it = processDefinition.getDescendants(new ElementFilter("decision", processDefinition.getNamespace()));

		while (it.hasNext()) {
			Element decision = it.next();

			try {
				// A failure affects only this decision; the loop goes on with the next one.
				doMigrate(decision);
			} catch (DecisionTransitionException | StringIndexOutOfBoundsException e) {
				String msg = "Não foi possível converter nó ''{0}'' do fluxo ''{1}''. Condição do nó: {2}";
				// The attribute is still present, because doMigrate removes it only on success, so
				// this is the original text. Some transitions may already carry conditions set
				// before the failure.
				String expression = decision.getAttributeValue("expression");
				System.out.println(MessageFormat.format(msg, decision.getAttributeValue("name"), processDefinition.getAttributeValue("name"), expression));
				// Coloca a expressão na primeira transição e remove do resto
				decision.removeAttribute("expression");
				List<Element> transitions = decision.getChildren("transition", decision.getNamespace());
				if (!transitions.isEmpty()) {
					// The full original expression, still wrapped in "#{...}", becomes the first
					// transition's condition; with no transitions, the expression is simply
					// dropped.
					transitions.get(0).setAttribute("condition", expression);
					for (int i = 1; i < transitions.size(); i++) {
						transitions.get(i).removeAttribute("condition");
					}
				}
			}

		}

		// Pretty format reindents the whole document, so the stored text can change in whitespace
		// even when no decision was rewritten.
		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		return out.outputString(document);
	}

	/**
	 * For "#{x > 1 ? 'sim' : 'nao'}", stripping gives "x > 1 ? 'sim' : 'nao'". The split on ':'
	 * gives "x > 1 ? 'sim' " and " 'nao'". Transition sim gets condition "#{x > 1}", and nao loses
	 * its condition. A chain "a ? 'p' : b ? 'q' : 'r'" gives three segments, each holding only its
	 * own condition.
	 */
	private void doMigrate(Element decision) throws DatabaseException, SQLException {
		String decisionExpression = decision.getAttributeValue("expression");
		// Decisions with a missing or blank expression keep their attribute and their transitions
		// unchanged.
		if (decisionExpression == null || decisionExpression.trim().isEmpty()) {
			return;
		}
		List<Element> transitions = decision.getChildren("transition", decision.getNamespace());
		// Keyed by the name attribute; when two transitions share a name, the later one replaces
		// the earlier in the map.
		Map<String, Element> transitionsMap = new HashMap<>();
		for (Element transition : transitions) {
			transitionsMap.put(transition.getAttributeValue("name"), transition);
		}
		// Assumes a two-character opener and a one-character closer, as in "#{...}". An expression
		// or a transition name too short for this throws StringIndexOutOfBoundsException, which
		// migrateDecisions handles like a transition that is not found.
		decisionExpression = decisionExpression.substring(2, decisionExpression.length() - 1);
		int totalParenteses = 0;
		// Counts the trailing ')' characters that each face a leading '(' and drops that many
		// characters from both ends. For example, "((a ? 'x' : 'y'))" gives 2, leaving
		// "a ? 'x' : 'y'", and "a ? 'x' : (b ? 'y' : 'z')" gives 0.
		for (int i = decisionExpression.length() - 1; i >= 0; i--) {
			char c = decisionExpression.charAt(i);
			if (c != ')' || decisionExpression.charAt(totalParenteses) != '(') {
				break;
			}
			totalParenteses++;
		}
		if (totalParenteses > 0) {
			decisionExpression = decisionExpression.substring(totalParenteses, decisionExpression.length() - totalParenteses);
		}
		String[] conditionSequencePairs = decisionExpression.split(":");

		for (String conditionSequencePair : conditionSequencePairs) {
			String[] conditionSequencePairsSplitted = conditionSequencePair.split("\\?");

			// A segment without '?' is the final else branch of the ternary, so it names the
			// default transition.
			if (conditionSequencePairsSplitted.length == 1) {
				resolveDefaultTransition(transitionsMap, conditionSequencePairsSplitted);
			} else {
				resolveConditionTransition(transitionsMap, conditionSequencePairsSplitted);
			}
		}

		// Remove a expressão do nó decisão
		decision.removeAttribute("expression");
	}

	/**
	 * Trims both parts, then drops the first and last character of the name (the quotes in 'sim')
	 * and rewraps the condition as "#{...}". Any parts after the second are ignored.
	 */
	private void resolveConditionTransition(Map<String, Element> transitionsMap, String[] conditionSequencePairsSplitted) throws SQLException {
		String condition = conditionSequencePairsSplitted[0].trim();
		String unparsedSequenceName = conditionSequencePairsSplitted[1].trim();
		String sequenceName = unparsedSequenceName.substring(1, unparsedSequenceName.length() - 1);

		// Procura a transição com nome igual ao encontrado
		Element transition = transitionsMap.get(sequenceName);

		if (transition != null) {
			transition.setAttribute("condition", "#{" + condition + "}");
		} else {
			throw new DecisionTransitionException();
		}

	}

	/**
	 * Removing condition makes this the transition without a condition, which is the fallback
	 * branch of the old expression.
	 */
	private void resolveDefaultTransition(Map<String, Element> transitionsMap, String[] conditionSequencePairsSplitted) throws SQLException {
		String unparsedSequenceName = conditionSequencePairsSplitted[0].trim();
		String sequenceName = unparsedSequenceName.substring(1, unparsedSequenceName.length() - 1);

		// Procura a transição com nome igual ao encontrado
		Element transition = transitionsMap.get(sequenceName);

		// transição "default" não tem condição
		if (transition != null) {
			transition.removeAttribute("condition");
		} else {
			throw new DecisionTransitionException();
		}

	}

	/**
	 * Sets hidden="true" on each transition whose description text is the OCCULT_TRANSITION marker
	 * and removes that description. Every other transition without a hidden attribute gets
	 * hidden="false".
	 */
	private String migrateHiddenTransitions(String xml) throws DatabaseException, SQLException {
		SAXBuilder saxBuilder = new SAXBuilder();
		// Não resolve entidades externas
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document document;
		try {
			document = saxBuilder.build(new StringReader(xml));
		} catch (JDOMException | IOException e) {
			throw new RuntimeException(e);
		}

		Element processDefinition = document.getRootElement();
		IteratorIterable<Element> transitions = processDefinition.getDescendants(new ElementFilter("transition", processDefinition.getNamespace()));
		List<Element> descriptionsToRemove = new ArrayList<>();

		for (Element transition : transitions) {
			// A transition that already has hidden keeps its value and its description, so running
			// the pass again leaves the flags as they are.
			if (transition.getAttribute("hidden") != null) {
				continue;
			}
			Element descriptionElement = transition.getChild("description", transition.getNamespace());
			if (descriptionElement != null) {
				String description = descriptionElement.getText();
				// Matches the marker both as plain text and as text that literally contains the
				// CDATA wrapper characters.
				if ("<![CDATA[OCCULT_TRANSITION]]>".equals(description) || "OCCULT_TRANSITION".equals(description)) {
					transition.setAttribute("hidden", "true");
					descriptionsToRemove.add(descriptionElement);
				} else {
					transition.setAttribute("hidden", "false");
				}
			} else {
				// With no description, the transition is shown, so after this loop every
				// transition carries hidden.
				transition.setAttribute("hidden", "false");
			}
		}

		// Descriptions are detached only after the walk, so the tree is not changed while the live
		// descendant iterator is still in use.
		for (Element description : descriptionsToRemove) {
			description.detach();
		}

		XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
		return out.outputString(document);
	}

}
