/*
 * Static helpers for case-insensitive comparison, JSON checks, whole-file text reads and writes,
 * and time differences. The JSON writers split the serialized object at commas to put each entry
 * on its own line, and appending reads the whole file and rewrites it.
 */
package utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.Temporal;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    public static boolean compareText(String testo1, String testo2) {
        return testo1.compareToIgnoreCase(testo2) == 0;
    }
    /**
     * Needs braces at both ends before parsing, so arrays or padded text return false.
     */
    public static boolean checkJSON(String input) {
        if (input.startsWith("{") && input.endsWith("}")) {
            try {
                new JSONObject(input);
            } catch (JSONException ex) {
                return false;
            }
        }
        else return false;
        return true;
    }

    /**
     * Every line gets a trailing "\n"; a missing file prints a trace and yields an empty string.
     */
    public static String leggiFile(String file) throws IOException {
        StringBuffer buf = new StringBuffer();
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(file));

            String riga;
            while ((riga = input.readLine()) != null){
                buf.append(riga).append("\n");
            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return buf.toString();
    }
    /**
     * Overwrites the file, writing each "\n"-separated piece followed by the platform line
     * separator.
     */
    public static synchronized void scriviFile(String line, String file) throws IOException {
        // Creo un oggetto bufferedwriter che mi aiuta a scrivere su file di testo
	    BufferedWriter output = new BufferedWriter(new FileWriter(file));

        // Scrivo il testo riga per riga
        String[] righe = line.split("\n");
        for (String riga : righe) {
            output.write(riga);
            output.newLine();
        }
        output.close();
    }
    public static synchronized void scriviFile(JSONObject line, String file) throws IOException {
        Helper.scriviFile(convertiJSON(line), file);
    }

    /**
     * Splits at every comma outside string values; {"a":1,"b":2} becomes {"a":1, then a line
     * break, then "b":2}.
     */
    private static String convertiJSON(JSONObject line) throws IOException {
        String[] parti = line.toString().split(",(?=[^\"\\\\]*(?:\"(?:[^\"\\\\]|\\\\.)*\"[^\"\\\\]*)*$)");
        StringBuffer buf = new StringBuffer();
        int i = 1;
        for (String parte : parti) {
            if (parti.length != i) {
                buf.append(parte).append(",\n");
                i++;
            } else {
                buf.append(parte);
            }
        }
        return buf.toString();
    }

    /**
     * Read content already ends in "\n", so the extra "\n" leaves an empty line before the
     * appended text; empty or blank files get just the new text.
     */
    public static synchronized void appendiFile(String line, String file) throws IOException {
        String contenuto = leggiFile(file);
        StringBuffer buf = new StringBuffer();

        if (contenuto != null && !contenuto.trim().equals("")) {
            buf.append(contenuto).append("\n");
        }
        buf.append(line);
        scriviFile(buf.toString(), file);
    }
    public static void appendiFile(JSONObject line, String file, boolean format) throws IOException {
        String contenuto = (format) ? convertiJSON(line) : line.toString(); 
        appendiFile(contenuto, file);
    }
    public static void appendiFile(JSONObject line, String file) throws IOException {
        appendiFile(line, file, true);
    }
    /**
     * Whole seconds from bef to aft, negative when aft comes first.
     */
    public static long timeDifference(Temporal bef, Temporal aft) {
        return Duration.between(bef, aft).getSeconds();
    }
}
