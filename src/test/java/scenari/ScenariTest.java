/*
 * Starts the service as Scenari.main joins it, against the local mosquitto started by setup.sh
 * (stubs/broker.sh), and plays the lights and buttons with a plain Paho client on the broker's
 * loopback listener. The base folder's files are backed up first and restored at the end.
 */
package scenari;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

/**
 * The tests share one running service, one broker client and one message log, so each test relies
 * on the state the earlier ones leave, and the order annotations must be kept.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScenariTest {
	static final String RES = Scenari.RES_FOLDER;
	static final String DB = RES + "db-scenari/";
	static final String[] FILES = {"scenari.json", "CONF/conf.json", "CONF/zona.json", "CONF/esecutore.json"};
	/**
	 * Each entry is a topic and payload pair, in arrival order; the list only grows, so an index
	 * taken by segno() marks a point in time that later waits can start from.
	 */
	static final List<String[]> arrivati = Collections.synchronizedList(new ArrayList<>());
	static Path backup;
	static MqttClient dispositivi;
	static String tree;

	@BeforeAll
	static void avvia() throws Exception {
		// The CONF and db subfolders must exist before files are moved into them; the real files
		// go to the temp folder and fresh copies from res/ take their place.
		backup = Files.createTempDirectory("scenari-backup");
		Files.createDirectories(backup.resolve("CONF"));
		Files.createDirectories(backup.resolve("db"));
		for (String f : FILES) {
			Files.move(Path.of(RES + f), backup.resolve(f));
			Files.copy(Path.of("res/" + f), Path.of(RES + f));
		}
		// Moving the existing scenario files out leaves the db folder empty, so the service starts
		// with no scenarios available.
		svuotaDb(backup.resolve("db"));
		JSONObject conf = new JSONObject(Files.readString(Path.of(RES + "CONF/conf.json")));
		// For example, a mqttDomain of "casa" and a mqttSubdomain of "piano" give "casa/piano/",
		// which t() places between a direction prefix such as "to/" and a device path.
		tree = conf.getString("mqttDomain") + "/" + conf.getString("mqttSubdomain") + "/";
		// The client subscribes before the service starts, so the requests the service publishes
		// at startup are already logged at index 0.
		connetti();
		Scenari.main(new String[0]);
	}

	@AfterAll
	static void ripristina() throws Exception {
		// REPLACE_EXISTING is needed because the test copies still occupy these paths.
		for (String f : FILES)
			Files.move(backup.resolve(f), Path.of(RES + f), REPLACE_EXISTING);
		// The scenario files made by the tests are deleted before the saved ones are moved back,
		// so no name can clash.
		svuotaDb(null);
		for (File f : backup.resolve("db").toFile().listFiles())
			Files.move(f.toPath(), Path.of(DB + f.getName()));
	}

	/**
	 * With a null target every file in the db folder is deleted, otherwise each is moved there
	 * under the same name; the db folder must exist, because listFiles would return null.
	 */
	static void svuotaDb(Path dove) throws Exception {
		for (File f : new File(DB).listFiles()) {
			if (dove == null) Files.delete(f.toPath());
			else Files.move(f.toPath(), dove.resolve(f.getName()));
		}
	}

	static void connetti() throws Exception {
		// A client id built from nanoTime is new on every call, so reconnecting after the broker
		// restart does not reuse the earlier id.
		dispositivi = new MqttClient("tcp://127.0.0.1:1884", "dispositivi-" + System.nanoTime(), new MemoryPersistence());
		dispositivi.connect();
		// The "#" filter logs every topic on the broker, from the callback thread.
		dispositivi.subscribe("#", (t, m) -> arrivati.add(new String[] {t, m.toString()}));
	}

	static String t(String inizio, String fine) {
		return inizio + tree + fine;
	}

	static int segno() {
		return arrivati.size();
	}

	static void invia(String topic, String msg) throws Exception {
		// QoS 0 and not retained, so a message reaches only clients connected at that moment.
		dispositivi.publish(topic, msg.getBytes(), 0, false);
	}

	/** First payload on the topic since the mark, or null after the given milliseconds. */
	static String aspetta(int da, String topic, int ms) throws Exception {
		// Polls every 50 ms until the deadline, rescanning from the mark each time.
		for (long fine = System.currentTimeMillis() + ms; System.currentTimeMillis() < fine; Thread.sleep(50)) {
			// Iterating a view of a synchronized list needs the list's own lock, or the callback's
			// add could change it during the loop.
			synchronized (arrivati) {
				// Returns the oldest match after the mark, not the newest, so two answers on one
				// topic need two marks.
				for (String[] m : arrivati.subList(da, arrivati.size()))
					if (m[0].equals(topic))
						return m[1];
			}
		}
		return null;
	}

	static String aspetta(int da, String topic) throws Exception {
		return aspetta(da, topic, 10000);
	}

	/** Waits until the service has handled every message sent before this call. */
	static void sincronizza() throws Exception {
		int s = segno();
		invia("to/all", "");
		// The test fails if no description arrives within the default 10 seconds.
		assertNotNull(aspetta(s, t("from/", "scenari/description")));
	}

	static JSONObject zona() throws Exception {
		return new JSONObject(Files.readString(Path.of(RES + "CONF/zona.json")));
	}

	static void scrivi(String nome, String... righe) throws Exception {
		// Lines are joined with newlines and the file ends with one, like a file the service
		// writes line by line.
		Files.writeString(Path.of(DB + nome), String.join("\n", righe) + "\n");
	}

	static String riga(int secondi, String luce, int cmd) {
		// The time is shifted before formatting, so at 10:15:30 a shift of 3 gives "10-15-33";
		// near midnight the shift wraps to the other end of the day.
		String tempo = LocalTime.now().plusSeconds(secondi).format(DateTimeFormatter.ofPattern("HH-mm-ss"));
		return new JSONObject().put("tempo", tempo).put("luce", luce).put("cmd", cmd).toString();
	}

	/** Presses the anti-theft button and answers its command as the light does. */
	static void premiAntifurto(boolean acceso) throws Exception {
		int s = segno();
		// IN1 acts as the anti-theft button; the service answers with a command to OUT0, and the
		// test then reports that state back as the light would, which makes the service publish
		// the anti-theft event.
		invia(t("from/", "gpio/IN1"), "{\"event\":1}");
		assertEquals("{cmd:" + (acceso ? 1 : 0) + "}", aspetta(s, t("to/", "gpio/OUT0")));
		invia(t("from/", "gpio/OUT0"), "{\"event\":" + (acceso ? 1 : 0) + "}");
		assertEquals("{\"event\":" + acceso + "}", aspetta(s, t("from/", "scenari/antifurto")));
	}

	@Test @Order(1)
	void avvioChiedeLeUscite() throws Exception {
		// Reading from index 0 finds the requests sent at startup.
		assertEquals("{\"request\":\"out\"}", aspetta(0, t("to/", "antifurto/luceAntifurto")));
		assertEquals("{\"request\":\"out\"}", aspetta(0, t("to/", "luci/outs")));
	}

	@Test @Order(2)
	void toAllDaLoStato() throws Exception {
		int s = segno();
		invia("to/all", "");
		assertEquals("{\"stato\":0}", aspetta(s, t("from/", "scenari/description")));
	}

	@Test @Order(3)
	void rpcDaLaDescrizione() throws Exception {
		int s = segno();
		invia(t("rpc/", "scenari"), "");
		JSONObject d = new JSONObject(aspetta(s, t("from/", "scenari")));
		assertFalse(d.getBoolean("learn"));
		assertEquals("IN0", d.getString("learn-trigger"));
		assertEquals("OUT0", d.getString("luce-antifurto"));
		// The list is empty because the db folder was emptied before the start.
		assertEquals(0, d.getJSONArray("scenari-disponibili").length());
	}

	@Test @Order(4)
	void pulsanteLearn() throws Exception {
		int s = segno();
		invia(t("from/", "gpio/IN0"), "{\"event\":1}");
		assertEquals("{\"event\":true}", aspetta(s, t("from/", "scenari/learn")));
	}

	@Test @Order(5)
	void luciSottoscritte() throws Exception {
		// Only OUT2 is subscribed, so the later OUT3 event must not reach the recording.
		invia(t("to/", "scenari/luci"), "{\"luci\":[\"OUT2\"]}");
		sincronizza();
		invia(t("from/", "gpio/OUT3"), "{\"event\":1}");
		invia(t("from/", "gpio/OUT2"), "{\"event\":1}");
		sincronizza();
		// Taking the first file assumes the learn mode started one recording file, the only file
		// in the folder.
		String registrato = Files.readString(new File(DB).listFiles()[0].toPath());
		assertTrue(registrato.contains("OUT2"));
		assertFalse(registrato.contains("OUT3"));
	}

	@Test @Order(6)
	void learnRegistraLeLuci() throws Exception {
		invia(t("from/", "gpio/OUT2"), "{\"event\":0}");
		sincronizza();
		File[] file = new File(DB).listFiles();
		assertEquals(1, file.length);
		// The name holds the date, the time with dashes and six fractional digits, for example
		// scenario-2024-05-06T10-15-30.123456.json.
		assertTrue(file[0].getName().matches("scenario-\\d{4}(-\\d\\d){2}T\\d\\d(-\\d\\d){2}\\.\\d{6}\\.json"));
		List<String> righe = Files.readAllLines(file[0].toPath()).stream().filter(r -> !r.isBlank()).toList();
		assertEquals(2, righe.size());
		JSONObject ultimo = new JSONObject(righe.get(1));
		assertTrue(ultimo.getString("tempo").matches("\\d\\d-\\d\\d-\\d\\d"));
		assertEquals("OUT2", ultimo.getString("luce"));
		assertEquals(0, ultimo.getInt("cmd"));

		int s = segno();
		// A second press of the learn button switches learning off.
		invia(t("from/", "gpio/IN0"), "{\"event\":1}");
		assertEquals("{\"event\":false}", aspetta(s, t("from/", "scenari/learn")));
	}

	@Test @Order(7)
	void salvaRinominaIlPiuRecente() throws Exception {
		svuotaDb(null);
		// With no scenario yet the request is ignored and the client stays connected.
		int s = segno();
		invia(t("to/", "scenari/salva"), "{\"nome\":\"cena\"}");
		sincronizza();
		// As test 8 shows, a client reconnect makes the service send luci/outs again; a second
		// with no such request shows it did not reconnect.
		assertNull(aspetta(s, t("to/", "luci/outs"), 1000));
		// Only the scenario-… files carry a timestamp; the one dated 2999 is the most recent and
		// must be the one renamed, while "vecchio---2000-01-01" already has the name---date form.
		scrivi("scenario-2000-01-01T00-00-00.000000.json", riga(0, "OUT1", 1));
		scrivi("scenario-2999-01-01T00-00-00.000000.json", riga(0, "OUT1", 1));
		scrivi("vecchio---2000-01-01.json", riga(0, "OUT1", 1));
		String oggi = LocalDate.now().toString();
		s = segno();
		invia(t("to/", "scenari/salva"), "{\"nome\":\"cena\"}");
		JSONObject r = new JSONObject(aspetta(s, t("from/", "scenari/salva")));
		assertEquals("cena", r.getString("nome"));
		assertEquals(oggi, r.getString("data"));
		assertTrue(new File(DB + "cena---" + oggi + ".json").exists());
		assertFalse(new File(DB + "scenario-2999-01-01T00-00-00.000000.json").exists());

		s = segno();
		invia(t("rpc/", "scenari"), "");
		JSONArray disponibili = new JSONObject(aspetta(s, t("from/", "scenari"))).getJSONArray("scenari-disponibili");
		// Length 3 plus equality with its own filtered copy means each entry matches one of the
		// three expected ones; a timestamped file is listed without its fraction, with the date
		// taken from its name.
		assertEquals(3, disponibili.length());
		assertTrue(disponibili.similar(new JSONArray(disponibili.toList().stream()
				.filter(o -> o.toString().equals("{data=2000-01-01, nome=scenario-2000-01-01T00-00-00}")
						|| o.toString().equals("{data=" + oggi + ", nome=cena}")
						|| o.toString().equals("{data=2000-01-01, nome=vecchio}")).toList())));

		// Once every scenario is renamed, nothing is renamed again.
		Files.delete(Path.of(DB + "scenario-2000-01-01T00-00-00.000000.json"));
		// With only renamed files left, no file is found to rename.
		invia(t("to/", "scenari/salva"), "{\"nome\":\"pranzo\"}");
		sincronizza();
		assertFalse(new File(DB + "pranzo---" + oggi + ".json").exists());
		svuotaDb(null);
	}

	@Test @Order(8)
	void sensoreELuceAntifurto() throws Exception {
		int s = segno();
		invia(t("to/", "scenari/sensoreAntifurto"), "{\"attiva-scenari\":\"IN2\"}");
		// Setting the sensor makes the service ask the anti-theft light, OUT0, for its status.
		assertEquals("{request:status}", aspetta(s, t("to/", "gpio/OUT0")));
		invia(t("to/", "scenari/luceAntifurto"), "{\"attiva-scenari\":\"OUT3\"}");
		sincronizza();
		assertEquals("IN2", zona().getString("attiva-scenari"));
		assertEquals("OUT3", zona().getString("luce-antifurto"));

		// An invalid name throws in the callback: the client drops and reconnects, zona.json stays.
		s = segno();
		invia(t("to/", "scenari/sensoreAntifurto"), "{\"attiva-scenari\":\"IN9\"}");
		// This request shows the client dropped and connected again.
		assertNotNull(aspetta(s, t("to/", "luci/outs")));
		assertEquals("IN2", zona().getString("attiva-scenari"));

		// IN1 and OUT0 are set back because later tests press IN1 and answer as OUT0.
		invia(t("to/", "scenari/sensoreAntifurto"), "{\"attiva-scenari\":\"IN1\"}");
		invia(t("to/", "scenari/luceAntifurto"), "{\"attiva-scenari\":\"OUT0\"}");
		sincronizza();
		assertEquals("OUT0", zona().getString("luce-antifurto"));
	}

	@Test @Order(9)
	void confCambiaINomi() throws Exception {
		// The extra "nota" key checks that a conf update keeps keys it does not set.
		Files.writeString(Path.of(RES + "CONF/zona.json"), zona().put("nota", "luci, cucina").toString());
		int s = segno();
		invia(t("conf/", "scenari"), "{\"learn-trigger\":\"IN3\"}");
		JSONObject r = new JSONObject(aspetta(s, t("from/", "scenari")));
		// The reply uses other key names than the request and zona.json.
		assertEquals("IN3", r.getString("learnINbtn"));
		assertEquals("IN1", r.getString("antifurtoINbtn"));
		assertEquals("OUT0", r.getString("outputAntifurtoStato"));
		assertEquals("IN3", zona().getString("learn-trigger"));
		assertEquals("luci, cucina", zona().getString("nota"));
		// The learn trigger is set back to IN0 for the tests that follow.
		invia(t("conf/", "scenari"), "{\"learn-trigger\":\"IN0\"}");
		sincronizza();
	}

	@Test @Order(10)
	void pulsanteAntifurto() throws Exception {
		premiAntifurto(true);
		premiAntifurto(false);
	}

	@Test @Order(11)
	void statoDellaLuceAntifurto() throws Exception {
		int s = segno();
		invia(t("from/", "gpio/OUT0"), "{\"status\":1}");
		// A status of 1 from the anti-theft light gives stato 2, a status of 0 gives stato 0.
		assertEquals("{\"stato\":2}", aspetta(s, t("from/", "scenari/description")));
		s = segno();
		invia(t("from/", "gpio/OUT0"), "{\"status\":0}");
		assertEquals("{\"stato\":0}", aspetta(s, t("from/", "scenari/description")));
	}

	@Test @Order(12)
	void riproduceUnoScenario() throws Exception {
		LocalTime ora = LocalTime.now();
		// riga(-60) and riga(3) must stay within the same day, so the test is skipped in the first
		// and last two minutes.
		Assumptions.assumeTrue(ora.isAfter(LocalTime.of(0, 2)) && ora.isBefore(LocalTime.of(23, 58)));
		scrivi("scenario-2026-01-01T10-00-00.000000.json", riga(-60, "OUT4", 1), "",
				"{\"tempo\":\"10-00\",\"luce\":\"OUT6\",\"cmd\":1}", riga(3, "OUT5", 1));
		int s = segno();
		// Arming the anti-theft starts the scenario.
		premiAntifurto(true);
		assertEquals("{\"scenario-attivo\":\"scenario-2026-01-01T10-00-00.000000\"}",
				aspetta(s, t("from/", "scenari/attivazioneautomatica")));
		assertEquals("{cmd:1}", aspetta(s, t("to/", "gpio/OUT5")));
		assertNull(aspetta(s, t("to/", "gpio/OUT4"), 0));
		// Once played, the scenario is done and no longer reported as active.
		Thread.sleep(500);
		s = segno();
		invia(t("rpc/", "scenari"), "");
		assertFalse(new JSONObject(aspetta(s, t("from/", "scenari"))).has("scenario-attivo"));
	}

	@Test @Order(13)
	void cambiaScenarioAttivo() throws Exception {
		scrivi("festa---2026-01-01.json", riga(-60, "OUT1", 1));
		int s = segno();
		invia(t("to/", "scenari"), "{\"evento\":\"cambia\",\"nome\":\"festa\"}");
		// The reply and esecutore.json carry the full name with its date.
		assertEquals("{\"nome\":\"festa---2026-01-01\"}", aspetta(s, t("from/", "scenari/attiva")));
		String esecutore = Files.readString(Path.of(RES + "CONF/esecutore.json"));
		assertEquals("festa---2026-01-01", new JSONObject(esecutore).getString("scenario-attivo"));

		s = segno();
		invia(t("to/", "scenari"), "{\"evento\":\"cambia\",\"nome\":\"nessuno\"}");
		// A name with no matching scenario gives an empty reply.
		assertEquals("{}", aspetta(s, t("from/", "scenari/attiva")));
		// The anti-theft is disarmed again after test 12 armed it.
		premiAntifurto(false);
	}

	@Test @Order(14)
	void siRiconnetteAlBroker() throws Exception {
		// The script restarts the broker and must exit with 0; the old client lost its connection,
		// so a new one is made.
		assertEquals(0, new ProcessBuilder("bash", "stubs/broker.sh").inheritIO().start().waitFor());
		connetti();
		String r = null;
		// Up to 20 tries of one second each give the service time to reconnect to the restarted
		// broker.
		for (int i = 0; i < 20 && r == null; i++) {
			int s = segno();
			invia("to/all", "");
			r = aspetta(s, t("from/", "scenari/description"), 1000);
		}
		assertEquals("{\"stato\":0}", r);
	}
}
