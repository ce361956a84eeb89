/*
 * Coordinates a user's scenario change with threads that wait on this object. requestToChange
 * holds the object's lock while it raises a flag, selects or clears the active scenario through
 * Esecutore, then lowers the flag and calls notifyAll. getUserWantsToChange reads the flag under
 * the same lock.
 */
package utility;

import java.io.File;
import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONException;
import org.json.JSONObject;

public class UserChangeSync {
	private boolean userWantsToChange;
	private Esecutore esec;
	
	public UserChangeSync(Esecutore esec) {
		this.userWantsToChange = false;
		this.esec = esec;
	}

	public synchronized boolean getUserWantsToChange() {
		return userWantsToChange;
	}
	
	/*
	 * Attiva lo scenario richiesto dall'utente, o lo disattiva se è già quello attivo.
	 * Risveglia i thread in attesa e restituisce il nome dello scenario (null se non trovato).
	 */
	public synchronized String requestToChange(JSONObject body) throws IOException, JSONException, MqttException {
		esec.setLoopCondition(true);
		esec.updateAvailableScenari();
		
		String nomeRichiesto = body.getString("nome");
		File changeTo = esec.getScenarioFile(nomeRichiesto);
		userWantsToChange = true;
		// An unknown name still clears the flag and wakes waiters before returning null.
		if(changeTo == null) {
			userWantsToChange = false;
			this.notifyAll();
			return null;
		}
		String current = esec.getScenarioAttivo();
		
		String nome = esec.getScenarioNome(changeTo);
		// Choosing the scenario already active turns it off: the loop stops and the active file
		// becomes one named none.
		if(current != null && current.equals(nome)) {
			//disattiva
			esec.setLoopCondition(false);
			esec.setScenarioAttivo(new File(esec.DB_FOLDER + "none"));
		}else esec.setScenarioAttivo(changeTo);
		//Chiamata risveglio
		userWantsToChange = false;
		esec.chosenByUser = true;
		this.notifyAll();
		return nome;
	}
}
