/*
 * Tests AltaNor end to end by building it the way main would, against a SQLite file whose tables
 * come from the project's schema.sql. Each test fills rows through insert and pending, constructs
 * AltaNor with selection keys, a library path and an output folder, then checks the XML files
 * written, their names and the paf0100f and panum00f columns afterward. setUp points user.home at
 * the temporary directory and writes config.properties there before any AltaNor is built, so the
 * constructor reads these test settings. tearDown closes the test's connection and restores
 * user.home. The remaining helpers read files back, list the output folder, flatten query results
 * into one string, and count or order tags in the XML.
 */
package altanor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs AltaNor as main does, on a SQLite database made from the project's schema.sql, with the
 * settings file in a temporary user.home.
 */
class AltaNorTest
{
    /**
     * Expected names of the first two files for the default transmitter; the suffix is the last
     * five characters of the sending number, so AB00000001 gives 00001, just as ZZ00000777 gives
     * 00777 further down.
     */
    static final String FILE1 = "IT01234567890_00001.xml";
    static final String FILE2 = "IT01234567890_00002.xml";

    /**
     * JUnit makes a fresh directory for each test; it serves as user.home, holds the database file
     * and is the parent of the output folder.
     */
    @TempDir
    Path dir;
    /**
     * Output folder, created empty in setUp and passed to AltaNor as a string ending in a slash.
     */
    Path out;
    /**
     * Path of the SQLite file named pafAB, passed to AltaNor as the library; its last two
     * characters lead the sending numbers, so AB00000001 here and XY00000001 for LIBXY.
     */
    String lib;
    /**
     * The test's own connection, used only to seed rows and read results; AltaNor opens its own
     * from the settings file.
     */
    Connection db;
    /**
     * user.home before the override, kept so tearDown can restore the JVM-wide property for later
     * tests.
     */
    String userHome;

    @BeforeEach
    void setUp() throws Exception
    {
        // The property must be saved before it is replaced, because System properties are shared
        // by every test in the JVM.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
        // Default settings for the sqllite branch, written before any AltaNor is built; the as400
        // test later overwrites this file.
        settings("dbserver=sqllite\nclassForName=org.sqlite.JDBC\nconnectionString=jdbc:sqlite\n");
        out = Files.createDirectory(dir.resolve("out"));
        lib = dir.resolve("pafAB").toString();
        // Connecting creates the SQLite file at lib if it does not exist yet.
        db = DriverManager.getConnection("jdbc:sqlite:" + lib);
        // schema.sql is resolved against the working directory, the project root under the build
        // tool. Whole-line -- comments are stripped in multiline mode and the rest is split on
        // semicolons, so statements must not hold a semicolon inside a literal; the blank piece
        // after the last semicolon is skipped.
        for (String sql : Files.readString(Path.of("schema.sql")).replaceAll("(?m)^--.*$", "").split(";"))
            if (!sql.isBlank())
                db.createStatement().execute(sql);
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // Closed before user.home is restored so the database file is released at the end of each
        // test.
        db.close();
        System.setProperty("user.home", userHome);
    }

    void settings(String text) throws Exception
    {
        // Mirrors the folder AltaNor reads under user.home; createDirectories does nothing when it
        // already exists, so a second call simply replaces the file's text.
        Path folder = Files.createDirectories(dir.resolve("SoftwareSirio").resolve("SiaggPA"));
        Files.writeString(folder.resolve("config.properties"), text);
    }

    /** insert(table, column, value, column, value, ...) */
    void insert(String table, Object... pairs) throws Exception
    {
        // Even positions of pairs are column names and odd positions their values; one ? is added
        // per column.
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
        {
            cols.append(i == 0 ? "" : ",").append(pairs[i]);
            marks.append(i == 0 ? "?" : ",?");
        }
        // Table and column names are joined into the SQL text, while values are bound as
        // parameters.
        try (PreparedStatement ps = db.prepareStatement("insert into " + table + "(" + cols + ") values(" + marks + ")"))
        {
            // i / 2 + 1 maps the value at index 1 to parameter 1, index 3 to 2, index 5 to 3.
            for (int i = 1; i < pairs.length; i += 2)
                ps.setObject(i / 2 + 1, pairs[i]);
            ps.executeUpdate();
        }
    }

    /** A pending paf0100f row of the transmitter IT01234567890. */
    void pending(String header, String body, Object... more) throws Exception
    {
        // Defaults make a row that AltaNor treats as pending: Gestione D, format FPA12,
        // transmitter IT01234567890. put on the LinkedHashMap replaces a default in place, so
        // extra pairs such as P1_Gestione X or P1_TrasmittCod override rather than duplicate a
        // column.
        Map<Object, Object> row = new LinkedHashMap<>(Map.of("P1_KeyHeaderFatt", header, "P1_KeyBodyFatt", body,
                "P1_Gestione", "D", "P1_FMTTRASMISS", "FPA12", "P1_TrasmittPaese", "IT",
                "P1_TrasmittCod", "01234567890", "P1_CodDest", "UFABCD"));
        for (int i = 0; i < more.length; i += 2)
            row.put(more[i], more[i + 1]);
        List<Object> pairs = new ArrayList<>();
        // Flattens the map back into the column, value, column, value form that insert expects.
        row.forEach((column, value) -> pairs.addAll(List.of(column, value)));
        insert("paf0100f", pairs.toArray());
    }

    void export(String header, String body, String raggruppa, String progressivo)
    {
        // The constructor does all the work and returns nothing useful; results are observed only
        // through the files and tables.
        new AltaNor(header, body, raggruppa, progressivo, lib, out + "/");
    }

    /** Exports every pending row and returns the first file. */
    String exportAll() throws Exception
    {
        // Blank header and body keys select every pending row; blank Raggruppa and progressivo
        // leave grouping by header and numbering to panum00f.
        export("", "", "", "");
        return read(FILE1);
    }

    String read(String name) throws Exception
    {
        return Files.readString(out.resolve(name), StandardCharsets.UTF_8);
    }

    List<String> files() throws Exception
    {
        try (Stream<Path> s = Files.list(out))
        {
            // Sorted so that assertions can compare against a fixed list whatever order the file
            // system returns.
            return s.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    String query(String sql) throws Exception
    {
        // Rows are joined with ; and columns with |, so rows (H1,B1,X) and (H1,B2,X) give
        // H1|B1|X;H1|B2|X; no rows give an empty string, and a SQL null appears as the text null.
        StringBuilder result = new StringBuilder();
        try (ResultSet rs = db.createStatement().executeQuery(sql))
        {
            while (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    result.append(i == 1 && result.length() > 0 ? ";" : i == 1 ? "" : "|").append(rs.getString(i));
        }
        return result.toString();
    }

    static int count(String xml, String tag)
    {
        // Counts exact opening tags without attributes: splitting with limit -1 keeps trailing
        // empty pieces, so "<a>x<a>" yields three pieces and a count of 2, even when the tag ends
        // the text.
        return xml.split("<" + tag + ">", -1).length - 1;
    }

    /** Each tag opens after the one before it. */
    static void assertInOrder(String xml, String... tags)
    {
        // Each entry is wrapped as <entry>, so an entry like CAP>00123</CAP matches
        // <CAP>00123</CAP> with its content. The search for each entry starts where the previous
        // one was found.
        int at = 0;
        for (String tag : tags)
        {
            int next = xml.indexOf("<" + tag + ">", at);
            assertTrue(next >= 0, tag + " missing or out of order");
            at = next;
        }
    }

    // Every pending row is exported, the bodies of one header in one file, and marked X.
    @Test
    void exportsPendingRowsAndMarksThem() throws Exception
    {
        // Two bodies of H1 share a file; H2 has another transmitter code and so gets its own file
        // and the next number; H3 is already X and must be left alone.
        pending("H1", "B1");
        pending("H1", "B2");
        pending("H2", "B1", "P1_TrasmittCod", "09876543210");
        pending("H3", "B1", "P1_Gestione", "X", "P1_PRGINVIO", "old");
        String xml = exportAll();
        // File names carry the transmitter code of their rows, here 09876543210 for H2.
        assertEquals(List.of(FILE1, "IT09876543210_00002.xml"), files());
        assertEquals(2, count(xml, "FatturaElettronicaBody"));
        assertEquals(1, count(read("IT09876543210_00002.xml"), "FatturaElettronicaBody"));
        // ProgressivoInvio must come directly before FormatoTrasmissione.
        assertTrue(xml.contains("<ProgressivoInvio>AB00000001</ProgressivoInvio><FormatoTrasmissione>FPA12"));
        // Exported rows are marked X and store the number of the file they went into, while H3
        // keeps old.
        assertEquals("H1|B1|X|AB00000001;H1|B2|X|AB00000001;H2|B1|X|AB00000002;H3|B1|X|old",
                query("select P1_KeyHeaderFatt, P1_KeyBodyFatt, P1_Gestione, P1_PRGINVIO from paf0100f order by 1, 2"));
    }

    @Test
    void rowsOfAFileThatCannotBeWrittenStayPending() throws Exception
    {
        pending("H1", "B1");
        // The output folder does not exist, so writing fails; the constructor must return without
        // throwing for the check to run, and the row must stay D.
        new AltaNor("", "", "", "", lib, dir.resolve("missing") + "/");
        assertEquals("D", query("select P1_Gestione from paf0100f"));
    }

    // Non-blank keys select, and a non-blank Raggruppa gives one file per header+body pair.
    @Test
    void exportsChosenRowsOneFilePerPairWhenGrouped() throws Exception
    {
        pending("H1", "B1");
        pending("H1", "B2");
        pending("H2", "B1");
        // Header key H1 with Raggruppa S gives FILE1 and FILE2, one body each, while H2 is not
        // selected and stays D.
        export("H1", "", "S", "");
        assertEquals(List.of(FILE1, FILE2), files());
        assertEquals(1, count(read(FILE1), "FatturaElettronicaBody"));
        assertEquals("H1|B1|X;H1|B2|X;H2|B1|D", query("select P1_KeyHeaderFatt, P1_KeyBodyFatt, P1_Gestione from paf0100f order by 1, 2"));
    }

    // An empty panum00f starts at 1 and gets a row, the next number counts on, lib's last two
    // characters lead.
    @Test
    void drawsSendingNumbersFromPanum() throws Exception
    {
        // An empty panum00f gets a row holding 0000000001 after the first export; the second
        // export raises it to 2 and prints it as AB plus eight digits.
        pending("H1", "B1");
        export("", "", "", "");
        assertEquals("0000000001", query("select PJNINV from panum00f"));
        pending("H2", "B1");
        export("", "", "", "");
        assertEquals("0000000002", query("select PJNINV from panum00f"));
        assertTrue(read(FILE2).contains("<ProgressivoInvio>AB00000002<"));
    }

    @Test
    void reusesTheCallersNumberOnlyWithABodyKey() throws Exception
    {
        pending("H1", "B1");
        pending("H2", "B1");
        // Both keys and a progressivo are given, so that number names the file and is stored on
        // the row, and panum00f stays empty.
        export("H1", "B1", "", "ZZ00000777");
        assertEquals(List.of("IT01234567890_00777.xml"), files());
        assertEquals("", query("select PJNINV from panum00f"));
        assertEquals("ZZ00000777", query("select P1_PRGINVIO from paf0100f where P1_KeyHeaderFatt='H1'"));
        // With only a header key the caller's number is ignored and a fresh one is drawn, so the
        // file is FILE1 and panum00f holds 1.
        export("H2", "", "", "ZZ00000777");
        assertTrue(files().contains(FILE1));
        assertEquals("0000000001", query("select PJNINV from panum00f"));
    }

    // A stored progressivo longer than five characters deletes the earlier file; a short
    // one deletes nothing.
    @Test
    void resendDeletesTheEarlierFile() throws Exception
    {
        // AB00000777 is longer than five characters, so its earlier file _00777 is deleted; 00778
        // has exactly five and its file survives.
        pending("H1", "B1", "P1_PRGINVIO", "AB00000777");
        pending("H2", "B1", "P1_PRGINVIO", "00778");
        Files.writeString(out.resolve("IT01234567890_00777.xml"), "old");
        Files.writeString(out.resolve("IT01234567890_00778.xml"), "old");
        export("", "", "", "");
        assertEquals(List.of(FILE1, FILE2, "IT01234567890_00778.xml"), files());
    }

    // Every header and body section from its table, in schema order.
    @Test
    void writesEverySectionInSchemaOrder() throws Exception
    {
        pending("H1", "B1", "P1_Telefono", "0612345", "P1_Mail", "a@b.it");
        insert("paf0200f", "P2_KeyHeaderFatt", "H1", "P2_KeyBodyFatt", "B1", "P2_FiscIvaPaese", "IT",
                "P2_FiscIvaCod", "01234567890", "P2_AnaDenomin", "Ditta Srl", "P2_RegFiscale", "RF01",
                "P2_SedeInd", "Via Roma", "P2_SedeCap", 123, "P2_SedeComune", "Roma", "P2_SedeNaz", "IT",
                "P2_IscrReaUff", "RM", "P2_IscrReaNum", "12345", "P2_IscrReaCap", "10000.5",
                "P2_IscrReaSLiquid", "LN", "P2_ContattiMail", "c@d.it");
        insert("paf0300f", "P3_KeyHeaderFatt", "H1", "P3_KeyBodyFatt", "B1", "P3_AnaDenomi", "Rappresentante");
        insert("paf0400f", "P4_KeyHeaderFatt", "H1", "P4_KeyBodyFatt", "B1", "P4_CodFisc", "RSSMRA80A01H501U",
                "P4_AnaDenom", "Cliente", "P4_SedeInd", "Via Po", "P4_SedeCap", 10100, "P4_SedeNaz", "IT");
        insert("paf0500f", "P5_KeyHeaderFatt", "H1", "P5_KeyBodyFatt", "B1", "P5_AnaDenomin", "Terzo");
        insert("paf0600f", "P6_KeyHeaderFatt", "H1", "P6_KeyBodyFatt", "B1", "P6_SoggEmitt", "TZ");
        insert("paf0700f", "P7_KeyHeaderFatt", "H1", "P7_KeyBodyFatt", "B1", "P7_TipoDoc", "TD01", "P7_Divisa", "EUR",
                "P7_Data", "2026-01-15", "P7_Numero", "7", "P7_TipoRitenuta", "RT01", "P7_ImportoRit", 20,
                "P7_AliquotaRit", 20, "P7_CausPagam", "A", "P7_NumeroBollo", "SI", "P7_IMPORTOBOLLO", 2);
        insert("paf0800f", "P8_KeyHeaderFatt", "H1", "P8_KeyBodyFatt", "B1", "P8_TipoCassa", "TC22", "P8_AliqCassa", 4,
                "P8_ImContrCassa", 4, "P8_AliqIva", 22);
        insert("paf0900f", "P9_KeyHeaderFatt", "H1", "P9_KeyBodyFatt", "B1", "P9_TipoSconto", "SC", "P9_PercSconto", 5);
        insert("paf2700f", "PQ_KeyHeaderFatt", "H1", "PQ_KeyBodyFatt", "B1", "PQ_ImpTotDoc", "122.5", "PQ_Causale", "Vendita");
        // Each entry is a table and its column prefix: substring(0, 8) takes paf1000f and
        // substring(9) takes P0, skipping the colon.
        for (String table : List.of("paf1000f:P0", "paf1100f:PA", "paf1200f:PB", "paf1300f:PC", "paf1400f:PD"))
            insert(table.substring(0, 8), table.substring(9) + "_KeyHeaderFatt", "H1", table.substring(9) + "_KeyBodyFatt", "B1",
                    table.substring(9) + "_IdDoc", "DOC-" + table.substring(9));
        insert("paf1500f", "PE_KeyHeaderFatt", "H1", "PE_KeyBodyFatt", "B1", "PE_RifFase", 3);
        insert("paf1600f", "PF_KeyHeaderFatt", "H1", "PF_KeyBodyFatt", "B1", "PF_NumdDdt", "D1", "PF_DataDdt", "2026-01-10");
        insert("paf1700f", "PG_KeyHeaderFatt", "H1", "PG_KeyBodyFatt", "B1", "PG_FiscIvaPaese", "IT",
                "PG_FiscIvaCodice", "111", "PG_AnaDenominaz", "Vettore", "PG_NumLicGuida", "L1");
        insert("paf2800f", "PR_KeyHeaderFatt", "H1", "PR_KeyBodyFatt", "B1", "PR_MezzoTrasp", "Camion",
                "PR_DataOraRit", "2026-01-15 10:30:00.000", "PR_DataOraCon", "2026-01-16 09:00:00.000",
                "PR_IndirizzoResa", "Via Resa", "PR_CapResa", 100, "PR_NazioneResa", "IT");
        insert("paf2900f", "PS_KeyHeaderFatt", "H1", "PS_KeyBodyFatt", "B1", "PS_NormaRifer", "Art. 1",
                "PS_NumFattPrinc", "99", "PS_DataFattPrinc", "2026-01-01");
        // The description holds the UTF-8 bytes of è read as Latin-1; the export must show Caffè
        // followed by one space.
        insert("paf1800f", "PI_KeyHeaderFatt", "H1", "PI_KeyBodyFatt", "B1", "PI_NumeroLinea", 1, "PI_Descrizione", "Caff\u00c3\u00a8",
                "PI_Quantita", "1.231", "PI_PrezzoUnit", "12.5", "PI_PrzTotale", "12.5", "PI_AliquotaIva", 22);
        insert("paf1900f", "PY_KeyHeaderFatt", "H1", "PY_KeyBodyFatt", "B1", "PY_Keynlinea", 1, "PY_TipoArticolo", "EAN", "PY_ValoreArticolo", "800");
        insert("paf2000f", "PJ_KeyHeaderFatt", "H1", "PJ_KeyBodyFatt", "B1", "PJ_Keynlinea", 1, "PJ_TipoSconto", "SC", "PJ_ImportoSconto", 1);
        insert("paf2100f", "PK_KeyHeaderFatt", "H1", "PK_KeyBodyFatt", "B1", "PK_Keynlinea", 1, "PK_TipoDato", "NOTA", "PK_RifNumero", 4);
        insert("paf2200f", "PL_KeyHeaderFatt", "H1", "PL_KeyBodyFatt", "B1", "PL_AliquotaIva", 22, "PL_Imponibile", "12.5",
                "PL_Imposta", "2.75", "PL_EsigIva", "I");
        insert("paf2300f", "PM_KeyHeaderFatt", "H1", "PM_KeyBodyFatt", "B1", "PM_Data", "2026-01-02", "PM_TotalePercorso", "1000");
        insert("paf2400f", "PN_KeyHeaderFatt", "H1", "PN_KeyBodyFatt", "B1", "PN_CondPagamento", "TP02");
        insert("paf2500f", "PO_KeyHeaderFatt", "H1", "PO_KeyBodyFatt", "B1", "PO_ModalitaPagam", "MP05", "PO_Importo", "122.5",
                "PO_Iban", "IT60X0542811101000000123456", "PO_Abi", 3069, "PO_DataScadenza", "2026-02-15");
        String xml = exportAll();
        // Besides order, the entries pin formatting: CAP 123 becomes 00123, capital 10000.5
        // becomes 10000.50, Quantita 1.231 becomes 1.24, PrezzoUnitario 12.5 becomes 12.50000 and
        // ABI 3069 becomes 03069.
        assertInOrder(xml, "FatturaElettronicaHeader", "DatiTrasmissione", "ContattiTrasmittente", "Email",
                "CedentePrestatore", "DatiAnagrafici", "Sede", "CAP>00123</CAP", "IscrizioneREA", "CapitaleSociale>10000.50</CapitaleSociale",
                "Contatti", "RappresentanteFiscale", "CessionarioCommittente", "CodiceFiscale", "TerzoIntermediarioOSoggettoEmittente",
                "SoggettoEmittente>TZ</SoggettoEmittente", "FatturaElettronicaBody", "DatiGenerali", "DatiGeneraliDocumento",
                "Data>2026-01-15</Data", "DatiRitenuta", "CausalePagamento>A</CausalePagamento", "DatiBollo", "BolloVirtuale>SI</BolloVirtuale", "DatiCassaPrevidenziale",
                "ScontoMaggiorazione", "Percentuale>5.00</Percentuale", "ImportoTotaleDocumento>122.50</ImportoTotaleDocumento",
                "Causale", "DatiOrdineAcquisto", "IdDocumento>DOC-P0</IdDocumento", "DatiContratto", "DatiConvenzione",
                "DatiRicezione", "DatiFattureCollegate", "DatiSAL", "DatiDDT", "DatiTrasporto", "DatiAnagraficiVettore",
                "NumeroLicenzaGuida", "MezzoTrasporto", "DataOraRitiro", "IndirizzoResa", "CAP>00100</CAP", "DataOraConsegna",
                "FatturaPrincipale", "DatiBeniServizi", "DettaglioLinee", "CodiceArticolo", "Descrizione>Caff\u00e8 </Descrizione",
                "Quantita>1.24</Quantita", "PrezzoUnitario>12.50000</PrezzoUnitario", "ScontoMaggiorazione", "PrezzoTotale",
                "AliquotaIVA>22.00</AliquotaIVA", "AltriDatiGestionali", "RiferimentoNumero>4</RiferimentoNumero", "DatiRiepilogo",
                "Imposta>2.75</Imposta", "DatiVeicoli", "DatiPagamento", "DettaglioPagamento", "ABI>03069</ABI");
        // The space between date and time of the stored timestamp becomes T.
        assertTrue(xml.contains("<DataOraRitiro>2026-01-15T10:30:00.000"));
        // With the FPA12 format NormaDiRiferimento is left out even though paf2900f has it.
        assertFalse(xml.contains("NormaDiRiferimento"));
    }

    @Test
    void leavesOutBlankFieldsAndZeroAmountsAndWritesNamesWithoutDenominazione() throws Exception
    {
        // Rows that exist but hold only keys or zeros must not produce elements, and a name given
        // as Nome plus Cognome is written without Denominazione.
        pending("H1", "B1");
        insert("paf0400f", "P4_KeyHeaderFatt", "H1", "P4_KeyBodyFatt", "B1", "P4_AnaNome", "Mario", "P4_AnaCognome", "Rossi");
        insert("paf2700f", "PQ_KeyHeaderFatt", "H1", "PQ_KeyBodyFatt", "B1");
        insert("paf1800f", "PI_KeyHeaderFatt", "H1", "PI_KeyBodyFatt", "B1", "PI_NumeroLinea", 1, "PI_AliquotaIva", 22);
        insert("paf2800f", "PR_KeyHeaderFatt", "H1", "PR_KeyBodyFatt", "B1");
        String xml = exportAll();
        assertTrue(xml.contains("<Anagrafica><Nome>Mario</Nome><Cognome>Rossi</Cognome></Anagrafica>"));
        // A line with no description still gets a single space, and a zero unit price is still
        // written with five decimals.
        assertTrue(xml.contains("<DettaglioLinee><NumeroLinea>1</NumeroLinea><Descrizione> </Descrizione><PrezzoUnitario>0.00000</PrezzoUnitario>"));
        for (String absent : List.of("IdFiscaleIVA", "CodiceFiscale", "Denominazione", "ContattiTrasmittente", "Quantita",
                "ImportoTotaleDocumento", "Arrotondamento", "Causale", "RappresentanteFiscale", "DatiTrasporto", "Allegati"))
            assertFalse(xml.contains("<" + absent), absent);
    }

    // The SDI10 format writes NumeroBollo and NormaDiRiferimento.
    @Test
    void sdi10WritesNumeroBolloAndNorma() throws Exception
    {
        // SDI10 keeps ImportoBollo as 2, with no decimals, and writes NumeroBollo and
        // NormaDiRiferimento.
        pending("H1", "B1", "P1_FMTTRASMISS", "SDI10");
        insert("paf0700f", "P7_KeyHeaderFatt", "H1", "P7_KeyBodyFatt", "B1", "P7_NumeroBollo", "123", "P7_IMPORTOBOLLO", 2);
        insert("paf2900f", "PS_KeyHeaderFatt", "H1", "PS_KeyBodyFatt", "B1", "PS_NormaRifer", "Art. 1");
        String xml = exportAll();
        assertTrue(xml.contains("<DatiBollo><NumeroBollo>123</NumeroBollo><ImportoBollo>2</ImportoBollo></DatiBollo>"));
        assertTrue(xml.contains("<NormaDiRiferimento>Art. 1</NormaDiRiferimento>"));
    }

    @Test
    void groupsOrderReferencesByDocumentWithLineReferencesFirst() throws Exception
    {
        pending("H1", "B1");
        insert("paf1000f", "P0_KeyHeaderFatt", "H1", "P0_KeyBodyFatt", "B1", "P0_IdDoc", "A", "P0_RifNumlinea", 2);
        insert("paf1000f", "P0_KeyHeaderFatt", "H1", "P0_KeyBodyFatt", "B1", "P0_IdDoc", "B", "P0_DataDoc", "2026-01-05");
        insert("paf1000f", "P0_KeyHeaderFatt", "H1", "P0_KeyBodyFatt", "B1", "P0_IdDoc", "A", "P0_RifNumlinea", 1, "P0_CodCig", "CIG1");
        assertTrue(exportAll().contains("<DatiOrdineAcquisto><RiferimentoNumeroLinea>1</RiferimentoNumeroLinea>"
                + "<RiferimentoNumeroLinea>2</RiferimentoNumeroLinea><IdDocumento>A</IdDocumento><CodiceCIG>CIG1</CodiceCIG>"
                + "</DatiOrdineAcquisto><DatiOrdineAcquisto><IdDocumento>B</IdDocumento><Data>2026-01-05</Data></DatiOrdineAcquisto>"));
    }

    @Test
    void groupsDdtByNumber() throws Exception
    {
        pending("H1", "B1");
        // D2 is inserted first yet D1 comes out first, with its line references ascending.
        insert("paf1600f", "PF_KeyHeaderFatt", "H1", "PF_KeyBodyFatt", "B1", "PF_NumdDdt", "D2");
        insert("paf1600f", "PF_KeyHeaderFatt", "H1", "PF_KeyBodyFatt", "B1", "PF_NumdDdt", "D1", "PF_DataDdt", "2026-01-10", "PF_RifNumlinea", 2);
        insert("paf1600f", "PF_KeyHeaderFatt", "H1", "PF_KeyBodyFatt", "B1", "PF_NumdDdt", "D1", "PF_DataDdt", "2026-01-10", "PF_RifNumlinea", 1);
        assertTrue(exportAll().contains("<DatiDDT><NumeroDDT>D1</NumeroDDT><DataDDT>2026-01-10</DataDDT>"
                + "<RiferimentoNumeroLinea>1</RiferimentoNumeroLinea><RiferimentoNumeroLinea>2</RiferimentoNumeroLinea></DatiDDT>"
                + "<DatiDDT><NumeroDDT>D2</NumeroDDT></DatiDDT>"));
    }

    @Test
    void keysArticleCodesAndLineDiscountsByLineNumber() throws Exception
    {
        pending("H1", "B1");
        for (int line = 1; line <= 2; line++)
            insert("paf1800f", "PI_KeyHeaderFatt", "H1", "PI_KeyBodyFatt", "B1", "PI_NumeroLinea", line, "PI_Descrizione", "L" + line);
        insert("paf1900f", "PY_KeyHeaderFatt", "H1", "PY_KeyBodyFatt", "B1", "PY_Keynlinea", 2, "PY_TipoArticolo", "EAN", "PY_ValoreArticolo", "800");
        insert("paf2000f", "PJ_KeyHeaderFatt", "H1", "PJ_KeyBodyFatt", "B1", "PJ_Keynlinea", 1, "PJ_TipoSconto", "SC", "PJ_PercSconto", 10);
        String xml = exportAll();
        assertTrue(xml.contains("<NumeroLinea>1</NumeroLinea><Descrizione>L1 </Descrizione><PrezzoUnitario>0.00000</PrezzoUnitario>"
                + "<ScontoMaggiorazione><Tipo>SC</Tipo><Percentuale>10.00</Percentuale></ScontoMaggiorazione><PrezzoTotale>"));
        assertTrue(xml.contains("<NumeroLinea>2</NumeroLinea><CodiceArticolo><CodiceTipo>EAN</CodiceTipo><CodiceValore>800</CodiceValore>"
                + "</CodiceArticolo><Descrizione>L2 </Descrizione><PrezzoUnitario>0.00000</PrezzoUnitario><PrezzoTotale>"));
    }

    @Test
    void carrierAloneMakesDatiTrasporto() throws Exception
    {
        // Only body B1 has a carrier row, so DatiTrasporto must appear once in the shared file and
        // contain nothing but the carrier.
        pending("H1", "B1");
        pending("H1", "B2");
        insert("paf1700f", "PG_KeyHeaderFatt", "H1", "PG_KeyBodyFatt", "B1", "PG_FiscIvaPaese", "IT", "PG_FiscIvaCodice", "111",
                "PG_AnaNome", "Mario", "PG_AnaCognome", "Rossi");
        String xml = exportAll();
        assertTrue(xml.contains("<DatiTrasporto><DatiAnagraficiVettore><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>111</IdCodice>"
                + "</IdFiscaleIVA><Anagrafica><Nome>Mario</Nome><Cognome>Rossi</Cognome></Anagrafica></DatiAnagraficiVettore></DatiTrasporto>"));
        assertEquals(1, count(xml, "DatiTrasporto"));
    }

    // The named file is embedded as Base64; an unreadable one drops only its own entry.
    @Test
    void embedsAttachmentsAndDropsUnreadableOnes() throws Exception
    {
        pending("H1", "B1");
        // The bytes include 0 and 255 so that the Base64 round trip checks binary content, not
        // only text.
        byte[] bytes = {0, 1, 2, (byte) 255, 'p', 'd', 'f'};
        Path file = Files.write(dir.resolve("a.pdf"), bytes);
        insert("paf2600f", "PP_KeyHeaderFatt", "H1", "PP_KeyBodyFatt", "B1", "PP_NOMEATTACHMENT", "missing.pdf",
                "PP_ATTACHMENT", dir.resolve("missing.pdf").toString());
        insert("paf2600f", "PP_KeyHeaderFatt", "H1", "PP_KeyBodyFatt", "B1", "PP_NOMEATTACHMENT", "a.pdf",
                "PP_FMTATTACHMENT", "PDF", "PP_ATTACHMENT", file.toString());
        String xml = exportAll();
        assertEquals(1, count(xml, "Allegati"));
        Matcher m = Pattern.compile("<Allegati><NomeAttachment>a.pdf</NomeAttachment><FormatoAttachment>PDF</FormatoAttachment>"
                + "<Attachment>([^<]*)</Attachment></Allegati>").matcher(xml);
        assertTrue(m.find());
        assertArrayEquals(bytes, Base64.getDecoder().decode(m.group(1)));
        // The unreadable attachment does not stop the row from being marked X.
        assertEquals("X", query("select P1_Gestione from paf0100f"));
    }

    // The as400 and the other-dbserver branches, each given a SQLite URL; as400 hands every
    // key of the file to the driver (here journal_mode).
    @Test
    void connectsThroughTheAs400AndUserPasswordSettings() throws Exception
    {
        pending("H1", "B1");
        // The connectionString already holds the database path, and the extra journal_mode key
        // reaches the SQLite driver, which stores WAL mode in the file.
        settings("dbserver=as400\nclassForName=org.sqlite.JDBC\nconnectionString=jdbc:sqlite:" + lib + "\njournal_mode=WAL\n");
        new AltaNor("", "", "", "", "LIBXY", out + "/");
        db.close();
        // A fresh connection reads the journal mode now stored in the file.
        db = DriverManager.getConnection("jdbc:sqlite:" + lib);
        assertEquals("wal", query("pragma journal_mode"));
        pending("H2", "B1");
        settings("dbserver=other\nclassForName=org.sqlite.JDBC\nconnectionString=jdbc:sqlite:" + lib + "\nuser=u\npassword=p\n");
        new AltaNor("", "", "", "", "LIBXY", out + "/");
        // LIBXY gives the prefix XY for both exports, so two different dbserver branches share one
        // numbering in panum00f.
        assertEquals("XY00000001;XY00000002", query("select P1_PRGINVIO from paf0100f order by 1"));
        // Without a settings file AltaNor must write nothing, so H3 stays D.
        Files.delete(dir.resolve("SoftwareSirio").resolve("SiaggPA").resolve("config.properties"));
        pending("H3", "B1");
        new AltaNor("", "", "", "", "LIBXY", out + "/");
        assertEquals("D", query("select P1_Gestione from paf0100f where P1_KeyHeaderFatt='H3'"));
    }

    @Test
    void forXmlEscapesSpecialCharacters()
    {
        // The five XML special characters become entities, and the degree sign comes out as a
        // space.
        assertEquals("&lt;a&gt; &quot;b&quot; &#039;c&#039; &amp;d 90 ", AltaNor.forXML("<a> \"b\" 'c' &d 90\u00b0"));
    }

    @Test
    void toUtf8RereadsLatin1BytesAsUtf8()
    {
        // UTF-8 bytes that were decoded as Latin-1 are turned back into é; an empty string comes
        // back empty and null comes back null.
        assertEquals("perch\u00e9", AltaNor.toUTF8("perch\u00c3\u00a9"));
        assertEquals("", AltaNor.toUTF8(""));
        assertNull(AltaNor.toUTF8(null));
    }
}
