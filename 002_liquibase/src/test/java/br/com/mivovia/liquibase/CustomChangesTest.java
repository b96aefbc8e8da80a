package br.com.mivovia.liquibase;

import static br.com.mivovia.liquibase.ExecutorRun.rows;
import static br.com.mivovia.liquibase.ExecutorRun.runModule;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;

/**
 * Each custom change named by a test module's changelog and run by the executor on its own fresh
 * PostgreSQL database; the rows are then read back.
 */
class CustomChangesTest {

    private static final String HIDDEN = "{\"type\":\"org.jbpm.configuration.TransitionConfiguration\",\"value\":{\"hidden\":true,\"validateForm\":true}}";
    private static final String SHOWN = HIDDEN.replace("\"hidden\":true", "\"hidden\":false");

    /**
     * Runs the module on a fresh database of the same name, in a JVM started with the given options,
     * and asserts that it succeeded.
     */
    private static void update(String module, String... jvmOptions) throws Exception {
	ExecutorRun run = runModule(module, jvmOptions);
	assertEquals(0, run.exitCode, run.output);
    }

    /**
     * The XPath's value in the XML; the XML's namespace is not taken into account.
     */
    private static String xpath(String xml, String expression) throws Exception {
	return XPathFactory.newInstance().newXPath().evaluate(expression,
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void jbpmDecisionMigratorTurnsExpressionsIntoConditions() throws Exception {
	update("decision");
	String xml = rows("decision", "SELECT ds_xml FROM tb_fluxo WHERE id_fluxo = 1").get(0);
	assertEquals("0", xpath(xml, "count(//decision[@expression])"));
	assertEquals("#{x > 1}", xpath(xml, "//transition[@name='ok']/@condition"));
	assertEquals("0", xpath(xml, "count(//transition[@name='nok'][@condition])"));
	assertEquals("true", xpath(xml, "//transition[@name='oculta']/@hidden"));
	assertEquals("0", xpath(xml, "count(//transition[@name='oculta']/description)"));
	assertEquals("false false", xpath(xml, "concat(//transition[@name='ok']/@hidden, ' ', //transition[@name='nok']/@hidden)"));

	// An expression naming a transition that does not exist goes whole onto the first transition.
	xml = rows("decision", "SELECT ds_xml FROM tb_fluxo WHERE id_fluxo = 2").get(0);
	assertEquals("0", xpath(xml, "count(//decision[@expression])"));
	assertEquals("#{y ? 'sumida' : 't2'}", xpath(xml, "//transition[@name='t1']/@condition"));
	assertEquals("0", xpath(xml, "count(//transition[@name='t2'][@condition])"));

	// A last branch in parentheses keeps the first condition whole, and the decision cannot be split.
	xml = rows("decision", "SELECT ds_xml FROM tb_fluxo WHERE id_fluxo = 3").get(0);
	assertEquals("#{a ? 'x' : (b ? 'y' : 'z')}", xpath(xml, "//transition[@name='x']/@condition"));
	assertEquals("0", xpath(xml, "count(//transition[@name!='x'][@condition])"));
    }

    @Test
    void jbpmTransitionHiddenMigratorWritesTheConfiguration() throws Exception {
	update("hidden");
	String xml = rows("hidden", "SELECT ds_xml FROM tb_fluxo WHERE id_fluxo = 1").get(0);
	assertEquals(HIDDEN, xpath(xml, "//transition[@name='a']/@configuration"));
	assertEquals(SHOWN, xpath(xml, "//transition[@name='b']/@configuration"));
	assertEquals("0", xpath(xml, "count(//transition[@hidden])"));
	String xmlExec = rows("hidden", "SELECT ds_xml_exec FROM tb_fluxo WHERE id_fluxo = 1").get(0);
	assertEquals(HIDDEN, xpath(xmlExec, "//transition[@name='a']/@configuration"));
	assertEquals(asList("null"), rows("hidden", "SELECT ds_xml_exec FROM tb_fluxo WHERE id_fluxo = 2"));

	assertEquals(asList("1|" + HIDDEN, "2|" + SHOWN, "3|" + SHOWN), rows("hidden", "SELECT ID_, CONFIGURATION_ FROM JBPM_TRANSITION ORDER BY ID_"));
    }

    @Test
    void nomePrazoPadraoRespostaMigratorRenamesTheParameter() throws Exception {
	update("prazo");

	assertEquals(asList("1|<variable name=\"prazoPadraoResposta\" value=\"PARAMETER:prazoPadraoResposta\"/>|<variable name=\"prazoPadraoResposta\"/>",
		"2|<variable value=\"PARAMETER:prazoPadraoResposta\"/>|null"),
		rows("prazo", "SELECT id_definicao_processo, ds_xml, ds_xml_exec FROM tb_definicao_processo ORDER BY 1"));
    }

    @Test
    void timerTransitionKeyMigratorPointsTimersAtTransitionKeys() throws Exception {
	// Accented text survives a platform charset that is not UTF-8.
	update("timer", "-Dfile.encoding=ISO-8859-1");
	String xml = rows("timer", "SELECT ds_xml FROM tb_fluxo").get(0);
	assertEquals("k1", xpath(xml, "//timer[@name='t1']/@transition"));
	assertEquals("prazo de resposta da petição", xpath(xml, "//timer[@name='t2']/@description"));
	assertEquals("0", xpath(xml, "count(//timer[@name='t2'][@transition])"));
	assertEquals("k1", xpath(rows("timer", "SELECT ds_xml_exec FROM tb_fluxo").get(0), "//timer[@name='t1']/@transition"));
    }

    @Test
    void uuidGeneratorGivesEachRowItsOwnUuid() throws Exception {
	update("uuid");

	assertEquals(asList("3|3|3"), rows("uuid", "SELECT count(*), count(ds_uuid), count(DISTINCT ds_uuid) FROM tb_documento"));
    }

    @Test
    void sqlServerTextMigratorRefusesPostgreSql() throws Exception {
	ExecutorRun run = runModule("sqlserver");

	assertEquals(255, run.exitCode, run.output);
	assertTrue(run.output.contains("Esta task só pode ser utilizada com o SQL Server >= 2008"), run.output);
	assertEquals(asList("0"), rows("sqlserver", "SELECT count(*) FROM information_schema.tables WHERE table_name = 'tb_texto'"));
    }
}
