/*
 * Represents one feedback log as a JavaBean that JAXB can marshal to and from an XML element named
 * feedbacklog. JAXB binds each public getter and setter pair as a property, and the timestamp
 * property is converted through TimestampAdapter. A new instance starts with id -1 and the current
 * time. Every other field keeps its Java default until a setter fills it, and toString dumps the
 * fields one per line in a fixed order.
 */
package tw.net.quavalin.gaea.feedback.pojo;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import tw.net.quavalin.gaea.feedback.pojo.adapter.TimestampAdapter;

/**
 * POJO class of feedback log. This class is used to represent the content of one feedback log by XML-JavaObject-Mapping (XOM).
 */
@XmlRootElement(name = "feedbacklog")
public class FeedbackLog {
	
	private String applicationID;
	private String client;
	private String clientIP;
	private String clientIdentifier;
	private String clientLanguage;
	private String clientOS;
	private String deviceInfo;
	/**
	 * Set to -1 by the constructor and stays -1 until setId is called.
	 */
	private long id;
	/**
	 * Latitude and longitude default to 0.0 when never set, so an unset position reads as 0,0.
	 */
	private float latitude;
	private float longitude;
	private String message;
	private String scenarioIdentifier;
	private int scenarioSerialNumber;
	private String tag;
	private Timestamp timestamp;
	
	/**
	 * JAXB needs this public no-argument constructor to create instances when unmarshalling. The
	 * timestamp set here is the current time in epoch milliseconds, which unmarshalling or
	 * setTimestamp may later overwrite.
	 */
	public FeedbackLog() {
		super();
		this.id = -1;
		this.timestamp = new Timestamp(Calendar.getInstance().getTimeInMillis());
	}

	public String getApplicationID() {
		return applicationID;
	}

	public String getClient() {
		return client;
	}

	public String getClientIP() {
		return clientIP;
	}

	public String getClientIdentifier() {
		return clientIdentifier;
	}

	public String getClientLanguage() {
		return clientLanguage;
	}

	public String getClientOS() {
		return clientOS;
	}

	public String getDeviceInfo() {
		return deviceInfo;
	}

	public long getId() {
		return id;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public String getMessage() {
		return message;
	}

	public String getScenarioIdentifier() {
		return scenarioIdentifier;
	}

	public int getScenarioSerialNumber() {
		return scenarioSerialNumber;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * The adapter is placed on the getter because JAXB binds this getter and setter pair as the
	 * property. It turns the Timestamp into a Date when writing XML and back again when reading
	 * it.
	 */
	@XmlJavaTypeAdapter(value = TimestampAdapter.class)
	public Timestamp getTimestamp() {
		return timestamp;
	}
	
	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public void setClientIdentifier(String clientIdentifier) {
		this.clientIdentifier = clientIdentifier;
	}

	public void setClientLanguage(String clientLanguage) {
		this.clientLanguage = clientLanguage;
	}

	public void setClientOS(String clientOS) {
		this.clientOS = clientOS;
	}

	public void setDeviceInfo(String deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setScenarioIdentifier(String scenarioIdentifier) {
		this.scenarioIdentifier = scenarioIdentifier;
	}

	public void setScenarioSerialNumber(int scenarioSerialNumber) {
		this.scenarioSerialNumber = scenarioSerialNumber;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// The output order (id, tag, client, clientIdentifier, timestamp, ...) differs from the
		// field order. Every value ends with a newline, and null String fields print as the text
		// null.
		StringBuffer s = new StringBuffer(String.valueOf(this.id)).append("\n");
		s.append(this.tag).append("\n");
		s.append(this.client).append("\n");
		s.append(this.clientIdentifier).append("\n");
		// This calls toString directly, so timestamp must be non-null here, unlike the String
		// fields appended around it.
		s.append(this.timestamp.toString()).append("\n");
		s.append(this.clientLanguage).append("\n");
		s.append(this.clientIP).append("\n");
		s.append(this.deviceInfo).append("\n");
		s.append(this.latitude).append("\n");
		s.append(this.longitude).append("\n");
		s.append(this.scenarioIdentifier).append("\n");
		s.append(this.scenarioSerialNumber).append("\n");
		s.append(this.message).append("\n");
		s.append(this.clientOS).append("\n");
		
		return s.toString();
	}
	
}
