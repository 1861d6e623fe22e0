/*
 * Converts between java.sql.Timestamp and java.util.Date through epoch milliseconds so JAXB can
 * bind Timestamp values, dropping any precision below a millisecond.
 */
package tw.net.quavalin.gaea.feedback.pojo.adapter;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TimestampAdapter extends XmlAdapter<Date, Timestamp> {

	@Override
	public Date marshal(Timestamp timestamp) {
		return new Date(timestamp.getTime());
	}

	@Override
	public Timestamp unmarshal(Date date) {
        return new Timestamp(date.getTime());
	}

}
