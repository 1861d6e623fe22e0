package tw.net.quavalin.gaea.feedback.pojo.adapter;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Converts through epoch milliseconds, so any sub-millisecond nanos in a Timestamp are lost on a
 * round trip.
 */
public class TimestampAdapter extends XmlAdapter<Date, Timestamp> {

	@Override
	public Date marshal(Timestamp timestamp) {
		Date date = new Date(timestamp.getTime());
		return date;
	}

	@Override
	public Timestamp unmarshal(Date date) {
        Timestamp time = new Timestamp(date.getTime());
        return time;
	}

}
