/*
 * Renames the parameter prazoPradraoResposta to prazoPadraoResposta inside both XML columns of
 * every tb_definicao_processo row. It does this by plain text substitution, without parsing the
 * XML. execute reads each row, passes both columns through migratePrazoPadraoResposta, writes them
 * back by id and commits once after all rows; any failure is rethrown as CustomChangeException.
 */
package br.com.mivovia.liquibase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Classe de migração dos nome dos parametros do painel de configuração do prazo
 * padrão de resposta do fluxo utilizado na data variable BUSINESS_EXPIRATION_DATE 
 */
public class NomePrazoPadraoRespostaMigrator implements CustomTaskChange {

    @Override
    public String getConfirmationMessage() {
	return null;
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public ValidationErrors validate(Database database) {
	return null;
    }

    @Override
    public void execute(Database database) throws CustomChangeException {
	JdbcConnection connection = (JdbcConnection) database.getConnection();
	try {
	    Statement st = connection.createStatement();
	    ResultSet rs = st.executeQuery("SELECT id_definicao_processo, ds_xml, ds_xml_exec FROM tb_definicao_processo");
	    PreparedStatement ps = connection.prepareStatement("UPDATE tb_definicao_processo SET ds_xml = ?, ds_xml_exec = ? WHERE id_definicao_processo = ?");
	    while (rs.next()) {
		ps.setString(1, migratePrazoPadraoResposta(rs.getString("ds_xml")));
		ps.setString(2, migratePrazoPadraoResposta(rs.getString("ds_xml_exec")));
		ps.setLong(3, rs.getLong("id_definicao_processo"));
		ps.executeUpdate();
	    }
	    rs.close();
	    ps.close();
	    st.close();
	    connection.commit();
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new CustomChangeException(e);
	}
    }
    
    /**
     * A null column stays null. Only two exact spellings change: a name attribute in double quotes
     * and a PARAMETER: reference. Other occurrences, such as single-quoted attributes, are left as
     * they are.
     */
    private String migratePrazoPadraoResposta (String xml) {
	if (xml == null) return null;
	
	// The patterns contain no regex metacharacters, so replaceAll behaves as a literal replacement
	// here.
	return xml.replaceAll("name=\"prazoPradraoResposta\"", "name=\"prazoPadraoResposta\"")
		.replaceAll("PARAMETER:prazoPradraoResposta", "PARAMETER:prazoPadraoResposta");
    }

}
