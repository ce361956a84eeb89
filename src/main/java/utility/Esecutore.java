/*
 * Replays light scenarios stored as files of JSON lines on a background thread, while the alarm
 * flag read from Automa is set. Each pass takes the scenario named in the config file or a random
 * one from the database folder, and reads each non-blank line as an object with "tempo", "luce"
 * and "cmd". It sleeps until that time of day, then publishes the command over MQTT through
 * Scenari. The chosen scenario is saved to a JSON config and announced on an automatic-activation
 * topic. A UserChangeSync built around this instance signals user changes that pause or end
 * playback, and the flags below carry state between passes and the public getters.
 */
package utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

public class Esecutore extends Thread {
    
    private final Scenari scenari;
    private final Automa automa;

    /**
     * Folder scanned by updateAvailableScenari; only entries whose path ends in ".json" count as
     * scenarios.
     */
    final String DB_FOLDER = Scenari.RES_FOLDER + "db-scenari/";

    /**
     * File being played; getScenarioAttivo also reports no scenario once isDonePublishing is set.
     */
    private File scenarioAttivo = null;

    /**
     * Every file passed to setScenarioAttivo is recorded here, and randomFileScenari skips
     * recorded files when several are available.
     */
    private final ArrayList<File> filesRead = new ArrayList<>();

    /**
     * True when the current scenario has finished or nothing should play; a false value lets the
     * loop pick or replay a scenario.
     */
    private volatile boolean isDonePublishing = false;
    /**
     * Counts finished playback passes; compared with filesNum, the number of scenario files last
     * counted by randomFileScenari.
     */
    private int retryNum = 0;
    private int filesNum = 0;
    private ArrayList<File> allScenariFiles;
    private UserChangeSync ucs;
    /**
     * Gates the whole body of the playback loop; changed through setLoopCondition and
     * releaseUserChoice.
     */
    private volatile boolean shouldFindNewScenario = true;

    private final String ESEC_CONF = Scenari.CONF_FOLDER + "esecutore.json";
    /**
     * Set by setup for a "none" config and cleared by randomFileScenari and releaseUserChoice; it
     * decides announcements and the done flag after a pass.
     */
    volatile boolean chosenByUser = false;

    public Esecutore(Automa automa, Scenari scenari) throws IOException, JSONException {
        this.automa = automa;
        this.scenari = scenari;
        // The sync object gets this instance so user changes can call back into the executor.
        ucs = new UserChangeSync(this);
    }
    public UserChangeSync getUCS() {
        return this.ucs;
    }

    /**
     * Reads the persisted choice: "none" marks publishing done so no random pick happens; any
     * other name is resolved by substring match, and an unmatched name yields a null file.
     */
    private void setup() throws IOException, JSONException, MqttException {
        JSONObject config = new JSONObject(Helper.leggiFile(ESEC_CONF));
        String scenario = config.getString("scenario-attivo");
        if (scenario.equals("none")) {
            this.scenarioAttivo = null;
            chosenByUser = true;
            isDonePublishing = true;
        } else {
            this.setScenarioAttivo(getScenarioFile(scenario));
        }
    }

    @Override
    public void run() {
        try {
            // Must run before the loop so the flags and active file reflect the saved config.
            setup();
            FileReader fileInput;
            BufferedReader scenarioInput;
            while (true) {
                if (automa.getAntifurto()) {
                    LocalTime last = LocalTime.now();

                    if (shouldFindNewScenario) {
                        // While the alarm flag stays set, this reduces to going on only when
                        // unreadStatus and isDonePublishing are both false; otherwise the pass
                        // restarts from the top.
                        if ((!this.automa.unreadStatus || !this.automa.getAntifurto()) && ((this.automa.unreadStatus || !this.automa.getAntifurto()) || !this.isDonePublishing)) {
                            fileInput = null;
                        } else {
                            continue;
                        }

                        // With no pending user change, a random file is drawn when none is active,
                        // otherwise the active file is reopened from its start.
                        if (!ucs.getUserWantsToChange()) {
                            if (scenarioAttivo == null && !isDonePublishing) {

                                fileInput = randomFileScenari();
                            } else if (scenarioAttivo != null) {
                                fileInput = new FileReader(scenarioAttivo);
                            }
                        } else {
                            try {
                                // Waits for the user change to end, then replays the active file.
                                synchronized (ucs) {
                                    while (ucs.getUserWantsToChange()) {
                                        ucs.wait();
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            fileInput = (scenarioAttivo != null) ? new FileReader(scenarioAttivo) : null;
                        }

                        if (fileInput == null) {
                            continue;
                        }
                        scenarioInput = new BufferedReader(fileInput);
                        String scenarioDAttivare = scenarioInput.readLine();

                        // Skipping blank lines leaves the first JSON record, or null for an empty
                        // file.
                        while (scenarioDAttivare != null && scenarioDAttivare.trim().equals(""))
                            scenarioDAttivare = scenarioInput.readLine();

                        LocalTime tempo = LocalTime.now();
                        boolean hasExecuted = false;
                        boolean hasStopped = false;

                        // Steps continue while lines remain and no user change is pending; once
                        // publishing is done, only while last is before the latest scheduled time.
                        while (scenarioDAttivare != null
                            && (!isDonePublishing || last.isBefore(tempo))
                            && !this.ucs.getUserWantsToChange()) {
                            last = LocalTime.now();
                            JSONObject scen = new JSONObject(scenarioDAttivare);
                            String temp = scen.getString("tempo");
                            // "tempo" holds hour, minute and second joined by dashes, so
                            // "18-30-05" becomes 18:30:05.
                            String[] tempDiviso = temp.split("-");
                            
                            if (tempDiviso.length != 3) {
                                // A malformed time skips to the next non-blank line.
                                do scenarioDAttivare = scenarioInput.readLine();
                                while (scenarioDAttivare != null && scenarioDAttivare.trim().equals(""));
                                continue;
                            }

                            tempo = LocalTime.of(Integer.valueOf(tempDiviso[0]), Integer.valueOf(tempDiviso[1]), Integer.valueOf(tempDiviso[2]));
                            
                            LocalTime ora = LocalTime.now();
                            try {
                                // Whole seconds from now to the target, turned into milliseconds;
                                // at 18:29:50 a target of 18:30:05 gives a 15000 ms sleep, while
                                // 1000 ms publishes without sleeping.
                                long sleepTime = Helper.timeDifference(ora, tempo);
                                sleepTime *= 1000;
                                if (sleepTime > 0) {
                                    if (sleepTime > 1000) {
                                        Thread.sleep(sleepTime);
                                    }
                                    hasExecuted = true;
                                    String luce = scen.getString("luce");
                                    String stato = scen.get("cmd").toString();
                                    // Topic is built from "to/" and "gpio/" plus the light id;
                                    // payload is {cmd:<cmd>}.
                                    scenari.sendMqttMessage(Scenari.getMqttTree("to/", "gpio/" + luce), "{cmd:" + stato + "}");
                                } else {
                                    // A target time already past is not published and only marks
                                    // the pass as stopped.
                                    hasStopped = true;
                                }
                            } catch (InterruptedException | MqttException ex) {
                                ex.printStackTrace();
                            }
                            scenarioDAttivare = scenarioInput.readLine();
                            while (scenarioDAttivare != null && scenarioDAttivare.trim().equals(""))
                                scenarioDAttivare = scenarioInput.readLine();
                            if (scenarioDAttivare == null) {
                                // Reaching the end also makes getScenarioAttivo report no
                                // scenario.
                                this.isDonePublishing = true;
                            }
                        }
                        scenarioInput.close();
                        fileInput.close();

                        retryNum += 1;
                        // Once retryNum reaches filesNum the count and the played files start over.
                        if (retryNum >= filesNum) {
                            retryNum = 0;
                            filesRead.clear();
                        }
                        // For example, with filesNum 3 the first pass raises retryNum to 1, and if
                        // it published anything the scenario is done and cleared; otherwise the
                        // flag is false and the next pass replays or redraws.
                        this.isDonePublishing = (hasStopped && chosenByUser) || (hasExecuted && retryNum < filesNum);
                        scenarioAttivo = isDonePublishing ? null : scenarioAttivo;
                    }
                }
            }

        } catch (IOException | JSONException | MqttException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Rebuilds the cached list on each call, so files added to or removed from the folder show up
     * on the next call.
     */
    synchronized void updateAvailableScenari() throws IOException {
        File scenariPossibili = new File(DB_FOLDER);
        ArrayList<File> fileTotali = new ArrayList<>(Arrays.asList(scenariPossibili.listFiles()));

        ArrayList<File> fileScenari = new ArrayList<>();
        for (File scenario : fileTotali) {
            if (scenario.toString().endsWith(".json")) fileScenari.add(scenario);
        }
        allScenariFiles = fileScenari;
    }

    /**
     * Zero files gives null; one file is returned even if already played; otherwise random indices
     * are drawn until an unplayed file appears. With filesNum 3, draws with ctr 0 to 3 are checked
     * and the fifth draw returns null.
     */
    private synchronized FileReader randomFileScenari() throws IOException, JSONException, MqttException {
        chosenByUser = false;
        updateAvailableScenari();
        File scenario = null;
        filesNum = allScenariFiles.size();
        if (filesNum == 0) return null;
        if (filesNum == 1) {
            scenario = allScenariFiles.get(0);
            setScenarioAttivo(scenario);
            return new FileReader(scenario);
        }
        int ctr = -1;
        do {
            // random index in [0, filesNum)
            int x = (int) (Math.random() * filesNum);
            scenario = allScenariFiles.get(x);
            ctr += 1;
            if (ctr > filesNum) return null;
        } while (scenario == null || filesRead.contains(scenario));
        setScenarioAttivo(scenario);
        return new FileReader(scenario);
    }
    
    /**
     * Does nothing while the alarm flag is off. The old name is read before the field changes, and
     * because getScenarioAttivo returns null once publishing is done, a choice made after a
     * finished scenario is always announced.
     */
    synchronized void setScenarioAttivo(File file) throws IOException, JSONException, MqttException {
        
        if (!automa.getAntifurto()) return;

        JSONObject scenarioattivoJSON = new JSONObject();
        String old = getScenarioAttivo();
        String newS = getScenarioNome(file);
    
        scenarioattivoJSON.put("scenario-attivo", newS);
        Helper.scriviFile(scenarioattivoJSON.toString(), ESEC_CONF);
        this.scenarioAttivo = file;
        this.filesRead.add(file);
        if (old == null 
            || (!this.chosenByUser 
                && !old.equals("none")
                && !newS.equals("none"))
            ) {
                sendAutoActivation();
        }
    }
    /**
     * Publishes only the part of the name before "---"; nothing is sent when no scenario is
     * active.
     */
    public void sendAutoActivation() throws MqttException, JSONException {
        JSONObject json = new JSONObject();
        String scenarioAttivo = this.getScenarioAttivo();
        if (scenarioAttivo == null) return;
        json.put("scenario-attivo", scenarioAttivo.split("---")[0]);
        scenari.sendMqttMessage(Scenari.getMqttTree("from", "scenari/attivazioneautomatica"), json.toString());
    }

    /**
     * @return Name of the current scenario (without path) or null if no scenario is active
     */
    public String getScenarioAttivo() {
        return (this.isDonePublishing || this.scenarioAttivo == null) ? null : getScenarioNome(scenarioAttivo);
    }
    /**
     * @return date of the current scenario or null if no scenario is active
     */
    public String getDataScenarioAttivo() {
        return getScenarioData(getScenarioAttivo());
    }
    /**
     * True when the string does not match the default timestamped name pattern, with or without
     * ".json"; the whole string must match.
     */
    public boolean isFileRenamed(String s) {
        return !s.matches("scenario-\\d{4}(-\\d{2}){2}T\\d{2}(-\\d{2}){2}.\\d{6}.json")
        && !s.matches("scenario-\\d{4}(-\\d{2}){2}T\\d{2}(-\\d{2}){2}.\\d{6}");
    }
    public boolean isFileRenamed(File file) {
        return isFileRenamed(getScenarioNome(file));
    }
    /**
     * Renamed scenarios are read as name---date and yield the part after "---"; default names
     * yield characters 9 to 18, the date after the "scenario-" prefix.
     */
    public String getScenarioData(String scenario) {
        if (scenario == null) return null;        
        scenario = (scenario.endsWith(".json")) ? removeExtension(scenario) : scenario;
        return (isFileRenamed(scenario)) ?
        scenario.split("---")[1] :
        scenario.substring(9, 19);
    }
    public String removeExtension(String scenario) {
        return (scenario.endsWith(".json")) ? scenario.substring(0, scenario.length() - 5) : scenario;
    }
    public String getScenarioNome(File s) {
        if (s == null) return "";
        // Keeps the last "/" segment of the path, then drops ".json"; a null file gives an empty
        // name.
        String parti[] = s.toString().split("/");
        return removeExtension(parti[parti.length-1]);
    }
    /**
     * A name made only of "---" splits into an empty array, so the name itself is returned.
     */
    public String removeData(String scenName) {
        String[] scen1 = scenName.split("---");
        return (scen1.length > 0)? scen1[0] : scenName;
    }
    public String getScenarioData(File s) {
        return getScenarioData(getScenarioNome(s));
    }
    public ArrayList<File> getAllScenariAvailable() throws IOException {
        updateAvailableScenari();
        return allScenariFiles;
    }

    void setLoopCondition(boolean condition) {
        this.shouldFindNewScenario = condition;
    }
    
    /**
     * Loads the list only if it was never loaded, then returns the first file whose full path
     * contains the name, or null when none does.
     */
    File getScenarioFile(String scenario) throws IOException {
        File fileToRtn = null;
        if (allScenariFiles == null) {
            updateAvailableScenari();
        } 
        for (File file : allScenariFiles) {
            if (file.toString().contains(scenario)) {
                fileToRtn = file;
                break;
            }
        }
        return fileToRtn;
    }
    /**
     * Clearing both flags lets the loop pick or replay a scenario on its next pass; the current
     * scenario is announced only when the loop is re-enabled.
     */
    public void releaseUserChoice(boolean condition) throws MqttException, JSONException {
        chosenByUser = false;
        this.isDonePublishing = false;
        this.setLoopCondition(condition);
        if (condition) {
            this.sendAutoActivation();
        }
    }
}
