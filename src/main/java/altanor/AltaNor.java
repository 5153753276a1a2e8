package altanor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;

public class AltaNor
{

    /**
     * Created once in the constructor; the builder then hands out a new empty Document for every
     * output file, so the factory settings apply to all files alike.
     */
    private DocumentBuilderFactory docFactory = null;
    private DocumentBuilder docBuilder = null;
    /**
     * The document being filled. It stays null until creaFattura meets its first key group, and
     * from then on a non-null value tells creaFattura that a finished document must be written
     * before another is started.
     */
    private Document doc = null;
    /**
     * Root of doc; each header and each body built for the current key group is appended here in
     * the order creaFattura builds them.
     */
    private Element rootElement = null;
    /**
     * Only its conn field is used in this class, as the JDBC connection behind every query, update
     * and insert.
     */
    private SiaggPAXCAMPODB fatturaPADB = null;
    /**
     * Header and body key filters from the constructor. A blank value (after trim) adds no
     * condition to creaFattura's selection, so empty strings mean all pending rows.
     */
    private String _IDPaf = "";
    private String _IDPafB = "";
    /**
     * Grouping switch: any non-empty value makes a new file for each change of header or body key;
     * an empty value makes a new file only when the header key changes, so several bodies can
     * share one file.
     */
    private String _Raggruppa = "";
    /**
     * Current send number. It is written into ProgressivoInvio, stored in P1_PRGINVIO of each
     * processed row, and its last five characters name the output file; getProgressivo may
     * overwrite it for each new document.
     */
    private String _Progressivo = "";
    /**
     * Copies of the constructor arguments that are never reassigned, so creaFattura can still tell
     * whether the caller supplied a send number after _Progressivo has been replaced by
     * getProgressivo.
     */
    private String _IDPafC = "";
    private String _IDPafBC = "";
    private String _ProgressivoC = "";
    /**
     * Filled by scriviDatiTrasmissione from the current transmission row and read by scrivi to
     * build the file name, so a file name depends on the header having been built for that
     * document.
     */
    private String _IdPaese = "";
    private String _IdCodice = "";
    /**
     * Library string handed to the database helper; getProgressivo also uses its last two
     * characters as the prefix of every generated send number.
     */
    private String _Lib = "";
    /**
     * Output directory prefix. It is concatenated directly in front of the file name, so it needs
     * its own trailing separator, as in the path main passes.
     */
    private String _Percorso = "";
    /**
     * P1_FMTTRASMISS of the row being processed. Besides choosing the schema before the cutoff, it
     * decides between the two DatiBollo layouts and whether NormaDiRiferimento is written.
     */
    private String _formato = "";
    /**
     * True from the cutoff day onward. It forces the 1.2 stylesheet, namespace and
     * FormatoTrasmissione for every document, whatever _formato says.
     */
    private boolean isVersion12=false;
    /**
     * Cutoff day as a yyyyMMdd integer; written this way, numeric order equals calendar order
     * because the year outweighs the month and the month outweighs the day.
     */
    private int datavigore=20170109;
    
    /**
     * Does all the work while constructing: after this returns the files have been written and the
     * rows updated, and nothing needs to be called on the instance afterward.
     */
    public AltaNor(String IDPaf, String IDPafB, String Raggruppa, String Progressivo, String lib, String percorso)
    {
        System.out.println("SiaggPA ver. "+datavigore+" 1.2");
        // Today's date is formatted as yyyyMMdd and parsed to an int so it can be compared with
        // datavigore; any day later than the cutoff yields a larger number, and the cutoff day
        // itself already counts as 1.2.
        SimpleDateFormat oggiFormat = new SimpleDateFormat("yyyyMMdd");
        String dataString = oggiFormat.format(new Date());
        int dataInt = Integer.parseInt(dataString);
        if (dataInt >= datavigore)
            isVersion12=true;
        System.out.println("Oggi è il "+dataString+" version 1.2 is "+isVersion12);
        // The key filters, send number and grouping switch are stored before any query runs,
        // because creaFattura and getProgressivo read them from the fields.
        _IDPaf = IDPaf;
        _IDPafB = IDPafB;
        _Progressivo = Progressivo;
        // The C copies are taken from the same arguments and are only read later, keeping the
        // caller's original intent after _Progressivo is reassigned.
        _IDPafC = IDPaf;
        _IDPafBC = IDPafB;
        _ProgressivoC = Progressivo;
        _Raggruppa = Raggruppa;
        _Lib = lib;
        _Percorso = percorso;
        try
        {
            // The database helper is built before the XML builder; if its connection is null the
            // run creates no file and only prints the start and end messages.
            fatturaPADB = new SiaggPAXCAMPODB(_Lib);
            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();

            // creaFattura only runs with a connection. A ParserConfigurationException from the
            // builder is printed and skips the run, and the closing message prints in every case.
            if (fatturaPADB.conn != null)
                creaFattura();
        }
        catch (ParserConfigurationException pce)
        {
            pce.printStackTrace();
        }
        System.out.println("Esecuzione Terminata !!");
    }

    /**
     * Drives the whole export: it reads the distinct pending key pairs, decides for each whether a
     * new file starts, builds header and body into doc, and flags the row as processed. Documents
     * are written lazily: the previous one on the next key change, the last one after the loop.
     */
    private void creaFattura()
    {
        // testaPrec and bodyPrec hold the keys of the previous row; they start empty so the first
        // row always counts as a change and opens the first document.
        String IDPaf = "";
        String IDPafB = "";
        String testaPrec = "";
        String bodyPrec = "";
        String stileSheet = "";
        String xmlnsP = "";
        String versione = "";
        try
        {
            // Only rows whose P1_Gestione is 'D' are selected; rows this run processes are
            // switched to 'X' below, so a second run does not export them again unless scrivi
            // resets them.
            String query = "select P1_KeyHeaderFatt, P1_KeyBodyFatt,P1_FMTTRASMISS from paf0100f where P1_Gestione='D'   ";
                                               
            // Optional filters are appended here and bound further down in the same order; a blank
            // filter adds no clause and no parameter.
            if (!_IDPaf.trim().equalsIgnoreCase(""))
                query += " and P1_KeyHeaderFatt=?";
            if (!_IDPafB.trim().equalsIgnoreCase(""))
                query += " and P1_KeyBodyFatt=?";
            // The GROUP BY yields one row per distinct combination of header key, body key and
            // format. Grouping into files compares each row only with the previous one, so rows of
            // one group form a single file only when they arrive one after another.
            query+=" group by P1_KeyHeaderFatt, P1_KeyBodyFatt,P1_FMTTRASMISS  "; 
            PreparedStatement stmt = fatturaPADB.conn.prepareStatement(query);
            // param tracks the next placeholder index so the bindings line up with whichever
            // clauses were added: with only the body key set, that key is bound at index 1.
            int param = 1;
            if (!_IDPaf.trim().equalsIgnoreCase(""))
                stmt.setString(param++, _IDPaf.trim());
            if (!_IDPafB.trim().equalsIgnoreCase(""))
                stmt.setString(param++, _IDPafB.trim());
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                IDPaf = rs.getString("P1_KeyHeaderFatt");
                IDPafB = rs.getString("P1_KeyBodyFatt");
                // Kept in a field because scriviDatiGeneraliDocumento and scriviNormaFattura read
                // the format of the current row while the body is built.
                _formato = rs.getString("P1_FMTTRASMISS");
                // Before the cutoff, SDI10 selects the 1.0 stylesheet, namespace and version and
                // every other format selects 1.1; from the cutoff onward 1.2 is used for all rows.
                // stileSheet becomes the processing instruction data, xmlnsP the namespace bound
                // to prefix p, versione the root attribute.
                if (!isVersion12)
                {
                    if (_formato.trim().equalsIgnoreCase("SDI10"))
                    {
                        stileSheet="type=\"text/xsl\" href=\"fatturapa_v1.0.xsl\"";
                        xmlnsP="http://www.fatturapa.gov.it/sdi/fatturapa/v1.0";
                        versione="1.0";
                    }
                    else
                    {
                        stileSheet="type=\"text/xsl\" href=\"fatturapa_v1.1.xsl\"";
                        xmlnsP="http://www.fatturapa.gov.it/sdi/fatturapa/v1.1";
                        versione="1.1";
                    }
                }
                else
                {
                    stileSheet="type=\"text/xsl\" href=\"fatturapa_v1.2.xsl\"";
                    xmlnsP="http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2";
                    versione="1.2";
                }        
                System.out.println("Elaboro documento:" + IDPaf + " " + IDPafB);
                // Grouping by header and body: any change of either key starts a new file, so each
                // file holds exactly one body.
                if (!_Raggruppa.equalsIgnoreCase(""))
                {
                    if (!IDPaf.equalsIgnoreCase(testaPrec) || !IDPafB.equalsIgnoreCase(bodyPrec))
                    {
                        // The previous document must be serialized before doc is replaced, since
                        // scrivi writes whatever the field holds at that moment; on the first
                        // change doc is still null and nothing is written.
                        if (doc != null)
                            scrivi();
                        doc = docBuilder.newDocument();
                        // Marks the new document as standalone, a property the transformer reads
                        // when writing the XML declaration.
                        doc.setXmlStandalone(true);
                        ProcessingInstruction pi = doc.createProcessingInstruction("xml-stylesheet",
                                stileSheet);
                        // The prefixed name is created with createElement, so p: is part of the
                        // literal element name; the xmlns attributes set below are what bind the
                        // prefixes in the serialized text.
                        rootElement = doc.createElement("p:FatturaElettronica");
                        doc.appendChild(rootElement);
                        // The root is appended first and the stylesheet instruction is then
                        // inserted before it, so the instruction precedes the root element in the
                        // written file.
                        doc.insertBefore(pi, rootElement);
                        rootElement.setAttribute("versione", versione);
                        rootElement.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
                        rootElement.setAttribute("xmlns:p", xmlnsP);
                        rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                        // The new keys become the comparison base for the following rows of the
                        // result set.
                        testaPrec = IDPaf;
                        bodyPrec = IDPafB;
                        // A new send number is drawn only when the caller gave no send number or
                        // no body key; otherwise the constructor's number is reused for every
                        // document of the run.
                        if (_ProgressivoC.trim().equalsIgnoreCase("") || _IDPafBC.trim().equalsIgnoreCase(""))
                            getProgressivo();
                        // The header is built after getProgressivo so ProgressivoInvio and the
                        // file name both use the number just drawn for this document.
                        rootElement.appendChild(testata(IDPaf, IDPafB));
                    }
                } 
                else
                {
                    // Grouping by header only: a change of body key alone keeps the current
                    // document, and the row below just adds another FatturaElettronicaBody to it.
                    if (!IDPaf.equalsIgnoreCase(testaPrec))
                    {
                        if (doc != null)
                            scrivi();
                        doc = docBuilder.newDocument();
                        doc.setXmlStandalone(true);
                        ProcessingInstruction pi = doc.createProcessingInstruction("xml-stylesheet",
                               stileSheet);
                        rootElement = doc.createElement("p:FatturaElettronica");
                        doc.appendChild(rootElement);
                        doc.insertBefore(pi, rootElement);
                        rootElement.setAttribute("versione", versione);
                        rootElement.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
                        rootElement.setAttribute("xmlns:p", xmlnsP);
                        rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                        testaPrec = IDPaf;
                        bodyPrec = IDPafB;
                        if (_ProgressivoC.trim().equalsIgnoreCase("") || _IDPafBC.trim().equalsIgnoreCase(""))
                            getProgressivo();
                        rootElement.appendChild(testata(IDPaf, IDPafB));
                    }
                }
                // Runs for every selected row, new document or not, so each key pair contributes
                // exactly one body to the file currently open.
                rootElement.appendChild(corpo(IDPaf, IDPafB));
                // The row is flagged 'X' and stamped with the current send number before its file
                // is written; if scrivi fails later, it uses that same number in P1_PRGINVIO to
                // put the rows back to 'D'.
                PreparedStatement stmt1 = fatturaPADB.conn.prepareStatement("update paf0100f set P1_GESTIONE='X', P1_PRGINVIO=? where P1_KeyHeaderFatt=? and P1_KeyBodyFatt=?");
                stmt1.setString(1, _Progressivo.trim());
                stmt1.setString(2, IDPaf.trim());
                stmt1.setString(3, IDPafB.trim());
                stmt1.executeUpdate();
                stmt1.close();
            }
            // Writes the last document, which no later key change would flush; when no row was
            // selected doc is still null and no file is created.
            if (doc != null)
                scrivi();
            rs.close();
            stmt.close();
        } 
        
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Assembles FatturaElettronicaHeader from six sections in a fixed order. Each section builder
     * returns null when it has nothing to add or hits an SQL error, and null results are skipped,
     * so optional parties simply disappear from the header.
     */
    private Element testata(String IDPaf, String IDPafB)
    {
        Element e1 = null;

        Element FatturaElettronicaHeader = null;
        FatturaElettronicaHeader = doc.createElement("FatturaElettronicaHeader");

        // The transmission section must come first: besides its element it sets _IdPaese and
        // _IdCodice, which scrivi later needs to name the file.
        e1 = scriviDatiTrasmissione(IDPaf, IDPafB);

        if (e1 != null)
            FatturaElettronicaHeader.appendChild(e1);

        e1 = scriviCedentePrestatore(IDPaf, IDPafB);

        if (e1 != null)
            FatturaElettronicaHeader.appendChild(e1);

        e1 = scriviRappresentanteFiscale(IDPaf, IDPafB);

        if (e1 != null)
            FatturaElettronicaHeader.appendChild(e1);

        e1 = scriviCessionarioCommittente(IDPaf, IDPafB);

        if (e1 != null)
            FatturaElettronicaHeader.appendChild(e1);

        e1 = scriviTerzoIntermediarioSoggettoEmittente(IDPaf, IDPafB);

        if (e1 != null)
            FatturaElettronicaHeader.appendChild(e1);

        e1 = scriviSoggettoEmittente(IDPaf, IDPafB);

        if (e1 != null)
            FatturaElettronicaHeader.appendChild(e1);

        return FatturaElettronicaHeader;
    }

    /**
     * Builds DatiTrasmissione from the paf0100f row of the key pair and, as side effects, records
     * the transmitter country and code for the file name and deletes the file written by an
     * earlier export of the same row.
     */
    private Element scriviDatiTrasmissione(String IDPaf, String IDPafB)
    {
        Element datiTrasmissione = null;
        Element IdTrasmittente = null;
        Element ProgressivoInvio = null;
        Element FormatoTrasmissione = null;
        Element CodiceDestinatario = null;
        Element ContattiTrasmittente = null;
        try
        {

            // Unlike creaFattura's selection this query has no P1_Gestione condition, so it reads
            // the row whatever its current state.
            String query = "select * from paf0100f where P1_KeyHeaderFatt=? and P1_KeyBodyFatt=?";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is used; further rows for the same keys are ignored.
            if (rs.next())
            {
                IdTrasmittente = doc.createElement("IdTrasmittente");
                Element IdPaese = doc.createElement("IdPaese");
                IdPaese.appendChild(doc.createTextNode(rs.getString("P1_TrasmittPaese").trim()));
                IdTrasmittente.appendChild(IdPaese);
                // Stored in fields for scrivi, which builds the file name from these two values.
                _IdPaese = rs.getString("P1_TrasmittPaese").trim();
                
                Element IdCodice = doc.createElement("IdCodice");
                IdCodice.appendChild(doc.createTextNode(rs.getString("P1_TrasmittCod").trim()));
                IdTrasmittente.appendChild(IdCodice);
                
                _IdCodice = rs.getString("P1_TrasmittCod").trim();
                
                ProgressivoInvio = doc.createElement("ProgressivoInvio");
                // ProgressivoInvio takes the current field value, which creaFattura refreshed
                // through getProgressivo before calling testata when no number was supplied.
                ProgressivoInvio.appendChild(doc.createTextNode(_Progressivo.trim()));
                FormatoTrasmissione = doc.createElement("FormatoTrasmissione");
                // In 1.2 mode the format is the constant FPA12 so it matches the version attribute
                // on the root; before the cutoff the stored P1_FmtTrasmiss is copied.
                if (!isVersion12)
                    FormatoTrasmissione.appendChild(doc.createTextNode(rs.getString("P1_FmtTrasmiss").trim()));
                else
                    FormatoTrasmissione.appendChild(doc.createTextNode("FPA12"));
                CodiceDestinatario = doc.createElement("CodiceDestinatario");
                // CodiceDestinatario is written exactly as stored, without trimming, unlike the
                // neighbouring values.
                CodiceDestinatario.appendChild(doc.createTextNode(rs.getString("P1_CodDest")));
                // ContattiTrasmittente appears when at least one of phone and mail is non-blank,
                // and each child only when its own value is: with an empty phone and a filled mail
                // the block holds a single Email.
                if (!rs.getString("P1_Telefono").trim().equalsIgnoreCase("") || !rs.getString("P1_Mail").trim().equalsIgnoreCase(""))
                {
                    ContattiTrasmittente = doc.createElement("ContattiTrasmittente");
                    if (!rs.getString("P1_Telefono").trim().equalsIgnoreCase(""))
                    {
                        Element Telefono = doc.createElement("Telefono");
                        Telefono.appendChild(doc.createTextNode(rs.getString("P1_Telefono").trim()));
                        ContattiTrasmittente.appendChild(Telefono);
                    }
                    if (!rs.getString("P1_Mail").trim().equalsIgnoreCase(""))
                    {
                        Element Mail = doc.createElement("Email");
                        Mail.appendChild(doc.createTextNode(rs.getString("P1_Mail").trim()));
                        ContattiTrasmittente.appendChild(Mail);
                    }
                }
            }
            // The children are appended in the order the schema lists them, which is why they were
            // first collected in separate variables.
            datiTrasmissione = doc.createElement("DatiTrasmissione");
            datiTrasmissione.appendChild(IdTrasmittente);
            datiTrasmissione.appendChild(ProgressivoInvio);
            datiTrasmissione.appendChild(FormatoTrasmissione);
            datiTrasmissione.appendChild(CodiceDestinatario);
            if (ContattiTrasmittente != null)
            {
                datiTrasmissione.appendChild(ContattiTrasmittente);
            }
            // A stored send number longer than five characters marks a row exported before; the
            // file named from that number's last five characters is removed so a resend does not
            // leave the earlier file behind. For P1_PRGINVIO 0100000042 the suffix is 00042.
            if (rs.getString("P1_PRGINVIO").trim().length() > 5)
            {
                try
                {
                    String nomePrec = _Percorso.trim() + _IdPaese.trim() + _IdCodice.trim() + "_" + rs.getString("P1_PRGINVIO").trim().substring(rs.getString("P1_PRGINVIO").trim().length() - 5) + ".xml";
                    System.out.println("Elimino documento precedente:" + nomePrec);
                    File file = new File(nomePrec);
                    // File.delete reports a missing file by returning false rather than throwing,
                    // and that result is not checked, so an absent earlier file is not an error.
                    file.delete();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            rs.close();
            stmt.close();
            return datiTrasmissione;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds CedentePrestatore from the first paf0200f row. The outer element is created even when
     * no row exists, so the header always gets this element unless an SQL error occurs, in which
     * case the method returns null.
     */
    private Element scriviCedentePrestatore(String IDPaf, String IDPafB)
    {
        Element cedentePrestatore = null;
        Element datiAnagrafici = null;
        Element sede = null;
        Element stabileOrganizzazione = null;
        Element iscrizioneREA = null;
        Element contattiPrestatore = null;
        Element riferimentoAmministrazione = null;
        try
        {

            String query = "select * from paf0200f where P2_KeyHeaderFatt=? and P2_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                datiAnagrafici = doc.createElement("DatiAnagrafici");
                // IdFiscaleIVA is written unconditionally from country and code, unlike the
                // optional elements that follow.
                Element idFiscaleIVA = doc.createElement("IdFiscaleIVA");
                Element IdPaese = doc.createElement("IdPaese");
                IdPaese.appendChild(doc.createTextNode(rs.getString("P2_FiscIvaPaese").trim()));
                idFiscaleIVA.appendChild(IdPaese);
                Element IdCodice = doc.createElement("IdCodice");
                IdCodice.appendChild(doc.createTextNode(rs.getString("P2_FiscIvaCod").trim()));
                idFiscaleIVA.appendChild(IdCodice);
                datiAnagrafici.appendChild(idFiscaleIVA);
                Element codiceFiscale = null;
                if (!rs.getString("P2_CodFiscale").trim().equalsIgnoreCase(""))
                {
                    codiceFiscale = doc.createElement("CodiceFiscale");
                    codiceFiscale.appendChild(doc.createTextNode(rs.getString("P2_CodFiscale").trim()));
                    datiAnagrafici.appendChild(codiceFiscale);
                }
                Element anagrafica = doc.createElement("Anagrafica");

                // Exactly one identity form is produced: Denominazione when it is non-blank,
                // otherwise Nome and Cognome, even if those are blank.
                if (!rs.getString("P2_AnaDenomin").trim().equalsIgnoreCase(""))
                {
                    Element denominazione = doc.createElement("Denominazione");
                    denominazione.appendChild(doc.createTextNode(rs.getString("P2_AnaDenomin").trim()));
                    anagrafica.appendChild(denominazione);
                }
                else
                {
                    Element nome = doc.createElement("Nome");
                    nome.appendChild(doc.createTextNode(rs.getString("P2_AnaNome").trim()));
                    anagrafica.appendChild(nome);

                    Element cognome = doc.createElement("Cognome");
                    cognome.appendChild(doc.createTextNode(rs.getString("P2_AnaCognome").trim()));
                    anagrafica.appendChild(cognome);
                }
                if (!rs.getString("P2_AnaTitolo").trim().equalsIgnoreCase(""))
                {
                    Element titolo = doc.createElement("Titolo");
                    titolo.appendChild(doc.createTextNode(rs.getString("P2_AnaTitolo").trim()));
                    anagrafica.appendChild(titolo);
                }
                if (!rs.getString("P2_AnaCodEori").trim().equalsIgnoreCase(""))
                {
                    Element codEORI = doc.createElement("CodEORI");
                    codEORI.appendChild(doc.createTextNode(rs.getString("P2_AnaCodEori").trim()));
                    anagrafica.appendChild(codEORI);
                }
                datiAnagrafici.appendChild(anagrafica);
                if (!rs.getString("P2_AlboProfess").trim().equalsIgnoreCase(""))
                {
                    Element alboProfessionale = doc.createElement("AlboProfessionale");
                    alboProfessionale.appendChild(doc.createTextNode(rs.getString("P2_AlboProfess").trim()));
                    datiAnagrafici.appendChild(alboProfessionale);
                }
                if (!rs.getString("P2_ProvAlbo").trim().equalsIgnoreCase(""))
                {
                    Element provinciaAlbo = doc.createElement("ProvinciaAlbo");
                    provinciaAlbo.appendChild(doc.createTextNode(rs.getString("P2_ProvAlbo").trim()));
                    datiAnagrafici.appendChild(provinciaAlbo);
                }
                if (!rs.getString("P2_NrIscrizAlbo").trim().equalsIgnoreCase(""))
                {
                    Element numeroIscrizioneAlbo = doc.createElement("NumeroIscrizioneAlbo");
                    numeroIscrizioneAlbo.appendChild(doc.createTextNode(rs.getString("P2_NrIscrizAlbo").trim()));
                    datiAnagrafici.appendChild(numeroIscrizioneAlbo);
                }
                // Dates use a two-step read: getDate first, and if that throws or yields null, the
                // raw column text is written when it is non-blank. A proper date prints through
                // java.sql.Date.toString as yyyy-mm-dd; a text column is copied unchanged.
                Date dataAlbo = null;
                try
                {
                   dataAlbo = rs.getDate("P2_DtIscrizeAlbo");
                }
                catch (Exception ex)
                {
                   dataAlbo = null;
                }   
                if (dataAlbo!= null)
                {        
                    Element dataIscrizioneAlbo = doc.createElement("DataIscrizioneAlbo");
                    dataIscrizioneAlbo.appendChild(doc.createTextNode(dataAlbo.toString()));
                    datiAnagrafici.appendChild(dataIscrizioneAlbo);
                }
                else
                {    
                    if (!rs.getString("P2_DtIscrizeAlbo").trim().equalsIgnoreCase(""))
                    {
                        Element dataIscrizioneAlbo = doc.createElement("DataIscrizioneAlbo");
                        dataIscrizioneAlbo.appendChild(doc.createTextNode(rs.getString("P2_DtIscrizeAlbo")));
                        datiAnagrafici.appendChild(dataIscrizioneAlbo);
                    }    
               }    
               // RegimeFiscale is mandatory in this builder and is written even when blank.
               Element regimeFiscale = doc.createElement("RegimeFiscale");
               regimeFiscale.appendChild(doc.createTextNode(rs.getString("P2_RegFiscale").trim()));
               datiAnagrafici.appendChild(regimeFiscale);
               sede = doc.createElement("Sede");
               Element indirizzo = doc.createElement("Indirizzo");
               indirizzo.appendChild(doc.createTextNode(rs.getString("P2_SedeInd").trim()));
               sede.appendChild(indirizzo);
               if (!rs.getString("P2_SedeNrCivico").trim().equalsIgnoreCase(""))
               {
                    Element numeroCivico = doc.createElement("NumeroCivico");
                    numeroCivico.appendChild(doc.createTextNode(rs.getString("P2_SedeNrCivico").trim()));
                    sede.appendChild(numeroCivico);
               }    
               Element cap = doc.createElement("CAP");
               // CAP is read as an int and padded to five digits, restoring leading zeros a
               // numeric column loses: 187 becomes 00187.
               cap.appendChild(doc.createTextNode((String.format("%05d", rs.getInt("P2_SedeCap")))));
               sede.appendChild(cap);
               Element comune = doc.createElement("Comune");
               comune.appendChild(doc.createTextNode(rs.getString("P2_SedeComune").trim()));
               sede.appendChild(comune);
               if (!rs.getString("P2_SedeProv").trim().equalsIgnoreCase(""))
               {
                    Element provincia = doc.createElement("Provincia");
                    provincia.appendChild(doc.createTextNode(rs.getString("P2_SedeProv").trim()));
                    sede.appendChild(provincia);
               }
               Element nazione = doc.createElement("Nazione");
               nazione.appendChild(doc.createTextNode(rs.getString("P2_SedeNaz").trim()));
               sede.appendChild(nazione);
               // StabileOrganizzazione is only built when its street address is non-blank; the
               // other address fields of that block are then written regardless.
               if (!rs.getString("P2_StabOrgInd").trim().equalsIgnoreCase(""))
               {
                    stabileOrganizzazione = doc.createElement("StabileOrganizzazione");
                    Element indirizzoStabile = doc.createElement("Indirizzo");
                    indirizzoStabile.appendChild(doc.createTextNode(rs.getString("P2_StabOrgInd").trim()));
                    stabileOrganizzazione.appendChild(indirizzoStabile);
                    if (!rs.getString("P2_StabOrgNrCivico").trim().equalsIgnoreCase(""))
                    {
                        Element numeroCivicoStabile = doc.createElement("NumeroCivico");
                        numeroCivicoStabile.appendChild(doc.createTextNode(rs.getString("P2_StabOrgNrCivico").trim()));
                        stabileOrganizzazione.appendChild(numeroCivicoStabile);
                    }
                    Element capStabile = doc.createElement("CAP");
                    capStabile.appendChild(doc.createTextNode((String.format("%05d", rs.getInt("P2_StabOrgCap")))));
                    stabileOrganizzazione.appendChild(capStabile);
                    Element comuneStabile = doc.createElement("Comune");
                    comuneStabile.appendChild(doc.createTextNode(rs.getString("P2_StabOrgComune").trim()));
                    stabileOrganizzazione.appendChild(comuneStabile);
                    if (!rs.getString("P2_StabOrgProv").trim().equalsIgnoreCase(""))
                    {
                        Element provinciaStabile = doc.createElement("Provincia");
                        provinciaStabile.appendChild(doc.createTextNode(rs.getString("P2_StabOrgProv").trim()));
                        stabileOrganizzazione.appendChild(provinciaStabile);
                    }
                    Element nazioneStabile = doc.createElement("Nazione");
                    nazioneStabile.appendChild(doc.createTextNode(rs.getString("P2_StabOrgNaz").trim()));
                    stabileOrganizzazione.appendChild(nazioneStabile);
               }
               // IscrizioneREA depends on the office field alone; NumeroREA and StatoLiquidazione
               // are then written even when blank.
               if (!rs.getString("P2_IscrReaUff").trim().equalsIgnoreCase(""))
               {
                   iscrizioneREA = doc.createElement("IscrizioneREA");
                   Element ufficioREA = doc.createElement("Ufficio");
                   ufficioREA.appendChild(doc.createTextNode(rs.getString("P2_IscrReaUff").trim()));
                   iscrizioneREA.appendChild(ufficioREA);
                   Element numeroREA = doc.createElement("NumeroREA");
                   numeroREA.appendChild(doc.createTextNode(rs.getString("P2_IscrReaNum").trim()));
                   iscrizioneREA.appendChild(numeroREA);
                   // compareTo is used instead of equals so that 0 and 0.00 both count as zero.
                   // setScale(2) without a rounding mode only succeeds when the value has at most
                   // two decimals; 1500 becomes 1500.00.
                   if (rs.getBigDecimal("P2_IscrReaCap").compareTo(BigDecimal.ZERO) != 0)
                   {
                       Element capitaleSocialeREA = doc.createElement("CapitaleSociale");
                       capitaleSocialeREA.appendChild(doc.createTextNode(rs.getBigDecimal("P2_IscrReaCap").setScale(2).toString()));
                       iscrizioneREA.appendChild(capitaleSocialeREA);
                   }
                   if (!rs.getString("P2_IscrReaSocioU").trim().equalsIgnoreCase(""))
                   {
                       Element socioUnicoREA = doc.createElement("SocioUnico");
                       socioUnicoREA.appendChild(doc.createTextNode(rs.getString("P2_IscrReaSocioU").trim()));
                       iscrizioneREA.appendChild(socioUnicoREA);
                       
                   }
                   Element statoLiquidazioneREA = doc.createElement("StatoLiquidazione");
                   statoLiquidazioneREA.appendChild(doc.createTextNode(rs.getString("P2_IscrReaSLiquid").trim()));
                   iscrizioneREA.appendChild(statoLiquidazioneREA);
                   
               }
               // Contatti appears when any of phone, fax or mail is non-blank, and each child
               // follows its own value, as in the transmission contacts.
               if (!rs.getString("P2_ContattiTelef").trim().equalsIgnoreCase("") || !rs.getString("P2_ContattiFax").trim().equalsIgnoreCase("") || !rs.getString("P2_ContattiMail").trim().equalsIgnoreCase(""))
               {
                   contattiPrestatore = doc.createElement("Contatti");
                   if (!rs.getString("P2_ContattiTelef").trim().equalsIgnoreCase(""))
                   {
                       Element telefono = doc.createElement("Telefono");
                       telefono.appendChild(doc.createTextNode(rs.getString("P2_ContattiTelef").trim()));
                       contattiPrestatore.appendChild(telefono);
                   }
                   if (!rs.getString("P2_ContattiFax").trim().equalsIgnoreCase(""))
                   {
                       Element fax = doc.createElement("Fax");
                       fax.appendChild(doc.createTextNode(rs.getString("P2_ContattiFax").trim()));
                       contattiPrestatore.appendChild(fax);
                   }
                   if (!rs.getString("P2_ContattiMail").trim().equalsIgnoreCase(""))
                   {                           
                       Element mail = doc.createElement("Email");
                       mail.appendChild(doc.createTextNode(rs.getString("P2_ContattiMail").trim()));
                       contattiPrestatore.appendChild(mail);
                   }
               }
               // RiferimentoAmministrazione is written untrimmed, so trailing blanks from a
               // fixed-width column stay in the text.
               if (!rs.getString("P2_RifAmministr").trim().equalsIgnoreCase(""))
               {
                   riferimentoAmministrazione = doc.createElement("RiferimentoAmministrazione");
                   riferimentoAmministrazione.appendChild(doc.createTextNode(rs.getString("P2_RifAmministr")));
               }
            }
                    
            // The parts are appended in schema order after all were built, and each is added only
            // if it was created, so a missing row gives an empty CedentePrestatore.
            cedentePrestatore = doc.createElement("CedentePrestatore");
            if (datiAnagrafici!= null)
                cedentePrestatore.appendChild(datiAnagrafici);
            if (sede != null)
                cedentePrestatore.appendChild(sede);
            if (stabileOrganizzazione != null)
                cedentePrestatore.appendChild(stabileOrganizzazione);
            if (iscrizioneREA != null)
                cedentePrestatore.appendChild(iscrizioneREA);
            if (contattiPrestatore != null)
                cedentePrestatore.appendChild(contattiPrestatore);
            if (riferimentoAmministrazione !=null)
                cedentePrestatore.appendChild(riferimentoAmministrazione);
            rs.close();
            stmt.close();
            return cedentePrestatore;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds RappresentanteFiscale from the first paf0300f row and returns null when there is no
     * row, so testata leaves the element out entirely.
     */
    private Element scriviRappresentanteFiscale(String IDPaf, String IDPafB)
    {
        Element rappresentanteFiscale = null;
        Element datiAnagrafici = null;
        try
        {       
            String query = "select * from paf0300f where P3_KeyHeaderFatt=? and P3_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                // Same layout as the supplier's DatiAnagrafici: mandatory IdFiscaleIVA, optional
                // CodiceFiscale, then Anagrafica with either Denominazione or Nome and Cognome.
                datiAnagrafici = doc.createElement("DatiAnagrafici");
                Element idFiscaleIVA = doc.createElement("IdFiscaleIVA");
                Element idPaese = doc.createElement("IdPaese");
                idPaese.appendChild(doc.createTextNode(rs.getString("P3_FiscIvaPaese").trim()));
                idFiscaleIVA.appendChild(idPaese);
                Element idCodice = doc.createElement("IdCodice");
                idCodice.appendChild(doc.createTextNode(rs.getString("P3_FiscIvaCodice").trim()));
                idFiscaleIVA.appendChild(idCodice);
                datiAnagrafici.appendChild(idFiscaleIVA);
                if (!rs.getString("P3_CodFisc").trim().equalsIgnoreCase(""))
                {
                    Element codiceFiscale = doc.createElement("CodiceFiscale");
                    codiceFiscale.appendChild(doc.createTextNode(rs.getString("P3_CodFisc").trim()));
                    datiAnagrafici.appendChild(codiceFiscale);
                }    
                Element anagrafica = doc.createElement("Anagrafica");
                if (!rs.getString("P3_AnaDenomi").trim().equalsIgnoreCase(""))
                {
                    Element denominazione = doc.createElement("Denominazione");
                    denominazione.appendChild(doc.createTextNode(rs.getString("P3_AnaDenomi").trim()));
                    anagrafica.appendChild(denominazione);
                }
                else
                {
                    Element nome = doc.createElement("Nome");
                    nome.appendChild(doc.createTextNode(rs.getString("P3_AnaNome").trim()));
                    anagrafica.appendChild(nome);
                    
                    Element cognome = doc.createElement("Cognome");
                    cognome.appendChild(doc.createTextNode(rs.getString("P3_AnaCognome").trim()));
                    anagrafica.appendChild(cognome);
                    
                }
                if (!rs.getString("P3_AnaTitolo").trim().equalsIgnoreCase(""))
                {
                    Element titolo = doc.createElement("Titolo");
                    titolo.appendChild(doc.createTextNode(rs.getString("P3_AnaTitolo").trim()));
                    anagrafica.appendChild(titolo);
                }    
                if (!rs.getString("P3_AnaCodEori").trim().equalsIgnoreCase(""))
                {
                    Element codEORI = doc.createElement("CodEORI");
                    codEORI.appendChild(doc.createTextNode(rs.getString("P3_AnaCodEori").trim()));
                    anagrafica.appendChild(codEORI);
                }    
                datiAnagrafici.appendChild(anagrafica);
            }
            rs.close();
            stmt.close(); 
            // The wrapper is created only when a row produced DatiAnagrafici; this null test is
            // what makes the whole section optional.
            if (datiAnagrafici != null)
            {    
                rappresentanteFiscale = doc.createElement("RappresentanteFiscale");
                rappresentanteFiscale.appendChild(datiAnagrafici);
            }    
            return rappresentanteFiscale;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds CessionarioCommittente from the first paf0400f row. The wrapper is created even
     * without a row, so only an SQL error makes this method return null.
     */
    private Element scriviCessionarioCommittente(String IDPaf, String IDPafB)
    {
        Element datiAnagrafici=null;
        Element cessionarioCommittente = null;
        Element sede = null;
        try
        {        
            String query = "select * from paf0400f where P4_KeyHeaderFatt=? and P4_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {  
               datiAnagrafici = doc.createElement("DatiAnagrafici");  
               // Unlike the supplier, the customer's IdFiscaleIVA is optional and depends only on
               // the country field; a blank country drops country and code together.
               if (!rs.getString("P4_FiscIvaPaese").trim().equalsIgnoreCase(""))
               {
                   Element idFiscaleIVA = doc.createElement("IdFiscaleIVA");
                   Element idPaese = doc.createElement("IdPaese");
                   idPaese.appendChild(doc.createTextNode(rs.getString("P4_FiscIvaPaese").trim()));
                   idFiscaleIVA.appendChild(idPaese);
                   Element idCodice = doc.createElement("IdCodice");
                   idCodice.appendChild(doc.createTextNode(rs.getString("P4_FiscIvaCod").trim()));
                   idFiscaleIVA.appendChild(idCodice);
                   datiAnagrafici.appendChild(idFiscaleIVA);
               }    
               if (!rs.getString("P4_CodFisc").trim().equalsIgnoreCase(""))
               {
                   Element codiceFiscale = doc.createElement("CodiceFiscale");
                   codiceFiscale.appendChild(doc.createTextNode(rs.getString("P4_CodFisc").trim()));
                   datiAnagrafici.appendChild(codiceFiscale);
               }    
               Element anagrafica = doc.createElement("Anagrafica");
               if (!rs.getString("P4_AnaDenom").trim().equalsIgnoreCase(""))
               {
                    Element denominazione = doc.createElement("Denominazione");
                    denominazione.appendChild(doc.createTextNode(rs.getString("P4_AnaDenom").trim()));
                    anagrafica.appendChild(denominazione);
               }
               else
               {
                   Element nome = doc.createElement("Nome");
                   nome.appendChild(doc.createTextNode(rs.getString("P4_AnaNome").trim()));
                   anagrafica.appendChild(nome);
                   Element cognome = doc.createElement("Cognome");
                   cognome.appendChild(doc.createTextNode(rs.getString("P4_AnaCognome").trim()));
                   anagrafica.appendChild(cognome);
               }
               if (!rs.getString("P4_AnaTitolo").trim().equalsIgnoreCase(""))
               {
                  Element titolo = doc.createElement("Titolo");
                  titolo.appendChild(doc.createTextNode(rs.getString("P4_AnaTitolo").trim()));
                  anagrafica.appendChild(titolo);
               }
               if (!rs.getString("P4_AnaCodEori").trim().equalsIgnoreCase(""))
               {    
                  Element codEORI = doc.createElement("CodEORI");
                  codEORI.appendChild(doc.createTextNode(rs.getString("P4_AnaCodEori").trim()));
                  anagrafica.appendChild(codEORI); 
               }    
               datiAnagrafici.appendChild(anagrafica);
               sede = doc.createElement("Sede");
               Element indirizzo = doc.createElement("Indirizzo");
               indirizzo.appendChild(doc.createTextNode(rs.getString("P4_SedeInd").trim()));
               sede.appendChild(indirizzo);
               if (!rs.getString("P4_SedeNrCivico").trim().equalsIgnoreCase(""))
               {
                    Element numeroCivico = doc.createElement("NumeroCivico");
                    numeroCivico.appendChild(doc.createTextNode(rs.getString("P4_SedeNrCivico").trim()));
                    sede.appendChild(numeroCivico);
               }    
               
               // CAP is zero-padded to five digits from its numeric value, as for the supplier.
               Element cap = doc.createElement("CAP");
               cap.appendChild(doc.createTextNode((String.format("%05d", rs.getInt("P4_SedeCap")))));
               sede.appendChild(cap);
               Element comune = doc.createElement("Comune");
               comune.appendChild(doc.createTextNode(rs.getString("P4_SedeComune").trim()));
               sede.appendChild(comune);
               if (!rs.getString("P4_SedeProv").trim().equalsIgnoreCase(""))
               {
                Element provincia = doc.createElement("Provincia");
                provincia.appendChild(doc.createTextNode(rs.getString("P4_SedeProv").trim()));
                sede.appendChild(provincia);
               }
               Element nazione = doc.createElement("Nazione");
               nazione.appendChild(doc.createTextNode(rs.getString("P4_SedeNaz").trim()));
               sede.appendChild(nazione);
            }  
            rs.close();
            stmt.close(); 
            // DatiAnagrafici and Sede are added only if a row was found; without a row the element
            // is empty.
            cessionarioCommittente = doc.createElement("CessionarioCommittente");  
            if (datiAnagrafici != null)
               cessionarioCommittente.appendChild(datiAnagrafici);
            if (sede != null)
                cessionarioCommittente.appendChild(sede);
            return cessionarioCommittente;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds TerzoIntermediarioOSoggettoEmittente from the first paf0500f row, returning null when
     * there is none so the header omits it.
     */
    private Element scriviTerzoIntermediarioSoggettoEmittente(String IDPaf, String IDPafB)
    {
        Element terzoIntermediarioSoggettoEmittente = null;
        Element datiAnagrafici = null;
        try
        {        
            String query = "select * from paf0500f where P5_KeyHeaderFatt=? and P5_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                datiAnagrafici = doc.createElement("DatiAnagrafici");
                Element idFiscaleIVA = doc.createElement("IdFiscaleIVA");
                Element idPaese = doc.createElement("IdPaese");
                idPaese.appendChild(doc.createTextNode(rs.getString("P5_FiscIvaPaese").trim()));
                idFiscaleIVA.appendChild(idPaese);
                Element idCodice = doc.createElement("IdCodice");
                idCodice.appendChild(doc.createTextNode(rs.getString("P5_FiscIvaCod").trim()));
                idFiscaleIVA.appendChild(idCodice);
                datiAnagrafici.appendChild(idFiscaleIVA);
                if (!rs.getString("P5_CodiceFisc").trim().equalsIgnoreCase(""))
                {
                    Element codiceFiscale = doc.createElement("CodiceFiscale");
                    codiceFiscale.appendChild(doc.createTextNode(rs.getString("P5_CodiceFisc").trim()));
                    datiAnagrafici.appendChild(codiceFiscale);
                }    

                Element anagrafica = doc.createElement("Anagrafica");
                if (!rs.getString("P5_AnaDenomin").trim().equalsIgnoreCase(""))
                {   
                    Element denominazione = doc.createElement("Denominazione");
                    denominazione.appendChild(doc.createTextNode(rs.getString("P5_AnaDenomin").trim()));
                    anagrafica.appendChild(denominazione);
                }
                else
                {
                    Element nome = doc.createElement("Nome");
                    nome.appendChild(doc.createTextNode(rs.getString("P5_AnaNome").trim()));
                    anagrafica.appendChild(nome);
                    Element cognome = doc.createElement("Cognome");
                    cognome.appendChild(doc.createTextNode(rs.getString("P5_AnaCognome").trim()));
                    anagrafica.appendChild(cognome);
                }
                if (!rs.getString("P5_AnaTitolo").trim().equalsIgnoreCase(""))
                {
                    Element titolo = doc.createElement("Titolo");
                    titolo.appendChild(doc.createTextNode(rs.getString("P5_AnaTitolo").trim()));
                    anagrafica.appendChild(titolo);
                }
                if (!rs.getString("P5_AnaCodEori").trim().equalsIgnoreCase(""))
                {
                    Element codEORI = doc.createElement("CodEORI");
                    codEORI.appendChild(doc.createTextNode(rs.getString("P5_AnaCodEori").trim()));
                    anagrafica.appendChild(codEORI);
                }
                datiAnagrafici.appendChild(anagrafica);
            }    
            rs.close();
            stmt.close(); 
            // As for the fiscal representative, the wrapper exists only when a row was read.
            if (datiAnagrafici != null)
            {     
               terzoIntermediarioSoggettoEmittente = doc.createElement("TerzoIntermediarioOSoggettoEmittente");
               terzoIntermediarioSoggettoEmittente.appendChild(datiAnagrafici);
            }   
            return terzoIntermediarioSoggettoEmittente;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Produces a single text element from P6_SoggEmitt; a missing row or a blank value returns
     * null and the header skips it.
     */
    private Element scriviSoggettoEmittente(String IDPaf, String IDPafB)
    {
        Element soggettoEmittente=null;
        try
        {        
            String query = "select * from paf0600f where P6_KeyHeaderFatt=? and P6_KeyBodyFatt=?";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                if (!rs.getString("P6_SoggEmitt").trim().equalsIgnoreCase(""))
                {
                    soggettoEmittente = doc.createElement("SoggettoEmittente");
                    soggettoEmittente.appendChild(doc.createTextNode(rs.getString("P6_SoggEmitt").trim()));
                }    
            }    
            rs.close();
            stmt.close();   
            return soggettoEmittente;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one FatturaElettronicaBody in schema order. The three single-element sections come
     * back as return values, while payment and attachments append themselves because each can add
     * several elements.
     */
    private Element corpo(String IDPaf, String IDPafB)
    {
        Element e1 = null;
        Element fatturaElettronicaBody = null;
        fatturaElettronicaBody = doc.createElement("FatturaElettronicaBody");

        e1 = scriviDatiGenerali(IDPaf, IDPafB);
        if (e1 != null)
            fatturaElettronicaBody.appendChild(e1);

        e1 = scriviDatiBeniServizi(IDPaf, IDPafB);
        if (e1 != null)
            fatturaElettronicaBody.appendChild(e1);

        e1 = scriviDatiVeicoli(IDPaf, IDPafB);
        if (e1 != null)
            fatturaElettronicaBody.appendChild(e1);

        scriviDatiPagamento(fatturaElettronicaBody, IDPaf, IDPafB);

        scriviAllegati(fatturaElettronicaBody, IDPaf, IDPafB);

        return fatturaElettronicaBody;
    }

    /**
     * Builds DatiGenerali. The document block is returned and appended; the reference, SAL, DDT
     * and norm helpers append zero or more children themselves, and transport is returned; the
     * call order fixes the order of those children.
     */
    private Element scriviDatiGenerali(String IDPaf, String IDPafB)
    {
        Element datiGenerali = null;
        datiGenerali = doc.createElement("DatiGenerali");

        Element e1 = scriviDatiGeneraliDocumento(IDPaf, IDPafB);
        if (e1 != null)
            datiGenerali.appendChild(e1);

        scriviDatiOrdineAcquisto(datiGenerali, IDPaf, IDPafB);

        scriviDatiContratto(datiGenerali, IDPaf, IDPafB);

        scriviDatiConvenzione(datiGenerali, IDPaf, IDPafB);

        scriviDatiRicezione(datiGenerali, IDPaf, IDPafB);

        scriviDatiFattureCollegate(datiGenerali, IDPaf, IDPafB);

        scriviDatiSAL(datiGenerali, IDPaf, IDPafB);

        scriviDatiDDT(datiGenerali, IDPaf, IDPafB);

        e1 = scriviDatiTrasporto(IDPaf, IDPafB);
        if (e1 != null)
            datiGenerali.appendChild(e1);

        scriviNormaFattura(datiGenerali, IDPaf, IDPafB);

        return datiGenerali;
    }

    /**
     * Builds DatiGeneraliDocumento from the paf0700f row, then adds totals, rounding, reason and
     * Art73 from the paf2700f row. The element exists before either query, so without rows it is
     * returned empty; only an SQL error returns null.
     */
    private Element scriviDatiGeneraliDocumento(String IDPaf, String IDPafB)
    {
        Element datiGeneraliDocumento = null;
        try
        {
            datiGeneraliDocumento = doc.createElement("DatiGeneraliDocumento");
            String query = "select * from paf0700f where P7_KeyHeaderFatt=? and P7_KeyBodyFatt=?";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
               Element tipoDocumento = doc.createElement("TipoDocumento");
               tipoDocumento.appendChild(doc.createTextNode(rs.getString("P7_TipoDoc").trim()));
               datiGeneraliDocumento.appendChild(tipoDocumento);
               Element divisa = doc.createElement("Divisa");
               // Divisa is copied as stored, without trimming.
               divisa.appendChild(doc.createTextNode(rs.getString("P7_Divisa")));
               datiGeneraliDocumento.appendChild(divisa);
               Date dataDocumento = null;
               try
               {
                   dataDocumento = rs.getDate("P7_Data");
               }
               catch (Exception ex)
               {
                   dataDocumento = null;
               }
               if (dataDocumento != null)
               {
                   Element dataDocumentoGen = doc.createElement("Data");
                   dataDocumentoGen.appendChild(doc.createTextNode(dataDocumento.toString()));
                   datiGeneraliDocumento.appendChild(dataDocumentoGen);
               }
               else
               {    
                    if (!rs.getString("P7_Data").trim().equalsIgnoreCase(""))
                    {
                        Element dataDocumentoGen = doc.createElement("Data");
                        dataDocumentoGen.appendChild(doc.createTextNode(rs.getString("P7_Data")));
                        datiGeneraliDocumento.appendChild(dataDocumentoGen);
                   }    
               }   
               Element numero = doc.createElement("Numero");
               numero.appendChild(doc.createTextNode(rs.getString("P7_Numero").trim()));
               datiGeneraliDocumento.appendChild(numero);
               // DatiRitenuta is written only when TipoRitenuta is non-blank; amount and rate then
               // go through setScale(2), so both must have at most two decimals.
               if (!rs.getString("P7_TipoRitenuta").trim().equalsIgnoreCase(""))
               {
                   Element datiRitenuta = doc.createElement("DatiRitenuta");
                   Element tipoRitenuta = doc.createElement("TipoRitenuta");
                   tipoRitenuta.appendChild(doc.createTextNode(rs.getString("P7_TipoRitenuta")));
                   datiRitenuta.appendChild(tipoRitenuta);
                   Element importoRitenuta = doc.createElement("ImportoRitenuta");
                   importoRitenuta.appendChild(doc.createTextNode(rs.getBigDecimal("P7_ImportoRit").setScale(2).toString()));
                   datiRitenuta.appendChild(importoRitenuta);
                   Element aliquotaRitenuta = doc.createElement("AliquotaRitenuta");
                   aliquotaRitenuta.appendChild(doc.createTextNode(rs.getBigDecimal("P7_AliquotaRit").setScale(2).toString()));
                   datiRitenuta.appendChild(aliquotaRitenuta);
                   Element causalePagamento = doc.createElement("CausalePagamento");
                   causalePagamento.appendChild(doc.createTextNode(rs.getString("P7_CausPagam").trim()));
                   datiRitenuta.appendChild(causalePagamento);
                   datiGeneraliDocumento.appendChild(datiRitenuta);
               }
               // The stamp block depends on the row format: SDI10 writes NumeroBollo, any other
               // format writes BolloVirtuale, both filled from P7_NumeroBollo. ImportoBollo keeps
               // the column's own scale because no setScale is applied.
               if (_formato.trim().equalsIgnoreCase("SDI10"))
               {
                   if (!rs.getString("P7_NumeroBollo").trim().equalsIgnoreCase(""))
                   {
                       Element datiBollo = doc.createElement("DatiBollo");
                       Element numeroBollo = doc.createElement("NumeroBollo");
                       numeroBollo.appendChild(doc.createTextNode(rs.getString("P7_NumeroBollo")));
                       datiBollo.appendChild(numeroBollo);
                       Element importoBollo = doc.createElement("ImportoBollo");
                       importoBollo.appendChild(doc.createTextNode(rs.getBigDecimal("P7_IMPORTOBOLLO").toString()));
                       datiBollo.appendChild(importoBollo);
                       datiGeneraliDocumento.appendChild(datiBollo);
                   }
               }
               else
               {
                   if (!rs.getString("P7_NumeroBollo").trim().equalsIgnoreCase(""))
                   {
                       Element datiBollo = doc.createElement("DatiBollo");
                       Element bolloVirtuale = doc.createElement("BolloVirtuale");
                       bolloVirtuale.appendChild(doc.createTextNode(rs.getString("P7_NumeroBollo").trim()));
                       datiBollo.appendChild(bolloVirtuale);
                       Element importoBollo = doc.createElement("ImportoBollo");
                       importoBollo.appendChild(doc.createTextNode(rs.getBigDecimal("P7_IMPORTOBOLLO").toString()));
                       datiBollo.appendChild(importoBollo);
                       datiGeneraliDocumento.appendChild(datiBollo);
                   }
               }
               // Pension fund and discount blocks are added inside the row branch, after the
               // stamp, which places them in that position; with no paf0700f row neither is
               // queried.
               scriviDatiCassaPrevidenziale(datiGeneraliDocumento, IDPaf, IDPafB);
               scriviScontoMaggiorazione(datiGeneraliDocumento, IDPaf, IDPafB);
    
            }
            rs.close();
            stmt.close();
            // The second query reuses the statement and result set variables only after closing
            // the first pair.
            query = "select * from paf2700f where PQ_KeyHeaderFatt=? and PQ_KeyBodyFatt=?";
            stmt = preparaQuery(query, IDPaf, IDPafB);
            rs = stmt.executeQuery();
            if (rs.next())
            {
                // Zero totals and zero rounding are left out; non-zero values need at most two
                // decimals for setScale(2).
                if (rs.getBigDecimal("PQ_ImpTotDoc").compareTo(BigDecimal.ZERO) != 0)
                {
                    Element importoTotaleDocumento = doc.createElement("ImportoTotaleDocumento");
                    importoTotaleDocumento.appendChild(doc.createTextNode(rs.getBigDecimal("PQ_ImpTotDoc").setScale(2).toString()));
                    datiGeneraliDocumento.appendChild(importoTotaleDocumento);
                }
                if (rs.getBigDecimal("PQ_Arrotond").compareTo(BigDecimal.ZERO) != 0)
                {    
                    Element arrotondamento = doc.createElement("Arrotondamento");
                    arrotondamento.appendChild(doc.createTextNode(rs.getBigDecimal("PQ_Arrotond").setScale(2).toString()));
                    datiGeneraliDocumento.appendChild(arrotondamento);
                }
                if (!rs.getString("PQ_Causale").trim().equalsIgnoreCase(""))
                {  
                    Element causale = doc.createElement("Causale");
                    causale.appendChild(doc.createTextNode(rs.getString("PQ_Causale").trim()));
                    datiGeneraliDocumento.appendChild(causale);
                }
                if (!rs.getString("PQ_Art73").trim().equalsIgnoreCase(""))
                {
                    Element art73 = doc.createElement("Art73");
                    art73.appendChild(doc.createTextNode(rs.getString("PQ_Art73").trim()));
                    datiGeneraliDocumento.appendChild(art73);
                }
            }
            rs.close();
            stmt.close();
            return datiGeneraliDocumento;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Appends one DatiCassaPrevidenziale per paf0800f row, in P8_RifNumlinea order, directly under
     * the document block passed in.
     */
    private void scriviDatiCassaPrevidenziale(Element datiGeneraliDocumento, String IDPaf, String IDPafB)
    {
        Element datiCassaPrevidenziale = null;
        try
        {
            String query = "select * from paf0800f where P8_KeyHeaderFatt=? and P8_KeyBodyFatt=? order by P8_RifNumlinea";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                datiCassaPrevidenziale = doc.createElement("DatiCassaPrevidenziale");
                Element tipoCassa = doc.createElement("TipoCassa");
                tipoCassa.appendChild(doc.createTextNode(rs.getString("P8_TipoCassa").trim()));
                datiCassaPrevidenziale.appendChild(tipoCassa);
                Element alCassa = doc.createElement("AlCassa");
                // Rate, contribution and VAT rate are always written with two decimals;
                // ImponibileCassa only when non-zero.
                alCassa.appendChild(doc.createTextNode(rs.getBigDecimal("P8_AliqCassa").setScale(2).toString()));
                datiCassaPrevidenziale.appendChild(alCassa);
                Element importoContributoCassa = doc.createElement("ImportoContributoCassa");
                importoContributoCassa.appendChild(doc.createTextNode(rs.getBigDecimal("P8_ImContrCassa").setScale(2).toString()));
                datiCassaPrevidenziale.appendChild(importoContributoCassa);
                if (rs.getBigDecimal("P8_ImponCassa").compareTo(BigDecimal.ZERO) != 0)
                {
                    Element imponibileCassa = doc.createElement("ImponibileCassa");
                    imponibileCassa.appendChild(doc.createTextNode(rs.getBigDecimal("P8_ImponCassa").setScale(2).toString()));
                    datiCassaPrevidenziale.appendChild(imponibileCassa);
                }
                Element aliquotaIVA = doc.createElement("AliquotaIVA");
                aliquotaIVA.appendChild(doc.createTextNode(rs.getBigDecimal("P8_AliqIva").setScale(2).toString()));
                datiCassaPrevidenziale.appendChild(aliquotaIVA);
                if (!rs.getString("P8_Ritenuta").trim().equalsIgnoreCase(""))
                {    
                    Element ritenuta = doc.createElement("Ritenuta");
                    ritenuta.appendChild(doc.createTextNode(rs.getString("P8_Ritenuta").trim()));
                    datiCassaPrevidenziale.appendChild(ritenuta);
                }
                if (!rs.getString("P8_Natura").trim().equalsIgnoreCase(""))
                {
                    Element natura = doc.createElement("Natura");
                    natura.appendChild(doc.createTextNode(rs.getString("P8_Natura").trim()));
                    datiCassaPrevidenziale.appendChild(natura);
                }
                if (!rs.getString("P8_RifAmminis").trim().equalsIgnoreCase(""))
                {    
                    Element riferimentoAmministrazione = doc.createElement("RiferimentoAmministrazione");
                    riferimentoAmministrazione.appendChild(doc.createTextNode(rs.getString("P8_RifAmminis").trim()));
                    datiCassaPrevidenziale.appendChild(riferimentoAmministrazione);
                }    
                if (datiCassaPrevidenziale != null)
                {
                    datiGeneraliDocumento.appendChild(datiCassaPrevidenziale);
                }
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Document-level discounts from paf0900f, one ScontoMaggiorazione per row in P9_RifNumlinea
     * order. The four-argument overload further down handles discounts of a single detail line.
     */
    private void scriviScontoMaggiorazione(Element datiGeneraliDocumento, String IDPaf, String IDPafB)
    {
        Element scontoMaggiorazione = null;
        
        try
        {
            String query = "select * from paf0900f where P9_KeyHeaderFatt=? and P9_KeyBodyFatt=? order by P9_RifNumlinea";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                scontoMaggiorazione = doc.createElement("ScontoMaggiorazione");
                Element tipo = doc.createElement("Tipo");
                tipo.appendChild(doc.createTextNode(rs.getString("P9_TipoSconto").trim()));
                scontoMaggiorazione.appendChild(tipo);
                // Tipo is always written; Percentuale and Importo only when non-zero, so a row
                // with both at zero yields an element carrying just its type.
                if (rs.getBigDecimal("P9_PercSconto").compareTo(BigDecimal.ZERO) != 0)
                {
                    Element percentuale = doc.createElement("Percentuale");
                    percentuale.appendChild(doc.createTextNode(rs.getBigDecimal("P9_PercSconto").setScale(2).toString()));
                    scontoMaggiorazione.appendChild(percentuale);
                }
                if (rs.getBigDecimal("P9_ImpSconto").compareTo(BigDecimal.ZERO) != 0)
                {
                    Element importo = doc.createElement("Importo");
                    importo.appendChild(doc.createTextNode(rs.getBigDecimal("P9_ImpSconto").setScale(2).toString()));
                    scontoMaggiorazione.appendChild(importo);
                }
                if (scontoMaggiorazione != null)
                {    
                    datiGeneraliDocumento.appendChild(scontoMaggiorazione);
                }    
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one DatiOrdineAcquisto per distinct P0_IdDoc. Rows come sorted by document id and
     * line, each non-zero line number adds a RiferimentoNumeroLinea at once, and the document
     * fields from the group's first row wait in locals until the group closes, so they follow the
     * line references. Rows (A,1),(A,2),(B,0) give A with two line references then its fields, and
     * B with its fields only.
     */
    private void scriviDatiOrdineAcquisto(Element DatiGenerali, String IDPaf, String IDPafB)
    {
        Element datiOrdineAcquisto = null;
        Element riferimentoNumeroLinea = null;
        Element idDocumento = null;
        Element dataDoce = null;
        Element numItem = null;
        Element codiceCommessaConvenzione = null;
        Element codiceCUP = null;
        Element codiceCIG = null;
        try
        {
            String query = "select * from paf1000f where P0_KeyHeaderFatt=? and P0_KeyBodyFatt=? order by P0_IdDoc, P0_RifNumlinea";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            int i = 0;
            String idDoc = "";
            while (rs.next())
            {
                // A group closes when the id differs from the previous row's and a previous id
                // exists; the first row never closes anything. Pending fields are flushed in
                // schema order, then the element goes under DatiGenerali and i resets to capture
                // the next group's fields.
                if (!rs.getString("P0_IdDoc").equalsIgnoreCase(idDoc) && !idDoc.equalsIgnoreCase(""))
                {
                    if (idDocumento != null)
                    {    
                        datiOrdineAcquisto.appendChild(idDocumento);
                        idDocumento = null;
                    }
                    if (dataDoce != null)
                    {    
                        datiOrdineAcquisto.appendChild(dataDoce);
                        dataDoce = null;
                    }
                    if (numItem != null)
                    {    
                        datiOrdineAcquisto.appendChild(numItem);
                        numItem = null;
                    }
                    if (codiceCommessaConvenzione != null)
                    {    
                        datiOrdineAcquisto.appendChild(codiceCommessaConvenzione);
                        codiceCommessaConvenzione = null;
                    }
                    if (codiceCUP != null)
                    {    
                        datiOrdineAcquisto.appendChild(codiceCUP);
                        codiceCUP = null;
                    }
                    if (codiceCIG != null)
                    {    
                        datiOrdineAcquisto.appendChild(codiceCIG);
                        codiceCIG = null;
                    }
                    i = 0;
                    if (datiOrdineAcquisto != null)
                    {    
                        DatiGenerali.appendChild(datiOrdineAcquisto);
                        datiOrdineAcquisto = null;
                    }
                }
                // The id is compared untrimmed and case-insensitively, so values differing only in
                // trailing blanks form separate groups.
                idDoc = rs.getString("P0_IdDoc");
                // A new element is started after a flush or on the first row; later rows of the
                // same group keep adding to the existing one.
                if (datiOrdineAcquisto == null)
                {    
                    datiOrdineAcquisto = doc.createElement("DatiOrdineAcquisto");
                }
                if (rs.getBigDecimal("P0_RifNumlinea").compareTo(BigDecimal.ZERO) != 0)
                {
                    riferimentoNumeroLinea = doc.createElement("RiferimentoNumeroLinea");
                    riferimentoNumeroLinea.appendChild(doc.createTextNode(rs.getBigDecimal("P0_RifNumlinea").toString()));
                    datiOrdineAcquisto.appendChild(riferimentoNumeroLinea);
                }
                // i is 0 only on the first row of a group, so identifier, date, item, order code,
                // CUP and CIG come from that row alone.
                if (i == 0)
                {
                    i++;
                    idDocumento = doc.createElement("IdDocumento");
                    idDocumento.appendChild(doc.createTextNode(rs.getString("P0_IdDoc").trim()));
                    Date dataDoc = null;
                    try
                    {
                        dataDoc = rs.getDate("P0_DataDoc");
                    }
                    catch (Exception ex)
                    {
                        dataDoc = null;
                    }
                    if (dataDoc != null)
                    {    
                        dataDoce = doc.createElement("Data");
                        dataDoce.appendChild(doc.createTextNode(dataDoc.toString()));
                    }
                    else
                    {
                        if (!rs.getString("P0_DataDoc").trim().equalsIgnoreCase(""))
                        {
                            dataDoce = doc.createElement("Data");
                            dataDoce.appendChild(doc.createTextNode(rs.getString("P0_DataDoc")));
                        }    
                    }    
                    if (!rs.getString("P0_NumItem").trim().equalsIgnoreCase(""))
                    {    
                        numItem = doc.createElement("NumItem");
                        numItem.appendChild(doc.createTextNode(rs.getString("P0_NumItem").trim()));
                    }    
                    if (!rs.getString("P0_CommessaConv").trim().equalsIgnoreCase(""))
                    {    
                        codiceCommessaConvenzione = doc.createElement("CodiceCommessaConvenzione");
                        codiceCommessaConvenzione.appendChild(doc.createTextNode(rs.getString("P0_CommessaConv").trim()));
                    }    
                    if (!rs.getString("P0_CodCup").trim().equalsIgnoreCase(""))
                    {    
                        codiceCUP = doc.createElement("CodiceCUP");
                        codiceCUP.appendChild(doc.createTextNode(rs.getString("P0_CodCup").trim()));
                    }    
                    if (!rs.getString("P0_CodCig").trim().equalsIgnoreCase(""))
                    {    
                        codiceCIG = doc.createElement("CodiceCIG");
                        codiceCIG.appendChild(doc.createTextNode(rs.getString("P0_CodCig").trim()));
                    }    
                }
            }
            // The last group is never closed by the loop because no following id triggers it, so
            // it is flushed here; with no rows everything is still null and nothing is appended.
            if (idDocumento != null)
            {    
                datiOrdineAcquisto.appendChild(idDocumento);
                idDocumento = null;
            }    
            if (dataDoce != null)
            {    
                datiOrdineAcquisto.appendChild(dataDoce);
                dataDoce = null;
            }    
            if (numItem != null)
            {    
                datiOrdineAcquisto.appendChild(numItem);
                numItem = null;
            }    
            if (codiceCommessaConvenzione != null)
            {    
                datiOrdineAcquisto.appendChild(codiceCommessaConvenzione);
                codiceCommessaConvenzione = null;
            }    
            if (codiceCUP != null)
            {    
                datiOrdineAcquisto.appendChild(codiceCUP);
                codiceCUP = null;
            }    
            if (codiceCIG != null)
            {    
                datiOrdineAcquisto.appendChild(codiceCIG);
                codiceCIG = null;
            }    
            if (datiOrdineAcquisto != null)
            {    
                DatiGenerali.appendChild(datiOrdineAcquisto);
                datiOrdineAcquisto = null;
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same grouping as the purchase order block, applied to paf1100f and emitted as DatiContratto;
     * the date is read from PA_DataDocu.
     */
    private void scriviDatiContratto(Element DatiGenerali, String IDPaf, String IDPafB)
    {
        Element datiContratto = null;
        Element riferimentoNumeroLinea = null;
        Element idDocumento = null;
        Element dataDoce = null;
        Element numItem = null;
        Element codiceCommessaConvenzione = null;
        Element codiceCUP = null;
        Element codiceCIG = null;
        try
        {
            String query = "select * from paf1100f where PA_KeyHeaderFatt=? and PA_KeyBodyFatt=? order by PA_IdDoc, PA_RifNumlinea";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            int i = 0;
            String idDoc = "";
            while (rs.next())
            {
                // Closing a group flushes the captured fields and appends the finished
                // DatiContratto before the current row starts or extends the next one.
                if (!rs.getString("PA_IdDoc").equalsIgnoreCase(idDoc) && !idDoc.equalsIgnoreCase(""))
                {
                    if (idDocumento != null)
                    {    
                        datiContratto.appendChild(idDocumento);
                        idDocumento = null;
                    }
                    if (dataDoce != null)
                    {    
                        datiContratto.appendChild(dataDoce);
                        dataDoce = null;
                    }
                    if (numItem != null)
                    {    
                        datiContratto.appendChild(numItem);
                        numItem = null;
                    }
                    if (codiceCommessaConvenzione != null)
                    {    
                        datiContratto.appendChild(codiceCommessaConvenzione);
                        codiceCommessaConvenzione = null;
                    }
                    if (codiceCUP != null)
                    {    
                        datiContratto.appendChild(codiceCUP);
                        codiceCUP = null;
                    }
                    if (codiceCIG != null)
                    {    
                        datiContratto.appendChild(codiceCIG);
                        codiceCIG = null;
                    }
                    i = 0;
                    if (datiContratto != null)
                    {    
                        DatiGenerali.appendChild(datiContratto);
                        datiContratto = null;
                    }
                }
                idDoc = rs.getString("PA_IdDoc");
                if (datiContratto == null)
                {    
                    datiContratto = doc.createElement("DatiContratto");
                }
                if (rs.getBigDecimal("PA_RifNumlinea").compareTo(BigDecimal.ZERO) != 0)
                {
                    riferimentoNumeroLinea = doc.createElement("RiferimentoNumeroLinea");
                    riferimentoNumeroLinea.appendChild(doc.createTextNode(rs.getBigDecimal("PA_RifNumlinea").toString()));
                    datiContratto.appendChild(riferimentoNumeroLinea);
                }
                // Fields of a contract group come from its first row only.
                if (i == 0)
                {
                    i++;
                    idDocumento = doc.createElement("IdDocumento");
                    idDocumento.appendChild(doc.createTextNode(rs.getString("PA_IdDoc").trim()));
                    Date dataDoc = null;
                    try
                    {
                        dataDoc = rs.getDate("PA_DataDocu");
                    }
                    catch (Exception ex)
                    {
                        dataDoc = null;
                    }
                    if (dataDoc != null)
                    {    
                        dataDoce = doc.createElement("Data");
                        dataDoce.appendChild(doc.createTextNode(dataDoc.toString()));
                    }
                    else
                    {
                        if (!rs.getString("PA_DataDocu").trim().equalsIgnoreCase(""))
                        {
                            dataDoce = doc.createElement("Data");
                            dataDoce.appendChild(doc.createTextNode(rs.getString("PA_DataDocu")));
                        }    
                    }
                    if (!rs.getString("PA_NumItem").trim().equalsIgnoreCase(""))
                    {    
                        numItem = doc.createElement("NumItem");
                        numItem.appendChild(doc.createTextNode(rs.getString("PA_NumItem").trim()));
                    }    
                    if (!rs.getString("PA_CommConvenz").trim().equalsIgnoreCase(""))
                    {    
                        codiceCommessaConvenzione = doc.createElement("CodiceCommessaConvenzione");
                        codiceCommessaConvenzione.appendChild(doc.createTextNode(rs.getString("PA_CommConvenz").trim()));
                    }    
                    if (!rs.getString("PA_CodCup").trim().equalsIgnoreCase(""))
                    {    
                        codiceCUP = doc.createElement("CodiceCUP");
                        codiceCUP.appendChild(doc.createTextNode(rs.getString("PA_CodCup").trim()));
                    }    
                    if (!rs.getString("PA_CodCig").trim().equalsIgnoreCase(""))
                    {    
                        codiceCIG = doc.createElement("CodiceCIG");
                        codiceCIG.appendChild(doc.createTextNode(rs.getString("PA_CodCig").trim()));
                    }    
                }
            }
            // Flushes the last contract group, which the loop leaves open.
            if (idDocumento != null)
            {    
                datiContratto.appendChild(idDocumento);
                idDocumento = null;
            }
            if (dataDoce != null)
            {    
                datiContratto.appendChild(dataDoce);
                dataDoce = null;
            }
            if (numItem != null)
            {    
                datiContratto.appendChild(numItem);
                numItem = null;
            }
            if (codiceCommessaConvenzione != null)
            {    
                datiContratto.appendChild(codiceCommessaConvenzione);
                codiceCommessaConvenzione = null;
            }
            if (codiceCUP != null)
            {    
                datiContratto.appendChild(codiceCUP);
                codiceCUP = null;
            }
            if (codiceCIG != null)
            {    
                datiContratto.appendChild(codiceCIG);
                codiceCIG = null;
            }
            if (datiContratto != null)
            {    
                DatiGenerali.appendChild(datiContratto);
                datiContratto = null;
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same grouping again for paf1200f, emitted as DatiConvenzione with the date taken from
     * PB_DataDoco.
     */
    private void scriviDatiConvenzione(Element DatiGenerali, String IDPaf, String IDPafB)
    {
        Element datiConvenzione = null;
        Element riferimentoNumeroLinea = null;
        Element idDocumento = null;
        Element dataDoce = null;
        Element numItem = null;
        Element codiceCommessaConvenzione = null;
        Element codiceCUP = null;
        Element codiceCIG = null;
        try
        {
            String query = "select * from paf1200f where PB_KeyHeaderFatt=? and PB_KeyBodyFatt=? order by PB_IdDoc, PB_RifNumlinea";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            int i = 0;
            String idDoc = "";
            while (rs.next())
            {
                // A new convention id closes and appends the previous DatiConvenzione.
                if (!rs.getString("PB_IdDoc").equalsIgnoreCase(idDoc) && !idDoc.equalsIgnoreCase(""))
                {
                    if (idDocumento != null)
                    {    
                        datiConvenzione.appendChild(idDocumento);
                        idDocumento = null;
                    }
                    if (dataDoce != null)
                    {    
                        datiConvenzione.appendChild(dataDoce);
                        dataDoce = null;
                    }
                    if (numItem != null)
                    {    
                        datiConvenzione.appendChild(numItem);
                        numItem = null;
                    }
                    if (codiceCommessaConvenzione != null)
                    {    
                        datiConvenzione.appendChild(codiceCommessaConvenzione);
                        codiceCommessaConvenzione = null;
                    }
                    if (codiceCUP != null)
                    {    
                        datiConvenzione.appendChild(codiceCUP);
                        codiceCUP = null;
                    }
                    if (codiceCIG != null)
                    {    
                        datiConvenzione.appendChild(codiceCIG);
                        codiceCIG = null;
                    }
                    i = 0;
                    if (datiConvenzione != null)
                    {    
                        DatiGenerali.appendChild(datiConvenzione);
                        datiConvenzione = null;
                    }
                }
                idDoc = rs.getString("PB_IdDoc");
                if (datiConvenzione == null)
                {    
                    datiConvenzione = doc.createElement("DatiConvenzione");
                }
                if (rs.getBigDecimal("PB_RifNumlinea").compareTo(BigDecimal.ZERO) != 0)
                {
                    riferimentoNumeroLinea = doc.createElement("RiferimentoNumeroLinea");
                    riferimentoNumeroLinea.appendChild(doc.createTextNode(rs.getBigDecimal("PB_RifNumlinea").toString()));
                    datiConvenzione.appendChild(riferimentoNumeroLinea);
                }
                // Fields of a convention group come from its first row only.
                if (i == 0)
                {
                    i++;
                    idDocumento = doc.createElement("IdDocumento");
                    idDocumento.appendChild(doc.createTextNode(rs.getString("PB_IdDoc").trim()));
                    Date dataDoc = null;
                    try
                    {
                       dataDoc = rs.getDate("PB_DataDoco");
                    }
                    catch (Exception ex)
                    {
                        dataDoc = null;
                    }
                    if (dataDoc != null)
                    {
                        dataDoce = doc.createElement("Data");
                        dataDoce.appendChild(doc.createTextNode(dataDoc.toString()));
                    }
                    else
                    {    
                        if (!rs.getString("PB_DataDoco").trim().equalsIgnoreCase(""))
                        {
                            dataDoce = doc.createElement("Data");
                            dataDoce.appendChild(doc.createTextNode(rs.getString("PB_DataDoco")));
                        }    
                    }    
                    if (!rs.getString("PB_NumItem").trim().equalsIgnoreCase(""))
                    {    
                        numItem = doc.createElement("NumItem");
                        numItem.appendChild(doc.createTextNode(rs.getString("PB_NumItem").trim()));
                    }    
                    if (!rs.getString("PB_CommConvenz").trim().equalsIgnoreCase(""))
                    {    
                        codiceCommessaConvenzione = doc.createElement("CodiceCommessaConvenzione");
                        codiceCommessaConvenzione.appendChild(doc.createTextNode(rs.getString("PB_CommConvenz").trim()));
                    }    
                    if (!rs.getString("PB_CodCup").trim().equalsIgnoreCase(""))
                    {    
                        codiceCUP = doc.createElement("CodiceCUP");
                        codiceCUP.appendChild(doc.createTextNode(rs.getString("PB_CodCup").trim()));
                    }    
                    if (!rs.getString("PB_CodCig").trim().equalsIgnoreCase(""))
                    {    
                        codiceCIG = doc.createElement("CodiceCIG");
                        codiceCIG.appendChild(doc.createTextNode(rs.getString("PB_CodCig").trim()));
                    }    
                }
            }            
            // Flushes the final convention group.
            if (idDocumento != null)
            {    
                datiConvenzione.appendChild(idDocumento);
                idDocumento = null;
            }
            if (dataDoce != null)
            {    
                datiConvenzione.appendChild(dataDoce);
                dataDoce = null;
            }
            if (numItem != null)
            {    
                datiConvenzione.appendChild(numItem);
                numItem = null;
            }
            if (codiceCommessaConvenzione != null)
            {    
                datiConvenzione.appendChild(codiceCommessaConvenzione);
                codiceCommessaConvenzione = null;
            }
            if (codiceCUP != null)
            {    
                datiConvenzione.appendChild(codiceCUP);
                codiceCUP = null;
            }
            if (codiceCIG != null)
            {    
                datiConvenzione.appendChild(codiceCIG);
                codiceCIG = null;
            }
            if (datiConvenzione != null)
            {    
                DatiGenerali.appendChild(datiConvenzione);
                datiConvenzione = null;
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same grouping for paf1300f, emitted as DatiRicezione, with the date from PC_DataDoc.
     */
    private void scriviDatiRicezione(Element DatiGenerali, String IDPaf, String IDPafB)
    {
        Element datiRicezione = null;
        Element riferimentoNumeroLinea = null;
        Element idDocumento = null;
        Element dataDoce = null;
        Element numItem = null;
        Element codiceCommessaConvenzione = null;
        Element codiceCUP = null;
        Element codiceCIG = null;
        try
        {
            String query = "select * from paf1300f where PC_KeyHeaderFatt=? and PC_KeyBodyFatt=? order by PC_IdDoc, PC_RifNumlinea";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            int i = 0;
            String idDoc = "";
            while (rs.next())
            {
                // A new receipt id closes and appends the previous DatiRicezione.
                if (!rs.getString("PC_IdDoc").equalsIgnoreCase(idDoc) && !idDoc.equalsIgnoreCase(""))
                {
                    if (idDocumento != null)
                    {    
                        datiRicezione.appendChild(idDocumento);
                        idDocumento = null;
                    }
                    if (dataDoce != null)
                    {    
                        datiRicezione.appendChild(dataDoce);
                        dataDoce = null;
                    }
                    if (numItem != null)
                    {    
                        datiRicezione.appendChild(numItem);
                        numItem = null;
                    }
                    if (codiceCommessaConvenzione != null)
                    {    
                        datiRicezione.appendChild(codiceCommessaConvenzione);
                        codiceCommessaConvenzione = null;
                    }
                    if (codiceCUP != null)
                    {    
                        datiRicezione.appendChild(codiceCUP);
                        codiceCUP = null;
                    }
                    if (codiceCIG != null)
                    {    
                        datiRicezione.appendChild(codiceCIG);
                        codiceCIG = null;
                    }
                    i = 0;
                    if (datiRicezione != null)
                    {    
                        DatiGenerali.appendChild(datiRicezione);
                        datiRicezione = null;
                    }
                }
                idDoc = rs.getString("PC_IdDoc");
                if (datiRicezione == null)
                {    
                    datiRicezione = doc.createElement("DatiRicezione");
                }
                if (rs.getBigDecimal("PC_RifNumlinea").compareTo(BigDecimal.ZERO) != 0)
                {
                    riferimentoNumeroLinea = doc.createElement("RiferimentoNumeroLinea");
                    riferimentoNumeroLinea.appendChild(doc.createTextNode(rs.getBigDecimal("PC_RifNumlinea").toString()));
                    datiRicezione.appendChild(riferimentoNumeroLinea);
                }
                // Fields of a receipt group come from its first row only.
                if (i == 0)
                {
                    i++;
                    idDocumento = doc.createElement("IdDocumento");
                    idDocumento.appendChild(doc.createTextNode(rs.getString("PC_IdDoc").trim()));
                    Date dataDoc = null;
                    try
                    {
                        dataDoc = rs.getDate("PC_DataDoc");
                    }
                    catch (Exception ex)
                    {
                        dataDoc = null;
                    }    
                    if (dataDoc != null)
                    {    
                       dataDoce = doc.createElement("Data");
                       dataDoce.appendChild(doc.createTextNode(dataDoc.toString()));
                    }
                    else
                    {    
                        if (!rs.getString("PC_DataDoc").trim().equalsIgnoreCase(""))
                        {
                            dataDoce = doc.createElement("Data");
                            dataDoce.appendChild(doc.createTextNode(rs.getString("PC_DataDoc")));
                        }    
                    }    
                    if (!rs.getString("PC_NumItem").trim().equalsIgnoreCase(""))
                    {    
                         numItem = doc.createElement("NumItem");
                         numItem.appendChild(doc.createTextNode(rs.getString("PC_NumItem").trim()));
                    }   
                    if (!rs.getString("PC_CommConvenz").trim().equalsIgnoreCase(""))
                    {    
                        codiceCommessaConvenzione = doc.createElement("CodiceCommessaConvenzione");
                        codiceCommessaConvenzione.appendChild(doc.createTextNode(rs.getString("PC_CommConvenz").trim()));
                    }    
                    if (!rs.getString("PC_CodCup").trim().equalsIgnoreCase(""))
                    {    
                        codiceCUP = doc.createElement("CodiceCUP");
                        codiceCUP.appendChild(doc.createTextNode(rs.getString("PC_CodCup").trim()));
                    }    
                    if (!rs.getString("PC_CodCig").trim().equalsIgnoreCase(""))
                    {    
                        codiceCIG = doc.createElement("CodiceCIG");
                        codiceCIG.appendChild(doc.createTextNode(rs.getString("PC_CodCig").trim()));
                    }    
                }
            }            
            // Flushes the final receipt group.
            if (idDocumento != null)
            {    
               datiRicezione.appendChild(idDocumento);
               idDocumento = null;
            }    
            if (dataDoce != null)
            {    
               datiRicezione.appendChild(dataDoce);
               dataDoce = null;
            }    
            if (numItem != null)
            {    
               datiRicezione.appendChild(numItem);
               numItem = null;
            }    
            if (codiceCommessaConvenzione != null)
            {    
               datiRicezione.appendChild(codiceCommessaConvenzione);
               codiceCommessaConvenzione = null;
            }    
            if (codiceCUP != null)
            {    
               datiRicezione.appendChild(codiceCUP);
               codiceCUP = null;
            }    
            if (codiceCIG != null)
            {    
               datiRicezione.appendChild(codiceCIG);
               codiceCIG = null;
            }    
            if (datiRicezione != null)
            {    
               DatiGenerali.appendChild(datiRicezione);
               datiRicezione = null;
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Same grouping for paf1400f, emitted as DatiFattureCollegate, with the date from PD_DataDoc.
     */
    private void scriviDatiFattureCollegate(Element DatiGenerali, String IDPaf, String IDPafB)
    {
        Element datiFattureCollegate = null;
        Element riferimentoNumeroLinea = null;
        Element idDocumento = null;
        Element dataDoce = null;
        Element numItem = null;
        Element codiceCommessaConvenzione = null;
        Element codiceCUP = null;
        Element codiceCIG = null;
        try
        {
            String query = "select * from paf1400f where PD_KeyHeaderFatt=? and PD_KeyBodyFatt=? order by PD_IdDoc, PD_RifNumlinea";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            int i = 0;
            String idDoc = "";
            while (rs.next())
            {
                // A new linked-invoice id closes and appends the previous element.
                if (!rs.getString("PD_IdDoc").equalsIgnoreCase(idDoc) && !idDoc.equalsIgnoreCase(""))
                {
                    if (idDocumento != null)
                    {    
                        datiFattureCollegate.appendChild(idDocumento);
                        idDocumento = null;
                    }
                    if (dataDoce != null)
                    {    
                        datiFattureCollegate.appendChild(dataDoce);
                        dataDoce = null;
                    }
                    if (numItem != null)
                    {    
                        datiFattureCollegate.appendChild(numItem);
                        numItem = null;
                    }
                    if (codiceCommessaConvenzione != null)
                    {    
                        datiFattureCollegate.appendChild(codiceCommessaConvenzione);
                        codiceCommessaConvenzione = null;
                    }
                    if (codiceCUP != null)
                    {    
                        datiFattureCollegate.appendChild(codiceCUP);
                        codiceCUP = null;
                    }
                    if (codiceCIG != null)
                    {    
                        datiFattureCollegate.appendChild(codiceCIG);
                        codiceCIG = null;
                    }
                    i = 0;
                    if (datiFattureCollegate != null)
                    {    
                        DatiGenerali.appendChild(datiFattureCollegate);
                        datiFattureCollegate = null;
                    }
                }
                idDoc = rs.getString("PD_IdDoc");
                if (datiFattureCollegate == null)
                {    
                    datiFattureCollegate = doc.createElement("DatiFattureCollegate");
                }
                if (rs.getBigDecimal("PD_RifNumlinea").compareTo(BigDecimal.ZERO) != 0)
                {
                    riferimentoNumeroLinea = doc.createElement("RiferimentoNumeroLinea");
                    riferimentoNumeroLinea.appendChild(doc.createTextNode(rs.getBigDecimal("PD_RifNumlinea").toString()));
                    datiFattureCollegate.appendChild(riferimentoNumeroLinea);
                }
                // Fields of a linked-invoice group come from its first row only.
                if (i == 0)
                {
                    i++;
                    idDocumento = doc.createElement("IdDocumento");
                    idDocumento.appendChild(doc.createTextNode(rs.getString("PD_IdDoc").trim()));
                    Date dataDoc = null;
                    try
                    {
                        dataDoc = rs.getDate("PD_DataDoc");
                    }
                    catch (Exception ex)
                    {
                        dataDoc = null;
                    }
        
                    if (dataDoc != null)
                    {
                        dataDoce = doc.createElement("Data");
                        dataDoce.appendChild(doc.createTextNode(dataDoc.toString()));
                    }
                    else
                    {    
                        if (!rs.getString("PD_DataDoc").trim().equalsIgnoreCase(""))
                        {
                            dataDoce = doc.createElement("Data");
                            dataDoce.appendChild(doc.createTextNode(rs.getString("PD_DataDoc")));
                        }    
                    }    
                    if (!rs.getString("PD_NumItem").trim().equalsIgnoreCase(""))
                    {    
                        numItem = doc.createElement("NumItem");
                        numItem.appendChild(doc.createTextNode(rs.getString("PD_NumItem").trim()));
                    }    
                    if (!rs.getString("PD_CommConvenz").trim().equalsIgnoreCase(""))
                    {    
                        codiceCommessaConvenzione = doc.createElement("CodiceCommessaConvenzione");
                        codiceCommessaConvenzione.appendChild(doc.createTextNode(rs.getString("PD_CommConvenz").trim()));
                    }    
                    if (!rs.getString("PD_CodCup").trim().equalsIgnoreCase(""))
                    {    
                        codiceCUP = doc.createElement("CodiceCUP");
                        codiceCUP.appendChild(doc.createTextNode(rs.getString("PD_CodCup").trim()));
                    }    
                    if (!rs.getString("PD_CodCig").trim().equalsIgnoreCase(""))
                    {    
                        codiceCIG = doc.createElement("CodiceCIG");
                        codiceCIG.appendChild(doc.createTextNode(rs.getString("PD_CodCig").trim()));
                    }    
                }
            }            
            // Flushes the final linked-invoice group.
            if (idDocumento != null)
            {    
                datiFattureCollegate.appendChild(idDocumento);
                idDocumento = null;
            }    
            if (dataDoce != null)
            {    
                datiFattureCollegate.appendChild(dataDoce);
                dataDoce = null;
            }    
            if (numItem != null)
            {    
                datiFattureCollegate.appendChild(numItem);
                numItem = null;
            }    
            if (codiceCommessaConvenzione != null)
            {    
                datiFattureCollegate.appendChild(codiceCommessaConvenzione);
                codiceCommessaConvenzione = null;
            }    
            if (codiceCUP != null)
            {    
                datiFattureCollegate.appendChild(codiceCUP);
                codiceCUP = null;
            }    
            if (codiceCIG != null)
            {    
                datiFattureCollegate.appendChild(codiceCIG);
                codiceCIG = null;
            }    
            if (datiFattureCollegate != null)
            {    
                DatiGenerali.appendChild(datiFattureCollegate);
                datiFattureCollegate = null;
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one DatiSAL built from the first paf1500f row only; further rows for the same keys do
     * not produce more elements.
     */
    private void scriviDatiSAL(Element DatiGenerali, String IDPaf, String IDPafB)
    {
        Element datiSAL = null;
        Element riferimentoFase = null;
        try
        {
            String query = "select * from paf1500f where PE_KeyHeaderFatt=? and PE_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
               datiSAL = doc.createElement("DatiSAL");
               riferimentoFase = doc.createElement("RiferimentoFase");
               riferimentoFase.appendChild(doc.createTextNode(rs.getBigDecimal("PE_RifFase").toString()));
               datiSAL.appendChild(riferimentoFase);
            }
            if (datiSAL != null)
            {    
               DatiGenerali.appendChild(datiSAL);
            }   
            rs.close();
            stmt.close();
        }
        catch (SQLException e)
        {
        }
    }

    private void scriviDatiDDT(Element DatiGenerali, String IDPaf, String IDPafB)
    {
        Element datiDDT = null;
        Element riferimentoNumeroLinea = null;
        try
        {
           String query = "select * from paf1600f where PF_KeyHeaderFatt=? and PF_KeyBodyFatt=? order by PF_NumdDdt, PF_RifNumlinea";
           PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
           ResultSet rs = stmt.executeQuery();
           int i = 0;
           String idDoc = "";
           while (rs.next())
           {
               // A new delivery note number hands the finished DatiDDT to DatiGenerali and resets
               // i so the next row opens a fresh element.
               if (!rs.getString("PF_NumdDdt").equalsIgnoreCase(idDoc) && !idDoc.equalsIgnoreCase(""))
               {
                   i = 0;
                   if (datiDDT != null)
                   {    
                       DatiGenerali.appendChild(datiDDT);
                       datiDDT = null;
                   }
               }
               idDoc = rs.getString("PF_NumdDdt");
               // Number and date are taken from the first row of each note only.
               if (i == 0)
               {
                   i++;
                   datiDDT = doc.createElement("DatiDDT");
                   Element numeroDDT = doc.createElement("NumeroDDT");
                   numeroDDT.appendChild(doc.createTextNode(rs.getString("PF_NumdDdt").trim()));
                   datiDDT.appendChild(numeroDDT);
                   Date dataDoc = null;
                   try
                   {
                       dataDoc = rs.getDate("PF_DataDdt");
                   }
                   catch (Exception ex)
                   {
                       dataDoc = null;
                   }
                   if (dataDoc != null)
                   {
                       Element dataDoce = doc.createElement("DataDDT");
                       dataDoce.appendChild(doc.createTextNode(dataDoc.toString()));
                       datiDDT.appendChild(dataDoce);
                   }
                   else
                   {    
                       if (!rs.getString("PF_DataDdt").trim().equalsIgnoreCase(""))
                       {
                           Element dataDoce = doc.createElement("DataDDT");
                           dataDoce.appendChild(doc.createTextNode(rs.getString("PF_DataDdt")));
                           datiDDT.appendChild(dataDoce);
                       }
                   }
               }    
               // Line references are added for every row of the note, zero values excepted.
               if (rs.getBigDecimal("PF_RifNumLinea").compareTo(BigDecimal.ZERO) != 0)
               {
                  riferimentoNumeroLinea = doc.createElement("RiferimentoNumeroLinea");
                  riferimentoNumeroLinea.appendChild(doc.createTextNode(rs.getBigDecimal("PF_RifNumLinea").toString()));
                  datiDDT.appendChild(riferimentoNumeroLinea);
               } 
           }
           // The last note is appended here because no later number closes it.
           if (datiDDT != null)
           {    
               DatiGenerali.appendChild(datiDDT);
               datiDDT = null;
           }
           rs.close();
           stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds DatiTrasporto from the carrier row in paf1700f and the shipment row in paf2800f. Each
     * shipment field creates the element on demand, since any of them may be the first non-empty
     * value, and the method returns null when neither table adds anything.
     */
    private Element scriviDatiTrasporto(String IDPaf, String IDPafB)
    {
        Element datiTrasporto = null;
        Element datiAnagraficiVettore = null;
        try
        {
           String query = "select * from paf1700f where PG_KeyHeaderFatt=? and PG_KeyBodyFatt=? ";
           PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
           ResultSet rs = stmt.executeQuery();
           // Only the first carrier row is read; IdFiscaleIVA and Anagrafica are always filled
           // from it.
           if (rs.next())
           {
               datiAnagraficiVettore = doc.createElement("DatiAnagraficiVettore");
               Element idFiscaleIVA = doc.createElement("IdFiscaleIVA");
               Element idPaese = doc.createElement("IdPaese");
               idPaese.appendChild(doc.createTextNode(rs.getString("PG_FiscIvaPaese").trim()));
               Element idCodice = doc.createElement("IdCodice");
               idCodice.appendChild(doc.createTextNode(rs.getString("PG_FiscIvaCodice").trim()));
               idFiscaleIVA.appendChild(idPaese);
               idFiscaleIVA.appendChild(idCodice);
               datiAnagraficiVettore.appendChild(idFiscaleIVA);
               if (!rs.getString("PG_CodiceFiscale").trim().equalsIgnoreCase(""))
               {
                   Element codiceFiscale = doc.createElement("CodiceFiscale");
                   codiceFiscale.appendChild(doc.createTextNode(rs.getString("PG_CodiceFiscale").trim()));
                   datiAnagraficiVettore.appendChild(codiceFiscale);
               }    
               Element anagrafica = doc.createElement("Anagrafica");
               // Denominazione or, failing that, Nome and Cognome, as in the other party blocks.
               if (!rs.getString("PG_AnaDenominaz").trim().equalsIgnoreCase(""))
               {  
                   Element denominazione = doc.createElement("Denominazione");
                   denominazione.appendChild(doc.createTextNode(rs.getString("PG_AnaDenominaz").trim()));
                   anagrafica.appendChild(denominazione);
               }
               else
               {
                   Element nome = doc.createElement("Nome");
                   nome.appendChild(doc.createTextNode(rs.getString("PG_AnaNome").trim()));
                   anagrafica.appendChild(nome);
                   Element cognome = doc.createElement("Cognome");
                   cognome.appendChild(doc.createTextNode(rs.getString("PG_AnaCognome").trim()));
                   anagrafica.appendChild(cognome);
               }
               if (!rs.getString("PG_AnaTitolo").trim().equalsIgnoreCase(""))
               {
                   Element titolo = doc.createElement("Titolo");
                   titolo.appendChild(doc.createTextNode(rs.getString("PG_AnaTitolo").trim()));
                   anagrafica.appendChild(titolo);
               }    
               if (!rs.getString("PG_AnaCodEori").trim().equalsIgnoreCase(""))
               {
                  Element codEORI = doc.createElement("CodEORI");
                  codEORI.appendChild(doc.createTextNode(rs.getString("PG_AnaCodEori").trim()));
                  anagrafica.appendChild(codEORI);
               }
               datiAnagraficiVettore.appendChild(anagrafica);
               if (!rs.getString("PG_NumLicGuida").trim().equalsIgnoreCase(""))
               {
                   Element numeroLicenzaGuida = doc.createElement("NumeroLicenzaGuida");
                   numeroLicenzaGuida.appendChild(doc.createTextNode(rs.getString("PG_NumLicGuida").trim()));
                   datiAnagraficiVettore.appendChild(numeroLicenzaGuida);
               }    
           }
           if (datiAnagraficiVettore != null && datiTrasporto == null)
           {    
                // The carrier block is the first child of DatiTrasporto. The paf2800f fields below
                // follow it.
                datiTrasporto = doc.createElement("DatiTrasporto");
                datiTrasporto.appendChild(datiAnagraficiVettore);
           }    
           rs.close();
           stmt.close();
           query="select * from paf2800f where PR_KeyHeaderFatt=? and PR_KeyBodyFatt=? ";
           stmt = preparaQuery(query, IDPaf, IDPafB);
           rs = stmt.executeQuery();
           // Every field of the shipment row is optional; blank strings and zero numbers are left
           // out.
           if (rs.next())
           {    
                if (!rs.getString("PR_MezzoTrasp").trim().equalsIgnoreCase(""))
                {
                   if (datiTrasporto == null)
                   {    
                        datiTrasporto = doc.createElement("DatiTrasporto");
                   }     
                   Element e1 = doc.createElement("MezzoTrasporto");
                   e1.appendChild(doc.createTextNode(rs.getString("PR_MezzoTrasp").trim()));
                   datiTrasporto.appendChild(e1);        
                }
                if (!rs.getString("PR_CausaleTrasp").trim().equalsIgnoreCase(""))
                {
                   if (datiTrasporto == null)
                   {    
                      datiTrasporto = doc.createElement("DatiTrasporto");
                   }   
                   Element e1 = doc.createElement("CausaleTrasporto");
                   e1.appendChild(doc.createTextNode(rs.getString("PR_CausaleTrasp").trim()));
                   datiTrasporto.appendChild(e1);        
                }
                // NumeroColli keeps the column's own scale because it is printed without setScale.
                if (rs.getBigDecimal("PR_NumColli").compareTo(BigDecimal.ZERO) != 0)
                {
                   if (datiTrasporto == null)
                   {    
                       datiTrasporto = doc.createElement("DatiTrasporto");
                   }    
                   Element e1 = doc.createElement("NumeroColli");
                   e1.appendChild(doc.createTextNode(rs.getBigDecimal("PR_NumColli").toString()));
                   datiTrasporto.appendChild(e1);        
                }
                if (!rs.getString("PR_Descrizione").trim().equalsIgnoreCase(""))
                {
                    if (datiTrasporto == null)
                    {    
                        datiTrasporto = doc.createElement("DatiTrasporto");
                    }    
                    Element e1 = doc.createElement("Descrizione");
                    e1.appendChild(doc.createTextNode(rs.getString("PR_Descrizione").trim()));
                    datiTrasporto.appendChild(e1);        
                }
                if (!rs.getString("PR_UMPeso").trim().equalsIgnoreCase(""))
                {
                   if (datiTrasporto == null)
                   {    
                      datiTrasporto = doc.createElement("DatiTrasporto");
                   }    
                   Element e1 = doc.createElement("UnitaMisuraPeso");
                   e1.appendChild(doc.createTextNode(rs.getString("PR_UMPeso").trim()));
                   datiTrasporto.appendChild(e1);        
                }
                if (rs.getBigDecimal("PR_PesoLordo").compareTo(BigDecimal.ZERO) != 0)
                {
                   if (datiTrasporto == null)
                   {    
                      datiTrasporto = doc.createElement("DatiTrasporto");
                   }    
                   Element e1 = doc.createElement("PesoLordo");
                   // Weights are printed with exactly two decimals and must not carry more for
                   // setScale(2) to succeed.
                   e1.appendChild(doc.createTextNode(rs.getBigDecimal("PR_PesoLordo").setScale(2).toString()));
                   datiTrasporto.appendChild(e1);        
                }
                if (rs.getBigDecimal("PR_PesoNetto").compareTo(BigDecimal.ZERO) != 0)
                {
                   if (datiTrasporto == null)
                   {    
                       datiTrasporto = doc.createElement("DatiTrasporto");
                   }    
                   Element e1 = doc.createElement("PesoNetto");
                   e1.appendChild(doc.createTextNode(rs.getBigDecimal("PR_PesoNetto").setScale(2).toString()));
                   datiTrasporto.appendChild(e1);        
                } 
                // sdfFrom reads the text form of a JDBC timestamp; sdfto writes ISO-style date and
                // time with the zone as a sign and four digits, taken from the JVM default time
                // zone.
                SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                SimpleDateFormat sdfto = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                Date data1=null;
                String dataStr="";
                try
                {
                   // The timestamp is reformatted through its toString form, for example
                   // "2017-01-09 10:30:00.0". A null column leaves DataOraRitiro out.
                   if (rs.getTimestamp("PR_DataOraRit") != null)
                   {
                      data1 = sdfFrom.parse(rs.getTimestamp("PR_DataOraRit").toString());
                      if (datiTrasporto == null)
                      {    
                         datiTrasporto = doc.createElement("DatiTrasporto");
                      }   
                      Element DataOraRitiro = doc.createElement("DataOraRitiro");
                      // The formatted text ends in a four-digit offset such as +0100; the next
                      // step splits off its last two digits, so a result ending in +0100 ends in
                      // +01:00 once the colon is in.
                      dataStr=sdfto.format(data1);
                      // timezone offset written as +hh:mm
                      dataStr=dataStr.substring(0,dataStr.trim().length()-2)+":"+dataStr.trim().substring(dataStr.trim().length()-2);
                      DataOraRitiro.appendChild(doc.createTextNode(dataStr));
                      datiTrasporto.appendChild(DataOraRitiro);
                   }
                } 
                catch (ParseException e)
                { 
                   e.printStackTrace();
                } 
                // DataInizioTrasporto follows the usual date fallback: a readable date prints as
                // yyyy-mm-dd, otherwise non-blank raw text is copied.
                Date dataTrasp = null;
                try
                {
                   dataTrasp = rs.getDate("PR_DataUnizio");
                }
                catch (Exception ex)
                {
                   dataTrasp = null;
                }
                if (dataTrasp != null)
                {  
                    if (datiTrasporto == null)
                    {    
                        datiTrasporto = doc.createElement("DatiTrasporto");
                    }    
                    Element e1 = doc.createElement("DataInizioTrasporto");
                    e1.appendChild(doc.createTextNode(dataTrasp.toString()));
                    datiTrasporto.appendChild(e1);        
                }
                else
                {    
                    if (!rs.getString("PR_DataUnizio").trim().equalsIgnoreCase(""))
                    {  
                        if (datiTrasporto == null)
                        {    
                           datiTrasporto = doc.createElement("DatiTrasporto");
                        }   
                        Element e1 = doc.createElement("DataInizioTrasporto");
                        e1.appendChild(doc.createTextNode(rs.getString("PR_DataUnizio")));
                        datiTrasporto.appendChild(e1);        
                    } 
                }        
                if (!rs.getString("PR_TipoResa").trim().equalsIgnoreCase(""))
                {  
                    if (datiTrasporto == null)
                    {    
                        datiTrasporto = doc.createElement("DatiTrasporto");
                    }   
                    Element e1 = doc.createElement("TipoResa");
                    e1.appendChild(doc.createTextNode(rs.getString("PR_TipoResa").trim()));
                    datiTrasporto.appendChild(e1);        
                }    
                // IndirizzoResa is built only when its street is non-blank; CAP, Comune and
                // Nazione are then always written, CAP padded to five digits.
                if (!rs.getString("PR_IndirizzoResa").trim().equalsIgnoreCase(""))
                {
                    if (datiTrasporto == null)
                    {    
                        datiTrasporto = doc.createElement("DatiTrasporto");
                    }   
                    Element indirizzoResa = doc.createElement("IndirizzoResa");
                    Element indirizzo = doc.createElement("Indirizzo");
                    indirizzo.appendChild(doc.createTextNode(rs.getString("PR_IndirizzoResa").trim()));
                    indirizzoResa.appendChild(indirizzo);
                    if (!rs.getString("PR_NrCivicoResa").trim().equalsIgnoreCase(""))
                    {
                        Element e1 = doc.createElement("NumeroCivico");
                        e1.appendChild(doc.createTextNode(rs.getString("PR_NrCivicoResa").trim()));
                        indirizzoResa.appendChild(e1);
                    }    
                    Element cap= doc.createElement("CAP");
                    cap.appendChild(doc.createTextNode((String.format("%05d", rs.getInt("PR_CapResa")))));
                    indirizzoResa.appendChild(cap);
                    Element comune= doc.createElement("Comune");
                    comune.appendChild(doc.createTextNode(rs.getString("PR_ComuneResa").trim()));
                    indirizzoResa.appendChild(comune);
                    if (!rs.getString("PR_ProvinciaResa").trim().equalsIgnoreCase(""))
                    {
                       Element provincia= doc.createElement("Provincia");
                       provincia.appendChild(doc.createTextNode(rs.getString("PR_ProvinciaResa").trim()));
                       indirizzoResa.appendChild(provincia);
                    }  
                    Element nazione= doc.createElement("Nazione");
                    nazione.appendChild(doc.createTextNode(rs.getString("PR_NazioneResa").trim()));
                    indirizzoResa.appendChild(nazione);
                    datiTrasporto.appendChild(indirizzoResa);
                }
                // data1 is cleared so the delivery timestamp cannot reuse the pickup value.
                data1=null;
                try
                {
                   // DataOraConsegna uses the same parse and reformat steps as the pickup time,
                   // including the colon inserted into the offset.
                   if (rs.getTimestamp("PR_DataOraCon") != null)
                   {
                      data1=sdfFrom.parse(rs.getTimestamp("PR_DataOraCon").toString());
                      if (datiTrasporto == null)
                      {    
                          datiTrasporto = doc.createElement("DatiTrasporto");
                      }    
                      Element dataOraConsegna = doc.createElement("DataOraConsegna");
                      dataStr=sdfto.format(data1);
                      dataStr=dataStr.substring(0,dataStr.trim().length()-2)+":"+dataStr.trim().substring(dataStr.trim().length()-2);
                      dataOraConsegna.appendChild(doc.createTextNode(dataStr));
                      datiTrasporto.appendChild(dataOraConsegna);
                   }
                } 
                catch (ParseException e)
                {
                   e.printStackTrace();
                }  
           }
           rs.close();
           stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        // Whatever was built is returned even when an SQL error stopped the method part way, so
        // the transport block may be partial.
        return datiTrasporto;
    }

    /**
     * Appends NormaDiRiferimento and FatturaPrincipale from the first paf2900f row.
     */
    private void scriviNormaFattura(Element datiGenerali, String IDPaf, String IDPafB)
    {
        try
        {
            String query = "select * from paf2900f where PS_KeyHeaderFatt=? and PS_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
               // NormaDiRiferimento is written only for SDI10 rows; for any other format it is
               // skipped even when the column is filled.
               if (_formato.trim().equalsIgnoreCase("SDI10"))
               {   
                   if (!rs.getString("PS_NormaRifer").trim().equalsIgnoreCase(""))
                   {
                       Element normaDiRiferimento = doc.createElement("NormaDiRiferimento");
                       normaDiRiferimento.appendChild(doc.createTextNode(rs.getString("PS_NormaRifer").trim()));
                       datiGenerali.appendChild(normaDiRiferimento);
                   }    
               }  
               // FatturaPrincipale appears when its number is non-blank; its date uses the usual
               // fallback and may be absent.
               if (!rs.getString("PS_NumFattPrinc").trim().equalsIgnoreCase(""))
               {   
                   Element fatturaPrincipale = doc.createElement("FatturaPrincipale");
                   Element numeroFatturaPrincipale = doc.createElement("NumeroFatturaPrincipale");
                   numeroFatturaPrincipale.appendChild(doc.createTextNode(rs.getString("PS_NumFattPrinc").trim()));
                   fatturaPrincipale.appendChild(numeroFatturaPrincipale);
                   Date dataFattura = null;
                   try
                   {
                       dataFattura = rs.getDate("PS_DataFattPrinc");
                   }
                   catch (Exception ex)
                   {
                       dataFattura = null;
                   }    
                   if (dataFattura != null)
                   {    
                       Element dataFatturaPrincipale = doc.createElement("DataFatturaPrincipale");
                       dataFatturaPrincipale.appendChild(doc.createTextNode(dataFattura.toString()));
                       fatturaPrincipale.appendChild(dataFatturaPrincipale);
                   }    
                   else
                   {    
                       if (!rs.getString("PS_DataFattPrinc").trim().equalsIgnoreCase(""))
                       {
                           Element dataFatturaPrincipale = doc.createElement("DataFatturaPrincipale");
                           dataFatturaPrincipale.appendChild(doc.createTextNode(rs.getString("PS_DataFattPrinc")));
                           fatturaPrincipale.appendChild(dataFatturaPrincipale);
                       }    
                   }
                   datiGenerali.appendChild(fatturaPrincipale);
               }  
            }   
            rs.close();
            stmt.close();   
        }
        catch (SQLException e)
        {
        }
    }

    /**
     * Detail lines come first and the VAT summaries after them; the element is returned even when
     * both tables are empty.
     */
    private Element scriviDatiBeniServizi(String IDPaf, String IDPafB)
    {
        Element datiBeniServizi = null;
        datiBeniServizi = doc.createElement("DatiBeniServizi");
        scriviDettaglioLinee(datiBeniServizi, IDPaf, IDPafB);
        scriviDatiRiepilogo(datiBeniServizi, IDPaf, IDPafB);
        return datiBeniServizi;
    }

    /**
     * Appends one DettaglioLinee per paf1800f row in line number order. The line number is passed
     * to three child queries, whose results land at fixed positions: article codes before
     * Descrizione, discounts between PrezzoUnitario and PrezzoTotale, other data last.
     */
    private void scriviDettaglioLinee(Element datiBeniServizi, String IDPaf, String IDPafB)
    {
        Element dettaglioLinee = null;
        Element e1 = null;
        try
        {
            String query = "select * from paf1800f where PI_KeyHeaderFatt=? and PI_KeyBodyFatt=? ORDER BY PI_NUMEROLINEA ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                dettaglioLinee = doc.createElement("DettaglioLinee");
                // Kept as a BigDecimal so it can be bound directly as the third parameter of the
                // per-line queries.
                BigDecimal bNumeroLinea = rs.getBigDecimal("PI_NumeroLinea");
                Element numeroLinea = doc.createElement("NumeroLinea");
                numeroLinea.appendChild(doc.createTextNode(rs.getBigDecimal("PI_NumeroLinea").toString()));
                dettaglioLinee.appendChild(numeroLinea);
                if (!rs.getString("PI_TipoCessPrest").trim().equalsIgnoreCase(""))
                {
                   e1 = doc.createElement("TipoCessionePrestazione");
                   e1.appendChild(doc.createTextNode(rs.getString("PI_TipoCessPrest").trim()));
                   dettaglioLinee.appendChild(e1);
                }    
                scriviCodiceArticolo(dettaglioLinee, IDPaf, IDPafB, bNumeroLinea);
                e1 = doc.createElement("Descrizione");
                // The trimmed description goes through toUTF8, which reinterprets its Latin-1
                // bytes as UTF-8, and gets one trailing space, so a blank description is written
                // as a single space.
                e1.appendChild(doc.createTextNode(toUTF8(rs.getString("PI_Descrizione").trim())+" "));
                dettaglioLinee.appendChild(e1);
                if (rs.getBigDecimal("PI_Quantita").compareTo(BigDecimal.ZERO) != 0)
                {
                    e1 = doc.createElement("Quantita");
                    // Quantity is rounded to two decimals away from zero: 1.231 becomes 1.24 and
                    // -1.231 becomes -1.24. A zero quantity is left out.
                    e1.appendChild(doc.createTextNode(rs.getBigDecimal("PI_Quantita").setScale(2, BigDecimal.ROUND_UP).toString()));
                    dettaglioLinee.appendChild(e1);
                }    
                if (!rs.getString("PI_UnitaMisura").trim().equalsIgnoreCase(""))
                {
                    e1 = doc.createElement("UnitaMisura");
                    e1.appendChild(doc.createTextNode(rs.getString("PI_UnitaMisura").trim()));
                    dettaglioLinee.appendChild(e1);
                }    
                Date dataInizio=null;
                try
                {
                    dataInizio = rs.getDate("PI_DtInizioPer");
                }
                catch (Exception ex)
                {
                    dataInizio = null;
                }
                if (dataInizio != null)
                {    
                   e1 = doc.createElement("DataInizioPeriodo");
                   e1.appendChild(doc.createTextNode(dataInizio.toString()));
                   dettaglioLinee.appendChild(e1);
                }
                else
                {    
                   if (!rs.getString("PI_DtInizioPer").trim().equalsIgnoreCase(""))
                   {
                      e1 = doc.createElement("DataInizioPeriodo");
                      e1.appendChild(doc.createTextNode(rs.getString("PI_DtInizioPer")));
                      dettaglioLinee.appendChild(e1);
                   }    
                }
                Date dataFine=null;
                try
                {
                    dataFine = rs.getDate("PI_DtFinePer");
                }
                catch (Exception ex)
                {
                    dataFine = null;
                }
                if (dataFine != null)
                {    
                   e1 = doc.createElement("DataFinePeriodo");
                   e1.appendChild(doc.createTextNode(dataFine.toString()));
                   dettaglioLinee.appendChild(e1);
                }
                else
                {    
                   if (!rs.getString("PI_DtFinePer").trim().equalsIgnoreCase(""))
                   {
                      e1 = doc.createElement("DataFinePeriodo");
                      e1.appendChild(doc.createTextNode(rs.getString("PI_DtFinePer")));
                      dettaglioLinee.appendChild(e1);
                   }    
                }
                e1 = doc.createElement("PrezzoUnitario");
                // Unit price is rescaled to five decimals without a rounding mode: 12.5 becomes
                // 12.50000, and a value with more than five decimals cannot be rescaled this way.
                e1.appendChild(doc.createTextNode(rs.getBigDecimal("PI_PrezzoUnit").setScale(5).toString()));
                dettaglioLinee.appendChild(e1);
                scriviScontoMaggiorazione(dettaglioLinee, IDPaf, IDPafB,bNumeroLinea);
                e1 = doc.createElement("PrezzoTotale");
                // Total price also gets five decimals, while the VAT rate below gets two.
                e1.appendChild(doc.createTextNode(rs.getBigDecimal("PI_PrzTotale").setScale(5).toString()));
                dettaglioLinee.appendChild(e1);
                e1 = doc.createElement("AliquotaIVA");
                e1.appendChild(doc.createTextNode(rs.getBigDecimal("PI_AliquotaIva").setScale(2).toString()));
                dettaglioLinee.appendChild(e1);
                if (!rs.getString("PI_Ritenuta").trim().equalsIgnoreCase(""))
                {           
                    e1 = doc.createElement("Ritenuta");
                    e1.appendChild(doc.createTextNode(rs.getString("PI_Ritenuta").trim()));
                    dettaglioLinee.appendChild(e1);
                }    
                if (!rs.getString("PI_Natura").trim().equalsIgnoreCase(""))
                {
                   e1 = doc.createElement("Natura");
                   e1.appendChild(doc.createTextNode(rs.getString("PI_Natura").trim()));
                   dettaglioLinee.appendChild(e1);
                }    
                if (!rs.getString("PI_RifAmministr").trim().equalsIgnoreCase(""))
                {
                   e1 = doc.createElement("RiferimentoAmministrazione");
                   e1.appendChild(doc.createTextNode(rs.getString("PI_RifAmministr").trim()));
                   dettaglioLinee.appendChild(e1);
                }    
                // Other management data come last in each line, after the optional Ritenuta,
                // Natura and RiferimentoAmministrazione.
                scriviAltriDatiGestionali(dettaglioLinee, IDPaf, IDPafB,bNumeroLinea);
                datiBeniServizi.appendChild(dettaglioLinee);
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one CodiceArticolo per paf1900f row of the given line; preparaQuery binds the two keys
     * and the line number goes in as the third placeholder.
     */
    private void scriviCodiceArticolo(Element dettaglioLinee, String IDPaf, String IDPafB, BigDecimal bNumeroLinea)
    {
        Element codiceArticolo = null;
        try
        {
            String query = "select * from paf1900f where PY_KeyHeaderFatt=? and PY_KeyBodyFatt=? and PY_Keynlinea=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            stmt.setBigDecimal(3, bNumeroLinea);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
               codiceArticolo = doc.createElement("CodiceArticolo");
               Element e1 = doc.createElement("CodiceTipo");
               e1.appendChild(doc.createTextNode(rs.getString("PY_TipoArticolo").trim()));
               codiceArticolo.appendChild(e1);
               e1 = doc.createElement("CodiceValore");
               e1.appendChild(doc.createTextNode(rs.getString("PY_ValoreArticolo").trim()));
               codiceArticolo.appendChild(e1);
               dettaglioLinee.appendChild(codiceArticolo);
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Line-level discounts from paf2000f, one ScontoMaggiorazione per row of the given line; rows
     * come in database order because the query has no ORDER BY.
     */
    private void scriviScontoMaggiorazione(Element dettaglioLinee, String IDPaf, String IDPafB, BigDecimal bNumeroLinea)
    {
        Element scontoMaggiorazione = null;
        try
        {
            String query = "select * from paf2000f where PJ_KeyHeaderFatt=? and PJ_KeyBodyFatt=? and PJ_Keynlinea=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            stmt.setBigDecimal(3, bNumeroLinea);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                scontoMaggiorazione = doc.createElement("ScontoMaggiorazione");
                Element e1 = doc.createElement("Tipo");
                e1.appendChild(doc.createTextNode(rs.getString("PJ_TipoSconto").trim()));
                scontoMaggiorazione.appendChild(e1);
                // As at document level, Tipo is always written and percentage and amount only when
                // non-zero.
                if (rs.getBigDecimal("PJ_PercSconto").compareTo(BigDecimal.ZERO) != 0)
                {
                   e1 = doc.createElement("Percentuale");
                   e1.appendChild(doc.createTextNode(rs.getBigDecimal("PJ_PercSconto").setScale(2).toString()));
                   scontoMaggiorazione.appendChild(e1);
                }    
                if (rs.getBigDecimal("PJ_ImportoSconto").compareTo(BigDecimal.ZERO) != 0)
                {
                   e1 = doc.createElement("Importo");
                   e1.appendChild(doc.createTextNode(rs.getBigDecimal("PJ_ImportoSconto").setScale(2).toString()));
                   scontoMaggiorazione.appendChild(e1);
                }    
                dettaglioLinee.appendChild(scontoMaggiorazione);
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Adds one AltriDatiGestionali per PAF2100F row of the given line; TipoDato is always present
     * and the text, number and date references are optional.
     */
    private void scriviAltriDatiGestionali(Element dettaglioLinee, String IDPaf, String IDPafB, BigDecimal bNumeroLinea)
    {
        Element altriDatiGestionali = null;
        Element e1 = null;
        try
        {
            String query = "select * from PAF2100F where PK_KeyHeaderFatt=? and PK_KeyBodyFatt=? and PK_Keynlinea=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            stmt.setBigDecimal(3, bNumeroLinea);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
               altriDatiGestionali = doc.createElement("AltriDatiGestionali");
               e1 = doc.createElement("TipoDato");
               e1.appendChild(doc.createTextNode(rs.getString("PK_TipoDato").trim()));
               altriDatiGestionali.appendChild(e1);
               if (!rs.getString("PK_RifDato").trim().equalsIgnoreCase(""))
               {    
                  e1 = doc.createElement("RiferimentoTesto");
                  e1.appendChild(doc.createTextNode(rs.getString("PK_RifDato").trim()));
                  altriDatiGestionali.appendChild(e1);
              }  
              // RiferimentoNumero is printed with the column's own scale and omitted when zero.
              if (rs.getBigDecimal("PK_RifNumero").compareTo(BigDecimal.ZERO) != 0)
              {    
                  e1 = doc.createElement("RiferimentoNumero");
                  e1.appendChild(doc.createTextNode(rs.getBigDecimal("PK_RifNumero").toString()));
                  altriDatiGestionali.appendChild(e1);
              }
              Date riferimentoData = null;
              try
              {    
                riferimentoData = rs.getDate("PK_RifData");
              }
              catch (Exception ex)
              {
                riferimentoData = null;
              }
              if (riferimentoData != null)
              {    
                 e1 = doc.createElement("RiferimentoData");
                 e1.appendChild(doc.createTextNode(riferimentoData.toString()));
                 altriDatiGestionali.appendChild(e1);
              }
              else
              {
                 if (!rs.getString("PK_RifData").trim().equalsIgnoreCase(""))
                 {  
                    e1 = doc.createElement("RiferimentoData");
                    e1.appendChild(doc.createTextNode(rs.getString("PK_RifData")));
                    altriDatiGestionali.appendChild(e1);
                 }
              }
              dettaglioLinee.appendChild(altriDatiGestionali);
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one DatiRiepilogo per paf2200f row with no ORDER BY, so summaries follow database
     * order rather than VAT rate.
     */
    private void scriviDatiRiepilogo(Element datiBeniServizi, String IDPaf, String IDPafB)
    {
        Element datiRiepilogo = null;
        Element e1 = null;
        try
        {
            String query = "select * from paf2200f where PL_KeyHeaderFatt=? and PL_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                datiRiepilogo = doc.createElement("DatiRiepilogo");
                e1 = doc.createElement("AliquotaIVA");
                // AliquotaIVA, ImponibileImporto and Imposta are always written with two decimals;
                // the other summary fields are optional.
                e1.appendChild(doc.createTextNode(rs.getBigDecimal("PL_AliquotaIva").setScale(2).toString()));
                datiRiepilogo.appendChild(e1);
                if (!rs.getString("PL_Natura").trim().equalsIgnoreCase(""))
                {
                    e1 = doc.createElement("Natura");
                    e1.appendChild(doc.createTextNode(rs.getString("PL_Natura").trim()));
                    datiRiepilogo.appendChild(e1);
                }    
                if (rs.getBigDecimal("PL_SpeseAccess").compareTo(BigDecimal.ZERO) != 0)
                {
                    e1 = doc.createElement("SpeseAccessorie");
                    e1.appendChild(doc.createTextNode(rs.getBigDecimal("PL_SpeseAccess").setScale(2).toString()));
                    datiRiepilogo.appendChild(e1);
                }    
                if (rs.getBigDecimal("PL_Arrotondam").compareTo(BigDecimal.ZERO) != 0)
                {
                    e1 = doc.createElement("Arrotondamento");
                    e1.appendChild(doc.createTextNode(rs.getBigDecimal("PL_Arrotondam").setScale(2).toString()));
                    datiRiepilogo.appendChild(e1);
                }    
                e1 = doc.createElement("ImponibileImporto");
                e1.appendChild(doc.createTextNode(rs.getBigDecimal("PL_Imponibile").setScale(2).toString()));
                datiRiepilogo.appendChild(e1);
                e1 = doc.createElement("Imposta");
                e1.appendChild(doc.createTextNode(rs.getBigDecimal("PL_Imposta").setScale(2).toString()));
                datiRiepilogo.appendChild(e1);
                if (!rs.getString("PL_EsigIva").trim().equalsIgnoreCase(""))
                {
                    e1 = doc.createElement("EsigibilitaIVA");
                    e1.appendChild(doc.createTextNode(rs.getString("PL_EsigIva").trim()));
                    datiRiepilogo.appendChild(e1);
                }    
                if (!rs.getString("PL_RifNormativo").trim().equalsIgnoreCase(""))
                {
                    e1 = doc.createElement("RiferimentoNormativo");
                    e1.appendChild(doc.createTextNode(rs.getString("PL_RifNormativo").trim()));
                    datiRiepilogo.appendChild(e1);
                }    
                datiBeniServizi.appendChild(datiRiepilogo);
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds DatiVeicoli from the first paf2300f row, or returns null when there is none so corpo
     * omits it.
     */
    private Element scriviDatiVeicoli(String IDPaf, String IDPafB)
    {
        Element datiVeicoli = null;
        Element e1 = null;
        try
        {
            String query = "select * from paf2300f where PM_KeyHeaderFatt=? and PM_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            if (rs.next())
            {
                datiVeicoli = doc.createElement("DatiVeicoli");
                Date dataPercorso=null;
                try
                {
                    dataPercorso = rs.getDate("PM_Data");
                }
                catch (Exception ex)
                {
                    dataPercorso = null;
                }
                if (dataPercorso != null)
                {    
                    e1 = doc.createElement("Data");
                    e1.appendChild(doc.createTextNode(dataPercorso.toString()));
                    datiVeicoli.appendChild(e1);
                }
                else
                {    
                    if (!rs.getString("PM_Data").trim().equalsIgnoreCase(""))
                    {
                        e1 = doc.createElement("Data");
                        e1.appendChild(doc.createTextNode(rs.getString("PM_Data")));
                        datiVeicoli.appendChild(e1);
                    }    
                }   
                e1 = doc.createElement("TotalePercorso");
                // TotalePercorso is written as trimmed text plus one trailing space, so a blank
                // value still gives a non-empty element.
                e1.appendChild(doc.createTextNode(rs.getString("PM_TotalePercorso").trim()+" "));
                datiVeicoli.appendChild(e1);
            }
            rs.close();
            stmt.close();
            return datiVeicoli;
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Appends one DatiPagamento per paf2400f row, each carrying the payment conditions as stored.
     */
    private void scriviDatiPagamento(Element fatturaElettronicaBody, String IDPaf, String IDPafB)
    {
        Element datiPagamento = null;
        Element e1 = null;
        try
        {
            String query = "select * from paf2400f where PN_KeyHeaderFatt=? and PN_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                datiPagamento = doc.createElement("DatiPagamento");
                e1 = doc.createElement("CondizioniPagamento");
                e1.appendChild(doc.createTextNode(rs.getString("PN_CondPagamento")));
                datiPagamento.appendChild(e1);
                // The detail query uses only the invoice keys, so every DatiPagamento receives all
                // paf2500f rows of the invoice.
                scriviDettaglioPagamento(datiPagamento, IDPaf, IDPafB);
                fatturaElettronicaBody.appendChild(datiPagamento);
            }
           rs.close();
           stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one DettaglioPagamento per paf2500f row. ModalitaPagamento and ImportoPagamento are
     * always written; beneficiary, bank, penalty and early-payment fields only when non-blank or
     * non-zero.
     */
    private void scriviDettaglioPagamento(Element datiPagamento, String IDPaf, String IDPafB)
    {
        Element dettaglioPagamento = null;
        Element e1 = null;
        try
        {
            String query = "select * from paf2500f where PO_KeyHeaderFatt=? and PO_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                dettaglioPagamento = doc.createElement("DettaglioPagamento");
                if (!rs.getString("PO_Beneficiario").trim().equalsIgnoreCase(""))
                {    
                   e1 = doc.createElement("Beneficiario");
                   e1.appendChild(doc.createTextNode(rs.getString("PO_Beneficiario")));
                   dettaglioPagamento.appendChild(e1);
                }   
                e1 = doc.createElement("ModalitaPagamento");
                // ModalitaPagamento is copied untrimmed, like Beneficiario above.
                e1.appendChild(doc.createTextNode(rs.getString("PO_ModalitaPagam")));
                dettaglioPagamento.appendChild(e1);
                Date dataTermini=null;
                try
                {
                    dataTermini = rs.getDate("PO_DataRifTerm");
                }
                catch (Exception ex)
                {
                    dataTermini = null;
                }
                if (dataTermini != null)
                {    
                   e1 = doc.createElement("DataRiferimentoTerminiPagamento");
                   e1.appendChild(doc.createTextNode(dataTermini.toString()));
                   dettaglioPagamento.appendChild(e1);
                }
                else
                {    
                   if (!rs.getString("PO_DataRifTerm").trim().equalsIgnoreCase(""))
                   {   
                      e1 = doc.createElement("DataRiferimentoTerminiPagamento");
                      e1.appendChild(doc.createTextNode(rs.getString("PO_DataRifTerm")));
                      dettaglioPagamento.appendChild(e1);
                   }    
                }
                // Term days are printed with the column's own scale and omitted when zero.
                if (rs.getBigDecimal("PO_GGTerminiPag").compareTo(BigDecimal.ZERO) != 0)
                {
                   e1 = doc.createElement("GiorniTerminiPagamento");
                   e1.appendChild(doc.createTextNode(rs.getBigDecimal("PO_GGTerminiPag").toString()));
                   dettaglioPagamento.appendChild(e1);
                }    
                Date dataScadenza=null;
                try
                {
                    dataScadenza = rs.getDate("PO_DataScadenza");
                }
                catch (Exception ex)
                {
                    dataScadenza = null;
                }
                if (dataScadenza != null)
                {    
                   e1 = doc.createElement("DataScadenzaPagamento");
                   e1.appendChild(doc.createTextNode(dataScadenza.toString()));
                   dettaglioPagamento.appendChild(e1);
                }
                else
                {    
                   if (!rs.getString("PO_DataScadenza").trim().equalsIgnoreCase(""))
                   {   
                      e1 = doc.createElement("DataScadenzaPagamento");
                      e1.appendChild(doc.createTextNode(rs.getString("PO_DataScadenza")));
                      dettaglioPagamento.appendChild(e1);
                   }    
                 }
                e1 = doc.createElement("ImportoPagamento");
                // The payment amount is required here and is written with two decimals.
                e1.appendChild(doc.createTextNode(rs.getBigDecimal("PO_Importo").setScale(2).toString()));
                dettaglioPagamento.appendChild(e1);
                if (!rs.getString("PO_CodUffPost").trim().equalsIgnoreCase(""))
                {   
                   e1 = doc.createElement("CodUfficioPostale");
                   e1.appendChild(doc.createTextNode(rs.getString("PO_CodUffPost").trim()));
                   dettaglioPagamento.appendChild(e1);
                }    
                if (!rs.getString("PO_CognomeQuiet").trim().equalsIgnoreCase(""))
                {   
                   e1 = doc.createElement("CognomeQuietanzante");
                   e1.appendChild(doc.createTextNode(rs.getString("PO_CognomeQuiet").trim()));
                   dettaglioPagamento.appendChild(e1);
                }    
                if (!rs.getString("PO_NomeQuiet").trim().equalsIgnoreCase(""))
                {   
                   e1 = doc.createElement("NomeQuietanzante");
                   e1.appendChild(doc.createTextNode(rs.getString("PO_NomeQuiet").trim()));
                   dettaglioPagamento.appendChild(e1);
                }    
                if (!rs.getString("PO_CFQuietanza").trim().equalsIgnoreCase(""))
                {   
                   e1 = doc.createElement("CFQuietanzante");
                   e1.appendChild(doc.createTextNode(rs.getString("PO_CFQuietanza").trim()));
                   dettaglioPagamento.appendChild(e1);
                }    
                if (!rs.getString("PO_TitoloQuiet").trim().equalsIgnoreCase(""))
                {   
                   e1 = doc.createElement("TitoloQuietanzante");
                   e1.appendChild(doc.createTextNode(rs.getString("PO_TitoloQuiet").trim()));
                   dettaglioPagamento.appendChild(e1);
                }    
                if (!rs.getString("PO_IstFinanz").trim().equalsIgnoreCase(""))
                {   
                   e1 = doc.createElement("IstitutoFinanziario");
                   e1.appendChild(doc.createTextNode(rs.getString("PO_IstFinanz").trim()));
                   dettaglioPagamento.appendChild(e1);
                }    
                if (!rs.getString("PO_Iban").trim().equalsIgnoreCase(""))
                {
                   e1 = doc.createElement("IBAN");
                   e1.appendChild(doc.createTextNode(rs.getString("PO_Iban").trim()));
                   dettaglioPagamento.appendChild(e1);
                }    
                // ABI and CAB are numeric columns padded to five digits, so 3069 becomes 03069;
                // zero means absent.
                if (rs.getBigDecimal("PO_Abi").compareTo(BigDecimal.ZERO) != 0)
                {
                   e1 = doc.createElement("ABI");
                   e1.appendChild(doc.createTextNode(String.format("%05d", rs.getInt("PO_Abi"))));
                   dettaglioPagamento.appendChild(e1);
                }    
                if (rs.getBigDecimal("PO_Cab").compareTo(BigDecimal.ZERO) != 0)
                {
                   e1 = doc.createElement("CAB");
                   e1.appendChild(doc.createTextNode(String.format("%05d", rs.getInt("PO_Cab"))));
                   dettaglioPagamento.appendChild(e1);
                }    
                if (!rs.getString("PO_Bic").trim().equalsIgnoreCase(""))
                {
                   e1 = doc.createElement("BIC");
                   e1.appendChild(doc.createTextNode(rs.getString("PO_Bic").trim()));
                   dettaglioPagamento.appendChild(e1);
                }    
                if (rs.getBigDecimal("PO_ScPagAntic").compareTo(BigDecimal.ZERO) != 0)
                {
                   e1 = doc.createElement("ScontoPagamentoAnticipato");
                   e1.appendChild(doc.createTextNode(rs.getBigDecimal("PO_ScPagAntic").setScale(2).toString()));
                   dettaglioPagamento.appendChild(e1);
                }    
                Date dataLimite = null;
                try
                {
                    dataLimite = rs.getDate("PO_DtLimAntiC");
                }
                catch (Exception ex)
                {
                    dataLimite = null;
                }
                if (dataLimite!= null)
                {    
                   e1 = doc.createElement("DataLimitePagamentoAnticipato");
                   e1.appendChild(doc.createTextNode(dataLimite.toString()));
                   dettaglioPagamento.appendChild(e1);
                }
                else
                {    
                   if (!rs.getString("PO_DtLimAntiC").trim().equalsIgnoreCase(""))
                   {  
                      e1 = doc.createElement("DataLimitePagamentoAnticipato");
                      e1.appendChild(doc.createTextNode(rs.getString("PO_DtLimAntiC")));
                      dettaglioPagamento.appendChild(e1);
                   }    
                }
                if (rs.getBigDecimal("PO_PenalitaPagam").compareTo(BigDecimal.ZERO) != 0)
                {
                   e1 = doc.createElement("PenalitaPagamentiRitardati");
                   e1.appendChild(doc.createTextNode(rs.getBigDecimal("PO_PenalitaPagam").setScale(2).toString()));
                   dettaglioPagamento.appendChild(e1);
                }    
                Date dataPenale = null;
                try
                {
                    dataPenale = rs.getDate("PO_DataDecorrP");
                }
                catch (Exception ex)
                {
                    dataPenale = null;
                }
                if (dataPenale != null)
                {    
                   e1 = doc.createElement("DataDecorrenzaPenale");
                   e1.appendChild(doc.createTextNode(dataPenale.toString()));
                   dettaglioPagamento.appendChild(e1);
                }
                else
                {   
                   if (!rs.getString("PO_DataDecorrP").trim().equalsIgnoreCase(""))
                   {  
                     e1 = doc.createElement("DataDecorrenzaPenale");
                     e1.appendChild(doc.createTextNode(rs.getString("PO_DataDecorrP")));
                     dettaglioPagamento.appendChild(e1);
                   }    
                }
                if (!rs.getString("PO_CodicePagam").trim().equalsIgnoreCase(""))
                {   
                  e1 = doc.createElement("CodicePagamento");
                  e1.appendChild(doc.createTextNode(rs.getString("PO_CodicePagam").trim()));
                  dettaglioPagamento.appendChild(e1);
                }    
                // The finished detail goes under the DatiPagamento passed in, after all its
                // optional children.
                datiPagamento.appendChild(dettaglioPagamento);
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Serializes the field doc to a file built from the directory, transmitter country and code,
     * an underscore and the last five characters of _Progressivo. With directory C:\out\, country
     * IT, code 123 and number 0100000042 the file is C:\out\IT123_00042.xml. The number needs at
     * least five characters for the substring.
     */
    private void scrivi()
    {
        try
        {
            String nomeFile = _Percorso.trim() + _IdPaese.trim() + _IdCodice.trim() + "_" + _Progressivo.trim().substring(_Progressivo.trim().length() - 5) + ".xml";
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A transformer created without a stylesheet copies the DOM as it is, including the
            // stylesheet processing instruction placed before the root.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(nomeFile));
            transformer.transform(source, result);
            System.out.println("File saved on " + nomeFile.trim());
        }
        catch (TransformerException tfe)
        {
            tfe.printStackTrace();
            // The rows of a file that could not be written go back to pending.
            try
            {
                // The rows creaFattura flagged 'X' with this send number return to 'D', so the
                // next run selects them again; rows from other files keep their state.
                PreparedStatement stmt = fatturaPADB.conn.prepareStatement("update paf0100f set P1_GESTIONE='D' where P1_GESTIONE='X' and P1_PRGINVIO=?");
                stmt.setString(1, _Progressivo.trim());
                stmt.executeUpdate();
                stmt.close();
            }
            catch (SQLException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Prepares a query and binds the header key to the first placeholder and the body key to the
     * second; callers with a third placeholder bind it themselves, and the caller closes the
     * statement.
     */
    private PreparedStatement preparaQuery(String query, String IDPaf, String IDPafB) throws SQLException
    {
        PreparedStatement stmt = fatturaPADB.conn.prepareStatement(query);
        stmt.setString(1, IDPaf);
        stmt.setString(2, IDPafB);
        return stmt;
    }

    /**
     * Draws the next send number from the counter table. The stored counter is incremented and
     * written back as ten zero-padded digits, and an empty table gets 0000000001. With PJNINV
     * 0000000041 and _Lib ending in 01, the counter becomes 0000000042 and _Progressivo becomes
     * 0100000042.
     */
    public void getProgressivo()
    {
        try
        {
            int progressivo = 1;
            String progressivoS = "";
            boolean trovato = false;
            Statement stmt = fatturaPADB.conn.createStatement();
            String query = "select * from panum00f";
            ResultSet rs = stmt.executeQuery(query);
            // Only the first counter row is read; a non-numeric PJNINV makes parseInt throw, which
            // the catch at the end prints, leaving _Progressivo unchanged.
            if (rs.next())
            {
                progressivo = Integer.parseInt(rs.getString("PJNINV").trim());
                progressivo++;
                trovato = true;
            }
            rs.close();
            stmt.close();
            // %010d gives exactly ten digits for counters below ten billion, which the
            // eight-character slice below relies on.
            progressivoS = String.format("%010d", progressivo);
            Statement stmt1 = fatturaPADB.conn.createStatement();
            if (trovato)
            {
                query = "update panum00f set PJNINV='" + progressivoS + "' ";
                stmt1.executeUpdate(query);
            }
            else
            {
                query = "insert into panum00f(PJNINV,PJCPER,PJFILL) VALUES('0000000001',' ', ' ') ";
                stmt1.executeUpdate(query);
            }
            stmt1.close();
            // With a library string shorter than two characters _Progressivo keeps its previous
            // value, although the counter has already been advanced.
            if (_Lib.trim().length() > 1)
            {
                // Two library characters plus the last eight counter digits give a ten-character
                // number, long enough for scrivi's five-character suffix.
                _Progressivo = _Lib.trim().substring(_Lib.trim().length() - 2) + progressivoS.substring(progressivoS.length() - 8);
            }
            System.out.println("progressivo calcolato:"+progressivo+" "+_Progressivo+" "+progressivoS.substring(8));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Appends one Allegati per PAF2600F row, embedding the file whose path is stored in
     * PP_ATTACHMENT as Base64 text.
     */
    private void scriviAllegati(Element fatturaElettronicaBody, String IDPaf, String IDPafB)
    {
        Element allegato = null;
        Element e1 = null;
        try
        {
            String query = "select * from PAF2600F where PP_KeyHeaderFatt=? and PP_KeyBodyFatt=? ";
            PreparedStatement stmt = preparaQuery(query, IDPaf, IDPafB);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
               allegato = doc.createElement("Allegati");
               e1 = doc.createElement("NomeAttachment");
               e1.appendChild(doc.createTextNode(rs.getString("PP_NOMEATTACHMENT").trim()));
               allegato.appendChild(e1);
               // Compression, format and description are optional; the attachment name is always
               // written.
               if (!rs.getString("PP_COMPRESSIONE").trim().equalsIgnoreCase(""))
               {
                   e1 = doc.createElement("AlgoritmoCompressione");
                   e1.appendChild(doc.createTextNode(rs.getString("PP_COMPRESSIONE").trim()));
                   allegato.appendChild(e1);
               }    
               if (!rs.getString("PP_FMTATTACHMENT").trim().equalsIgnoreCase(""))
               {
                   e1 = doc.createElement("FormatoAttachment");
                   e1.appendChild(doc.createTextNode(rs.getString("PP_FMTATTACHMENT").trim()));
                   allegato.appendChild(e1);
               }    
               if (!rs.getString("PP_DESCATTACHMENT").trim().equalsIgnoreCase(""))
               {
                   e1 = doc.createElement("DescrizioneAttachment");
                   e1.appendChild(doc.createTextNode(rs.getString("PP_DESCATTACHMENT").trim()));
                   allegato.appendChild(e1);
               }    
               // A file that cannot be read drops only this attachment: allegato is set to null so
               // the element is not appended, and the loop continues with the next row.
               try
               {
                  e1 = doc.createElement("Attachment");
                  String attach = encodeFileToBase64Binary(rs.getString("PP_ATTACHMENT").trim());
                  e1.appendChild(doc.createTextNode(attach));
                  allegato.appendChild(e1);
               }
               catch (Exception ex)
               {
                   ex.printStackTrace();
                   allegato = null;
               }
               if (allegato != null)
               {  
                  fatturaElettronicaBody.appendChild(allegato);
               }    
            }
            rs.close();
            stmt.close();
        }
        catch (SQLException e)
        {
        }
    }

    /**
     * Reads the whole file into memory and returns its Base64 text; the encoded bytes come from
     * the Base64 alphabet and become a String in the platform charset.
     */
    private String encodeFileToBase64Binary(String fileName) throws IOException
    {

        File file = new File(fileName);
        byte[] bytes = loadFile(file);
        byte[] encoded = Base64.encodeBase64(bytes);
        String encodedString = new String(encoded);
        return encodedString;

    }

    /**
     * Reads the file in a loop because a single read may return fewer bytes than asked. The array
     * size is file.length() cast to int, so the file must fit in one array; a file shorter than
     * expected ends with an IOException.
     */
    private static byte[] loadFile(File file) throws IOException
    {
        InputStream is = new FileInputStream(file);

        long length = file.length();
        byte[] bytes = new byte[(int) length];

        int offset = 0;
        int numRead = 0;
        // read returns -1 at end of stream, which stops the loop before the array is full; the
        // check after the loop turns that short read into an error.
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
        {
            offset += numRead;
        }

        if (offset < bytes.length)
        {
            throw new IOException("Could not completely read file " + file.getName());
        }

        is.close();
        return bytes;
    }

    /**
     * Escapes the five XML special characters as entities and replaces the character U+00B0 with a
     * space; every other character is copied. For example a<b & 'c' becomes a&lt;b &amp;
     * &#039;c&#039;.
     */
    public static String forXML(String aText)
    {
        StringBuilder result = new StringBuilder();
        // The iterator yields DONE at the end of the text; an empty string gives DONE at once and
        // returns an empty result.
        StringCharacterIterator iterator = new StringCharacterIterator(aText);
        char character = iterator.current();
        while (character != java.text.CharacterIterator.DONE)
        {
            if (character == '<')
            {
                result.append("&lt;");
            }
            else if (character == '>')
            {
                result.append("&gt;");
            }
            else if (character == '\"')
            {
                result.append("&quot;");
            }
            else if (character == '\'')
            {
                result.append("&#039;");
            }
            else if (character == '&')
            {
                result.append("&amp;");
            } else if (character == '\u00b0')
            {
              result.append(" ");
            }    
            else
            {
                //the char is not a special one
                //add it to the result as is
                result.append(character);
            }
            character = iterator.next();
        }
        return result.toString();
    }

    /**
     * Encodes the text as ISO-8859-1 bytes and decodes those bytes as UTF-8, which restores text
     * whose UTF-8 bytes were read as Latin-1: the two characters Ã and ¨ become è. Null and empty
     * input come back unchanged.
     */
    public static String toUTF8(String isoString){
      String utf8String = isoString;  
      if(isoString != null && !isoString.equals("")){
        try {
            // Characters outside Latin-1 cannot be encoded and turn into question marks, and byte
            // sequences that are not valid UTF-8 decode to replacement characters.
            byte[] stringBytesISO = isoString.getBytes("ISO-8859-1");
          utf8String = new String(stringBytesISO,"UTF-8");
        } catch (UnsupportedEncodingException e) {
          System.out.println("UnsupportedEncodingException is: " + e.getMessage());
        }
      }
      return utf8String;
    }
 
    /**
     * Runs one export with no key filters, header-only grouping and no send number, so
     * getProgressivo draws a new number for each file; the fifth argument goes to the database
     * helper and the sixth is the output directory.
     */
    public static void main(String[] argv)
    {
        new AltaNor("", "", "", "", "C:\\APPO\\CAMPO\\PAF00001.db", "C:\\APPO\\CAMPO\\");
     }

}
