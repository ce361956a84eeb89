/*
 * Keeps a three-state machine (0 with both flags off, 1 learn, 2 antifurto) whose starting state
 * comes from the "stato-attuale" key of a JSON file; that same JSON object also holds the state
 * tables read by findPossibleCommand. MQTT payloads reach setStato, and setAntifurtoStatus gives a
 * direct boolean entry point. Both funnel every change through setCollaterals, which updates
 * stato, learn and antifurto together, records ultimoStato, raises unreadStatus and optionally
 * writes the file back. Each getter clears unreadStatus, so the flag means "changed since last
 * read"; all mutators and getters are synchronized on the instance.
 */
package scenari;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Helper;

public class Automa {
	
	/**
	 * Null only until the constructor's first setCollaterals call.
	 */
	private Integer stato = null;
	
	private final JSONObject jsonObject;
	private boolean learn, antifurto;
	
	
	private final String DATABASE_PATH = Scenari.RES_FOLDER + "scenari.json";
	/**
	 * Raised by every transition and cleared by any of the three getters.
	 */
	public boolean unreadStatus = false; //FLAG UNREAD STATUS
	public Integer ultimoStato = null; //ULTIMO STATO (prima del nuovo)
	
	public Automa() throws JSONException, IOException {
		jsonObject = new JSONObject(Helper.leggiFile(DATABASE_PATH));
		// The constructor call does not persist, and it leaves ultimoStato null because stato is
		// still null here.
		setCollaterals(jsonObject.getInt("stato-attuale"));
	}
	
	/**
	 * Cambia stato
	 * @param msg - messaggio MQTT - scenari/#
	 * @return TRUE se si spegne o se lo stato precedente era 0, null se lo stato non cambia
	 */
	public synchronized Boolean setStato(String msg) throws JSONException, IOException {
		return setStato(msg, false);
	}
	
	public synchronized Boolean setStato(String msg, boolean currentState) throws JSONException, IOException {
		// Accepts only valid JSON containing a "learn" or "antifurto" key and an "on" or "off"
		// value; anything else yields null without touching state.
		if (msg == null || !Helper.checkJSON(msg) || !(msg.contains("\"learn\":") || msg.contains("\"antifurto\":")) || !(msg.contains(":\"on\"") || msg.contains(":\"off\""))) {
			return null;
		}
		// For {"learn":"on"}, splitting on ':' gives {"learn" and "on"}, and splitting each on the
		// quote (limit 3) takes index 1, giving kind "learn" and what "on".
		final String[] msgSpaced = msg.split(":");
		final String kind = msgSpaced[0].split("\"", 3)[1];
		final String what = msgSpaced[1].split("\"", 3)[1];
		if (Helper.compareText(kind, "learn")) {
			if (Helper.compareText(what, "on") && stato != 1) {
				// currentState true means the change is applied in memory but not written to the
				// file.
				setCollaterals(1, !currentState);
				return ultimoStato == 0;
			} else if (Helper.compareText(what, "off") && stato != 0) {
				setCollaterals(0, !currentState);
				return true;
			}
		}
		if (Helper.compareText(kind, "antifurto")) {
			if (Helper.compareText(what, "on") && stato != 2) {
				setCollaterals(2, !currentState);
				return ultimoStato == 0;
			} else if (Helper.compareText(what, "off") && stato != 0) {
				setCollaterals(0, !currentState);
				return true;
			}
		}
		// Reached when the requested state is already current, so callers can tell "no change"
		// from a transition.
		return null;
	}
	
	/**
	 * Ottieni opzione per 'tool'
	 * @param tool "learn" oppure "antifurto"
	 * @return "on" o "off" se lo stato attuale lo permette, altrimenti null
	 * @throws JSONException
	 */
	public String findPossibleCommand(String tool) throws JSONException {
		final boolean lrn = Helper.compareText(tool, "learn");
		if (!lrn && !Helper.compareText(tool, "antifurto")) {
			return null;
		}
		
		// Every top-level key is tried as an array of state entries; non-array keys such as
		// "stato-attuale" throw and are skipped quietly by the catch below.
		final Iterator<String> key = jsonObject.keys();
		while (key.hasNext()) {
			final String entry = key.next();
			try {
				final JSONArray statesOfEntry = jsonObject.getJSONArray(entry);
				for (int i = 0; i < statesOfEntry.length(); i++) {
					final JSONObject singleEntry = statesOfEntry.getJSONObject(i);
					final int stato = singleEntry.getInt("stato");
					if (stato == this.stato) {
						if (lrn) {
							// A target differing from the current state means that command would
							// move the machine: e.g. entry {stato:1, learn-off:0, learn-on:1} in
							// state 1 returns "off".
							if (singleEntry.getInt("learn-off") != stato) {
								return "off";
							} else if (singleEntry.getInt("learn-on") != stato) {
								return "on";
							}
						} else {
							if (singleEntry.getInt("antifurto-off") != stato) {
								return "off";
							} else if (singleEntry.getInt("antifurto-on") != stato) {
								return "on";
							}
						}
					}
				}
			} catch (JSONException ex) {
				if (!ex.getMessage().contains("stato-attuale")) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Automa: imposta il nuovo stato dell'antifurto e lo salva
	 * @param set true per attivare l'antifurto, false per tornare allo stato 0
	 */
	public synchronized void setAntifurtoStatus(final boolean set) throws JSONException, IOException {
		// Compares against the antifurto flag, so set false only acts from state 2; from state 1
		// it returns early.
		if (set == antifurto) {
			return;
		}
		
		if (set) {
			setCollaterals(2, true);
		} else {
			setCollaterals(0, true);
		}
	}
	
	
	private synchronized void setCollaterals(int statoN) throws JSONException, IOException {
		setCollaterals(statoN, false);
	}
	
	private synchronized void setCollaterals(int statoN, boolean persist) throws JSONException, IOException {
		// Captured before the switch so callers such as setStato can compare against the state
		// being left.
		ultimoStato = stato;
		// A value other than 0, 1 or 2 leaves the state unchanged but still raises unreadStatus
		// and, if persist is set, rewrites the file.
		switch (statoN) {
			case 0:
				stato = 0;
				learn = false;
				antifurto = false;
				break;
			case 1:
				stato = 1;
				learn = true;
				antifurto = false;
				break;
			case 2:
				stato = 2;
				learn = false;
				antifurto = true;
				break;
		}
		unreadStatus = true;
		if (persist) {
			jsonObject.put("stato-attuale", stato);
			Helper.scriviFile(jsonObject, DATABASE_PATH);
		}
	}
	
	public synchronized int getStato() {
		unreadStatus = false;
		return stato;
	}
	
	public synchronized boolean getLearn() {
		unreadStatus = false;
		return learn;
	}
	
	public synchronized boolean getAntifurto() {
		unreadStatus = false;
		return antifurto;
	}
}
