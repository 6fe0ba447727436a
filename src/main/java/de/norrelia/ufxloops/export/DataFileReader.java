package de.norrelia.ufxloops.export;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads Data File containing headers and values.
 */
public final class DataFileReader {
    /**
     * File Path.
     */
    private String path;
    /**
     * Separator.
     */
    private char separator;
    /**
     * Escape Character.
     */
    private char escape;
    /**
     * Comment Character.
     */
    private char commentChar;
    /**
     * a one character Comment Line.
     */
    private String commentLine;
    /**
     * Reader.
     */
    private BufferedReader reader;
    /**
     * List of Column Headers.
     */
    List<String> headers;
    /**
     * Data Values.
     */
    private List<String> values;
    /**
     * Values mapped to Header Names.
     */
    private Properties properties;
    /**
     * current Line.
     */
    private int lineNo;
    /**
     * current Record. array of column values.
     */
    private String[] row;

    /**
     * Constructor.
     * @param filePath File Path.
     * @throws IOException in case of IO Error.
     */
    public DataFileReader(String filePath) throws IOException {
        // The private constructor reads the header line before this runs, so path is set only
        // after the header was read.
        this(new FileReader(filePath));
        path = filePath;
    }

    /**
     * Konstruktor.
     * @param reader Reader
     * @throws IOException IO Fehler.
     */
    private DataFileReader(Reader reader) throws IOException {
        this.reader = new BufferedReader(reader);
        separator = ';';
        escape = '\\';
        commentChar = '#';
        // readLine starts from this one-character comment line, so its skip loop always reads at
        // least one line.
        commentLine = new String(new char[] {commentChar});
        lineNo = 0;

        // The header is read at construction. A source with nothing but comments or blank lines
        // fails here with NoHeadersException.
        readHeader();
    }

    /**
     * Gibt Werte zurück, die den einzelnen Spalten-Headern zugeordnet sind.
     * @param header Name des Spalten-Header.
     * @return Spaltenwert der aktuellen Zeile.
     */
    public final String getValue(String header) {
        String result = null;

        // An unknown header name gives null. A known name gives a string, which is empty if the
        // current row is short.
        if (headers.contains(header)) {
            // The header-to-value map is built once per record. nextRecord sets it back to null.
            if (properties == null) {
                properties = new Properties();
                int l = values.size();
                int h = headers.size();

                // Values beyond the header count are dropped, and missing trailing values become
                // empty strings. Example: 4 headers and 2 values give two filled entries and two
                // empty ones.
                if (l >= h) {
                    l = h;
                }

                int i = 0;

                for (; i < l; i++) {
                    Object key = headers.get(i);
                    Object value = values.get(i);
                    properties.put(key, value);
                }

                for (; i < h; i++) {
                    Object key = headers.get(i);
                    Object value = "";
                    properties.put(key, value);
                }
            }

            result = properties.getProperty(header);
        }

        return result;
    }

    /**
     * Beendet das Parsen des Dokumentes.
     */
    public final void close() {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) { /* ignore */ }

        reader = null;
    }

    /**
     * Liest die nächste Zeile des Dokumentes ein. Nach dem Aufruf der Methode
     * kann mit getValue jeweils auf einen Spaltenwert zugegriffen werden.
     * @return true, wenn Daten gelesen wurde, sonst false.
     * @throws IOException on IO Error.
     */
    public final boolean nextRecord() throws IOException {
        boolean result = false;
        // Clears the state of the previous record so that getValue rebuilds the map from the new
        // row.
        properties = null;
        row = null;
        values = null;

        String line = readLine();

        if (line != null) {
            values = parseLine(line);
            result = true;
        }

        return result;
    }

    /**
     * Wandelt eine Daten-Zeile in eine Liste von Werten um.
     * @param line Daten-Zeile.
     * @return Liste von Zeilen-Werten.
     */
    private List<String> parseLine(String line) {
        List<String> result = null;

        if (line == null || line.length() == 0) {
            return null;
        }

        result = new ArrayList<String>();
        int l = line.length();
        StringBuffer buf = new StringBuffer(l);

        for (int i = 0; i < l; i++) {
            char ch = line.charAt(i);

            // The escape character takes the next character literally, so an escaped separator
            // stays inside the value. An escape at the very end of the line is dropped.
            if (ch == escape) {
                i++;

                if (i < l) {
                    buf.append(line.charAt(i));
                }
            } else if (ch == separator) {
                result.add(buf.toString());
                buf = new StringBuffer(l - i);
            } else {
                buf.append(ch);
            }
        }

        // The last field is always added, so n separators give n+1 values. For example, "a;;b"
        // gives a, an empty value and b.
        result.add(buf.toString());

        return result;
    }

    /**
     * Liest Header-Informationen aus dem Dokument.
     * @throws IOException im Fehlerfall. Inkl. {@link NoHeadersException}
     */
    private void readHeader() throws IOException {
        String line = readLine();

        if (line == null) {
            throw new NoHeadersException();
        }

        headers = parseLine(line);

        if (headers == null) {
            throw new NoHeadersException();
        }

        properties = new Properties();

        for (int i = 0; i < headers.size(); i++) {
            String key = (String) headers.get(i);

            // An empty header name is replaced by its column index. For example, an empty name in
            // the second column becomes "1".
            if (key == null || key.length() == 0) {
                key = Integer.toString(i);
                headers.set(i, key);
            }

            properties.setProperty(key, "");
        }
    }

    /**
     * Liest eine Zeile ein (Kommentare sind schon herausgefiltert).
     * @return Daten-Zeile.
     * @throws IOException im Fehlerfall.
     */
    private String readLine() throws IOException {
        String line = null;

        // After close the reader is null, so any further read behaves like end of input.
        if (reader == null) {
            return null;
        }

        line = commentLine;

        // Skips empty lines and lines that start with the comment character, and returns null at
        // end of input. lineNo counts every physical line read, including the skipped ones.
        while (line != null && (line.length() == 0 || line.charAt(0) == commentChar)) {
            line = reader.readLine();
            lineNo++;
        }

        return line;
    }
}
