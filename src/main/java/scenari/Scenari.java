/*
 * Runs the scenari service: it reads broker and topic settings from conf.json and zone
 * input/output names from zona.json, builds the subscription list, and creates a Paho MQTT client.
 * startClient then sets up mutually authenticated TLS options, installs SubscribeCallback,
 * connects, subscribes, and asks two other services for their current output values. main builds
 * Automa first, because both Scenari and the callback need it, and starts Esecutore only after the
 * client is connected. The setters check input/output names, rewrite zona.json and then update the
 * matching in-memory field.
 */
package scenari;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import utility.Esecutore;
import utility.Helper;
import utility.SubscribeCallback;

public class Scenari {
	
	private String learnTrigger;
	private String attivaScenari;
	private String luceAntifurto;
	
	/**
	 * Static and rebuilt by each constructor, so startClient subscribes to the list made by the
	 * most recent instance.
	 */
	private static ArrayList<String> topicsSub;
	
	private Automa automa;
	
	/**
	 * Set in the constructor; getMqttTree depends on it, so it must not be called before a Scenari
	 * is built.
	 */
	private static String mqttTree;
	
	private static final String BASE_DIR = "/home/debian/CONFIG/scenari/";
	public static final String RES_FOLDER = BASE_DIR + "res/";
	public static final String CONF_FOLDER = RES_FOLDER + "CONF/";
	private final String FILE_CONF = CONF_FOLDER + "conf.json";
	private final String FILE_ZONA = CONF_FOLDER + "zona.json";
	
	public MqttClient mqttClient;
	
	private String brokerUrl;
	
	public Scenari(Automa automa) throws JSONException, IOException, MqttException {
		this.automa = automa;		
		
		//LETTURA JSON
		JSONObject obj = new JSONObject(Helper.leggiFile(FILE_CONF));
		
		brokerUrl = obj.getString("protocol") + "://" + obj.getString("broker") + ":" + obj.getInt("port");
		
		final String mqttDom = obj.getString("mqttDomain");
		final String mqttSub = obj.getString("mqttSubdomain");
		mqttTree = mqttDom + "/" + mqttSub + "/";
		topicsSub = new ArrayList<>();
		topicsSub.add("to/all");
		// With mqttDomain "dom" and mqttSubdomain "sub", this gives "rpc/dom/sub/scenari".
		topicsSub.add(getMqttTree("rpc/", "scenari"));
		
		//LETTURA JSON
		obj = new JSONObject(Helper.leggiFile(FILE_ZONA));
		
		learnTrigger = obj.getString("learn-trigger");
		
		attivaScenari = obj.getString("attiva-scenari");
		
		luceAntifurto = obj.getString("luce-antifurto");
		
		// A learn-trigger of "IN3" subscribes to "from/dom/sub/gpio/IN3"; the three gpio topics
		// are fixed here and are not re-subscribed when a setter later changes a name.
		topicsSub.add(getMqttTree("from/", "gpio/" + learnTrigger));
		
		topicsSub.add(getMqttTree("from/", "gpio/" + attivaScenari));
		
		topicsSub.add(getMqttTree("from/", "gpio/" + luceAntifurto));
		
		// The multi-level wildcard covers every command topic under to/dom/sub/scenari.
		topicsSub.add(getMqttTree("to/", "scenari/#"));
		
		topicsSub.add(getMqttTree("conf/", "scenari"));
		
		// The millisecond timestamp makes the client id differ on each start.
		final String clientId = Long.toString(new Date().getTime()) + "-scenari";
		mqttClient = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
	}
	
	public void startClient(Esecutore esecutore) throws MqttException {
		String caCrtFile = "";
		String crtFile = "";
		String keyFile = "";
		
		MqttConnectOptions options = new MqttConnectOptions();
		// A non-clean session asks the broker to keep this client id's subscriptions and queued
		// messages across reconnects.
		options.setCleanSession(false);
		// Only a broker URL containing one fixed host name gets credentials and certificate paths;
		// any other URL ends the process with exit status 1.
		if (this.brokerUrl.contains("luci.local")) {
			caCrtFile = BASE_DIR + "certificates/beaglebone/caGruppo2.crt"; 
			crtFile = BASE_DIR + "certificates/beaglebone/clientGruppo2.crt";
			keyFile = BASE_DIR + "certificates/beaglebone/clientGruppo2.key";
			options.setUserName("scenari-user");
			options.setPassword("<MQTT_PASSWORD>".toCharArray());
		} else {
			System.out.println("Unknown broken url " + this.brokerUrl);
			System.exit(1);
		}
		options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1); //solo 3.1
		try {
			// The empty string is the key password; if building the factory throws, the stack
			// trace is printed and connecting goes ahead with the options as they are.
			options.setSocketFactory(getSocketFactory(caCrtFile, crtFile, keyFile, ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The callback is registered before connect, so messages arriving right after the
		// subscriptions are already handled.
		mqttClient.setCallback(new SubscribeCallback(this, esecutore, automa));
		
		mqttClient.connect(options);
		
		for (String topic : topicsSub) {
			mqttClient.subscribe(topic);
		}
		
		final String outRequest = "{\"request\":\"out\"}";
		// getMqttTree adds the missing slash, so this publishes to
		// "to/dom/sub/antifurto/luceAntifurto".
		sendMqttMessage(getMqttTree("to", "antifurto/luceAntifurto"), outRequest); //richiedi valore luce antifurto
		sendMqttMessage(getMqttTree("to", "luci/outs"), outRequest); //richiedi valore uscite luci
	}
	
	public void sendMqttMessage(final String topic, final String message) throws MqttException {
		// The payload uses the platform default charset, and QoS and retain keep their MqttMessage
		// defaults.
		mqttClient.getTopic(topic).publish(new MqttMessage(message.getBytes()));
	}
	
	/**
	 * Slashes are normalised: ("to", "/luci/outs") and ("to/", "luci/outs") both yield
	 * "to/dom/sub/luci/outs".
	 */
	public static String getMqttTree(String initial, String end) {
		initial = initial.endsWith("/") ? initial : initial + "/";
		end = end.startsWith("/") ? end.substring(1) : end;
		return initial + mqttTree + end;
	}
	
	/**
	 * MAIN
	 */
	public static void main(String[] args) throws JSONException, IOException, MqttException {
		System.out.println("scenari started");
		
		//INIZIALIZZO SCENARI
		startSystem();
	}
	
	private static void startSystem() throws JSONException, IOException, MqttException {
		final Automa automa = new Automa();

		final Scenari scenari = new Scenari(automa);
		
		Esecutore esecutore = new Esecutore(automa, scenari);
		
		scenari.startClient(esecutore);
		
		esecutore.start();
	}
	
	public String getLearnTrigger() {
		return learnTrigger;
	}
	
	public String getAttivaScenari() {
		return attivaScenari;
	}
	
	public void setAttivaScenari(final String attivaScenari) throws JSONException, IOException {
		// Accepts IN0 to IN7 or in0 to in7 but not mixed case such as "In3"; when the check fails,
		// neither the file nor the field changes.
		if (!attivaScenari.matches("(IN|in)[0-7]")) {
			throw new IllegalArgumentException("attivaScenari non corretto");
		}
		//scrivo in json file
		final JSONObject obj = new JSONObject(Helper.leggiFile(FILE_ZONA));
		obj.put("attiva-scenari", attivaScenari);
		Helper.scriviFile(obj, FILE_ZONA);
		
		this.attivaScenari = attivaScenari;
	}
	
	public String getLuceAntifurto() {
		return luceAntifurto;
	}
	
	public void setLuceAntifurto(final String luceAntifurto) throws JSONException, IOException {
		// Output names follow the same pattern: OUT0 to OUT7 or out0 to out7.
		if (!luceAntifurto.matches("(OUT|out)[0-7]")) {
			throw new IllegalArgumentException("luceAntifurto non corretta");
		}
		//scrivo in json file
		final JSONObject obj = new JSONObject(Helper.leggiFile(FILE_ZONA));
		obj.put("luce-antifurto", luceAntifurto);
		Helper.scriviFile(obj, FILE_ZONA);
		
		this.luceAntifurto = luceAntifurto;
	}
	
	public void setLearnTrigger(final String learnTrigger) throws JSONException, IOException {
		if (!learnTrigger.matches("(IN|in)[0-7]")) {
			throw new IllegalArgumentException("learnTrigger non corretto");
		}
		//scrivo in json file
		final JSONObject obj = new JSONObject(Helper.leggiFile(FILE_ZONA));
		obj.put("learn-trigger", learnTrigger);
		Helper.scriviFile(obj, FILE_ZONA);
		
		this.learnTrigger = learnTrigger;
	}
	
	///////////BROKER//////
	
	private static SSLSocketFactory getSocketFactory(String caCrtFile, String crtFile, String keyFile, String password) throws Exception {
		// Registers the BouncyCastle provider, which the "BC" key converter below needs.
		Security.addProvider(new BouncyCastleProvider());
		
		// load CA certificate
		X509Certificate caCert = null;
		
		final FileInputStream fis = new FileInputStream(caCrtFile);
		final BufferedInputStream bis = new BufferedInputStream(fis);
		final CertificateFactory cf = CertificateFactory.getInstance("X.509");
		
		// Reads every certificate in the file and keeps only the last one parsed.
		while (bis.available() > 0) {
			caCert = (X509Certificate)cf.generateCertificate(bis);
		}
		
		// load client certificate
		final BufferedInputStream bis2 = new BufferedInputStream(new FileInputStream(crtFile));
		X509Certificate cert = null;
		while (bis2.available() > 0) {
			cert = (X509Certificate)cf.generateCertificate(bis2);
		}
		
		// load client private key
		final PEMParser pemParser = new PEMParser(new FileReader(keyFile));
		final Object object = pemParser.readObject();
		final PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(password.toCharArray());
		final JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
		final KeyPair key;
		// An encrypted PEM key pair is decrypted with the given password; any other object is cast
		// to an unencrypted PEMKeyPair.
		if (object instanceof PEMEncryptedKeyPair) {
			key = converter.getKeyPair(((PEMEncryptedKeyPair)object).decryptKeyPair(decProv));
		} else {
			key = converter.getKeyPair((PEMKeyPair)object);
		}
		pemParser.close();
		
		// CA certificate is used to authenticate server
		final KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls creates an empty in-memory key store rather than reading one.
		caKs.load(null, null);
		caKs.setCertificateEntry("ca-certificate", caCert);
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		tmf.init(caKs);
		
		// client key and certificates are sent to server so it can authenticate us
		final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		ks.setCertificateEntry("certificate", cert);
		// The same password protects the key entry here and unlocks it in kmf.init, so the two
		// must match.
		ks.setKeyEntry("private-key", key.getPrivate(), password.toCharArray(), new Certificate[]{ cert });
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		
		// finally, create SSL socket factory
		final SSLContext context = SSLContext.getInstance("TLSv1.2");
		// A null SecureRandom makes the context use its default source of randomness.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}
	
	/////////BROKER//////
}
