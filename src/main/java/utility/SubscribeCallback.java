/*
 * Receives MQTT messages and routes them by topic to drive the learn and antifurto state machine
 * and to answer the client. Broadcast and rpc requests get a state description, and "from/" GPIO
 * messages from buttons and lights change the state kept in automa or record learned light events
 * to a scenario file. Client "to" messages change, rename or reconfigure scenarios, and the "conf"
 * topic updates the configured GPIO names. Configuration and publishing go through scenari,
 * scenario files and the loop condition through esec, and the state number and learn/antifurto
 * flags through automa. Two fields carry state between messages: scenarioName, the file that
 * learned events are appended to, and contatoreMessaggiBB, which counts light commands this class
 * sent itself.
 */
package utility;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scenari.Automa;
import scenari.Scenari;

public class SubscribeCallback implements MqttCallback {
	private Scenari scenari;
	private Esecutore esec;
	private Automa automa;
	
	public SubscribeCallback(Scenari scenari, Esecutore esec, Automa automa) {
		this.scenari = scenari;
		this.esec = esec;
		this.automa = automa;
	}

	@Override
	public void connectionLost(Throwable cause) {
		// viene chiamato quando la connessione MQTT cade: si riprova a riconnettere
		// per al massimo 10 minuti, poi si termina il programma
		
		// Paho 1.2.5 calls this on its callback thread when messageArrived throws, and a connect
		// made from that thread waits for the thread itself to stop: reconnect from another one.
		new Thread(() -> {
			Date cur = new Date();
			// totalTime starts near zero and is refreshed only after a failed attempt, so attempts
			// follow each other until one succeeds or 600000 ms have passed.
			long totalTime = Math.abs(new Date().getTime() - cur.getTime());
			boolean err = true;
			while(err && totalTime < 1000*60*10) {
				try {
					scenari.startClient(esec);
					err = false;
				} catch (MqttException e) {
					totalTime = Math.abs(new Date().getTime() - cur.getTime());
				}
			}
			// Reached only when every attempt inside the window failed.
			if (totalTime >= 1000*60*10) {
				//errore irreparabile
				System.exit(1);
			}
		}).start();

	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) { }

	@Override
	public void messageArrived(String topic, MqttMessage message) throws MqttException, JSONException, IOException {
		// These two topics are answered before the body is parsed, so their payload need not be
		// JSON; every later branch needs a JSON object body or a JSONException propagates.
		if(topic.equals("to/all")) {
			sendRequested(scenari.getMqttTree("from/", "scenari/description"), false);
			return;
		}
		
		if(topic.equals(scenari.getMqttTree("rpc/","scenari"))) {
			//richiesta descrizione
			sendRequested(scenari.getMqttTree("from/", "scenari"), true);
			return;
		}
		JSONObject jsonMessage = new JSONObject(message.toString());
		
		/* DA ASCOLTARE (from) *///--------------------------------------------------------------
		// dal dialogo con il client
		if(topic.startsWith("from/")) {
			// gestione pulsante learn
			if(topic.equals(scenari.getMqttTree("from/", "gpio/"+scenari.getLearnTrigger()))) {
				if(!jsonMessage.has("event")) //così almeno è ignorato l'errore
					return;
				// Only an event value of 1 triggers the button; any other value is ignored, and
				// the antifurto button below follows the same rule.
				if(jsonMessage.getInt("event") != 1)
					return;
				// The exact String returned by getLearnTrigger is passed because handleEvent
				// chooses learn by reference comparison.
				handleEvent(scenari.getLearnTrigger());	
				return;
			}
			// gestione pulsante antifurto
			if(topic.equals(scenari.getMqttTree("from/", "gpio/"+scenari.getAttivaScenari()))) {
				if(!jsonMessage.has("event"))
					return;
				if(jsonMessage.getInt("event") != 1)
					return;
				toggleAntifurtoLight();
				return;
			}
			
			// Any other gpio/IN topic is dropped; this check comes after the two button checks so
			// those are still matched first.
			if(topic.startsWith(scenari.getMqttTree("from/","gpio/IN")))
				return;//ATTENZIONE, PREVEDERLE!!!
			
			// gestione luce antifurto
			if(topic.equals(scenari.getMqttTree("from/","gpio/"+scenari.getLuceAntifurto()))) { //attivazione manuale
				if(jsonMessage.has("status")) {//essendo un semplice led ne basta uno solo
					// A status of 1 means on, any other value off.
					setAntifurtoStatus(jsonMessage.getInt("status")==1);
					return;
				}
				
				if(jsonMessage.has("event")) {
					// An event is acted on only when a toggle sent by toggleAntifurtoLight is
					// pending: with the counter at 1 it drops to 0 and handleEvent runs, while
					// with the counter at 0 it drops to -1, is reset to 0, and the event is
					// ignored.
					contatoreMessaggiBB--;
					if(contatoreMessaggiBB < 0) {
						contatoreMessaggiBB = 0;
						return;
					}
					handleEvent(scenari.getAttivaScenari());
					return;
				}
				return;
			}
			// gestione learn (se attivo)
			if(topic.startsWith(scenari.getMqttTree("from/", "gpio/OUT"))) {
				if(automa.getLearn() && jsonMessage.has("event")) {
					//nessun evento au o da, solo lampadine
					if(scenarioName == null)
						handleLearn(true);
					int cmd = jsonMessage.getInt("event");
					// The light name is everything from character 23 on, so the topic prefix
					// before it must be exactly 23 characters long.
					handleLearnData(topic.substring(23), cmd);//come nome della luce serve
				}
			}
			return;
		// dal dialogo con il client / operazioni di comando
		}else if(topic.startsWith(scenari.getMqttTree("to","scenari"))) {
			
			// richiesta del client di cambiare scenario
			if(topic.equals(scenari.getMqttTree("to/", "scenari"))) {
				// Scenario changes are accepted only while antifurto is on and the message carries
				// both evento and nome.
				if(!automa.getAntifurto())
					return;
				if(jsonMessage.has("evento") && jsonMessage.has("nome"))
					changeActiveScenario(jsonMessage);
				return;
			}
			
			// richiesta del client di rinominare l'ultimo scenario atttivato tramite learn
			if(topic.equals(scenari.getMqttTree("to/", "scenari/salva"))) {
				if(!jsonMessage.has("nome"))
					return;
				renameLastScenario(jsonMessage);
				return;
			}
			
			// richiesta di modifica comandi (nome gpio sensore antifurto)
			if(topic.equals(scenari.getMqttTree("to", "scenari/sensoreAntifurto"))) {
				if(!jsonMessage.has("attiva-scenari"))
					return;
				changeSensor(jsonMessage.getString("attiva-scenari"));
				return;
			}
			// richiesta di modifica comandi (nome gpio luce antifurto)
			if(topic.equals(scenari.getMqttTree("to", "scenari/luceAntifurto"))) {
				if(!jsonMessage.has("attiva-scenari"))
					return;
				changeLight(jsonMessage.getString("attiva-scenari"));
				return;
			}
			
			if(topic.equals(scenari.getMqttTree("to", "scenari/luci"))) {
				if(!jsonMessage.has("luci"))
					return;
				subscribeToLights(jsonMessage.getJSONArray("luci"));
				return;
			}
			return;
			
		// se il topic è esattamente scenari (path corto)
		}else if(topic.equals(scenari.getMqttTree("conf", "scenari"))) {
			// il client vuole cambiare un comando (sensore attivazione manuale)
			changeConf(jsonMessage);
			return;
		}
		System.err.println("[Scenari] Impossibile: "+topic);
	}
	
	private void changeSensor(String sensor) throws JSONException, IOException, MqttException {
		// After the sensor changes, the antifurto light's status is requested; its reply arrives
		// on that light's from topic and is applied by setAntifurtoStatus.
		scenari.setAttivaScenari(sensor);
		//chiedi stato luce
		scenari.sendMqttMessage(scenari.getMqttTree("to", "gpio/"+scenari.getLuceAntifurto()), "{request:status}");
	}
	
	private void changeLight(String light) throws JSONException, IOException {
		scenari.setLuceAntifurto(light);
	}
	
	/**
	 * Pending light commands sent by toggleAntifurtoLight; each one allows exactly one later event
	 * on the antifurto light topic to reach handleEvent.
	 */
	private int contatoreMessaggiBB = 0;
	private void toggleAntifurtoLight() throws JSONException, IOException, MqttException {
	String current = scenari.getLuceAntifurto();
	if(current == null)
		return;
	String comando = scenari.getMqttTree("to/", "gpio/"+current);
	
	// The light is set opposite to the current antifurto flag: with antifurto on it gets cmd 0,
	// with it off cmd 1.
	int outCMD = automa.getAntifurto() ? 0 : 1; //perché il pulsante deve attivare e disattivare lo scenario attivo
	String mess = "{cmd:"+outCMD+"}";
	
	contatoreMessaggiBB++;//segnalo che devo ricevere un ulteriore messaggio da ignorare
	scenari.sendMqttMessage(comando, mess);
	}
	
	private void handleEvent(String btn) throws JSONException, MqttException, IOException {
		// segnaliamo la pressione e controlliamo cosa uscirà
		int preState = automa.getStato();
		String where;
		if(btn == scenari.getLearnTrigger()) //confronto sul riferimento, non con .equals
			where = "learn";
		else where = "antifurto";
		// findPossibleCommand returns null when the automaton allows no command from this button,
		// and then nothing changes and nothing is sent.
		String trigger = automa.findPossibleCommand(where);
		// se il comando può uscire, dopo lo stato sarà cambiato
		if(trigger == null)
			return;
		JSONObject jsonTrigger = new JSONObject();
		jsonTrigger.put(where, trigger);
		// The trigger is applied as a one-key JSON object, for example {"learn":"on"} or
		// {"antifurto":trigger}.
		automa.setStato(jsonTrigger.toString());
		int postState = automa.getStato();//lo stato dopo la modifica
		
		// The executor's loop condition is kept equal to the antifurto flag after every
		// transition.
		esec.setLoopCondition(automa.getAntifurto());
		
		if(Helper.compareText(where,"learn")) {
			handleLearn(Helper.compareText(trigger, "on"));//ci sono due sole possibilità
		}else {
			//su antifurto
			esec.releaseUserChoice(postState == 2); //lo sveglia, oppure no: in base ad automa sopra
		}
		//solo se lo stato è cambiato si inviano messaggi
		if(postState == preState)
			return;
		
		// Messages depend on the old and new state: for example going from 1 to 2 publishes the
		// learn flag on scenari/learn and then the antifurto flag on scenari/antifurto, while
		// going from 0 to 2 publishes only the antifurto flag.
		switch(postState) {
			case 0: //distruttivo
				switch(preState) {
					case 1:
						//learn era su
						sendEventResponse(scenari.getMqttTree("from/", "scenari/learn"), true);
						break;
					case 2:
						//antifurto era su
						sendEventResponse(scenari.getMqttTree("from/", "scenari/antifurto"), false);
				}
				break;
			case 1:
				switch(preState) {
					case 0:
						sendEventResponse(scenari.getMqttTree("from/", "scenari/learn"), true);
						break;
					case 2:
						sendEventResponse(scenari.getMqttTree("from/", "scenari/learn"), true);
						sendEventResponse(scenari.getMqttTree("from/", "scenari/antifurto"), false);
						break;
				}
				break;
			case 2:
				switch(preState) {
					case 0://acceso antifurto
						sendEventResponse(scenari.getMqttTree("from/", "scenari/antifurto"), false);
						break;
					case 1:
						sendEventResponse(scenari.getMqttTree("from/", "scenari/learn"), true);
						sendEventResponse(scenari.getMqttTree("from/", "scenari/antifurto"), false);
						break;
				}
		}
		return;
	}
	
	private void sendEventResponse(String topic, boolean learn) throws JSONException, MqttException, IOException {
		JSONObject jsonResponse = new JSONObject();
		// The payload is {"event":flag}, where flag is the learn flag for learn topics and the
		// antifurto flag otherwise.
		jsonResponse.put("event", learn ? automa.getLearn() : automa.getAntifurto());
		scenari.sendMqttMessage(topic, jsonResponse.toString());
		return;
	}

	
	private void handleLearn(boolean toggle) throws JSONException, IOException, MqttException {
		// The learn command goes through setStato in the same JSON form; only when it returns
		// false (not null) is the antifurto light driven to match, cmd 1 for on and 0 for off.
		Boolean learnAggiornato = automa.setStato(new JSONObject().put("learn", toggle ? "on" : "off").toString());
		esec.setLoopCondition(automa.getAntifurto());
		
		if(learnAggiornato != null && !learnAggiornato) {
			String current = scenari.getLuceAntifurto();
			if(current == null)
				return;
			String comando = scenari.getMqttTree("to/", "gpio/"+current);
			int outCMD = toggle ? 1 : 0;
			// il cmd deve avere un valore in [0,1]
			String mess = "{cmd:"+outCMD+"}";
			scenari.sendMqttMessage(comando, mess);
		}
		if(automa.getLearn()) {
			if(scenarioName == null) {//allora era off quindi è grazie a questo che è stato settato
				// The timestamp has dashes for colons and six fraction digits, the default name
				// isFileRenamed expects; turning learn off clears the name so the next learn
				// session starts a new file.
				scenarioName = "scenario-"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss.SSSSSS"))+".json";
			}
		}else {
			scenarioName = null;
		}
	}
	
	private void handleLearnData(String luce, int cmd) throws MqttException, IOException, JSONException {
		// Each learned event becomes one record holding the time as HH-mm-ss, the light name and
		// the command value, appended to the file named by scenarioName.
		JSONObject jsonFile = new JSONObject();
		
		//aggiunge tempo
		jsonFile.put("tempo", LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")));
		
		jsonFile.put("luce", luce);
		jsonFile.put("cmd", cmd);
		
		Helper.appendiFile(jsonFile, esec.DB_FOLDER + scenarioName, false);
	}
	
	private void changeActiveScenario(JSONObject data) throws IOException, JSONException, MqttException {
		// requestToChange returns null for an unknown scenario name; org.json's put removes a key
		// given null, so the reply is then an empty object.
		String nome = esec.getUCS().requestToChange(data);
		JSONObject jsonChanged = new JSONObject();
		jsonChanged.put("nome", nome);
		scenari.sendMqttMessage(scenari.getMqttTree("from/", "/scenari/attiva"), jsonChanged.toString());
		return;
	}
	
	/**
	 * Every light name passed to subscribeToLights, created on first use.
	 */
	private ArrayList<String> luciOUT;
	/**
	 * Name of the file that learned events are written to; null while learn is off.
	 */
	private String scenarioName;
	private void sendRequested(String topic, boolean showAll) throws MqttException,	JSONException, IOException {
		JSONObject jsonResponse = new JSONObject();
		// stato is always sent; with showAll false it is the only key.
		jsonResponse.put("stato", automa.getStato());
		
		if(showAll) {
			jsonResponse.put("learn", automa.getLearn());
			boolean antifurto = automa.getAntifurto();
			jsonResponse.put("antifurto", antifurto);
			jsonResponse.put("learn-trigger", scenari.getLearnTrigger());
			jsonResponse.put("attiva-scenari", scenari.getAttivaScenari());
			jsonResponse.put("luce-antifurto", scenari.getLuceAntifurto());
			
			String data;
			ArrayList<File> tutti = esec.getAllScenariAvailable();
			JSONArray tuttiOut = new JSONArray();
			for(File file : tutti) {
				JSONObject scenario = new JSONObject();
				
				String nome = esec.getScenarioNome(file);
				// Files that were never renamed keep only as many characters as the template
				// string (28), which drops whatever follows the seconds, including the extension;
				// a shorter name would make substring throw.
				if(!esec.isFileRenamed(nome))
					nome = nome.substring(0, "scenario-YYYY-MM-DD-HH-mm-ss".length());
				else nome = esec.removeData(nome);
				scenario.put("nome", nome);
				
				data = esec.getScenarioData(file);
				scenario.put("data", data);
				
				tuttiOut.put(scenario);
			}
			jsonResponse.put("scenari-disponibili", tuttiOut);
			if(antifurto) {
				JSONObject modFileInfo = new JSONObject();
				String current = esec.getScenarioAttivo();
				// A null name or "none" means no active scenario, and then scenario-attivo is left
				// out.
				if(current != null && !current.equals("none")) {
					if(!esec.isFileRenamed(current))
						current = current.substring(0, "scenario-YYYY-MM-DD-HH-mm-ss".length());
					else current = esec.removeData(current);
					modFileInfo.put("nome", current);
					modFileInfo.put("data", esec.getDataScenarioAttivo());
					jsonResponse.put("scenario-attivo", modFileInfo);
				}
			}
		}
		
		scenari.sendMqttMessage(topic, jsonResponse.toString());
		return;
	}
	
	/*
	 * Rinomina il più recente scenario non ancora rinominato con il nome richiesto
	 * e la data odierna, poi comunica il risultato.
	 */
	private void renameLastScenario(JSONObject jsonName) throws IOException,  MqttException, JSONException {
		String nomeNuovo = jsonName.getString("nome");
		if(!nomeNuovo.endsWith(".json"))
			nomeNuovo += ".json";
		
		// The loop keeps the not-yet-renamed file with the greatest path in case-insensitive order;
		// with no such file (none at all, or all renamed) there is nothing to rename.
		ArrayList<File> files = esec.getAllScenariAvailable();
		File toModify = null;
		String toModifyStr = null;
		for(File cur : files) {
			String tmp = cur.toString();
			if(esec.isFileRenamed(cur))
				continue;
			if(toModify == null || tmp.compareToIgnoreCase(toModifyStr) > 0) {
				toModify = cur;
				toModifyStr = tmp;
			}
		}
		if(toModify == null)
			return;
		
		String currentFull = esec.getScenarioNome(toModify);
		String[] completo = toModify.toString().split("/");
		StringBuilder precedenze = new StringBuilder();
		for(int i = 0; i < completo.length-1; i++) //senza il nome del file
			precedenze.append(completo[i]).append('/');
		LocalDateTime now = LocalDateTime.now();
		String today = String.valueOf(now.getYear());
		today += "-";
		// 0-padding dei mesi
		today += (now.getMonthValue() < 10) ? "0"+now.getMonthValue() : now.getMonthValue();
		today += "-";
		// 0-padding dei giorni
		today += (now.getDayOfMonth() < 10) ? "0"+now.getDayOfMonth() : now.getDayOfMonth();
		
		// The new path is the old directory plus the requested name without extension, "---",
		// today's date and ".json", for example "cena.json" becomes "cena---YYYY-MM-DD.json".
		precedenze.append(esec.removeExtension(nomeNuovo)).append("---").append(today).append(".json");
		File destinazione = new File(precedenze.toString());
		File cartella = toModify.getCanonicalFile().getParentFile();
		// The rename is tried only when the destination resolves to the same directory as the
		// source, so a requested name leading to another directory leaves the file unchanged.
		boolean ris = cartella != null
				&& cartella.equals(destinazione.getCanonicalFile().getParentFile())
				&& toModify.renameTo(destinazione);
		JSONObject responseFile = new JSONObject();
		if(ris)
			currentFull = nomeNuovo;
		responseFile.put("nome", esec.removeData(esec.removeExtension(currentFull)));
		responseFile.put("data", today);
		
		scenari.sendMqttMessage(scenari.getMqttTree("from/", "scenari/salva"), responseFile.toString()); //si, la struttura è implicita a quella ricevuta
		
		return;
	}
	
	private void setAntifurtoStatus(boolean status) throws MqttException, JSONException, IOException {
		automa.setAntifurtoStatus(status);
		esec.setLoopCondition(automa.getAntifurto());

		//informa la gui (non il client)
		sendRequested(scenari.getMqttTree("from/", "scenari/description"), false);//lo status è globale
	}
	
	private void changeConf(JSONObject conf) throws JSONException,	IOException, MqttException {
		// attualmente non c'è uno schema per la configurazione.
		// i nomi corretti sull'mqtt che si vuole modificare sono passati alla configurazione
		if(conf.has("learn-trigger"))
			scenari.setLearnTrigger(conf.getString("learn-trigger"));
		if(conf.has("attiva-scenari"))
			scenari.setAttivaScenari(conf.getString("attiva-scenari"));
		if(conf.has("luce-antifurto"))
			scenari.setLuceAntifurto(conf.getString("luce-antifurto"));
		// Only the keys present were changed, but the reply always carries all three current
		// values under the keys learnINbtn, antifurtoINbtn and outputAntifurtoStato.
		String learn = scenari.getLearnTrigger();
		String antifurto = scenari.getAttivaScenari();
		String output = scenari.getLuceAntifurto();
		
		JSONObject jsonOutConf = new JSONObject();
		jsonOutConf.put("learnINbtn", learn).put("antifurtoINbtn", antifurto);
		jsonOutConf.put("outputAntifurtoStato", output);
		scenari.sendMqttMessage(scenari.getMqttTree("from/", "scenari"), jsonOutConf.toString());
	}
	
	private void subscribeToLights(JSONArray luci) throws MqttException, JSONException {
		if(luciOUT == null)
			luciOUT = new ArrayList<String>();
		// Every name is subscribed and appended, so a name sent twice appears twice in luciOUT.
		for(int i=0; i < luci.length();++i) {
			String luce = luci.getString(i);
			scenari.mqttClient.subscribe(scenari.getMqttTree("from/", "gpio/"+luce));
			luciOUT.add(luce);
		}
	}
}
